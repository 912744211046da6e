/*
 * Creates dynamic proxies for remote protocol interfaces and manages the single shared RpcClient
 * behind them. getProxy obtains the client under the class lock and wraps it in an Invoker. The
 * Invoker turns each non-Object method call into an Invocation and blocks on RpcClient.call.
 * stopProxy closes the Invoker, which releases its client reference at most once.
 * updateProxyConfiguration changes one Invoker's timeout and compression threshold and passes the
 * config on to the shared client.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.InterruptedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds protocol proxies: each method call on a proxy becomes an {@link Invocation} sent through
 * RpcClient.call to the proxy's server. All proxies share one RpcClient, counted by reference: the
 * first proxy takes the count the client starts with, each later one adds one, and stopProxy
 * releases one; the last release shuts the client down.
 */
public class ClientProtocolEngine {
    private static final Log LOG = LogFactory.getLog(ClientProtocolEngine.class.getName());

    /**
     * Shared by every proxy and guarded by the class lock that getClient, releaseClient and
     * getCachedRpcClient take.
     */
    private static RpcClient cachedClient;

    private ClientProtocolEngine() {
    }

    private static synchronized RpcClient getClient(LindormClientConfig config) throws LindormException {
        // A client that has stopped running is replaced by a new one rather than reused; proxies
        // made earlier keep their old client, since Invoker holds it in a final field.
        if (cachedClient == null || !cachedClient.running.get()) {
            cachedClient = new RpcClient(config);
        } else {
            cachedClient.incCount();
        }
        return cachedClient;
    }

    private static synchronized void releaseClient(RpcClient client) {
        // The client is shut down only when its count reaches zero. cachedClient is cleared only
        // if it still points at this client, because a stopped client may already have been
        // replaced.
        client.decCount();
        if (client.isZeroReference()) {
            client.shutdown();
            if (cachedClient == client) {
                cachedClient = null;
            }
        }
    }

    /**
     * Returns null before the first proxy is made and after the last release.
     */
    public static synchronized RpcClient getCachedRpcClient() {
        return cachedClient;
    }

    public static Object getProxy(Class<?> protocol, LindormClientConfig config, String userName,
                                  String password, LDServerAddress address, int rpcTimeout)
                                                                                          throws LindormException {
        Invoker invoker = new Invoker(protocol, getClient(config), config, userName, password, address,
            rpcTimeout);
        // The proxy is defined in the protocol's class loader and implements only that interface.
        return Proxy.newProxyInstance(protocol.getClassLoader(), new Class<?>[] { protocol }, invoker);
    }

    public static void updateProxyConfiguration(Object proxy, LindormClientConfig config) {
        Invoker invoker = (Invoker) Proxy.getInvocationHandler(proxy);
        invoker.configure(config);
        // The shared client gets the config too, not only this proxy's Invoker.
        invoker.client.updateConfiguration(config);
    }

    public static void stopProxy(Object proxy) {
        if (proxy == null) {
            return;
        }
        Invoker invoker = (Invoker) Proxy.getInvocationHandler(proxy);
        invoker.close();
    }

    private static class Invoker implements InvocationHandler {
        private final Class<?> protocol;
        private final RpcClient client;
        private final String userName;
        private final String password;
        private final LDServerAddress address;
        /**
         * These are volatile because configure may change them while other threads are invoking.
         */
        private volatile int rpcTimeout;
        private volatile int compressThreshold;
        /**
         * Guarded by the Invoker's lock in close, so repeated stopProxy calls release the client
         * count only once.
         */
        private boolean closed = false;

        Invoker(Class<?> protocol, RpcClient client, LindormClientConfig config, String userName,
                String password, LDServerAddress address, int rpcTimeout) {
            this.protocol = protocol;
            this.client = client;
            this.userName = userName;
            this.password = password;
            this.address = address;
            this.rpcTimeout = rpcTimeout;
            this.compressThreshold = config.getInt(LindormClientConstants.LINDORM_RPC_COMPRESS_THRESHOLD,
                LindormClientConstants.LINDORM_RPC_COMPRESS_THRESHOLD_DEFAULT);
        }

        void configure(LindormClientConfig config) {
            // When the config lacks lindorm.rpc.timeout, the current timeout is kept; the compress
            // threshold instead falls back to the default constant, not its current value.
            this.rpcTimeout = config.getInt("lindorm.rpc.timeout", rpcTimeout);
            this.compressThreshold = config.getInt(LindormClientConstants.LINDORM_RPC_COMPRESS_THRESHOLD,
                LindormClientConstants.LINDORM_RPC_COMPRESS_THRESHOLD_DEFAULT);
        }

        synchronized void close() {
            if (!closed) {
                closed = true;
                releaseClient(client);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Object methods are answered locally without a remote call: equals is proxy identity,
            // hashCode is the identity hash, and toString gives the protocol's simple name and the
            // server address.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return protocol.getSimpleName() + "@" + address;
                }
            }
            long start = System.currentTimeMillis();
            // A new Invocation is built for each call, using the client's serializer and this
            // Invoker's current compress threshold.
            Invocation invocation = new Invocation(protocol, method, args, client.getSerializer(),
                compressThreshold);
            Object value;
            try {
                value = client.call(protocol, invocation, address, userName, password, rpcTimeout);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before turning the interruption into an
                // InterruptedIOException that names the method and the server.
                Thread.currentThread().interrupt();
                InterruptedIOException iioe = new InterruptedIOException("Interrupted calling "
                                                                         + method.getName() + " on " + address);
                iioe.initCause(ie);
                throw iioe;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Call " + method.getName() + " on " + address + " took "
                          + (System.currentTimeMillis() - start) + " ms");
            }
            // An asynchronous call returns null at once; a primitive result then gets its zero.
            if (value == null && method.getReturnType().isPrimitive()) {
                return defaultValue(method.getReturnType());
            }
            return value;
        }

        /**
         * Maps a primitive return type to its zero, e.g. long gives 0L. Double is the only
         * primitive left after these checks, so it falls through to 0D.
         */
        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) {
                return false;
            } else if (type == void.class) {
                return null;
            } else if (type == char.class) {
                return (char) 0;
            } else if (type == byte.class) {
                return (byte) 0;
            } else if (type == short.class) {
                return (short) 0;
            } else if (type == int.class) {
                return 0;
            } else if (type == long.class) {
                return 0L;
            } else if (type == float.class) {
                return 0F;
            }
            return 0D;
        }
    }
}
