/*
 * Holds the per-operation state that lasts across retries: operation type, deadline, user,
 * consistency flag and the async callback. The deadline counts from construction, and optionally
 * excludes JVM pause time up to a cap. RPC phases record timings as strings through
 * markOperationPoint, from any thread, under the object's lock. getOperationTimeoutException
 * builds its message from a snapshot of those strings. Two static helpers sort operation types
 * into user reads and user writes.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.utils.VMPauseGuard;
import com.alibaba.lindorm.client.exception.OperationTimeoutException;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one user operation across its retries: its type, its overall deadline, the user
 * it runs as and, for asynchronous operations, the callback. RpcClient.call finds it through the
 * thread-local curOperationContext, which the retrying caller sets around each attempt.
 */
public class OperationContext {

    public static final ThreadLocal<OperationContext> curOperationContext = new ThreadLocal<OperationContext>();

    /**
     * Only some of these types count as user reads or writes in the static helpers below; DDL,
     * administration and internal types are neither.
     */
    public enum OperationType {
        // table service
        UPSERT, SELECT, DELETE, VALIDATE,
        // wide column service
        WPUT, WGET, WEXIST, WSCAN, WDELETE, WAPPEND, WINCREMENT, WMUATE, CHECKANDPUT,
        CHECKANDDELETE, CHECKANDMUTATE, MUTATEROWS, BULKDELETE, GETROWORBEFORE, APPEND,
        // DDL and administration
        CREATE, MODIFY, DESCRIBE, CHECKSTATE, RELOAD, RESET, NAMESPACE, USER, ACL, QUOTA,
        CIPHER, GROUP, SPLIT, MERGE, FLUSH, COMPACT, LEADERSWITCH, SHOWQUERYLIST, KILLQUERY,
        // internal
        SYSTEM, UPDATECONFIG
    }

    /**
     * The phases of one RPC that markOperationPoint records.
     */
    public enum OperationPointType {
        /**
         * The name becomes the prefix of each string that markOperationPoint records.
         */
        GET_CONNECTION, SEND_CALL, WAIT_RESPONSE
    }

    private final OperationType operationType;
    private final int operationTimeout;
    private final int maxVMPauseDelay;
    private final String doAsUser;
    private final boolean skipConsistencyCheck;
    /**
     * Wall-clock time at construction; both the remaining time and the elapsed time in the timeout
     * message are measured from it.
     */
    private final long startTime;
    private final VMPauseGuard pauseGuard;
    /**
     * Volatile because it may be set after construction and read by other threads.
     */
    private volatile AsyncCallback callBack;
    /**
     * Guarded by this object's lock; every add and the snapshot in getOperationTimeoutException
     * hold it.
     */
    private final List<String> operationPoints = new ArrayList<String>();

    public OperationContext(OperationType operationType, int operationTimeout, String doAsUser) {
        this(operationType, operationTimeout, 0, doAsUser, false);
    }

    public OperationContext(OperationType operationType, int operationTimeout, int maxVMPauseDelay,
                            String doAsUser, boolean skipConsistencyCheck) {
        this.operationType = operationType;
        this.operationTimeout = operationTimeout;
        this.maxVMPauseDelay = maxVMPauseDelay;
        this.doAsUser = doAsUser;
        this.skipConsistencyCheck = skipConsistencyCheck;
        this.startTime = System.currentTimeMillis();
        // With no positive pause cap there is no guard, and getRemainingTime credits no pause
        // time.
        this.pauseGuard = maxVMPauseDelay > 0 ? new VMPauseGuard() : null;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public AsyncCallback getCallBack() {
        return callBack;
    }

    public void setCallBack(AsyncCallback callBack) {
        this.callBack = callBack;
    }

    public String getDoAsUser() {
        return doAsUser;
    }

    public boolean isSkipConsistencyCheck() {
        return skipConsistencyCheck;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Time left until the deadline. Time the JVM spent stopped at safepoints during the operation
     * does not count against it, up to maxVMPauseDelay.
     */
    public long getRemainingTime(long now) {
        // Example: timeout 5000, start 1000, now 6500, pause 800, cap 500 gives 5000 - 5500 + 500
        // = 0. The result can go negative once the deadline has passed.
        long pause = 0;
        if (pauseGuard != null) {
            pause = Math.min(pauseGuard.pauseTime(), maxVMPauseDelay);
        }
        return operationTimeout - (now - startTime) + pause;
    }

    public synchronized void markOperationPoint(long took, OperationPointType type, Address address,
                                                Request request) {
        // Produces entries like "SEND_CALL@host:9000=12ms#7"; a null address leaves the host
        // empty, and a null request drops the id suffix.
        operationPoints.add(type + "@" + (address == null ? "" : address.getHostAndPort()) + "="
                            + took + "ms" + (request == null ? "" : "#" + request.getId()));
    }

    public synchronized void markOperationPoint(long took, OperationPointType type, String hostAndPort) {
        operationPoints.add(type + "@" + hostAndPort + "=" + took + "ms");
    }

    /**
     * The points are copied under the lock because other threads may still be adding points while
     * the exception is built.
     */
    public OperationTimeoutException getOperationTimeoutException(long now, String exceptionMsg,
                                                                  Throwable cause) {
        String points;
        synchronized (this) {
            points = operationPoints.toString();
        }
        return new OperationTimeoutException("Operation " + operationType + " timed out after "
                                             + (now - startTime) + "ms, timeout=" + operationTimeout
                                             + "ms, points=" + points + ", errors: " + exceptionMsg, cause);
    }

    /**
     * Only these five types count as user reads; every other type returns false.
     */
    public static boolean isUserReadOperation(OperationType type) {
        switch (type) {
            case SELECT:
            case WGET:
            case WEXIST:
            case WSCAN:
            case GETROWORBEFORE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only these thirteen types count as user writes; no type is both a read and a write.
     */
    public static boolean isUserWriteOperation(OperationType type) {
        switch (type) {
            case UPSERT:
            case DELETE:
            case WPUT:
            case WDELETE:
            case WAPPEND:
            case WINCREMENT:
            case WMUATE:
            case CHECKANDPUT:
            case CHECKANDDELETE:
            case CHECKANDMUTATE:
            case MUTATEROWS:
            case BULKDELETE:
            case APPEND:
                return true;
            default:
                return false;
        }
    }
}
