package com.alibaba.lindorm.client.exception;

/**
 * The server does not serve the region asked for (it moved or is closing); a retry finds it anew.
 */
public class NotServingRegionException extends LindormException {

    private static final long serialVersionUID = 1L;

    public NotServingRegionException(String message) {
        super(message);
    }
}
