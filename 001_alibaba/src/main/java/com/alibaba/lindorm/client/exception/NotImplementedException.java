package com.alibaba.lindorm.client.exception;

/**
 * A feature the client does not provide yet.
 */
public class NotImplementedException extends UnsupportedOperationException {

    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message);
    }
}
