package com.alibaba.lindorm.client.exception;

import java.io.IOException;

/**
 * Base of the client's checked errors. It is an IOException, so it passes through the RPC layer,
 * whose calls declare only IOException.
 */
public class LindormException extends IOException {

    private static final long serialVersionUID = 1L;

    public LindormException(String message) {
        super(message);
    }

    public LindormException(Throwable cause) {
        super(cause);
    }

    public LindormException(String message, Throwable cause) {
        super(message, cause);
    }
}
