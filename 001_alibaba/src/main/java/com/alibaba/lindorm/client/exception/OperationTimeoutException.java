package com.alibaba.lindorm.client.exception;

/**
 * The operation ran out of its time budget; the message tells the errors met on the way.
 */
public class OperationTimeoutException extends DoNotRetryIOException {

    private static final long serialVersionUID = 1L;

    public OperationTimeoutException(String message) {
        super(message);
    }

    public OperationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
