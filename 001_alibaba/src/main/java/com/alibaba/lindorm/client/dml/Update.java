/*
 * Narrows the Upsert builder so every chained call returns Update, and its set overloads take the
 * column by name or by bytes, with or without its family.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Builder of an UPDATE: SET expressions on the rows a mandatory WHERE condition selects.
 */
public interface Update extends Upsert {

    /**
     * Returning Update here keeps set and where reachable after into in one chain.
     */
    @Override
    Update into(String tableName) throws LindormException;

    Update set(String columnName, Expression value) throws LindormException;

    Update set(String familyName, String columnName, Expression value) throws LindormException;

    Update set(byte[] columnName, Expression value) throws LindormException;

    Update set(byte[] familyName, byte[] columnName, Expression value) throws LindormException;

    Update where(Condition where) throws LindormException;
}
