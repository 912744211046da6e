package com.alibaba.lindorm.client.exception;

/**
 * The region is being recovered and answers no requests yet; a retry later succeeds.
 */
public class RegionInRecoveryException extends LindormException {

    private static final long serialVersionUID = 1L;

    public RegionInRecoveryException(String message) {
        super(message);
    }
}
