package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.ipc.Invocation;
import com.alibaba.lindorm.client.core.ipc.LindormClientProtocol;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LDRemoteException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches an invocation by method name and parameter types. The method must be one of
 * {@link LindormClientProtocol} (checked by reflection on the interface); it runs on the handler
 * that declares a public method of the same name and parameter types (the handlers are grouped by
 * the client service that calls them). A protocol method that no handler declares is answered with
 * a DoNotRetryIOException naming it.
 */
public class StandInProtocol {
    private static final Logger LOG = Logger.getLogger(StandInProtocol.class.getName());

    private final StandInServer server;
    private final Store store = new Store();
    private final Map<String, Target> targets = new HashMap<String, Target>();
    private final List<Object> handlers = new ArrayList<Object>();
    private final SystemHandler system;

    private static final class Target {
        final Object handler;
        final Method method;

        Target(Object handler, Method method) {
            this.handler = handler;
            this.method = method;
        }
    }

    StandInProtocol(StandInServer server) {
        this.server = server;
        this.system = new SystemHandler(server, store);
        register(system);
        register(new DdlHandler(store));
        register(new WideColumnHandler(store));
        register(new AdminHandler(store));
        register(new SearchAdminHandler(store));
        register(new TableHandler(store));
        register(new IndexHandler(store));
        register(new QueryHandler(store));
        register(new EntityHandler(store));
        register(new TableLinkHandler(store));
        register(new RegionHandler(store));
        register(new ClusterSettingsHandler(store));
        register(new ExternalIndexHandler(store));
        register(new BulkLoadHandler(store));
        register(new SnapshotHandler(store));
    }

    public Store getStore() {
        return store;
    }

    /** the handler that sends commands to the clients (see SystemHandler#sendCommand) */
    public SystemHandler getSystemHandler() {
        return system;
    }

    private void register(Object handler) {
        handlers.add(handler);
        for (Method m : handler.getClass().getMethods()) {
            if (m.getDeclaringClass() == Object.class) {
                continue;
            }
            Method protocolMethod;
            try {
                protocolMethod = LindormClientProtocol.class.getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                continue;
            }
            if (!protocolMethod.getReturnType().isAssignableFrom(m.getReturnType())
                && !(protocolMethod.getReturnType().isPrimitive() && protocolMethod.getReturnType() == m.getReturnType())) {
                LOG.warning("Stand-in method " + m + " does not return " + protocolMethod.getReturnType());
                continue;
            }
            targets.put(key(m.getName(), m.getParameterTypes()), new Target(handler, m));
        }
    }

    private static String key(String name, Class<?>[] types) {
        return name + Arrays.toString(types);
    }

    private static Method protocolMethod(Invocation invocation) throws IOException {
        try {
            return LindormClientProtocol.class.getMethod(invocation.getMethodName(), invocation.getParameterClasses());
        } catch (NoSuchMethodException e) {
            throw new DoNotRetryIOException("No method " + invocation.getMethodName()
                                            + Arrays.toString(invocation.getParameterClasses())
                                            + " in " + LindormClientProtocol.class.getName());
        }
    }

    Class<?> returnType(Invocation invocation) throws IOException {
        return protocolMethod(invocation).getReturnType();
    }

    Object call(Invocation invocation, CallContext context) throws Throwable {
        Method method = protocolMethod(invocation);
        if (method.getName().equals("getProtocolVersion")) {
            return handshake(invocation, context);
        }
        Target target = targets.get(key(method.getName(), method.getParameterTypes()));
        if (target == null) {
            throw new DoNotRetryIOException("method " + method.getName() + " not supported by the stand-in");
        }
        try {
            return target.method.invoke(target.handler, invocation.getParameters());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * getProtocolVersion(protocol, clientVersion): checks the protocol and the passport, when the
     * client sent one, against the stored user, then answers the server's VERSION.
     */
    private Long handshake(Invocation invocation, CallContext context) throws IOException {
        Object[] args = invocation.getParameters();
        String protocol = (String) args[0];
        if (!LindormClientProtocol.class.getName().equals(protocol)) {
            throw new DoNotRetryIOException("Unknown protocol " + protocol);
        }
        AuthenticationPassport passport = context.passport();
        if (passport != null) {
            store.authenticate(passport);
            context.user = passport.getUserName();
        }
        return LindormClientProtocol.VERSION;
    }

    /**
     * The class name a remote error travels under: the client's own exception classes as they are
     * (the client rebuilds them from the name), anything else as a DoNotRetryIOException, so the
     * client does not retry a fault of the stand-in.
     */
    static String remoteClassName(Throwable t) {
        String name = t.getClass().getName();
        if (t instanceof IOException && name.startsWith(LDRemoteException.class.getPackage().getName() + ".")) {
            return name;
        }
        return DoNotRetryIOException.class.getName();
    }

    /** the message of a remote error; one sent under another class name keeps its own name in front */
    static String remoteMessage(Throwable t) {
        String message = String.valueOf(t.getMessage());
        if (remoteClassName(t).equals(t.getClass().getName())) {
            return message;
        }
        return t.getClass().getName() + ": " + message;
    }
}
