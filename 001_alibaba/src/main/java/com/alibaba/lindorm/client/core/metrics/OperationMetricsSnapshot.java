/*
 * Mutable holder for one interval of operation counters, filled by OperationMetrics.snapshot and
 * read by TableMetrics for range queries, expiry and log formatting.
 */
package com.alibaba.lindorm.client.core.metrics;

public class OperationMetricsSnapshot {
    /**
     * Interval bounds in milliseconds since the epoch; endTime also decides when TableMetrics
     * drops the snapshot as expired.
     */
    long startTime;
    long endTime;
    /**
     * Rows summed over successful operations; when this is 0 and there were no errors,
     * OperationMetrics discards the snapshot.
     */
    long totalRowCount;
    long successOps;
    long errorOps;
    /**
     * Sum of the durations of successful operations, so sumTime / successOps gives the average
     * latency.
     */
    long sumTime;
    long maxTime;
    /**
     * Histogram counts named after their bucket bounds: rt0 counts durations of exactly 0, rt1
     * through rt1000 cover (0,1], (1,5], (5,10], (10,50], (50,100], (100,500] and (500,1000], and
     * rt1001 counts everything above 1000 ms.
     */
    long rt0;
    long rt1;
    long rt5;
    long rt10;
    long rt50;
    long rt100;
    long rt500;
    long rt1000;
    long rt1001;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(long totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public long getSuccessOps() {
        return successOps;
    }

    public void setSuccessOps(long successOps) {
        this.successOps = successOps;
    }

    public long getErrorOps() {
        return errorOps;
    }

    public void setErrorOps(long errorOps) {
        this.errorOps = errorOps;
    }

    public long getSumTime() {
        return sumTime;
    }

    public void setSumTime(long sumTime) {
        this.sumTime = sumTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public long getRt0() {
        return rt0;
    }

    public void setRt0(long rt0) {
        this.rt0 = rt0;
    }

    public long getRt1() {
        return rt1;
    }

    public void setRt1(long rt1) {
        this.rt1 = rt1;
    }

    public long getRt5() {
        return rt5;
    }

    public void setRt5(long rt5) {
        this.rt5 = rt5;
    }

    public long getRt10() {
        return rt10;
    }

    public void setRt10(long rt10) {
        this.rt10 = rt10;
    }

    public long getRt50() {
        return rt50;
    }

    public void setRt50(long rt50) {
        this.rt50 = rt50;
    }

    public long getRt100() {
        return rt100;
    }

    public void setRt100(long rt100) {
        this.rt100 = rt100;
    }

    public long getRt500() {
        return rt500;
    }

    public void setRt500(long rt500) {
        this.rt500 = rt500;
    }

    public long getRt1000() {
        return rt1000;
    }

    public void setRt1000(long rt1000) {
        this.rt1000 = rt1000;
    }

    public long getRt1001() {
        return rt1001;
    }

    public void setRt1001(long rt1001) {
        this.rt1001 = rt1001;
    }
}
