package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Builder of an UPSERT into one table: whole rows, each holding its primary key and column values,
 * an optional TTL and an optional check condition. execute() returns the rows affected.
 */
public interface Upsert {

    Upsert into(String tableName) throws LindormException;

    Upsert add(Row row);

    Upsert setRows(List<Row> rows);

    Upsert setTTL(long ttl);

    Upsert check(Condition condition) throws LindormException;

    Upsert check(Condition condition, ConditionFactory.RowExistenceCondition rowExistenceCondition)
            throws LindormException;

    Future<Integer> executeAsync() throws LindormException;

    void executeAsync(AsyncCallback<Integer> callback) throws LindormException;

    int execute() throws LindormException;
}
