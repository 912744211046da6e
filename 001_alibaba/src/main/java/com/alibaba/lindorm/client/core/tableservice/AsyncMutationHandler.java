package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;

/**
 * Callback of an asynchronous table request: turns the server's response R into the value T the
 * user's callback expects and passes errors on.
 *
 * @param <T> the value handed to the user's callback
 * @param <R> the server's response
 */
public abstract class AsyncMutationHandler<T, R> extends AsyncCallback<R> {
    protected final AsyncCallback<T> callback;
    protected final OperationContext.OperationType operationType;
    protected final long startTime;
    protected Object traceContext;
    protected RetryingCaller<R> caller;

    public AsyncMutationHandler(AsyncCallback<T> callback, OperationContext.OperationType operationType,
                                long startTime, Object traceContext) {
        this.callback = callback;
        this.operationType = operationType;
        this.startTime = startTime;
        this.traceContext = traceContext;
    }

    public void setCaller(RetryingCaller<R> caller) {
        this.caller = caller;
    }

    protected abstract T getReturnValue(R result);

    protected abstract int getAffectedRows(R result);

    @Override
    public void onComplete(R result) {
        callback.onComplete(getReturnValue(result));
    }

    @Override
    public void onError(Throwable exception) {
        callback.onError(exception);
    }

    @Override
    public boolean shouldProcessResultInPool() {
        return callback.shouldProcessResultInPool();
    }

    @Override
    public boolean isRetrying() {
        return false;
    }
}
