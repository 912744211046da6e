package com.alibaba.lindorm.client.exception;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * An error raised on the server and sent back as its class name and message. The message keeps
 * the class name, so callers can still tell the kind of error when the class is not the client's.
 */
public class LDRemoteException extends LindormException {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String remoteMessage;
    private final String host;

    public LDRemoteException(String className, String msg) {
        this(className, msg, null);
    }

    public LDRemoteException(String className, String msg, String host) {
        super(className + ": " + msg + (host == null ? "" : " (from " + host + ")"));
        this.className = className;
        this.remoteMessage = msg;
        this.host = host;
    }

    public String getClassName() {
        return className;
    }

    public String getHost() {
        return host;
    }

    /**
     * Rebuilds the server's error as an instance of the named class when that class is one of the
     * client's exceptions (an IOException with a String constructor); this remote exception
     * becomes its cause. Otherwise this exception itself is returned.
     */
    public IOException unwrapRemoteException() {
        try {
            Class<?> realClass = Class.forName(className);
            if (!realClass.getName().startsWith(LDRemoteException.class.getPackage().getName() + ".")
                || !IOException.class.isAssignableFrom(realClass)) {
                return this;
            }
            Constructor<? extends IOException> cn = realClass.asSubclass(IOException.class)
                .getConstructor(String.class);
            IOException ex = cn.newInstance(remoteMessage);
            ex.initCause(this);
            return ex;
        } catch (Exception e) {
            // the class is unknown here or cannot be built from a message
            return this;
        }
    }
}
