package com.alibaba.lindorm.client.exception;

/**
 * The request failed in every IDC it was sent to; the message gathers their errors.
 */
public class AllIDCFailedException extends LindormException {

    private static final long serialVersionUID = 1L;

    public AllIDCFailedException(String message) {
        super(message);
    }

    public AllIDCFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
