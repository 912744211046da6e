package com.alibaba.lindorm.client.exception;

/**
 * The connection has too many requests in flight to take another one now.
 */
public class ConnectionBlockedException extends LindormException {

    private static final long serialVersionUID = 1L;

    public ConnectionBlockedException(String message) {
        super(message);
    }
}
