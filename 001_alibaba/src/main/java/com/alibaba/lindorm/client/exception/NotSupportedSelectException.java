package com.alibaba.lindorm.client.exception;

/**
 * The select cannot be run as written.
 */
public class NotSupportedSelectException extends DoNotRetryIOException {

    private static final long serialVersionUID = 1L;

    public NotSupportedSelectException(String message) {
        super(message);
    }
}
