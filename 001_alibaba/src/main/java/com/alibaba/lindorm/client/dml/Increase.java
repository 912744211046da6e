package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Builder of an INCREASE on one table: for each row given by its primary key, adds the given amounts to numeric columns. execute()
 * returns the rows affected.
 */
public interface Increase extends Upsert {

    @Override
    Increase into(String tableName) throws LindormException;
}
