/*
 * Reads one wide-column scan as two scans built from it, each given part of its time range split
 * at boundaryTs: a hot scan up to the original maximum and a cold scan from the original minimum.
 * next() fills a shared cache page by page from the hot scan until that scan has no next start
 * key, then from the cold scan, so all hot rows come before any cold row. One offset counter is
 * shared by both scans.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class HotColdMergeScanner extends WScanner {

    private LinkedList<WResult> cache = new LinkedList<WResult>();

    private boolean needLoadingCache = true;

    private boolean hotScanFinished = false;

    private WScan hotScan = null;
    private WScan coldScan = null;

    /**
     * Rows still to skip; shared, so rows skipped by hot pages lower what cold pages are asked to
     * skip.
     */
    private int offset; // may exist pagination

    public HotColdMergeScanner(LindormWideColumnService wideColumnService, WScan scan, String context,
                               long boundaryTs) throws LindormException {
        super(wideColumnService, null, context);
        this.offset = scan.getOffset();
        init(scan, boundaryTs);
    }

    private void init(WScan scan, long boundaryTs) throws LindormException {

        try {
            WTimeRange timeRange = scan.getTimeRange();

            // prepare hot scan
            this.hotScan = new WScan(scan);
            hotScan.setTimeRange(boundaryTs, timeRange.getMax());

            // prepare cold scan
            this.coldScan = new WScan(scan);
            coldScan.setTimeRange(timeRange.getMin(), boundaryTs);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    @Override
    public Iterator<WResult> iterator() {
        return new Iterator<WResult>() {
            WResult next = null;

            // Prefetches one result; LindormException is rethrown unchecked because Iterator
            // methods cannot declare it.
            public boolean hasNext() {
                if (next == null) {
                    try {
                        next = HotColdMergeScanner.this.next();
                        return next != null;
                    } catch (LindormException e) {
                        throw new RuntimeException(e);
                    }
                }
                return true;
            }

            public WResult next() {
                // Returns null, not an exception, once the scanner is exhausted.
                if (!hasNext()) {
                    return null;
                }
                WResult temp = next;
                next = null;
                return temp;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Appends a page's rows to the cache and lowers offset by the rows it skipped: offset 10 with
     * 4 skipped leaves 6 for the next page. A null result adds nothing.
     */
    private WPartialResult doScan(WScan scan) throws LindormException {
        WPartialResult result = wideColumnService.scan(tableName, scan);
        if (result != null && result.getResults() != null) {
            this.cache.addAll(result.getResults());
        }
        if (result != null) {
            this.offset -= result.getSkipped();
        }
        return result;
    }

    private void loadFromHotData() throws LindormException {

        if (hotScanFinished) {
            return;
        }

        WPartialResult result = doScan(hotScan);
        // No next start key marks the last hot page; otherwise the next page resumes from that key
        // and resume row with the remaining offset.
        if (result == null || result.getNextStartKey() == null) {
            hotScanFinished = true;
        } else {
            hotScan.setStartRowKey(result.getNextStartKey());
            hotScan.setResumeRow(result.getResumeRow());
            hotScan.setOffset(this.offset);
        }
    }

    private void loadFromColdData() throws LindormException {

        coldScan.setOffset(this.offset);
        WPartialResult result = doScan(coldScan);
        if (result == null || result.getNextStartKey() == null) {
            // Clearing this ends the loading loop in next(), so no more pages are requested.
            needLoadingCache = false;
        } else {
            coldScan.setStartRowKey(result.getNextStartKey());
            coldScan.setResumeRow(result.getResumeRow());
            coldScan.setOffset(this.offset);
        }
    }

    private void loadCache() throws LindormException {

        loadFromHotData();

        // Cold pages are fetched only once the hot scan has ended and left the cache empty,
        // keeping hot rows first.
        if (hotScanFinished && cache.isEmpty()) {
            loadFromColdData();
        }
    }

    @Override
    public WResult next() throws LindormException {
        // A page can bring no rows yet still give a next key, so loading repeats until rows arrive
        // or both scans end.
        while (needLoadingCache && cache.size() == 0) {
            loadCache();
        }
        if (cache.isEmpty()) {
            return null;
        } else {
            return cache.poll();
        }
    }
}
