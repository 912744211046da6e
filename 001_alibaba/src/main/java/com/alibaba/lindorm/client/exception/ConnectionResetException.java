package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.core.ipc.Address;

/**
 * The connection to a server closed while requests were on it. The cause is left unset, so the
 * connection can attach the error that closed it.
 */
public class ConnectionResetException extends LindormException {

    private static final long serialVersionUID = 1L;

    public ConnectionResetException(Address address, String message) {
        super("Connection to " + (address == null ? null : address.getHostAndPort()) + " is reset: " + message);
    }
}
