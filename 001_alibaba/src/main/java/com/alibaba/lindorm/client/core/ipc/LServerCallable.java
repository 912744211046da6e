package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.tableservice.DmlOperation;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * One server call of a retried operation. Before each attempt the retrying caller calls connect,
 * which locates a server of the given IDC (by the operation's row when there is one) and sets
 * {@link #server} to the protocol proxy of that server; call then invokes the protocol method.
 */
public abstract class LServerCallable<T> implements Callable<T> {

    protected LindormClientProtocol server;
    protected LDServerAddress location;
    protected final DmlOperation dmlOperation;
    protected final OperationContext.OperationType operationType;

    public LServerCallable(OperationContext.OperationType operationType) {
        this(null, operationType);
    }

    public LServerCallable(DmlOperation dmlOperation, OperationContext.OperationType operationType) {
        this.dmlOperation = dmlOperation;
        this.operationType = operationType;
    }

    /**
     * @param setLocation whether the located server becomes this callable's location, the one
     *            that errors and response attributes are attributed to
     */
    public void connect(LConnection connection, String idc, boolean setLocation) throws IOException {
        LDServerAddress address = connection.locateServer(idc, dmlOperation, true);
        if (setLocation) {
            this.location = address;
        }
        this.server = connection.getLdServerConnection(address);
    }

    public LDServerAddress getLocation() {
        return location;
    }

    public DmlOperation getDmlOperation() {
        return dmlOperation;
    }

    public OperationContext.OperationType getOperationType() {
        return operationType;
    }
}
