package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.ipc.RpcOptionalParams;

import java.io.IOException;

/**
 * What the stand-in knows about one client connection (its protocol and the user its handshake
 * authenticated) and about the call in progress on it (the optional params, e.g. doAsUser).
 */
class CallContext {
    private static final ThreadLocal<CallContext> CURRENT = new ThreadLocal<CallContext>();

    final String remote;
    String protocolName;
    /** the user the handshake's passport named; null for a connection without credentials */
    String user;
    RpcOptionalParams params;

    CallContext(String remote) {
        this.remote = remote;
    }

    void begin(RpcOptionalParams params) {
        this.params = params;
        CURRENT.set(this);
    }

    void end() {
        this.params = null;
        CURRENT.remove();
    }

    AuthenticationPassport passport() throws IOException {
        return params == null ? null : params.getAuthPassport();
    }

    /** the user a call acts as: doAsUser when given, else the connection's user */
    String effectiveUser() {
        String doAs = params == null ? null : params.getDoAsUser();
        return doAs != null ? doAs : user;
    }

    static CallContext current() {
        return CURRENT.get();
    }
}
