package com.taobao.eagleeye;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's tracing library, which no registry serves. It holds only the static
 * members the client calls: a stack of RPC trace contexts per thread, with the attributes, remote
 * address and status recorded on them. Nothing is reported anywhere.
 */
public final class EagleEye {

    /** One RPC span. */
    public static final class RpcContext {
        final String serviceName;
        final String methodName;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        long sendTime;
        long recvTime;
        String remoteIp;
        String status;
        int rpcType;

        RpcContext(String serviceName, String methodName) {
            this.serviceName = serviceName;
            this.methodName = methodName;
        }

        @Override
        public String toString() {
            return serviceName + "." + methodName + " " + attributes + " remote=" + remoteIp
                + " status=" + status + " type=" + rpcType + " cost=" + (recvTime - sendTime) + "ms";
        }
    }

    private static final ThreadLocal<Deque<RpcContext>> CONTEXTS = new ThreadLocal<Deque<RpcContext>>() {
        @Override
        protected Deque<RpcContext> initialValue() {
            return new ArrayDeque<RpcContext>();
        }
    };

    private EagleEye() {
    }

    public static void startRpc(String serviceName, String methodName) {
        CONTEXTS.get().push(new RpcContext(serviceName, methodName));
    }

    public static void rpcClientSend() {
        RpcContext ctx = CONTEXTS.get().peek();
        if (ctx != null) {
            ctx.sendTime = System.currentTimeMillis();
        }
    }

    public static void attribute(String key, String value) {
        RpcContext ctx = CONTEXTS.get().peek();
        if (ctx != null) {
            ctx.attributes.put(key, value);
        }
    }

    public static void remoteIp(String remoteIp) {
        RpcContext ctx = CONTEXTS.get().peek();
        if (ctx != null) {
            ctx.remoteIp = remoteIp;
        }
    }

    /** Closes the current span with its status and takes it off this thread. */
    public static void rpcClientRecv(String status, int rpcType) {
        RpcContext ctx = CONTEXTS.get().poll();
        if (ctx != null) {
            ctx.recvTime = System.currentTimeMillis();
            ctx.status = status;
            ctx.rpcType = rpcType;
        }
    }

    public static Object getRpcContext() {
        return CONTEXTS.get().peek();
    }

    public static void popRpcContext() {
        CONTEXTS.get().poll();
    }

    public static void setRpcContext(Object context) {
        if (context instanceof RpcContext) {
            CONTEXTS.get().push((RpcContext) context);
        }
    }
}
