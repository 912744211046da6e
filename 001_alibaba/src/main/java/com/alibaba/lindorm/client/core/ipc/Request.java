/*
 * Tracks one RPC from creation until exactly one completion. A response, an error or the
 * wheel-timer timeout may each try to complete it, and the done flag lets only the first win. That
 * winner cancels the pending timeout, completes the future for blocking waiters and then runs the
 * async callback. The callback runs on the client's callback pool when possible, or in the
 * completing thread. Setters fill the optional params carried with the call. The timeout and the
 * client wait time are both measured from the request's creation.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.thirdparty.netty.util.HashedWheelTimer;
import com.alibaba.lindorm.thirdparty.netty.util.Timeout;
import com.alibaba.lindorm.thirdparty.netty.util.TimerTask;

import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One RPC in flight: the invocation, its optional params, the future a blocking caller waits on
 * and the callback of an asynchronous caller. It completes exactly once, by a response, an error
 * or its timeout, whichever comes first; later completions are ignored.
 */
public class Request {
    private static final Log LOG = LogFactory.getLog(Request.class.getName());

    private final RpcClient rpcClient;
    private final Invocation invocation;
    private final AsyncCallback callback;
    private final int timeout;
    private final long startTime;
    /**
     * Setters fill these params only for non-default values.
     */
    private final RpcOptionalParams optionalParams = new RpcOptionalParams();
    private final ClientCompletableFuture<Object> future = new ClientCompletableFuture<Object>();
    /**
     * The single gate for completion; callback and the timeout task both read it.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    /**
     * Stays -1 until setId assigns an id.
     */
    private volatile int id = -1;
    /**
     * Volatile because enqueueTimeout sets it and the completing thread, possibly another, reads
     * it to cancel.
     */
    private volatile Timeout timeoutHandle;
    private OperationContext operationContext;
    /**
     * These three stay -1 until set and appear only in toString.
     */
    private volatile long clientSendTime = -1;
    private volatile long serverReceiveTimestamp = -1;
    private volatile int serverExecutionTime = -1;

    public Request(RpcClient rpcClient, Invocation invocation, AsyncCallback callback, int timeout) {
        this.rpcClient = rpcClient;
        this.invocation = invocation;
        this.callback = callback;
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Invocation getInvocation() {
        return invocation;
    }

    public RpcOptionalParams getOptionalParams() {
        return optionalParams;
    }

    public ClientCompletableFuture<Object> getFuture() {
        return future;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setOperationContext(OperationContext operationContext) {
        this.operationContext = operationContext;
    }

    /**
     * A null user leaves the params untouched.
     */
    public void setDoAsUser(String doAsUser) {
        if (doAsUser != null) {
            optionalParams.setDoAsUser(doAsUser);
        }
    }

    /**
     * Only true is written, so a false flag leaves the params untouched.
     */
    public void setSkipConsistencyCheck(boolean skipConsistencyCheck) {
        if (skipConsistencyCheck) {
            optionalParams.setSkipConsistencyCheck(true);
        }
    }

    public void setClientSendTime(long clientSendTime) {
        this.clientSendTime = clientSendTime;
        optionalParams.setClientSendTime(clientSendTime);
    }

    /**
     * Tells the server how long the client still waits for this request.
     */
    public void setWaitTime() {
        // Example: timeout 3000 and 3200 ms elapsed gives -200, sent as 0.
        long remaining = timeout - (System.currentTimeMillis() - startTime);
        optionalParams.setMaxClientWaitTime((int) Math.max(remaining, 0));
    }

    public void setServerReceiveTimestamp(Long serverReceiveTimestamp) {
        this.serverReceiveTimestamp = serverReceiveTimestamp;
    }

    public void setServerExecutionTime(Integer serverExecutionTime) {
        this.serverExecutionTime = serverExecutionTime;
    }

    public boolean isRead() {
        return operationContext != null
               && OperationContext.isUserReadOperation(operationContext.getOperationType());
    }

    public boolean isWrite() {
        return operationContext != null
               && OperationContext.isUserWriteOperation(operationContext.getOperationType());
    }

    /**
     * True for a retry of an asynchronous operation, which must not wait in the throttle.
     */
    public boolean isAsyncRetry() {
        // Requests without a callback are never async retries.
        return callback != null && callback.isRetrying();
    }

    /**
     * A request with no callback is always blockable; an async one is blockable only if its
     * callback says so.
     */
    public boolean isBlockable() {
        return callback == null || callback.isBlockable();
    }

    /**
     * Fails the request when no response arrived within its timeout, counted from its start.
     */
    public void enqueueTimeout(final Connection connection, HashedWheelTimer timer) {
        // The delay covers only the time left: timeout 3000 with 1200 ms already spent schedules
        // the task 1800 ms out, and an expired request fires at once.
        long delay = Math.max(timeout - (System.currentTimeMillis() - startTime), 0);
        timeoutHandle = timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout t) {
                // Skips the work when the request has already completed.
                if (done.get()) {
                    return;
                }
                // The request is taken off the connection before it fails. If a response completes
                // it between the check above and here, the compareAndSet in callback turns this
                // call into a no-op.
                connection.removeRpc(Request.this);
                callback(new SocketTimeoutException("Request " + Request.this + " to "
                                                    + connection.getHostAndPort() + " timed out after "
                                                    + (System.currentTimeMillis() - startTime) + " ms, timeout="
                                                    + timeout));
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Completes the request with a value, or with an error when result is a Throwable. The
     * asynchronous callback runs in the client's callback pool when it asks for that.
     */
    @SuppressWarnings("unchecked")
    public void callback(final Object result) {
        // Only the first caller passes; later responses, errors or timeouts return here.
        if (!done.compareAndSet(false, true)) {
            return;
        }
        // Read once into a local variable; it is null when completion comes before enqueueTimeout
        // has run.
        Timeout handle = timeoutHandle;
        if (handle != null) {
            handle.cancel();
        }
        // Any Throwable result counts as an error, so a Throwable can never be delivered as a
        // normal value.
        final boolean isError = result instanceof Throwable;
        if (isError) {
            // The future is completed before the callback runs, so blocking waiters never depend
            // on the callback.
            future.completeExceptionally((Throwable) result);
        } else {
            future.complete(result);
        }
        if (callback == null) {
            return;
        }
        // Errors from the user callback are caught and logged so they do not escape into the pool
        // thread or the completing thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isError) {
                        callback.onError((Throwable) result);
                    } else {
                        callback.onComplete(result);
                    }
                } catch (Throwable t) {
                    LOG.warn("Callback of " + Request.this + " failed", t);
                }
            }
        };
        // The pool is skipped when the callback does not ask for it, when there is no client or
        // when the callback queue is too big. A rejected submit also falls through to run the task
        // in place.
        if (callback.shouldProcessResultInPool() && rpcClient != null && !rpcClient.callbackQueueTooBig()) {
            try {
                rpcClient.getCallbackThreadPool().execute(task);
                return;
            } catch (RejectedExecutionException e) {
                LOG.debug("Callback pool rejected " + this + ", run it in place");
            }
        }
        task.run();
    }

    @Override
    public String toString() {
        return "Request{id=" + id + ", call=" + invocation + ", timeout=" + timeout
               + ", sendTime=" + clientSendTime + ", serverReceiveTs=" + serverReceiveTimestamp
               + ", serverExecutionMs=" + serverExecutionTime + "}";
    }
}
