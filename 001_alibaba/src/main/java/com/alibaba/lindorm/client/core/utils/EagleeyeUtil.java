package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.taobao.eagleeye.EagleEye;

/**
 * Util for Eagleeye client trace
 *
 */
public class EagleeyeUtil {
    private static final int  RPC_TYPE    = 94;
    private static final String RPC_NAME = "Lindorm";
    public static final String STATUS_OK = "00";
    public static final String STATUS_ERROR = "01";
    public static final String STATUS_TIMEOUT = "03";

    /**
     * start trace
     */
    public static void startTrace(String tableName, String opName) {
        // The span must be opened before rpcClientSend so the send is recorded against it.
        EagleEye.startRpc(tableName, opName);
        EagleEye.rpcClientSend();
    }

    /**
     * start trace with read/write type
     */
    public static void startTrace(String tableName, OperationContext.OperationType opName) {
        EagleEye.startRpc(tableName, opName.toString());
        EagleEye.rpcClientSend();
        // The span is tagged "W" for user write operations and "R" for everything else, reads
        // included.
        if (OperationContext.isUserWriteOperation(opName)) {
            EagleEye.attribute("opType", "W");
        } else {
            EagleEye.attribute("opType", "R");
        }
    }

    /**
     * end trace
     */
    public static void endTrace(String responseStatus) {
        // The RPC name is attached before rpcClientRecv, which closes the span with the given
        // status.
        EagleEye.attribute("rpcName", RPC_NAME);
        EagleEye.rpcClientRecv(responseStatus, RPC_TYPE);
    }

    /**
     * end trace with remote ip
     */
    public static void endTrace(String remoteIp, String responseStatus) {
        EagleEye.remoteIp(remoteIp);
        endTrace(responseStatus);
    }

    /**
     * start trace for callback thread
     * return the started trace context
     */
    public static Object startTraceAsync(String tableName, OperationContext.OperationType opName) {
        startTrace(tableName, opName);
        // keep the current context and detach it from this thread
        Object eagleEyeContext = EagleEye.getRpcContext();
        EagleEye.popRpcContext();
        
        return eagleEyeContext;
    }

    /**
     * end trace for callback thread
     */
    public static void endTraceAsync(String remoteIp, String responseStatus, Object eagleEyeContext) {
        // The saved context is put back on the callback thread first, so endTrace closes the span
        // opened by startTraceAsync.
        EagleEye.setRpcContext(eagleEyeContext);
        endTrace(remoteIp, responseStatus);
    }
}
