package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.EagleeyeUtil;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.OperationTimeoutException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

import java.io.IOException;
import java.util.List;

/**
 * Base of the table and wide-column services: table DDL and the fetch of table meta, on top of
 * the connection, user and timeouts of LindormBasicService. DDL calls go through the DDL retrying
 * caller; the asynchronous ones return once the server accepted them, and the blocking forms then
 * poll the server until the operation finished on every IDC or the timeout passed.
 */
public abstract class BasicDDLService extends LindormBasicService {

    protected int ddlOperationTimeout;
    protected int glitchTimeout;

    protected BasicDDLService() {
    }

    public BasicDDLService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }

    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        super.onConfigChange(config);
        this.ddlOperationTimeout = getServiceInt(config, LindormClientConstants.DDL_TIMEOUT,
            LindormClientConstants.DDL_TIMEOUT_DEFAULT);
        this.glitchTimeout = getServiceInt(config, LindormClientConstants.RPC_GLITCHTIME, -1);
    }

    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    // ----- tracing of user operations -----

    protected void startOperation(String tableName, OperationType type) {
        EagleeyeUtil.startTrace(tableName, type);
    }

    protected Object startOperationAsync(String tableName, OperationType type) {
        return EagleeyeUtil.startTraceAsync(tableName, type);
    }

    private static String status(Throwable t) {
        return t instanceof OperationTimeoutException ? EagleeyeUtil.STATUS_TIMEOUT : EagleeyeUtil.STATUS_ERROR;
    }

    protected <R> void endOperationSuccessfully(String tableName, RetryingCaller<R> caller) {
        EagleeyeUtil.endTrace(caller.getRemoteIP(), EagleeyeUtil.STATUS_OK);
    }

    protected <R> void endOperationExceptionally(String tableName, RetryingCaller<R> caller, Throwable t) {
        EagleeyeUtil.endTrace(caller.getRemoteIP(), status(t));
    }

    protected <R> void endOperationAsyncSuccessfully(Object context, String tableName, RetryingCaller<R> caller) {
        EagleeyeUtil.endTraceAsync(caller.getRemoteIP(), EagleeyeUtil.STATUS_OK, context);
    }

    protected <R> void endOperationAsyncExceptionally(Object context, String tableName,
                                                      RetryingCaller<R> caller, Throwable t) {
        EagleeyeUtil.endTraceAsync(caller.getRemoteIP(), status(t), context);
    }

    // ----- DDL plumbing -----

    /**
     * Runs one DDL call with retries and turns every failure into a LindormException.
     */
    protected <T> T executeDDL(LServerCallable<T> callable) throws LindormException {
        checkOpen();
        try {
            RetryingCaller<T> caller = lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser);
            return caller.withRetries(callable);
        } catch (LindormException e) {
            throw e;
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Polls the progress of an asynchronous DDL operation on the table until no IDC is left
     * undone, the timeout (ms) passed, or the polls ran out.
     */
    protected void blockingAndWaitForSuccess(final String tableName, final AsyncDDLType type, int timeout)
                                                                                                     throws LindormException {
        long start = System.currentTimeMillis();
        long deadline = timeout == Integer.MAX_VALUE ? Long.MAX_VALUE : start + timeout;
        for (int i = 0; i < maxRetryDDL; i++) {
            Pair<Integer, Integer> status = executeDDL(new LServerCallable<Pair<Integer, Integer>>(
                    OperationType.CHECKSTATE) {
                @Override
                public Pair<Integer, Integer> call() throws Exception {
                    return server.getTableOperationStatus(namespace, tableName, type.name());
                }
            });
            if (status.getFirst().intValue() == 0) {
                return;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                Thread.sleep(Math.min(ddlPause, remaining));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LindormException("Interrupted while waiting for " + type + " of table " + tableName, e);
            }
        }
        throw new LindormException("Timed out when waiting for table: " + tableName + " to finish operation: "
                                   + type + " after " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * The first primary key column, by which the table's key range is split.
     */
    protected PrimaryKeySchema getFirstPkSchema(LindormTableDescriptor descriptor) {
        return descriptor.getPkColumns().get(0);
    }

    // ----- table meta -----

    public TableMeta getTableMeta(final String tableName) throws IOException {
        TableMeta meta = executeDDL(new LServerCallable<TableMeta>(OperationType.DESCRIBE) {
            @Override
            public TableMeta call() throws Exception {
                return server.getTableMeta(namespace, tableName);
            }
        });
        lconnection.getTableMetaCache().addTable(meta);
        return meta;
    }

    public LindormTableDescriptor describeTable(String tableName) throws LindormException {
        try {
            return TableMeta.buildLindormTableDescriptor(getTableMeta(tableName));
        } catch (LindormException e) {
            throw e;
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    public List<String> listTables() throws LindormException {
        return listTables(null);
    }

    public List<String> listTables(final TableCategory category) throws LindormException {
        return executeDDL(new LServerCallable<List<String>>(OperationType.DESCRIBE) {
            @Override
            public List<String> call() throws Exception {
                return server.listTables(namespace, category);
            }
        });
    }

    public TableState getTableState(final String tableName) throws LindormException {
        return executeDDL(new LServerCallable<TableState>(OperationType.CHECKSTATE) {
            @Override
            public TableState call() throws Exception {
                return server.getTableState(namespace, tableName);
            }
        });
    }

    public void prefetchRouteCache(String tableName) throws LindormException {
        try {
            lconnection.prefetchRouteCache(namespace, tableName);
        } catch (LindormException e) {
            throw e;
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    // ----- create / delete -----

    public void createTable(LindormTableDescriptor descriptor) throws LindormException {
        createTable(descriptor, (byte[][]) null, ddlOperationTimeout);
    }

    public void createTable(LindormTableDescriptor descriptor, int timeout) throws LindormException {
        createTable(descriptor, (byte[][]) null, timeout);
    }

    public void createTable(LindormTableDescriptor descriptor, byte[][] splitKeys) throws LindormException {
        createTable(descriptor, splitKeys, ddlOperationTimeout);
    }

    public void createTable(LindormTableDescriptor descriptor, byte[][] splitKeys, int timeout)
                                                                                         throws LindormException {
        createTableAsync(descriptor, splitKeys);
        blockingAndWaitForSuccess(descriptor.getName(), AsyncDDLType.CREATE, timeout);
    }

    public void createTableAsync(final LindormTableDescriptor descriptor, final byte[][] splitKeys)
                                                                                              throws LindormException {
        final TableMeta meta = new TableMeta(namespace, descriptor);
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createTable(namespace, meta, splitKeys);
                return null;
            }
        });
    }

    public void deleteTable(final String tableName) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.DELETE) {
            @Override
            public Void call() throws Exception {
                server.deleteTable(namespace, tableName);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    // ----- online / offline / truncate -----

    public void onlineTable(String tableName) throws LindormException {
        onlineTable(tableName, ddlOperationTimeout);
    }

    public void onlineTable(String tableName, int timeout) throws LindormException {
        onlineTableAsync(tableName);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ONLINE, timeout);
    }

    public void onlineTableAsync(final String tableName) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.onlineTable(namespace, tableName);
                return null;
            }
        });
    }

    public void offlineTable(String tableName) throws LindormException {
        offlineTable(tableName, ddlOperationTimeout);
    }

    public void offlineTable(String tableName, int timeout) throws LindormException {
        offlineTableAsync(tableName);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.OFFLINE, timeout);
    }

    public void offlineTableAsync(String tableName) throws LindormException {
        offlineTableAsync(tableName, false);
    }

    public void offlineTableAsync(final String tableName, final boolean disableReplication) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.offlineTable(namespace, tableName, disableReplication);
                return null;
            }
        });
    }

    public void truncateTable(String tableName) throws LindormException {
        truncateTable(tableName, true, ddlOperationTimeout);
    }

    public void truncateTable(String tableName, boolean preserveSplits) throws LindormException {
        truncateTable(tableName, preserveSplits, ddlOperationTimeout);
    }

    public void truncateTable(String tableName, int timeout) throws LindormException {
        truncateTable(tableName, true, timeout);
    }

    public void truncateTable(String tableName, boolean preserveSplits, int timeout) throws LindormException {
        truncateTableAsync(tableName, preserveSplits);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.TRUNCATE, timeout);
    }

    public void truncateTableAsync(String tableName) throws LindormException {
        truncateTableAsync(tableName, true);
    }

    public void truncateTableAsync(final String tableName, final boolean preserveSplits) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.truncateTable(namespace, tableName, preserveSplits);
                return null;
            }
        });
    }

    // ----- modify -----

    public void modifyTableAttributes(LindormTableDescriptor descriptor, int timeout) throws LindormException {
        modifyTableAttributesAsync(descriptor);
        blockingAndWaitForSuccess(descriptor.getName(), AsyncDDLType.ALTER, timeout);
    }

    public void modifyTableAttributesAsync(LindormTableDescriptor descriptor) throws LindormException {
        internalModifyTableAsync(new TableMeta(namespace, descriptor), ModifySchemaOperation.MODIFY_TABLE_ATTRIBUTES);
    }

    /**
     * Sends the whole rewritten meta of a table; the operation names what changed in it.
     */
    protected void internalModifyTableAsync(final TableMeta meta, final ModifySchemaOperation operation)
                                                                                              throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.modifyTable(namespace, meta, operation);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, meta.getTableName());
    }

    public void addFamily(String tableName, ColumnFamilyDescriptor family) throws LindormException {
        addFamily(tableName, family, ddlOperationTimeout);
    }

    public void addFamily(String tableName, ColumnFamilyDescriptor family, int timeout) throws LindormException {
        addFamilyAsync(tableName, family);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void addFamilyAsync(final String tableName, final ColumnFamilyDescriptor family) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.addFamily(namespace, tableName, family);
                return null;
            }
        });
    }
}
