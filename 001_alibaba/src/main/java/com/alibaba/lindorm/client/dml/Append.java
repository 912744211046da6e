package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Builder of an APPEND on one table: for each row given by its primary key, appends the given bytes or strings to columns. execute()
 * returns the rows affected.
 */
public interface Append extends Upsert {

    @Override
    Append into(String tableName) throws LindormException;
}
