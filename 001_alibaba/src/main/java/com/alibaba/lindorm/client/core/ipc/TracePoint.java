package com.alibaba.lindorm.client.core.ipc;

/**
 * One attempt of a retried request: the server it went to, when it started and ended, and the
 * error it ended with (null on success).
 */
public class TracePoint {
    private final LDServerAddress location;
    private final long startTs;
    private final long endTs;
    private final Throwable error;

    public TracePoint(LDServerAddress location, long startTs, long endTs, Throwable error) {
        this.location = location;
        this.startTs = startTs;
        this.endTs = endTs;
        this.error = error;
    }

    public long getTookTime() {
        return endTs - startTs;
    }

    public String getRemoteHost() {
        return location == null ? "" : location.getHostAndPort();
    }

    @Override
    public String toString() {
        return "{" + getRemoteHost() + ", start=" + startTs + ", took=" + getTookTime() + "ms"
               + (error == null ? "" : ", error=" + error) + "}";
    }
}
