/*
 * Adapts one row or a list of rows to the QueryResults interface without any server-side cursor.
 * Both factories build a WrappedQueryResults that holds an unmodifiable list and one iterator
 * created with it. next(), next(int), isExhausted and iterator() all use that one iterator, so
 * rows taken through any of them are not returned again. The paging, cursor, digest, payload and
 * explain methods have nothing to report and return null or false.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.dml.PagingContext;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static factory for wrapping rows as {@link QueryResults}.
 *
 */
public final class QueryResultsWrapper {

    /**
     * Wraps a single row as a {@link QueryResults}.
     *
     * @param r the row
     * @return the wrapped results
     */
    public static QueryResults wrapSingleRow(final Row r) {
        return new WrappedQueryResults(r);
    }

    /**
     * Wraps an ordered list of rows as a {@link QueryResults}.
     *
     * @param rows the rows
     * @return the wrapped results
     */
    public static QueryResults wrapRows(final List<Row> rows) {
        return new WrappedQueryResults(rows);
    }

    /**
     * Single pass only: there is no way to rewind once the iterator has moved.
     */
    private static class WrappedQueryResults implements QueryResults {
        private final List<Row>       rows;
        private final Iterator<Row> iterator;

        WrappedQueryResults(final List<Row> rows) {
            // unmodifiableList is a read-only view, not a copy, so the caller's list is still the
            // backing list the iterator walks.
            this.rows = Collections.unmodifiableList(rows);
            this.iterator = this.rows.iterator();
        }

        WrappedQueryResults(final Row r) {
            this.rows = Collections.singletonList(r);
            this.iterator = this.rows.iterator();
        }

        @Override
        public Row next() throws LindormException {
            // null once all rows have been read
            if (!this.iterator.hasNext()) {
                return null;
            }
            return this.iterator.next();
        }

        @Override
        public List<Row> next(final int maxNumberOfRows) throws LindormException {
            if (maxNumberOfRows < 1) {
                throw new IllegalRequestException(
                        "maxNumberOfRows must >= 1, but has " + maxNumberOfRows);
            }

            final List<Row> ret = new ArrayList<Row>(maxNumberOfRows);
            for (int i = 0; i < maxNumberOfRows; i++) {
                final Row r = next();
                if (r == null) {
                    break;
                }
                ret.add(r);
            }
            return ret;
        }

        @Override
        public boolean isExhausted() {
            // True once every row has been returned, whether through next() or through the
            // iterator from iterator().
            return !this.iterator.hasNext();
        }

        @Override
        public Iterator<Row> iterator() {
            // Returns the shared iterator itself, not a new one, so iterating it consumes the rows
            // that next() would otherwise return.
            return this.iterator;
        }

        @Override
        public byte[] getDigest() throws LindormException {
            // No digest or paging context exists for rows that are already in memory, so this
            // method and the ones below it return null or false.
            return null;
        }

        @Override
        public PagingContext getPagingContext() throws LindormException {
            return null;
        }

        @Override
        public String getSearchCursor() {
            return null;
        }

        @Override
        public byte[] getCursor() {
            return null;
        }

        @Override
        public LQueryResults.SelectContext.SearchResponsePayload getPayload() {
            return null;
        }

        @Override
        public boolean isPagingContextAvailable() {
            return false;
        }

        @Override
        public String getExplainAnalyzeResult() {
            return null;
        }
    }

    private QueryResultsWrapper() {
        // do nothing
    }
}
