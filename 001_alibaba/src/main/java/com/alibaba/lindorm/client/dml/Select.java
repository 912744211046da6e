/*
 * Declares a fluent query builder. Most setters return the Select so calls can be chained, and an
 * execute method then runs the query. execute gives QueryResults that fetch rows page by page as
 * they are read, while executeAsync delivers the rows as one List through a Future or a callback.
 * A later query can continue from where an earlier one stopped through setPagingContext or the
 * cursor setters.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.SortItem;
import com.alibaba.lindorm.client.core.search.SearchQuery;
import com.alibaba.lindorm.client.core.search.VectorQuery;
import com.alibaba.lindorm.client.core.tableservice.HintInfo;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Builder of a SELECT on one table: the columns or aggregates wanted, a WHERE expression, order,
 * limit and offset, time range and versions, hints and paging. execute() runs it.
 */
public interface Select {

    Select columns(String... columns);

    Select columns(byte[]... columns);

    Select columns(Expression... expressions);

    Select columns(List<ColumnKey> columns);

    Select selects(List<Expression> expressions);

    Select groupBy(Expression... expressions);

    Select groupBy(String... columnNames);

    Select distinct(Expression... expressions);

    Select distinct(String... columnNames);

    Select setNamespace(String namespace);

    Select from(String tableName) throws LindormException;

    Select where(Expression where);

    Select where(SearchQuery searchQuery);

    Select orderBy(SortItem... sortItems);

    Select orderBy(List<OrderedColumnKey> columns);

    Select limit(int limit);

    /**
     * Takes the offset first and the limit second.
     */
    Select limit(int offset, int limit);

    Select offset(int offset);

    void internalSetTTL(long ttl);

    /**
     * Reads a single timestamp; the two-argument form below gives a range from minStamp to
     * maxStamp.
     */
    Select timestamp(long ts);

    Select timestamp(long minStamp, long maxStamp);

    Select versions(int maxVersionsToRead);

    Select hint(Hint hint);

    /**
     * For USE_INDEX, the detail names the index, as the Hint enum describes.
     */
    Select hint(Hint hint, String detail);

    Select hint(HintInfo hintInfo);

    Select family(byte[]... families);

    Select explain();

    Select explain(boolean isExplain);

    Select explainAnalyze();

    Select explainAnalyze(boolean isExplainAnalyze);

    Select count();

    Select count(String columnName);

    Select count(String familyName, String columnName);

    Select countAs(String alias);

    Select countAs(String columnName, String alias);

    Select countAs(String familyName, String columnName, String alias);

    Select sum(String columnName);

    Select sum(String familyName, String columnName);

    Select sumAs(String columnName, String alias);

    Select sumAs(String familyName, String columnName, String alias);

    Select avg(String columnName);

    Select avg(String familyName, String columnName);

    Select avgAs(String columnName, String alias);

    Select avgAs(String familyName, String columnName, String alias);

    Select max(String columnName);

    Select max(String familyName, String columnName);

    Select maxAs(String columnName, String alias);

    Select maxAs(String familyName, String columnName, String alias);

    Select min(String columnName);

    Select min(String familyName, String columnName);

    Select minAs(String columnName, String alias);

    Select minAs(String familyName, String columnName, String alias);

    Select showResultWithFunctionColumn(boolean show);

    Select searchCountEnabled(boolean value);

    Select allowFiltering(boolean value);

    /**
     * Takes a Boolean object, so null can be passed, while isQueryHotOnly returns a primitive.
     */
    Select setQueryHotOnly(Boolean hotOnly);

    boolean isQueryHotOnly();

    Select setBatchReturnCount(int batchCount);

    Select setBatchReturnSize(int size);

    /**
     * Like setCursor and setPagingContext, this returns nothing and cannot be chained. The value
     * comes from getSearchCursor of an earlier QueryResults.
     */
    void setSearchCursor(String cursor);

    void setCursor(byte[] cursor) throws LindormException;

    /**
     * Takes the context returned by getPagingContext of an earlier QueryResults; it is meant for
     * the same query.
     */
    void setPagingContext(PagingContext pagingContext) throws LindormException;

    boolean isPagingContextSet();

    Select setMustReturnKVForExistentRow(boolean value);

    boolean mustReturnKVForExistentRow();

    Select setCacheBlocks(boolean cacheBlocks);

    boolean isCacheBlocks();

    Select vectorQuery(VectorQuery vectorQuery);

    Future<List<Row>> executeAsync() throws LindormException;

    /**
     * Takes one list of parameter values for a single run, unlike Delete, which takes a list of
     * such lists.
     */
    Future<List<Row>> executeAsync(List<Object> paramValues) throws LindormException;

    void executeAsync(AsyncCallback<List<Row>> callback) throws LindormException;

    void executeAsync(List<Object> paramValues, AsyncCallback<List<Row>> callback) throws LindormException;

    QueryResults execute() throws LindormException;

    QueryResults execute(List<Object> paramValues) throws LindormException;

    /**
     * Returns paged QueryResults; the deprecated executeVectorQuery below returns every row at
     * once as a List.
     */
    QueryResults executeVectorSearch() throws LindormException;

    @Deprecated
    List<Row> executeVectorQuery() throws LindormException;
}
