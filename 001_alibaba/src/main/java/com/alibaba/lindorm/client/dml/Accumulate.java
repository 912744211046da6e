package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Builder of an ACCUMULATE on one table: for each row given by its primary key, adds the given amounts to accumulating (LAccLong, LAccDouble) columns. execute()
 * returns the rows affected.
 */
public interface Accumulate extends Upsert {

    @Override
    Accumulate into(String tableName) throws LindormException;
}
