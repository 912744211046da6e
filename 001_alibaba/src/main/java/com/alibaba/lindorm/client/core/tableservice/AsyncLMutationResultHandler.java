/*
 * Specializes the async mutation callback for LMutationResult responses; subclasses still supply
 * getReturnValue, whose value the base's onComplete hands to the user's callback.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;

/**
 * Callback of an asynchronous table write, whose server response is an LMutationResult.
 */
public abstract class AsyncLMutationResultHandler<T> extends AsyncMutationHandler<T, LMutationResult> {

    public AsyncLMutationResultHandler(AsyncCallback<T> callback, OperationContext.OperationType operationType,
                                       long startTime, Object traceContext,
                                       RetryingCaller<LMutationResult> retryingCaller) {
        super(callback, operationType, startTime, traceContext);
        // The base constructor takes no caller, so the retrying caller is attached through the
        // base's setter.
        setCaller(retryingCaller);
    }

    @Override
    protected int getAffectedRows(LMutationResult result) {
        // The affected-row count is taken as the server reported it in the result.
        return result.getNumberOfRowsAffected();
    }
}
