/*
 * Collects the outcome of one request sent to both the active and the standby cluster, and lets
 * the calling thread wait for it in stages. Callback threads report through the complete and error
 * methods. A one-count latch is released by the first success from either side, or once both sides
 * have failed. The caller waits up to glitchTimeout ms with getResultInGlitchTimeout, can wait out
 * the rest of the operation timeout with waitOperationTimeout, then calls getResult to get a value
 * or an IOException carrying both errors. start() must be called when the request is sent, because
 * the remaining wait and the error message are measured from it.
 */
package com.alibaba.hbase.haclient.dualservice;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ipc.CallTimeoutException;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Description:
 * <p>
 * DualContext store the callback message.
 */
public class DualContext<T> {
    private static final Log LOG = LogFactory.getLog(DualContext.class);
    private volatile T activeResult;
    private volatile T standbyResult;
    private Throwable activeError;
    private Throwable standbyError;
    /**
     * Only one count, so countDown calls after release have no effect and a late second success
     * changes nothing.
     */
    private CountDownLatch countDown = new CountDownLatch(1);
    private final int glitchTimeout;
    private final int operationTimeout;
    private byte[] tableName;
    private long start;
    /**
     * Set by whichever success arrives first and never cleared; errors never touch it.
     */
    private volatile boolean hasValue = false;
    /**
     * Written by the result getters only for display in toString; usePrimaryAsResult() computes
     * its answer from hasValue and activeReturn instead.
     */
    private Boolean usePrimaryAsResult = null;

    //used for KeyCounter
    private byte[] key;
    private HRegionLocation location;
    private DualExecutor.ActionType actionType;
    private AutoSwitch.ExecuteStrategy executeStrategy = AutoSwitch.ExecuteStrategy.DEFAULT;
    private volatile boolean activeReturn = false;
    private volatile boolean standbyReturn = false;

    public DualContext(byte[] tableName, int glitchTimeout, int operationTimeout) {
        this.glitchTimeout = glitchTimeout;
        this.operationTimeout = operationTimeout;
        this.tableName = tableName;
    }

    public DualContext(byte[] tableName, int glitchTimeout, int operationTimeout, byte[] key,
                       HRegionLocation location, DualExecutor.ActionType actionType) {
        this.glitchTimeout = glitchTimeout;
        this.operationTimeout = operationTimeout;
        this.tableName = tableName;
        this.key = key;
        this.location = location;
        this.actionType = actionType;
    }

    public void onActiveComplete(T result) {
        // When first call return, then decrease countDown
        activeResult = result;
        hasValue = true;
        activeReturn = true;
        countDown.countDown();
    }

    public void onStandbyComplete(T result) {
        standbyResult = result;
        hasValue = true;
        standbyReturn = true;
        countDown.countDown();
    }

    public T getActiveResult() {
        return activeResult;
    }


    public T getStandbyResult() {
        return standbyResult;
    }


    /**
     * Synchronized with onStandbyError so that whichever error arrives second sees the first and
     * releases the latch. A single failure keeps waiting, which leaves room for the other side to
     * succeed.
     */
    public synchronized void onActiveError(Throwable error) {
        this.activeError = error;
        if (this.standbyError != null) {
            countDown.countDown();
        }
    }

    public synchronized void onStandbyError(Throwable error) {
        this.standbyError = error;
        if (this.activeError != null) {
            countDown.countDown();
        }
    }


    /**
     * Call this function is both callback have tne result or error
     *
     * @return
     */
    public T getResult() throws IOException {
        // Prefers the active result. A success whose result is null on both sides yields null
        // rather than an error.
        if (hasValue) {
            if (activeResult != null) {
                usePrimaryAsResult = true;
                return activeResult;
            } else if (standbyResult != null) {
                usePrimaryAsResult = false;
                return standbyResult;
            } else {
                return null;
            }
        }
        // A side with no recorded error is reported as timed out, and the active error becomes the
        // cause of the thrown IOException.
        if (activeError == null) {
            activeError = new CallTimeoutException("OperationTimeout");
        }
        if (standbyError == null) {
            standbyError = new CallTimeoutException("OperationTimeout");
        }
        long now = System.currentTimeMillis();
        // wait is the elapsed ms since start(); if start was never called, it equals the current
        // epoch time.
        String msg = "Failed exectuing dual operation for table " + Bytes.toString(tableName) +
            " with active error=" + activeError.getMessage() +
            " and with standby error=" + standbyError.getMessage() +
            ", timeout=" + operationTimeout + ", wait=" + (now - start);
        throw new IOException(msg, activeError);
    }

    /**
     * Call this function is either exception or no one return not null value
     *
     * @return DualResult, if hasValue is true then use it
     * @throws IOException
     */
    public T getResultInGlitchTimeout() throws IOException {
        try {
            // Returns null on timeout, and also when the latch was released by two errors.
            if (!countDown.await(glitchTimeout, TimeUnit.MILLISECONDS)) {
                return null;
            }
            // If both sides returned before this check, the active result is chosen.
            if (hasValue && activeReturn) {
                usePrimaryAsResult = true;
                return activeResult;
            } else if (hasValue && standbyReturn) {
                return standbyResult;
            } else {
                LOG.debug("get result in glitch timeout, return null");
                return null;
            }

        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Call this function if glitch time is exceed, then after some time exceed the operation time,
     * return both error;
     *
     * @throws IOException
     */
    public void waitOperationTimeout() throws IOException {
        try {
            long remaining = 0;
            // The remaining operation-timeout budget measured from start(), floored at zero, plus
            // 10 ms. Example: operationTimeout 1000, start 5000 and now 5600 give 400 + 10 = 410
            // ms; at now 6200 it gives 0 + 10 = 10 ms. The await outcome is not checked here.
            remaining = Math.max(0, this.operationTimeout + this.start - System.currentTimeMillis());
            // Add a extra 10ms to make sure
            remaining += 10;
            countDown.await(remaining, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public byte[] getTableName() {
        return tableName;
    }

    public Boolean usePrimaryAsResult() {
        // Computed from state rather than the usePrimaryAsResult field, so it is true whenever the
        // active side delivered a value, whichever getter ran.
        return hasValue && activeReturn;
    }

    public void start() {
        start = System.currentTimeMillis();
    }

    public long getStart() {
        return start;
    }

    public boolean useStandbyAsResult() {
        // True only when a value arrived and the active side never completed successfully.
        return hasValue && !activeReturn;
    }

    public boolean activeHasError() {
        return activeError != null;
    }

    public boolean standbyHasError() {
        return standbyError != null;
    }

    public byte[] getKey() {
        return this.key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public HRegionLocation getLocation() {
        return location;
    }

    public void setLocations(HRegionLocation location) {
        this.location = location;
    }

    public DualExecutor.ActionType getActionType() {
        return actionType;
    }

    public AutoSwitch.ExecuteStrategy getExecuteStrategy() {
        return executeStrategy;
    }

    public void setExecuteStrategy(AutoSwitch.ExecuteStrategy executeStrategy) {
        this.executeStrategy = executeStrategy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("activeReturn : " + activeReturn);
        sb.append(", standbyReturn : " + standbyReturn);
        sb.append(", hasValue : " + hasValue);
        sb.append(", usePrimaryAsResult : " + usePrimaryAsResult);
        if (activeResult != null) {
            sb.append(", activeResult not null ");
        }
        if (standbyResult != null) {
            sb.append(", standbyResult not null ");
        }


        return sb.toString();
    }
}
