package com.alibaba.lindorm.client;

/**
 * Receives the outcome of an asynchronous operation: onComplete with the result or onError with
 * the failure, exactly once.
 */
public abstract class AsyncCallback<T> {

    public abstract void onComplete(T result);

    public abstract void onError(Throwable exception);

    /**
     * True when this callback belongs to a retry of an operation already tried once.
     */
    public boolean isRetrying() {
        return false;
    }

    /**
     * Whether the result is handed over in the client's callback pool rather than on the IO
     * thread that received it.
     */
    public boolean shouldProcessResultInPool() {
        return true;
    }

    /**
     * Whether the sending thread may wait for a busy connection to become writable.
     */
    public boolean isBlockable() {
        return true;
    }
}
