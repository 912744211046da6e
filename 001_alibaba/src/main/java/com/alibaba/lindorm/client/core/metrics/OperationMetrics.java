/*
 * Accumulates counters for one operation type between snapshots. onSuccess and onError update
 * atomic counters from many threads, and snapshot drains each counter to zero with getAndSet,
 * copies the values into an OperationMetricsSnapshot and starts a new interval at the given time.
 * The histogram and the max are kept without locks, so recording never blocks the draining thread.
 */
package com.alibaba.lindorm.client.core.metrics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public class OperationMetrics {
    private AtomicLong successOps  = new AtomicLong(0);
    private AtomicLong errorOps    = new AtomicLong(0);
    private AtomicLong sum         = new AtomicLong(0);
    private AtomicLong max         = new AtomicLong(0);
    private AtomicLong rowCount    = new AtomicLong(0);
    /**
     * Nine latency buckets in milliseconds with inclusive upper bounds: index 0 holds exactly 0,
     * then (0,1], (1,5], (5,10], (10,50], (50,100], (100,500], (500,1000] and above 1000.
     */
    private AtomicLongArray responseSpreads = new AtomicLongArray(9);
    /**
     * Start of the current interval, replaced by the now passed to each snapshot call.
     */
    long startTime = System.currentTimeMillis();

    public void onSuccess(long timeTook, int row) {
        // Calls with no rows or a negative duration are dropped entirely, so they add nothing to
        // successOps, sum, max or the histogram.
        if (row <= 0)
            return;
        if (timeTook < 0)
            return;
        
        // Negative values were rejected above, so this branch only catches 0; for example 7 fails
        // the first three tests and lands in index 3.
        if (timeTook <= 0)
            responseSpreads.addAndGet(0, 1);
        else if (timeTook > 0 && timeTook <= 1)
            responseSpreads.addAndGet(1, 1);
        else if (timeTook > 1 && timeTook <= 5)
            responseSpreads.addAndGet(2, 1);
        else if (timeTook > 5 && timeTook <= 10)
            responseSpreads.addAndGet(3, 1);
        else if (timeTook > 10 && timeTook <= 50)
            responseSpreads.addAndGet(4, 1);
        else if (timeTook > 50 && timeTook <= 100)
            responseSpreads.addAndGet(5, 1);
        else if (timeTook > 100 && timeTook <= 500)
            responseSpreads.addAndGet(6, 1);
        else if (timeTook > 500 && timeTook <= 1000)
            responseSpreads.addAndGet(7, 1);
        else if (timeTook > 1000)
            responseSpreads.addAndGet(8, 1);

        rowCount.addAndGet(row);

        sum.addAndGet(timeTook);
        setMax(timeTook);
        successOps.incrementAndGet();
    }

    public void onError(Throwable t) {
        errorOps.getAndIncrement();
    }

    /**
     * Raises max to potentialMax with a compare-and-set loop that stops once the stored value is
     * already at least as large or the swap succeeds, and retries only when another thread changed
     * max in between.
     */
    private void setMax(long potentialMax) {
        boolean done = false;
        long currentMax;
        while (!done) {
            currentMax = max.get();
            done = currentMax >= potentialMax || max.compareAndSet(currentMax, potentialMax);
        }
    }

    public OperationMetricsSnapshot snapshot(long now) {
        OperationMetricsSnapshot snapshot = new OperationMetricsSnapshot();
        snapshot.setStartTime(startTime);
        snapshot.setEndTime(now);
        snapshot.setTotalRowCount(rowCount.getAndSet(0));
        snapshot.setSuccessOps(successOps.getAndSet(0));
        long errors = errorOps.getAndSet(0);
        snapshot.setErrorOps(errors);
        snapshot.setSumTime(sum.getAndSet(0));
        snapshot.setMaxTime(max.getAndSet(0));
        snapshot.setRt0(responseSpreads.getAndSet(0, 0));
        snapshot.setRt1(responseSpreads.getAndSet(1, 0));
        snapshot.setRt5(responseSpreads.getAndSet(2, 0));
        snapshot.setRt10(responseSpreads.getAndSet(3, 0));
        snapshot.setRt50(responseSpreads.getAndSet(4, 0));
        snapshot.setRt100(responseSpreads.getAndSet(5, 0));
        snapshot.setRt500(responseSpreads.getAndSet(6, 0));
        snapshot.setRt1000(responseSpreads.getAndSet(7, 0));
        snapshot.setRt1001(responseSpreads.getAndSet(8, 0));
        // Later snapshots measure from here, so consecutive intervals follow each other without
        // gaps even when this snapshot is discarded below.
        startTime = now;
        // A snapshot is produced when the interval saw rows or failed operations.
        if (snapshot.getTotalRowCount() == 0 && errors == 0)
            return null;
        else
            return snapshot;
    }
}
