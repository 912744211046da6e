package com.alibaba.lindorm.client.exception;

/**
 * The call failed on every try the retrying caller allows; the message tells the errors met.
 */
public class RetriesExhaustedException extends LindormException {

    private static final long serialVersionUID = 1L;

    public RetriesExhaustedException(String message) {
        super(message);
    }

    public RetriesExhaustedException(String message, Throwable cause) {
        super(message, cause);
    }
}
