package com.alibaba.lindorm.client.exception;

/**
 * An error that repeating the call cannot cure; the retrying caller gives up at once on it and on
 * its subclasses.
 */
public class DoNotRetryIOException extends LindormException {

    private static final long serialVersionUID = 1L;

    public DoNotRetryIOException(String message) {
        super(message);
    }

    public DoNotRetryIOException(Throwable cause) {
        super(cause);
    }

    public DoNotRetryIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
