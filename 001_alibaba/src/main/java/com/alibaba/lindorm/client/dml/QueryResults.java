package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.Iterator;
import java.util.List;

/**
 * Rows of a query, fetched from the server page by page as they are read.
 */
public interface QueryResults extends Iterable<Row> {

    @Override
    Iterator<Row> iterator();

    /**
     * The next row, or null when there are no more.
     */
    Row next() throws LindormException;

    List<Row> next(int maxNumberOfRows) throws LindormException;

    byte[] getDigest() throws LindormException;

    String getSearchCursor();

    byte[] getCursor();

    LQueryResults.SelectContext.SearchResponsePayload getPayload();

    boolean isPagingContextAvailable();

    boolean isExhausted();

    PagingContext getPagingContext() throws LindormException;

    String getExplainAnalyzeResult();
}
