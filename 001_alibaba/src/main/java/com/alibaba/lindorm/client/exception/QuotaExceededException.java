package com.alibaba.lindorm.client.exception;

/**
 * The request went over a quota. The retrying caller checks for it before the other do-not-retry errors, so whether it is retried follows the caller's quota setting.
 */
public class QuotaExceededException extends DoNotRetryIOException {

    private static final long serialVersionUID = 1L;

    public QuotaExceededException(String message) {
        super(message);
    }
}
