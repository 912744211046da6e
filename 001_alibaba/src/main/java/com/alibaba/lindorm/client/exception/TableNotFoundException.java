package com.alibaba.lindorm.client.exception;

/**
 * The table named in the request does not exist.
 */
public class TableNotFoundException extends DoNotRetryIOException {

    private static final long serialVersionUID = 1L;

    public TableNotFoundException(String message) {
        super(message);
    }
}
