/*
 * Reads a wide-column scan from the service in batches and hands results out one at a time,
 * through next() or as an Iterable. The constructor copies the caller's WScan and may tighten its
 * limit from page filters. loadCache sends that copy to the service, fills the cache, and moves
 * the copy's select context, start key or offset forward so the following request resumes where
 * the last one stopped. next() keeps loading until a result is cached, loading stops, or the
 * timeout passes; the cache, the copied scan and the loading flag are shared across these calls.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.WideColumnUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPageFilter;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class WScanner implements Iterable<WResult> {
    /**
     * Results fetched but not yet returned, taken from the head by next().
     */
    private LinkedList<WResult> cache = new LinkedList<WResult>();
    private WScan wScan;
    protected String tableName;
    /**
     * Turns false once a response shows the scan is finished or the limit was reached, and never
     * turns back, so no further request is sent after that.
     */
    private boolean needLoadingCache = true;
    protected LindormWideColumnService wideColumnService;
    /**
     * When set, a batch that asks the client to back off while more data remains still yields a
     * placeholder result, giving the caller something that carries the quota context.
     */
    private boolean insertEmptyResultIfBackOffNeeded = false;
    private int rpcCount;

    /**
     * Milliseconds one next() call may spend loading before it fails; taken from the scan, or from
     * the service when the scan's value is -1.
     */
    public long scannerTimeout;


    public WScanner(LindormWideColumnService widecolumnService, WScan wScan, String tableName) throws LindormException {
        this.wideColumnService = widecolumnService;
        this.tableName = tableName;
        this.rpcCount = 0;
        try {
            if (wScan != null) {
                if (wScan.operationTimeout == -1) {
                    scannerTimeout = widecolumnService.getOperationTimeout();
                }
                else {
                    scannerTimeout = wScan.operationTimeout;
                }
                // Works on a copy, so the limit, start key and offset changes made while paging
                // never touch the caller's WScan; a failed copy surfaces as LindormException.
                this.wScan = new WScan(wScan);
                if (wScan.getFilter() != null) {
                    // A page filter caps the limit: with a filter page size of 10, a scan limit of
                    // 0 becomes 10 and a scan limit of 5 stays 5.
                    int limit = handleFilterLimit(wScan.getFilter());
                    if (limit != -1) {
                        if (wScan.getLimit() <= 0) {
                            this.wScan.setLimit(limit);
                        } else {
                            this.wScan.setLimit(Math.min(limit, wScan.getLimit()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new LindormException("failed to deep copy WScan while init WScanner", e);
        }
    }

    public boolean isInsertEmptyResultIfBackOffNeeded() {
        return insertEmptyResultIfBackOffNeeded;
    }

    public void setInsertEmptyResultIfBackOffNeeded(boolean insertEmptyResultIfBackOffNeeded) {
        this.insertEmptyResultIfBackOffNeeded = insertEmptyResultIfBackOffNeeded;
    }

    /**
     * Returns the smallest page size among page filters, recursing into filter lists, or -1 when
     * nothing bounds the rows. A MUST_PASS_ONE list gives -1, because a row needs to pass only one
     * member. For a list under any other operator holding a page filter of 20 and a nested list
     * with one of 8, the result is 8.
     */
    private int handleFilterLimit(WFilter filter) {
        if (filter instanceof WFilterList) {
            WFilterList filterList = (WFilterList) filter;
            if (filterList.getOperator() == WFilterList.Operator.MUST_PASS_ONE) {
                //can't set limit when Filterlist is MustPassOne
                return -1;
            }

            int limit = -1;
            Iterator<WFilter> iter = filterList.getFilters().iterator();
            while (iter.hasNext()) {
                WFilter f = iter.next();
                int filterLimit = handleFilterLimit(f);
                if (filterLimit != -1) {
                    if (limit == -1) {
                        limit = filterLimit;
                    } else {
                        limit = Math.min(limit, filterLimit);
                    }
                }
            }
            return limit;
        } else if (filter instanceof WPageFilter){
            WPageFilter pageFilter = (WPageFilter) filter;
            return (int)pageFilter.getPageSize();
        } else {
            return -1;
        }
    }

    @Override
    public Iterator<WResult> iterator() {
        // Each iterator reads one result ahead into next, so hasNext can be called repeatedly
        // without consuming it; a LindormException is rethrown unchecked, and next() returns null
        // once the scan is exhausted.
        return new Iterator<WResult>() {
            WResult next = null;

            @Override
            public boolean hasNext() {
                if (next == null) {
                    try {
                        next = WScanner.this.next();
                        return next != null;
                    } catch (LindormException e) {
                        throw new RuntimeException(e);
                    }
                }
                return true;
            }

            @Override
            public WResult next() {
                if (!hasNext()) {
                    return null;
                }
                WResult temp = next;
                next = null;
                return temp;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private void loadCache() throws LindormException {
        // Each call is one request to the service, counted by rpcCount.
        WPartialResult result = wideColumnService.scan(tableName, wScan);
        ++rpcCount;
        // The returned flag is treated as the scan's limit having been reached.
        boolean reachLimit = WideColumnUtils.loadLimitResultsAndUpdateLimitOfWScan(
                cache, wScan, result);
        if (result != null && result.getSelectContext() != null) {
            LQueryResults.SelectContext selectContext = result.getSelectContext();
            // Stored on the scan so the following request continues the same query.
            wScan.setSelectContext(selectContext);
            if (! LQueryResults.hasMore(selectContext) || reachLimit) {
                needLoadingCache = false;
            }
        } else if (result != null && result.getNextStartKey() != null
                && result.getNextStartKey().length != 0
                && ! reachLimit) {
            // resume from the next start key, taking skipped rows off the offset
            wScan.setStartRowKey(result.getNextStartKey());
            wScan.setResumeRow(result.getResumeRow());
            // Example: an offset of 10 with 4 rows skipped in this batch leaves an offset of 6 for
            // the resumed request.
            wScan.setOffset(wScan.getOffset() - result.getSkipped());
        } else {
            // With no select context and no non-empty next start key, or with the limit reached,
            // the scan is finished.
            needLoadingCache = false;
        }

        if (result != null) {
            ClientQuotaContext clientQuotaContext = null;
            if (result.getSelectContext() != null) {
                clientQuotaContext = result.getSelectContext().getClientQuotaContext();
            } else {
                clientQuotaContext = result.getClientQuotaContext();
            }
            // The placeholder's row key is the response's next start key, and it is added only
            // while loading continues.
            if (isInsertEmptyResultIfBackOffNeeded() && needLoadingCache && clientQuotaContext != null
                    && clientQuotaContext.isNeedBackOff()) {
                //trigger back_off for those scan which has no valid number from filter.
                WResult wResult = new WResult(new WRow(result.getNextStartKey()));
                cache.add(wResult);
            }
            // The quota context is attached to the last cached result, which may be the
            // placeholder.
            if (cache.size() > 0 && clientQuotaContext != null) {
                cache.get(cache.size() - 1).setClientQuotaContext(clientQuotaContext);
            }
        }
    }

    /**
     * Loads until something is cached or loading stops, then returns the head of the cache, or
     * null when both are exhausted.
     */
    public WResult next() throws LindormException {
        long currentTs = System.currentTimeMillis();
        while (needLoadingCache && cache.size() == 0) {
            loadCache();
            // Elapsed time counts from the start of this call and is checked after each request:
            // with a 5000 ms timeout and batches of 2000 ms, a third request ends at 6000 ms and
            // fails the call even if it filled the cache.
            if (System.currentTimeMillis() - currentTs > scannerTimeout) {
                throw new LindormException("Timeout while execute wscan, check if too many invalid result skipped, timeout " + scannerTimeout + " ms");
            }
        }

        if (! cache.isEmpty()) {
            return cache.poll();
        }

        return null;
    }

    public int getRpcCount() {
        return rpcCount;
    }
}
