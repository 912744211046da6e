package com.alibaba.lindorm.client.exception;

/**
 * The request is malformed or not allowed; sending it again gives the same answer.
 */
public class IllegalRequestException extends DoNotRetryIOException {

    private static final long serialVersionUID = 1L;

    public IllegalRequestException(String message) {
        super(message);
    }

    public IllegalRequestException(Throwable cause) {
        super(cause);
    }
}
