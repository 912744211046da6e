package com.alibaba.lindorm.client.core.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;

/**
 * A {@link Log} implementation that checks to see what max message usage is per sampling
 * period. If the max is exceeded for the sampling period then logging is suppressed
 * thus reducing the output to the file system and mitigating the performance impact of
 * I/O
 */
public class RatedLog implements Log {
    private static final long DEFAULT_TIME_SLICE = 3000L;

    private final Log         log;
    private final long        timeSlice;

    private volatile long     sliceEndTime       = -1;
    private long              maxMessagesPerSlice;

    private AtomicInteger     messageCount       = new AtomicInteger(0);

    /**
     * Constructor
     * @param log The base log to write to
     * @param maxRate Max messages per second
     */
    public RatedLog(Log log, int maxRate) {
        this(log, maxRate, DEFAULT_TIME_SLICE);
    }

    /**
     * Constructor
     * @param log The base log to write to
     * @param maxRate Max messages per second
     * @param timeSlice milliseconds to appropriate a max per slice
     */
    public RatedLog(Log log, int maxRate, long timeSlice) {
        this(log, maxRate, timeSlice, true);
    }

    /**
     * Constructor
     * @param log The base log to write to
     * @param val Max message count
     * @param timeSlice milliseconds to appropriate a max per slice
     * @param isRate whether val is in the form of a rate or not
     */
    public RatedLog(Log log, int val, long timeSlice, boolean isRate) {
        this.timeSlice = timeSlice;
        this.log = log;

        if (isRate) {
            maxMessagesPerSlice = (val * timeSlice + 999) / 1000;
        } else {
            maxMessagesPerSlice = val;
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return this.log.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return this.log.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        return this.log.isFatalEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return this.log.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return this.log.isTraceEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return this.log.isWarnEnabled();
    }

    @Override
    public void trace(Object message) {
        if (isLoggable()) {
            this.log.trace(message);
        }
    }

    @Override
    public void trace(Object message, Throwable t) {
        if (isLoggable()) {
            this.log.trace(message, t);
        }
    }

    @Override
    public void debug(Object message) {
        if (isLoggable()) {
            this.log.debug(message);
        }
    }

    @Override
    public void debug(Object message, Throwable t) {
        if (isLoggable()) {
            this.log.debug(message, t);
        }
    }

    @Override
    public void info(Object message) {
        if (isLoggable()) {
            this.log.info(message);
        }
    }

    public void info(Object message, Object call) {
        if (isLoggable()) {
            this.log.info(message + call.toString());
        }
    }

    @Override
    public void info(Object message, Throwable t) {
        if (isLoggable()) {
            this.log.info(message, t);
        }
    }

    @Override
    public void warn(Object message) {
        if (isLoggable()) {
            this.log.warn(message);
        }
    }

    @Override
    public void warn(Object message, Throwable t) {
        if (isLoggable()) {
            this.log.warn(message, t);
        }
    }

    @Override
    public void error(Object message) {
        if (isLoggable()) {
            this.log.error(message);
        }
    }

    @Override
    public void error(Object message, Throwable t) {
        if (isLoggable()) {
            this.log.error(message, t);
        }
    }

    @Override
    public void fatal(Object message) {
        if (isLoggable()) {
            this.log.fatal(message);
        }
    }

    @Override
    public void fatal(Object message, Throwable t) {
        if (isLoggable()) {
            this.log.fatal(message, t);
        }
    }

    public boolean isLoggable() {
        if (maxMessagesPerSlice <= 0) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (now > sliceEndTime) {
            sliceEndTime = now + timeSlice;
            messageCount.set(1);
            return true;
        }

        if (messageCount.incrementAndGet() <= maxMessagesPerSlice) {
            return true;
        }

        return false;
    }

}
