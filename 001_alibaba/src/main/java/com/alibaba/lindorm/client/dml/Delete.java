package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Builder of a DELETE on one table: the rows chosen by a WHERE condition, optionally only some
 * columns or column ranges, versions up to or at a timestamp, and an optional check condition.
 */
public interface Delete {

    Delete from(String tableName) throws LindormException;

    Delete columns(String... columns);

    Delete columns(byte[]... columns);

    Delete columns(List<ColumnKey> columns);

    Delete columnRange(ColumnKey start, ColumnKey end);

    Delete columnRangeStartFrom(ColumnKey start, boolean startInclusive);

    Delete columnRangeEndWith(ColumnKey end, boolean endInclusive);

    Delete columnRange(ColumnKey start, boolean startInclusive, ColumnKey end, boolean endInclusive);

    Delete where(Condition where);

    Delete check(Condition condition) throws LindormException;

    Delete check(Condition condition, ConditionFactory.RowExistenceCondition rowExistenceCondition)
            throws LindormException;

    void internalSetTTL(long ttl);

    Delete timestamp(long timestamp);

    Delete timestamp(long timestamp, boolean deleteAllVersions);

    Future<Integer> executeAsync() throws LindormException;

    Future<Integer> executeAsync(List<List<Object>> paramValues) throws LindormException;

    void executeAsync(AsyncCallback<Integer> callback) throws LindormException;

    void executeAsync(List<List<Object>> paramValues, AsyncCallback<Integer> callback) throws LindormException;

    int execute() throws LindormException;

    int execute(List<List<Object>> paramValues) throws LindormException;
}
