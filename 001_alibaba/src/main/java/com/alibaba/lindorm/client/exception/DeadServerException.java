package com.alibaba.lindorm.client.exception;

/**
 * The server is known to be dead; the caller drops it from the locator and retries elsewhere.
 */
public class DeadServerException extends LindormException {

    private static final long serialVersionUID = 1L;

    public DeadServerException(String message) {
        super(message);
    }
}
