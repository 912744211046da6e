/*
 * Holds per-request retry settings (a retry count and the time remaining) and tracking state (a
 * server start timestamp and a failed-request flag). These are plain mutable fields with getters
 * and setters, and the class adds no synchronization or validation.
 */
package com.alibaba.hbase.client;

/**
 * Context for retry
 *
 */
public class RetryContext {

    // the conf
    private int retries;
    private int timeRemaining;

    // to track the state
    private long serverStartTs;
    /**
     * Stays false until setFailedRequestMarked sets it.
     */
    private boolean isFailedRequestMarked;

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    public void setTimeRemaining(int timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    public long getServerStartTs() {
        return serverStartTs;
    }

    public void setServerStartTs(long serverStartTs) {
        this.serverStartTs = serverStartTs;
    }

    public boolean isFailedRequestMarked() {
        return isFailedRequestMarked;
    }

    public void setFailedRequestMarked(boolean failedRequestMarked) {
        isFailedRequestMarked = failedRequestMarked;
    }
}
