/*
 * Builds each DDL request as an anonymous LServerCallable whose call() runs one server method, and
 * hands it to executeDDL. executeDDL checks that the service is open and runs the request under a
 * DDL retrying caller made for that call. Many forms that change a table then drop its entry from
 * the connection's shared table meta cache, so the next reader fetches it again; getTableMeta is
 * the one path that puts meta into that cache. The waiting forms pair an async send with polls of
 * the table the server tracks: the index table for secondary and grid indexes, and the data table
 * for changes within it.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.BlobClient;
import com.alibaba.lindorm.client.core.ipc.LConnectionManager;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.Entity;
import com.alibaba.lindorm.client.core.meta.EntityMeta;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.entity.AlterEntityOperation;
import com.alibaba.lindorm.client.core.tableservice.entity.LAlterEntityStateRequest;
import com.alibaba.lindorm.client.core.tableservice.index.BuildIndexRequest;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.tableservice.index.LGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.EagleeyeUtil;
import com.alibaba.lindorm.client.core.utils.EntityUtils;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.KeyHashFunction;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.OperationTimeoutException;
import com.alibaba.lindorm.client.result.StrMapResults;
import com.alibaba.lindorm.client.schema.ActivateEntityOption;
import com.alibaba.lindorm.client.schema.BuildIndexJobStatus;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.CreateEntityOptions;
import com.alibaba.lindorm.client.schema.CreateTableLikeOptions;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexBuildingProgress;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormColumnarIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormEntities;
import com.alibaba.lindorm.client.schema.LindormEntityDescriptor;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base of the table and wide-column services: table DDL (tables, columns, attributes, table links),
 * indexes (secondary, grid, search, columnar), entities, snapshots and the fetch of table meta, on
 * top of the connection, user and timeouts of LindormBasicService. DDL calls go through the DDL
 * retrying caller; the asynchronous ones return once the server accepted them, and the blocking
 * forms then poll the server until the operation finished on every IDC or the timeout passed.
 * Changes to columns, families and consistency rewrite the table's fresh meta and send it whole.
 */
public abstract class BasicDDLService extends LindormBasicService {

    /**
     * The default wait in ms for the blocking forms and the deadline for buildIndex and
     * waitForSnapshot; it is also given to each DDL retrying caller.
     */
    protected int ddlOperationTimeout;
    /**
     * Read through getServiceInt from RPC_GLITCHTIME, or -1 when the setting is absent; this class
     * only hands it out through getGlitchTimeout.
     */
    protected int glitchTimeout;
    /**
     * Null unless the config names a blob endpoint. It is taken from LConnectionManager in the
     * constructor and given back to it in close.
     */
    protected BlobClient blobClient;

    /**
     * Sets nothing up: the fields keep their Java defaults (timeouts 0, blobClient null) until
     * something else fills them.
     */
    protected BasicDDLService() {
    }

    public BasicDDLService(LindormClientConfig config, String serviceName) throws LindormException {
        // The base constructor runs before the blob client is fetched, so a failure there leaves
        // no blob client to release.
        super(config, serviceName);
        // Without a blob endpoint blobClient stays null, and close then has nothing to give back.
        if (config.getBlobEndpoint() != null) {
            this.blobClient = LConnectionManager.getBlobClient(config);
        }
    }

    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        // The base settings are updated first, then the two DDL settings are read again. Waits
        // already running keep the deadline they computed when they started.
        super.onConfigChange(config);
        // DDL_TIMEOUT_DEFAULT applies when the setting is missing. The value becomes the timeout
        // of every blocking form that takes none of its own.
        this.ddlOperationTimeout = getServiceInt(config, LindormClientConstants.DDL_TIMEOUT,
            LindormClientConstants.DDL_TIMEOUT_DEFAULT);
        this.glitchTimeout = getServiceInt(config, LindormClientConstants.RPC_GLITCHTIME, -1);
    }

    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    // ----- tracing of user operations -----

    public void startOperation(String tableName, OperationType type) {
        // Each traced operation is ended by one of the endOperation methods, given the caller that
        // ran it, because the end reports that caller's remote IP.
        EagleeyeUtil.startTrace(tableName, type);
    }

    /**
     * The returned context is what endOperationAsyncSuccessfully or endOperationAsyncExceptionally
     * needs to close this trace, so the caller keeps it until the operation ends.
     */
    public Object startOperationAsync(String tableName, OperationType type) {
        return EagleeyeUtil.startTraceAsync(tableName, type);
    }

    private static String status(Throwable t) {
        // A timeout gets a status of its own; every other throwable, checked or not, is reported
        // as a plain error.
        return t instanceof OperationTimeoutException ? EagleeyeUtil.STATUS_TIMEOUT : EagleeyeUtil.STATUS_ERROR;
    }

    public <R> void endOperationSuccessfully(String tableName, RetryingCaller<R> caller) {
        // The remote IP comes from the caller, so this is called only after the caller has run the
        // request.
        EagleeyeUtil.endTrace(caller.getRemoteIP(), EagleeyeUtil.STATUS_OK);
    }

    public <R> void endOperationExceptionally(String tableName, RetryingCaller<R> caller, Throwable t) {
        // Same as the success form, with the status chosen by status(t). For example, an
        // OperationTimeoutException ends the trace as STATUS_TIMEOUT and an IOException ends it as
        // STATUS_ERROR.
        EagleeyeUtil.endTrace(caller.getRemoteIP(), status(t));
    }

    public <R> void endOperationAsyncSuccessfully(Object context, String tableName, RetryingCaller<R> caller) {
        EagleeyeUtil.endTraceAsync(caller.getRemoteIP(), EagleeyeUtil.STATUS_OK, context);
    }

    public <R> void endOperationAsyncExceptionally(Object context, String tableName,
                                                   RetryingCaller<R> caller, Throwable t) {
        EagleeyeUtil.endTraceAsync(caller.getRemoteIP(), status(t), context);
    }

    // ----- DDL plumbing -----

    /**
     * Runs one DDL call with retries and turns every failure into a LindormException.
     */
    protected <T> T executeDDL(LServerCallable<T> callable) throws LindormException {
        // A closed service fails here, before any caller is made or any request is sent.
        checkOpen();
        try {
            // A new caller is made for each call, so it picks up the current ddlOperationTimeout
            // and doAsUser.
            RetryingCaller<T> caller = lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser);
            return caller.withRetries(callable);
        } catch (LindormException e) {
            // A LindormException passes through unchanged, so its subtype and message reach the
            // caller.
            throw e;
        } catch (Throwable t) {
            // Anything else is wrapped, including runtime exceptions and Errors from the callable,
            // so callers only need to handle LindormException.
            throw new LindormException(t);
        }
    }

    /**
     * Polls the progress of an asynchronous DDL operation on the table until no IDC is left
     * undone, the timeout (ms) passed, or the polls ran out.
     */
    protected void blockingAndWaitForSuccess(final String tableName, final AsyncDDLType type, int timeout)
                                                                                                     throws LindormException {
        // Polls in the service's own namespace; the private overload lets the entity calls poll a
        // table in another namespace.
        blockingAndWaitForSuccess(namespace, tableName, type, timeout);
    }

    private void blockingAndWaitForSuccess(final String ns, final String tableName, final AsyncDDLType type,
                                           int timeout) throws LindormException {
        long start = System.currentTimeMillis();
        // Integer.MAX_VALUE means no deadline. Any other value is added to the start time, so a
        // timeout of 0 still allows one poll, since the deadline is checked only after polling.
        long deadline = timeout == Integer.MAX_VALUE ? Long.MAX_VALUE : start + timeout;
        // At most maxRetryDDL polls, whatever the timeout. With a timeout of 10000 ms, ddlPause
        // 1000 and maxRetryDDL 5, the fifth poll comes about 4 s in, and the throw follows one
        // pause later at about 5 s. With maxRetryDDL 0 the method throws at once without polling.
        for (int i = 0; i < maxRetryDDL; i++) {
            // Each poll is itself a DDL call with retries. A poll that still fails after its
            // retries ends the wait with that LindormException; it does not count as "not done".
            Pair<Integer, Integer> status = executeDDL(new LServerCallable<Pair<Integer, Integer>>(
                    OperationType.CHECKSTATE) {
                @Override
                public Pair<Integer, Integer> call() throws Exception {
                    return server.getTableOperationStatus(ns, tableName, type.name());
                }
            });
            // A first value of 0 means no IDC still has the operation pending; the second value is
            // not looked at here.
            if (status.getFirst().intValue() == 0) {
                return;
            }
            // The deadline is checked only after a poll, so a status that turned done just before
            // the deadline is still seen.
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                // Sleeping no longer than the time left keeps the wait from overshooting. With 300
                // ms left and a pause of 1000 ms, the thread sleeps 300 ms, polls once more at the
                // deadline, and then breaks.
                Thread.sleep(Math.min(ddlPause, remaining));
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so code further up still sees the interrupt
                // after it catches the LindormException.
                Thread.currentThread().interrupt();
                throw new LindormException("Interrupted while waiting for " + type + " of table " + tableName, e);
            }
        }
        // Reached both when the deadline passed and when maxRetryDDL polls ran out; in either case
        // the message gives the elapsed ms.
        throw new LindormException("Timed out when waiting for table: " + tableName + " to finish operation: "
                                   + type + " after " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * The first primary key column, by which the table's key range is split.
     */
    protected PrimaryKeySchema getFirstPkSchema(LindormTableDescriptor descriptor) {
        // Assumes at least one primary key column; an empty list fails here on get(0).
        return descriptor.getPkColumns().get(0);
    }

    // ----- table meta -----

    public TableMeta getTableMeta(final String tableName) throws IOException {
        // Always asks the server and never the cache.
        TableMeta meta = executeDDL(new LServerCallable<TableMeta>(OperationType.DESCRIBE) {
            @Override
            public TableMeta call() throws Exception {
                return server.getTableMeta(namespace, tableName);
            }
        });
        // The fetched meta goes into the connection's shared cache, where getTableMetaFromCache
        // and describeTableFromCache find it.
        lconnection.getTableMetaCache().addTable(meta);
        return meta;
    }

    public LindormTableDescriptor describeTable(String tableName) throws LindormException {
        try {
            // Makes one server fetch per call, which also refreshes the cache through
            // getTableMeta.
            return TableMeta.buildLindormTableDescriptor(getTableMeta(tableName));
        } catch (LindormException e) {
            throw e;
        } catch (IOException e) {
            // IOExceptions that are not LindormExceptions are wrapped, so only LindormException
            // leaves this method.
            throw new LindormException(e);
        }
    }

    public List<String> listTables() throws LindormException {
        // A null category takes the listTablesByNamespace branch.
        return listTables(null);
    }

    public List<String> listTables(final TableCategory category) throws LindormException {
        return executeDDL(new LServerCallable<List<String>>(OperationType.DESCRIBE) {
            @Override
            public List<String> call() throws Exception {
                // all tables without a category
                return category == null ? server.listTablesByNamespace(namespace)
                    : server.listTablesWithCategoryByNamespace(namespace, category);
            }
        });
    }

    /**
     * The state is asked from the server each time; isTableOnline and isTableOffline compare its
     * result.
     */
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
            // Routes are fetched before the first data call. Failures other than LindormException
            // are wrapped, as in describeTable.
            lconnection.prefetchRouteCache(namespace, tableName);
        } catch (LindormException e) {
            throw e;
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    // ----- create / delete -----

    public void createTable(LindormTableDescriptor descriptor) throws LindormException {
        // The cast picks the byte[][] overload, since a bare null would be ambiguous with the
        // List<Object> form. The null is sent to the server as the split keys.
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
        // The wait starts only after the server accepted the create; a failed send throws before
        // any poll.
        createTableAsync(descriptor, splitKeys);
        blockingAndWaitForSuccess(descriptor.getName(), AsyncDDLType.CREATE, timeout);
    }

    public void createTableAsync(final LindormTableDescriptor descriptor, final byte[][] splitKeys)
                                                                                              throws LindormException {
        // The descriptor is turned into meta before executeDDL runs, so a descriptor that cannot
        // be converted fails without sending a request. The meta is built once and sent again
        // unchanged on every retry.
        final TableMeta meta = new TableMeta(namespace, descriptor);
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                // The service's namespace is sent both as an argument and inside the meta built
                // from it.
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
        // The cache entry is removed only after the delete succeeded; a failed delete leaves the
        // cache as it was. No progress poll follows.
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    // ----- online / offline / truncate -----

    public void onlineTable(String tableName) throws LindormException {
        onlineTable(tableName, ddlOperationTimeout);
    }

    public void onlineTable(String tableName, int timeout) throws LindormException {
        // Same pattern as createTable: send first, then poll ONLINE within the given timeout in
        // ms.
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
        // disableReplication is false in this form.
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
        // preserveSplits is true in every truncate form that leaves it out.
        truncateTable(tableName, true, ddlOperationTimeout);
    }

    public void truncateTable(String tableName, boolean preserveSplits) throws LindormException {
        truncateTable(tableName, preserveSplits, ddlOperationTimeout);
    }

    public void truncateTable(String tableName, int timeout) throws LindormException {
        truncateTable(tableName, true, timeout);
    }

    public void truncateTable(String tableName, boolean preserveSplits, int timeout) throws LindormException {
        // Polls the TRUNCATE progress of the same table after the send.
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
        // Waits on ALTER, the type that every change to a table's schema or attributes is polled
        // as.
        blockingAndWaitForSuccess(descriptor.getName(), AsyncDDLType.ALTER, timeout);
    }

    public void modifyTableAttributesAsync(LindormTableDescriptor descriptor) throws LindormException {
        // The descriptor is turned into whole table meta, as createTableAsync does, and sent as a
        // change of attributes.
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
                // The server gets the full meta rather than a delta; the operation tells it which
                // part changed.
                server.modifyTable(namespace, meta, operation);
                return null;
            }
        });
        // Removed after the server accepted the change, so the next reader fetches the changed
        // meta instead of the cached one.
        lconnection.getTableMetaCache().removeTable(namespace, meta.getTableName());
    }

    public void addFamily(String tableName, ColumnFamilyDescriptor family) throws LindormException {
        addFamily(tableName, family, ddlOperationTimeout);
    }

    public void addFamily(String tableName, ColumnFamilyDescriptor family, int timeout) throws LindormException {
        // Polled as ALTER, like the other schema changes.
        addFamilyAsync(tableName, family);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void addFamilyAsync(final String tableName, final ColumnFamilyDescriptor family) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                // Only the new family descriptor is sent, not the whole meta.
                server.addFamily(namespace, tableName, family);
                return null;
            }
        });
    }

    // ----- meta cache, blob store -----

    /**
     * The cached meta of the table, or null when the cache holds none.
     */
    public TableMeta getTableMetaFromCache(String tableName) {
        // Makes no server call, so a table that was never fetched, or whose entry a DDL call
        // removed, gives null.
        return lconnection.getTableMetaCache().getTable(namespace, tableName);
    }

    /**
     * The descriptor of the cached meta of the table, or null when the cache holds none.
     */
    public LindormTableDescriptor describeTableFromCache(String tableName) {
        TableMeta meta = getTableMetaFromCache(tableName);
        if (meta == null) {
            return null;
        }
        try {
            return TableMeta.buildLindormTableDescriptor(meta);
        } catch (LindormException e) {
            // The checked LindormException becomes an unchecked IllegalStateException, so this
            // method declares no checked exception.
            throw new IllegalStateException("Can not describe cached meta of table " + tableName, e);
        }
    }

    /**
     * The client of the blob store, or null when no blob endpoint is configured.
     */
    public BlobClient getBlobClient() {
        return blobClient;
    }

    @Override
    public void close() {
        // closed is checked before super.close runs, so the blob client is given back only while
        // the service still counts as open.
        if (blobClient != null && !closed) {
            LConnectionManager.deleteBlobClient(blobClient);
        }
        // The base close runs in every case, with or without a blob client.
        super.close();
    }

    // ----- progress of asynchronous DDL -----

    /**
     * Whether the asynchronous operation on the table finished on every IDC, asked once.
     */
    protected boolean isOperationDone(final String tableName, final AsyncDDLType type) throws LindormException {
        // One poll with retries and no waiting; blockingAndWaitForSuccess repeats the same request
        // in a loop.
        Pair<Integer, Integer> status = executeDDL(new LServerCallable<Pair<Integer, Integer>>(
                OperationType.CHECKSTATE) {
            @Override
            public Pair<Integer, Integer> call() throws Exception {
                return server.getTableOperationStatus(namespace, tableName, type.name());
            }
        });
        // Only 0 counts as done, so an operation still pending on any IDC gives false.
        return status.getFirst().intValue() == 0;
    }

    public boolean isCreateSuccess(String tableName) throws LindormException {
        return isOperationDone(tableName, AsyncDDLType.CREATE);
    }

    public boolean isTruncateSuccess(String tableName) throws LindormException {
        return isOperationDone(tableName, AsyncDDLType.TRUNCATE);
    }

    public boolean isOnlineSuccess(String tableName) throws LindormException {
        return isOperationDone(tableName, AsyncDDLType.ONLINE);
    }

    public boolean isOfflineSuccess(String tableName) throws LindormException {
        return isOperationDone(tableName, AsyncDDLType.OFFLINE);
    }

    public boolean isModifySuccess(String tableName) throws LindormException {
        return isOperationDone(tableName, AsyncDDLType.ALTER);
    }

    /**
     * A consistency change is a modify of the table; it is done when the modify is.
     */
    public boolean isModifyConsistencySuccess(String tableName) throws LindormException {
        return isOperationDone(tableName, AsyncDDLType.ALTER);
    }

    /**
     * An index lives in its own table (see IndexUtils.getIndexTableName), whose creation is polled.
     */
    public boolean isCreateIndexSuccess(String tableName, String indexName) throws LindormException {
        return isOperationDone(IndexUtils.getIndexTableName(tableName, indexName), AsyncDDLType.CREATE);
    }

    public boolean isDeleteIndexSuccess(String tableName, String indexName) throws LindormException {
        // Polls the DELETE of the index table, as deleteIndex does when it waits.
        return isOperationDone(IndexUtils.getIndexTableName(tableName, indexName), AsyncDDLType.DELETE);
    }

    public boolean isTableOnline(String tableName) throws LindormException {
        // Any other TableState gives false, so a table can be neither online nor offline by these
        // two checks.
        return getTableState(tableName) == TableState.TABLE_ENABLED;
    }

    public boolean isTableOffline(String tableName) throws LindormException {
        return getTableState(tableName) == TableState.TABLE_DISABLED;
    }

    // ----- split keys -----

    /**
     * numRegions - 1 split keys: startKey, endKey and numRegions - 3 keys evenly spaced between
     * them, so the first region ends at startKey and the last begins at endKey.
     */
    protected static byte[][] getSplitKeys(byte[] startKey, byte[] endKey, int numRegions) {
        // Three regions is the minimum, because the first and last split keys are fixed to
        // startKey and endKey.
        if (numRegions < 3) {
            throw new IllegalArgumentException("Must create at least three regions");
        }
        // Equal keys fail too, since they leave no range to split.
        if (Bytes.compareTo(startKey, endKey) >= 0) {
            throw new IllegalArgumentException("Start key must be smaller than end key");
        }
        byte[][] splitKeys = new byte[numRegions - 1][];
        splitKeys[0] = startKey;
        splitKeys[numRegions - 2] = endKey;
        // one byte more than the longer key, so that close keys still have room between them
        int length = Math.max(startKey.length, endKey.length) + 1;
        // Both keys are padded on the right with zero bytes to the same length and read as
        // unsigned integers. For example, start {0x10} and end {0x20} become 0x1000 = 4096 and
        // 0x2000 = 8192 with length 2.
        BigInteger start = new BigInteger(1, Arrays.copyOf(startKey, length));
        BigInteger end = new BigInteger(1, Arrays.copyOf(endKey, length));
        // The range is cut into numRegions - 2 equal parts, and any remainder of the division is
        // dropped. For 4 regions, step = (8192 - 4096) / 2 = 2048.
        BigInteger step = end.subtract(start).divide(BigInteger.valueOf(numRegions - 2));
        // Only the inner keys are computed here; with 3 regions the loop runs zero times and the
        // keys are just startKey and endKey.
        for (int i = 1; i < numRegions - 2; i++) {
            // In the example, i = 1 gives 4096 + 2048 = 6144 = 0x1800, so the split keys are
            // {0x10}, {0x18, 0x00}, {0x20}.
            byte[] value = start.add(step.multiply(BigInteger.valueOf(i))).toByteArray();
            byte[] key = new byte[length];
            int n = Math.min(value.length, length);
            // toByteArray may add a leading sign byte of 0 (0x8000 comes out as three bytes) or
            // may be shorter than length. Copying the low bytes into the right end drops that sign
            // byte and pads on the left with zeros, so every inner key has exactly length bytes.
            System.arraycopy(value, value.length - n, key, length - n, n);
            splitKeys[i] = key;
        }
        return splitKeys;
    }

    /**
     * A key value encoded as the first primary key column of the table stores it.
     */
    protected byte[] toFirstPkBytes(LindormTableDescriptor descriptor, Object value) throws LindormException {
        if (value instanceof byte[]) {
            // Raw bytes count as already encoded and are used as they are.
            return (byte[]) value;
        }
        // A column built from the first key's schema at position 0 supplies the target encoding.
        LColumn column = new LColumn(getFirstPkSchema(descriptor), 0);
        // The source type comes from the value's class and the target type from the first key
        // column; LDataType.toBytes encodes from one to the other.
        LDataType actualType = LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass());
        return LDataType.toBytes(column, value, actualType, false);
    }

    /**
     * A key value encoded as the given type, or as the type of its own class when none is given.
     */
    protected static byte[] toKeyBytes(DataType type, Object value) throws LindormException {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        // With no type given, the key is encoded by the type of its own class, not by any column
        // of a table.
        LDataType keyType = type != null ? LDataTypeFactory.INSTANCE.getTypeInstance(type)
            : LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass());
        return keyType.toBytes(value);
    }

    private byte[][] toSplitKeys(LindormTableDescriptor descriptor, List<Object> keys) throws LindormException {
        if (keys == null) {
            // A null list means no split keys, and createTable passes that on as null.
            return null;
        }
        byte[][] splitKeys = new byte[keys.size()][];
        for (int i = 0; i < splitKeys.length; i++) {
            // Keys keep the list's order, and each is encoded by the first primary key column.
            splitKeys[i] = toFirstPkBytes(descriptor, keys.get(i));
        }
        return splitKeys;
    }

    private static byte[][] toSplitKeys(DataType type, List<Object> keys) throws LindormException {
        if (keys == null) {
            return null;
        }
        byte[][] splitKeys = new byte[keys.size()][];
        for (int i = 0; i < splitKeys.length; i++) {
            // Each key is encoded by toKeyBytes with the same type, or with the type of its own
            // class when type is null.
            splitKeys[i] = toKeyBytes(type, keys.get(i));
        }
        return splitKeys;
    }

    // ----- create forms with split ranges -----

    /**
     * splitCount regions of equal share of the key space (see KeyHashFunction.evenSplit).
     */
    public void createTable(LindormTableDescriptor descriptor, int splitCount, int timeout) throws LindormException {
        // Goes through the byte[][] form, so the send and the CREATE poll are the same as in
        // createTable.
        createTable(descriptor, KeyHashFunction.evenSplit(splitCount), timeout);
    }

    public void createTable(LindormTableDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount)
                                                                                                  throws LindormException {
        createTable(descriptor, startKey, endKey, splitCount, ddlOperationTimeout);
    }

    public void createTable(LindormTableDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount,
                            int timeout) throws LindormException {
        // getSplitKeys throws IllegalArgumentException when splitCount is below 3 or startKey is
        // not below endKey, before any request is sent.
        createTable(descriptor, getSplitKeys(startKey, endKey, splitCount), timeout);
    }

    public void createTable(LindormTableDescriptor descriptor, Object startKey, Object endKey, int splitCount)
                                                                                                  throws LindormException {
        createTable(descriptor, startKey, endKey, splitCount, ddlOperationTimeout);
    }

    public void createTable(LindormTableDescriptor descriptor, Object startKey, Object endKey, int splitCount,
                            int timeout) throws LindormException {
        // Both ends are encoded by the first primary key column before the byte split; an end
        // given as byte[] is used as it is.
        createTable(descriptor, toFirstPkBytes(descriptor, startKey), toFirstPkBytes(descriptor, endKey),
            splitCount, timeout);
    }

    public void createTable(LindormTableDescriptor descriptor, List<Object> splitKeys) throws LindormException {
        createTable(descriptor, splitKeys, ddlOperationTimeout);
    }

    public void createTable(LindormTableDescriptor descriptor, List<Object> splitKeys, int timeout)
                                                                                              throws LindormException {
        // Each key is encoded by the first primary key column; a null list creates the table with
        // no split keys.
        createTable(descriptor, toSplitKeys(descriptor, splitKeys), timeout);
    }

    public void createTableLike(String tableName, String templateTableName) throws LindormException {
        // The defaults of CreateTableLikeOptions supply the three settings that are sent.
        createTableLike(tableName, templateTableName, new CreateTableLikeOptions());
    }

    public void createTableLike(final String tableName, final String templateTableName,
                                final CreateTableLikeOptions options) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                // The three option values are read inside call(), so every retry reads them again
                // from the options object.
                server.createTableLike(namespace, tableName, templateTableName, options.getWithSplit(),
                    options.getWithIndex(), options.getMaxRegionNumber());
                return null;
            }
        });
        // Always waits, with the default DDL timeout; no form of createTableLike takes another
        // timeout or skips the wait.
        blockingAndWaitForSuccess(tableName, AsyncDDLType.CREATE, ddlOperationTimeout);
    }

    // ----- table links -----

    public void createTableLink(final String link, final String url) throws IOException {
        // Links are named within the service's namespace. None of the link calls waits for
        // progress or touches the table meta cache.
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createTableLink(namespace, link, url);
                return null;
            }
        });
    }

    public void alterTableLink(final String link, final String url) throws IOException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.alterTableLink(namespace, link, url);
                return null;
            }
        });
    }

    public void dropTableLink(final String link) throws IOException {
        executeDDL(new LServerCallable<Void>(OperationType.DELETE) {
            @Override
            public Void call() throws Exception {
                server.dropTableLink(namespace, link);
                return null;
            }
        });
    }

    public StrMapResults showTableLink(final String link) throws IOException {
        return executeDDL(new LServerCallable<StrMapResults>(OperationType.DESCRIBE) {
            @Override
            public StrMapResults call() throws Exception {
                return server.showTableLink(namespace, link);
            }
        });
    }

    // ----- columns -----

    public void addColumn(String tableName, ColumnSchema column) throws LindormException {
        // A single column goes through the list forms, so single and batch adds behave the same.
        addColumn(tableName, Collections.singletonList(column), ddlOperationTimeout);
    }

    public void addColumn(String tableName, List<ColumnSchema> columns) throws LindormException {
        addColumn(tableName, columns, ddlOperationTimeout);
    }

    public void addColumn(String tableName, ColumnSchema column, int timeout) throws LindormException {
        addColumn(tableName, Collections.singletonList(column), timeout);
    }

    public void addColumn(String tableName, List<ColumnSchema> columns, int timeout) throws LindormException {
        // The columns are written into fresh meta and sent, then the table's ALTER is polled.
        addColumnAsync(tableName, columns);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void addColumnAsync(String tableName, ColumnSchema column) throws LindormException {
        addColumnAsync(tableName, Collections.singletonList(column));
    }

    /**
     * Appends the columns to the table's fresh meta, after its last position, and sends it.
     */
    public void addColumnAsync(String tableName, List<ColumnSchema> columns) throws LindormException {
        // Uses fresh meta rather than the cache, so what is sent includes any changes made on the
        // server since the last fetch.
        TableMeta meta = getFreshTableMeta(tableName);
        List<LColumn> allColumns = meta.getAllColumns();
        for (ColumnSchema column : columns) {
            // nextPosition is worked out again on each turn over the growing list. With positions
            // 0, 1 and 3 present, two new columns get 4 and 5.
            allColumns.add(new LColumn(column, nextPosition(allColumns)));
        }
        // Nothing reaches the server until every column is in the meta.
        internalModifyTableAsync(meta, ModifySchemaOperation.ADD_COLUMN);
    }

    public void deleteColumnAsync(String tableName, ColumnKey columnKey) throws LindormException {
        deleteColumnAsync(tableName, Collections.singletonList(columnKey));
    }

    /**
     * Removes the columns from the table's fresh meta and sends it; a key the table lacks fails.
     */
    public void deleteColumnAsync(String tableName, List<ColumnKey> columnKeys) throws LindormException {
        TableMeta meta = getFreshTableMeta(tableName);
        List<LColumn> allColumns = meta.getAllColumns();
        for (ColumnKey key : columnKeys) {
            // Every key is checked before anything is sent, so one unknown or primary key in the
            // list stops the whole delete.
            LColumn column = meta.resolveColumn(key);
            if (column.isPrimaryKey()) {
                throw new IllegalRequestException("Can not delete primary key column " + key + " of table "
                                                  + tableName);
            }
            // The other columns keep their positions, and the freed position is not reused (see
            // nextPosition).
            allColumns.remove(column);
        }
        // Sent as DEL_COLUMN once all the given columns are out of the list.
        internalModifyTableAsync(meta, ModifySchemaOperation.DEL_COLUMN);
    }

    /**
     * The position after the last one in use; deleted columns leave their positions unused.
     */
    private static int nextPosition(List<LColumn> columns) {
        // Starts at 0, so the first column of an empty list takes position 0.
        int position = 0;
        for (LColumn column : columns) {
            // One past the highest position, not the count: positions 0, 1 and 3 give 4 even
            // though only three columns are present.
            position = Math.max(position, column.getPosition() + 1);
        }
        return position;
    }

    /**
     * The table meta as the server has it now, not as cached.
     */
    private TableMeta getFreshTableMeta(String tableName) throws LindormException {
        try {
            // getTableMeta also puts what it fetched into the cache; the next line takes it out
            // again.
            TableMeta meta = getTableMeta(tableName);
            // With the entry removed, no reader uses the cache while the caller's change is
            // pending, and the next read fetches from the server.
            lconnection.getTableMetaCache().removeTable(namespace, tableName);
            return meta;
        } catch (LindormException e) {
            throw e;
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    // ----- column mappings of wide-column tables -----

    public void addOrModifyWildCardColumnMapping(String tableName, ColumnSchema column) throws LindormException {
        // Sets the flag on the caller's own column object, so it stays set after the call.
        column.setWildCardColumn(true);
        addOrModifyColumnMapping(tableName, column);
    }

    public void addOrModifyColumnMapping(String tableName, ColumnSchema column) throws LindormException {
        addOrModifyColumnMapping(tableName, Collections.singletonList(column), ddlOperationTimeout);
    }

    public void addOrModifyColumnMapping(String tableName, ColumnSchema column, int timeout) throws LindormException {
        addOrModifyColumnMapping(tableName, Collections.singletonList(column), timeout);
    }

    public void addOrModifyColumnMappingAsync(String tableName, ColumnSchema column) throws LindormException {
        // async is true here: the change is sent and not waited for.
        addOrModifyColumnMappingAsync(tableName, Collections.singletonList(column), true);
    }

    public void addOrModifyColumnMapping(String tableName, List<ColumnSchema> columnList) throws LindormException {
        addOrModifyColumnMapping(tableName, columnList, ddlOperationTimeout);
    }

    public void addOrModifyColumnMapping(String tableName, List<ColumnSchema> columnList, int timeout)
                                                                                               throws LindormException {
        // Sent with async true so the inner call does not wait, then polled here with the caller's
        // timeout.
        addOrModifyColumnMappingAsync(tableName, columnList, true);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    /**
     * A mapped column replaces the column of the same key in the table's fresh meta, or is added
     * after the last column; with async false the call waits for the modify to finish.
     */
    public void addOrModifyColumnMappingAsync(String tableName, List<ColumnSchema> columnList, boolean async)
                                                                                                 throws LindormException {
        TableMeta meta = getFreshTableMeta(tableName);
        List<LColumn> allColumns = meta.getAllColumns();
        for (ColumnSchema column : columnList) {
            // Built with the next free position, which is used only when the key is new.
            LColumn mapped = new LColumn(column, nextPosition(allColumns));
            // Looks the column key up without throwing; null means the mapping is new.
            LColumn present = meta.resolveColumnNoThrow(mapped.getColumnKey());
            if (present != null) {
                if (present.isPrimaryKey()) {
                    throw new IllegalRequestException("Can not map primary key column " + mapped.getColumnKey()
                                                      + " of table " + tableName);
                }
                // A present column is replaced where it stands and keeps its old position. Mapping
                // an existing column at position 2 leaves it at 2, even when the next free
                // position is 5.
                allColumns.set(allColumns.indexOf(present), new LColumn(column, present.getPosition()));
            } else {
                // A new mapping goes to the end with the next free position, and later columns in
                // the same list count it.
                allColumns.add(mapped);
            }
        }
        internalModifyTableAsync(meta, ModifySchemaOperation.MODIFY_COLUMN);
        if (!async) {
            // Waits with the default DDL timeout, not a timeout the caller gave.
            blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
        }
    }

    public void deleteColumnMapping(String tableName, ColumnKey key) throws LindormException {
        deleteColumnMapping(tableName, Collections.singletonList(key), ddlOperationTimeout);
    }

    public void deleteColumnMapping(String tableName, ColumnKey key, int timeout) throws LindormException {
        deleteColumnMapping(tableName, Collections.singletonList(key), timeout);
    }

    public void deleteColumnMappingAsync(String tableName, ColumnKey key) throws LindormException {
        // Mappings are columns of the meta, so deleting one is the same delete as
        // deleteColumnAsync, with its primary key check.
        deleteColumnAsync(tableName, Collections.singletonList(key));
    }

    public void deleteColumnMapping(String tableName, List<ColumnKey> deleteKey) throws LindormException {
        deleteColumnMapping(tableName, deleteKey, ddlOperationTimeout);
    }

    public void deleteColumnMapping(String tableName, List<ColumnKey> deleteKey, int timeout) throws LindormException {
        deleteColumnAsync(tableName, deleteKey);
        // Polled as ALTER with the caller's timeout, after the delete of the mapped columns.
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void deleteColumnMappingAsync(String tableName, List<ColumnKey> deleteKey) throws LindormException {
        deleteColumnAsync(tableName, deleteKey);
    }

    // ----- attributes -----

    public void modifyTableAttributes(String tableName, List<LindormAttribute> newAttrs) throws LindormException {
        modifyTableAttributes(tableName, newAttrs, ddlOperationTimeout);
    }

    public void modifyTableAttributes(String tableName, List<LindormAttribute> newAttrs, int timeout)
                                                                                                throws LindormException {
        modifyTableAttributesAsync(tableName, newAttrs);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void modifyTableAttributesAsync(final String tableName, final List<LindormAttribute> newAttrs)
                                                                                                   throws LindormException {
        // Duplicate attributes are rejected locally, before any request is sent.
        LindormAttribute.checkDuplicateAttributes(newAttrs);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.modifyTableAttributes(namespace, tableName, newAttrs);
                return null;
            }
        });
        // The cache entry is dropped only after the server accepted the change.
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    public void modifyTableAttributes(LindormTableDescriptor descriptor) throws LindormException {
        modifyTableAttributes(descriptor, ddlOperationTimeout);
    }

    public void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> attributes)
                                                                                              throws LindormException {
        modifyFamilyAttributes(tableName, attributes, ddlOperationTimeout);
    }

    public void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> attributes, int timeout)
                                                                                                        throws LindormException {
        modifyFamilyAttributesAsync(tableName, attributes);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void modifyFamilyAttributesAsync(final String tableName, final List<LindormFamilyAttributes> attributes)
                                                                                                            throws LindormException {
        // Duplicate family attributes are rejected locally, before any request is sent.
        LindormFamilyAttributes.checkDuplicateAttributes(attributes);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.modifyFamilyAttributes(namespace, tableName, attributes);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    public void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor descriptor) throws LindormException {
        modifyFamilyAttributes(tableName, descriptor, ddlOperationTimeout);
    }

    public void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor descriptor, int timeout)
                                                                                                   throws LindormException {
        modifyFamilyAttributesAsync(tableName, descriptor);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    /**
     * The descriptor replaces the family of the same name in the table's fresh meta.
     */
    public void modifyFamilyAttributesAsync(String tableName, ColumnFamilyDescriptor descriptor)
                                                                                              throws LindormException {
        TableMeta meta = getFreshTableMeta(tableName);
        List<ColumnFamilyDescriptor> families = meta.getFamilies();
        // Looked up by name in the fresh meta. The new descriptor then takes the old one's place
        // in the list; the two are not merged.
        ColumnFamilyDescriptor present = meta.getFamilyDescriptorByName(descriptor.getName());
        if (present == null) {
            // A missing family fails before anything is sent; this form never adds a family.
            throw new IllegalRequestException("Family " + descriptor.getNameAsString() + " not found for table "
                                              + tableName);
        }
        families.set(families.indexOf(present), descriptor);
        internalModifyTableAsync(meta, ModifySchemaOperation.MODIFY_TABLE_ATTRIBUTES);
    }

    public void modifyTableConsistency(String tableName, TableAttributes.ConsistencyType consistencyType)
                                                                                                        throws LindormException {
        modifyTableConsistency(tableName, consistencyType, ddlOperationTimeout);
    }

    public void modifyTableConsistency(String tableName, TableAttributes.ConsistencyType consistencyType, int timeout)
                                                                                                                  throws LindormException {
        modifyTableConsistencyAsync(tableName, consistencyType);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void modifyTableConsistencyAsync(String tableName, TableAttributes.ConsistencyType consistencyType)
                                                                                                            throws LindormException {
        TableMeta meta = getFreshTableMeta(tableName);
        // Only the consistency type changes in the fresh meta; everything else is sent as the
        // server had it.
        meta.getTableAttributes().setConsistencyType(consistencyType);
        internalModifyTableAsync(meta, ModifySchemaOperation.MODIFY_TABLE_CONSISTENCY);
    }

    // ----- secondary, grid and search indexes -----

    public void createLocalIndex(LindormIndexDescriptor descriptor) throws LindormException {
        createLocalIndex(descriptor, ddlOperationTimeout);
    }

    public void createLocalIndex(LindormIndexDescriptor descriptor, int timeout) throws LindormException {
        // Sets the flag on the caller's descriptor, so the descriptor stays local if it is reused.
        descriptor.setLocalIndex();
        createIndex(descriptor, (byte[][]) null, timeout);
    }

    public void createLocalIndexAsync(LindormIndexDescriptor descriptor) throws LindormException {
        descriptor.setLocalIndex();
        createIndexAsync(descriptor, (byte[][]) null);
    }

    public void createIndex(LindormIndexDescriptor descriptor) throws LindormException {
        createIndex(descriptor, (byte[][]) null, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, int timeout) throws LindormException {
        createIndex(descriptor, (byte[][]) null, timeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, byte[][] splitKeys) throws LindormException {
        createIndex(descriptor, splitKeys, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, byte[][] splitKeys, boolean isLocal)
                                                                                                throws LindormException {
        // false leaves the descriptor as it is, so a descriptor already marked local stays local.
        if (isLocal) {
            descriptor.setLocalIndex();
        }
        createIndex(descriptor, splitKeys, ddlOperationTimeout);
    }

    /**
     * Sends the index and waits until its index table is created on every IDC.
     */
    public void createIndex(LindormIndexDescriptor descriptor, byte[][] splitKeys, int timeout) throws LindormException {
        createIndexAsync(descriptor, splitKeys);
        // The index table's name comes from the data table and index names, and that table's
        // CREATE is what gets polled.
        blockingAndWaitForSuccess(IndexUtils.getIndexTableName(descriptor.getDataTableName(),
            descriptor.getIndexName()), AsyncDDLType.CREATE, timeout);
    }

    /**
     * splitCount regions of equal share of the key space (see KeyHashFunction.evenSplit).
     */
    public void createIndex(LindormIndexDescriptor descriptor, int splitCount, int timeout) throws LindormException {
        createIndex(descriptor, KeyHashFunction.evenSplit(splitCount), timeout);
    }

    /**
     * Without keys to encode, the key type leaves the even split of the key space as it is.
     */
    public void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, int splitCount)
                                                                                                throws LindormException {
        createIndex(descriptor, startKeyType, splitCount, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, int splitCount, int timeout)
                                                                                                           throws LindormException {
        createIndex(descriptor, KeyHashFunction.evenSplit(splitCount), timeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount)
                                                                                                      throws LindormException {
        createIndex(descriptor, startKey, endKey, splitCount, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount,
                            int timeout) throws LindormException {
        // Split keys are computed as for tables, with the same limits on splitCount and key order.
        createIndex(descriptor, getSplitKeys(startKey, endKey, splitCount), timeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, Object startKey, Object endKey, int splitCount)
                                                                                                      throws LindormException {
        // A null type makes toKeyBytes encode each end by the type of its own class.
        createIndex(descriptor, null, startKey, endKey, splitCount, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, Object startKey, Object endKey,
                            int splitCount) throws LindormException {
        createIndex(descriptor, startKeyType, startKey, endKey, splitCount, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, Object startKey, Object endKey,
                            int splitCount, int timeout) throws LindormException {
        // Unlike the table forms, the ends are encoded by the given type rather than by the first
        // primary key column of a table.
        createIndex(descriptor, toKeyBytes(startKeyType, startKey), toKeyBytes(startKeyType, endKey), splitCount,
            timeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, List<Object> splitKeys) throws LindormException {
        createIndex(descriptor, null, splitKeys, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, List<Object> splitKeys)
                                                                                                        throws LindormException {
        createIndex(descriptor, startKeyType, splitKeys, ddlOperationTimeout);
    }

    public void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, List<Object> splitKeys,
                            int timeout) throws LindormException {
        // Each key is encoded by toKeyBytes with startKeyType; a null list sends no split keys.
        createIndex(descriptor, toSplitKeys(startKeyType, splitKeys), timeout);
    }

    public void createIndexAsync(LindormIndexDescriptor descriptor) throws LindormException {
        createIndexAsync(descriptor, (byte[][]) null);
    }

    public void createIndexAsync(LindormIndexDescriptor descriptor, final byte[][] splitKeys) throws LindormException {
        // Converted before executeDDL runs, so every retry sends the same descriptor object.
        final LSecondaryIndexDescriptor index = new LSecondaryIndexDescriptor(namespace, descriptor);
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createIndex(namespace, index, splitKeys);
                return null;
            }
        });
        // The data table's cache entry is removed, not the index table's.
        lconnection.getTableMetaCache().removeTable(namespace, descriptor.getDataTableName());
    }

    public void createGridIndex(LindormGanosGridIndexDescriptor descriptor) throws LindormException {
        // Built with the service's namespace, like the secondary index form.
        final LGanosGridIndexDescriptor index = new LGanosGridIndexDescriptor(namespace, descriptor);
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createGridIndex(namespace, index);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, descriptor.getDataTableName());
        // Always blocks, with the default timeout, polling the CREATE of the grid index's own
        // table.
        blockingAndWaitForSuccess(IndexUtils.getIndexTableName(descriptor.getDataTableName(),
            descriptor.getIndexName()), AsyncDDLType.CREATE, ddlOperationTimeout);
    }

    public void createIndex(LindormSearchIndexDescriptor descriptor) throws LindormException {
        createIndex(descriptor, ddlOperationTimeout);
    }

    /**
     * A search index has no index table: its meta joins the data table's, so the wait is for the
     * data table's modify.
     */
    public void createIndex(LindormSearchIndexDescriptor descriptor, int timeout) throws LindormException {
        createIndexAsync(descriptor);
        blockingAndWaitForSuccess(descriptor.getDataTableName(), AsyncDDLType.ALTER, timeout);
    }

    public void createIndexAsync(LindormSearchIndexDescriptor descriptor) throws LindormException {
        final LSearchIndexDescriptor index = new LSearchIndexDescriptor(namespace, descriptor);
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createIndex(namespace, index);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, descriptor.getDataTableName());
    }

    public void deleteIndex(String tableName, String indexName) throws LindormException {
        deleteIndex(tableName, indexName, ddlOperationTimeout);
    }

    public void deleteIndex(String tableName, String indexName, int timeout) throws LindormException {
        deleteIndexAsync(tableName, indexName);
        // Polls the DELETE of the index table, not of the data table.
        blockingAndWaitForSuccess(IndexUtils.getIndexTableName(tableName, indexName), AsyncDDLType.DELETE, timeout);
    }

    public void deleteIndexAsync(final String tableName, final String indexName) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.DELETE) {
            @Override
            public Void call() throws Exception {
                server.deleteIndex(namespace, tableName, indexName);
                return null;
            }
        });
        // The data table's cache entry is removed right after the send, before the index table has
        // finished going.
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    public IndexList listIndexes(final String tableName) throws LindormException {
        return executeDDL(new LServerCallable<IndexList>(OperationType.DESCRIBE) {
            @Override
            public IndexList call() throws Exception {
                // One server call; describeIndex, describeIndexInfo and getIndexState each make
                // one through this method.
                return server.listIndexes(namespace, tableName);
            }
        });
    }

    public LindormIndexDescriptor describeIndex(String tableName, String indexName) throws LindormException {
        // Only secondary indexes are found here; a search or grid index of that name ends in the
        // "not found" error.
        LindormSecondaryIndexDescriptor index = listIndexes(tableName).getSecondaryIndexDescriptor(indexName);
        if (index == null) {
            throw new LindormException("Index " + indexName + " not found for table " + tableName);
        }
        return (LindormIndexDescriptor) index;
    }

    /**
     * The description of the secondary, search or grid index of that name.
     */
    public String describeIndexInfo(String tableName, String indexName) throws LindormException {
        IndexList indexes = listIndexes(tableName);
        // The kinds are tried in the order secondary, search, grid, and the first match wins, so a
        // name shared by two kinds returns the secondary index.
        LindormSecondaryIndexDescriptor secondary = indexes.getSecondaryIndexDescriptor(indexName);
        if (secondary != null) {
            return secondary.toString();
        }
        LindormSearchIndexDescriptor search = indexes.getSearchIndexDescriptor(indexName);
        if (search != null) {
            return search.toString();
        }
        // The list holds at most one grid index, so it is matched by name after it is fetched.
        LindormGanosGridIndexDescriptor grid = indexes.getGanosGridIndexDescriptor();
        if (grid != null && indexName.equals(grid.getIndexName())) {
            return grid.toString();
        }
        throw new LindormException("Index " + indexName + " not found for table " + tableName);
    }

    public IndexState getIndexState(String tableName, String indexName) throws LindormException {
        // Same lookup order as describeIndexInfo.
        IndexList indexes = listIndexes(tableName);
        LindormSecondaryIndexDescriptor secondary = indexes.getSecondaryIndexDescriptor(indexName);
        if (secondary != null) {
            return secondary.getIndexState();
        }
        LindormSearchIndexDescriptor search = indexes.getSearchIndexDescriptor(indexName);
        if (search != null) {
            return search.getIndexState();
        }
        LindormGanosGridIndexDescriptor grid = indexes.getGanosGridIndexDescriptor();
        if (grid != null && indexName.equals(grid.getIndexName())) {
            return grid.getIndexState();
        }
        throw new LindormException("Index " + indexName + " not found for table " + tableName);
    }

    public void alterIndexState(String tableName, String indexName, IndexState state) throws LindormException {
        alterIndexStateAsync(tableName, indexName, state);
        // Polled as an ALTER of the data table, with the default timeout.
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    public void alterIndexStateAsync(final String tableName, final String indexName, final IndexState state)
                                                                                                   throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.alterIndexState(namespace, tableName, indexName, state);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    public void modifyIndexAttributes(String tableName, String indexName, List<LindormAttribute> newAttrs)
                                                                                                       throws LindormException {
        modifyIndexAttributes(tableName, indexName, newAttrs, ddlOperationTimeout);
    }

    public void modifyIndexAttributes(final String tableName, final String indexName,
                                      final List<LindormAttribute> newAttrs, int timeout) throws LindormException {
        // Duplicate attributes are rejected before the request is sent.
        LindormAttribute.checkDuplicateAttributes(newAttrs);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.modifyIndexAttributes(namespace, tableName, indexName, newAttrs);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
        // Waits after the cache entry is removed, using the given timeout.
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    public void modifyIndexAttributes(LindormIndexDescriptor descriptor) throws LindormException {
        modifyIndexAttributes(descriptor, ddlOperationTimeout);
    }

    public void modifyIndexAttributes(LindormIndexDescriptor descriptor, int timeout) throws LindormException {
        // The whole descriptor goes to the server in the service's namespace, and the polling is
        // on its data table.
        final LSecondaryIndexDescriptor index = new LSecondaryIndexDescriptor(namespace, descriptor);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.modifyIndexAttributes(namespace, index);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, descriptor.getDataTableName());
        blockingAndWaitForSuccess(descriptor.getDataTableName(), AsyncDDLType.ALTER, timeout);
    }

    public void modifySearchIndexAttributes(String tableName, String indexName, List<LindormAttribute> newAttrs)
                                                                                                          throws LindormException {
        modifySearchIndexAttributesAsync(tableName, indexName, newAttrs);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    public void modifySearchIndexAttributesAsync(final String tableName, final String indexName,
                                                 final List<LindormAttribute> newAttrs) throws LindormException {
        LindormAttribute.checkDuplicateAttributes(newAttrs);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.modifySearchIndexAttributes(namespace, tableName, indexName, newAttrs);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    public int getSearchIndexTtl(final String tableName, final String indexName) throws LindormException {
        return executeDDL(new LServerCallable<Integer>(OperationType.DESCRIBE) {
            @Override
            public Integer call() throws Exception {
                // The Integer that the server returns is unboxed into an int.
                return server.getSearchIndexTtl(namespace, tableName, indexName);
            }
        });
    }

    // ----- building indexes -----

    /**
     * Starts the build and polls its progress until it ended, or the DDL timeout passed.
     */
    public void buildIndex(String tableName, String indexName, String extraIndexDepositDir) throws LindormException {
        buildIndexAsync(tableName, indexName, extraIndexDepositDir);
        long start = System.currentTimeMillis();
        // The deadline is the service's DDL timeout; no form of buildIndex takes another.
        long deadline = start + ddlOperationTimeout;
        // Not capped by maxRetryDDL: only an ending status, the deadline or an interrupt leaves
        // the loop.
        while (true) {
            IndexBuildingProgress progress = getBuildIndexProgress(tableName, indexName);
            BuildIndexJobStatus status = progress.getStatus();
            // SUCCEEDED returns, FAILED and CANCELLED throw with the server's error info, and any
            // other status keeps polling.
            if (status == BuildIndexJobStatus.SUCCEEDED) {
                return;
            }
            if (status == BuildIndexJobStatus.FAILED || status == BuildIndexJobStatus.CANCELLED) {
                throw new LindormException("Building index " + indexName + " of table " + tableName + " ended "
                                           + status + ": " + progress.getErrInfo());
            }
            // Checked after the status is read, so a success reported right at the deadline still
            // returns normally.
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new LindormException("Timed out when waiting for index " + indexName + " of table "
                                           + tableName + " to be built after "
                                           + (System.currentTimeMillis() - start) + " ms, progress: " + progress);
            }
            try {
                // As in blockingAndWaitForSuccess, the sleep never runs past the deadline.
                Thread.sleep(Math.min(ddlPause, remaining));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LindormException("Interrupted while waiting for index " + indexName + " to be built", e);
            }
        }
    }

    public void buildIndexAsync(final String tableName, final String indexName, final String extraIndexDepositDir)
                                                                                                         throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.buildIndex(namespace, tableName, indexName, extraIndexDepositDir);
                return null;
            }
        });
    }

    /**
     * The request names the namespace, table and index; no extra deposit directory.
     */
    public void buildIndexAsync(final BuildIndexRequest buildIndexRequest) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                // Uses the request's own namespace, not the service's, and sends null as the
                // deposit directory.
                server.buildIndex(buildIndexRequest.getNamespace(), buildIndexRequest.getDataTableName(),
                    buildIndexRequest.getIndexName(), null);
                return null;
            }
        });
    }

    public void cancelBuildIndex(final String tableName, final String indexName, final String extraIndexDepositDir)
                                                                                                          throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                // Only sends the cancel; it does not wait for the build to stop.
                server.cancelBuildIndex(namespace, tableName, indexName, extraIndexDepositDir);
                return null;
            }
        });
    }

    public IndexBuildingProgress getBuildIndexProgress(final String tableName, final String indexName)
                                                                                                   throws LindormException {
        return executeDDL(new LServerCallable<IndexBuildingProgress>(OperationType.CHECKSTATE) {
            @Override
            public IndexBuildingProgress call() throws Exception {
                return server.getBuildIndexProgress(namespace, tableName, indexName);
            }
        });
    }

    public boolean isBuildIndexSuccess(String tableName, String indexName) throws LindormException {
        // False for a build that failed or was cancelled, as well as for one still running.
        return getBuildIndexProgress(tableName, indexName).getStatus() == BuildIndexJobStatus.SUCCEEDED;
    }

    // ----- columns of an index -----

    public void addIndexColumns(final String tableName, final String indexName, final List<ColumnKey> columnKeys)
                                                                                                         throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.addIndexColumns(namespace, tableName, indexName, columnKeys);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
        // Polled as an ALTER of the data table, with the default timeout.
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    public void deleteIndexColumns(final String tableName, final String indexName, final List<ColumnKey> columnKeys)
                                                                                                            throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.deleteIndexColumns(namespace, tableName, indexName, columnKeys);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    public void addIndexColumnExpressions(final String tableName, final String indexName, List<Expression> columnKeys)
                                                                                                             throws LindormException {
        // Encoded once before executeDDL runs: an encoding error fails without a request, and
        // every retry sends the same bytes.
        final byte[] expressions = expressionsToBytes(columnKeys);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.addIndexColumnExpressions(namespace, tableName, indexName, expressions);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    public void deleteIndexColumnExpressions(final String tableName, final String indexName,
                                             List<Expression> columnKeys) throws LindormException {
        final byte[] expressions = expressionsToBytes(columnKeys);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.deleteIndexColumnExpressions(namespace, tableName, indexName, expressions);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    /**
     * A vint count, then per expression its ExpressionType ordinal (vint) and its writeTo form.
     */
    private static byte[] expressionsToBytes(List<Expression> expressions) throws LindormException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(data);
            // For example, two expressions give VInt 2, then the ordinal and body of the first,
            // then the ordinal and body of the second.
            WritableUtils.writeVInt(out, expressions.size());
            for (Expression e : expressions) {
                WritableUtils.writeVInt(out, ExpressionType.getOrdinal(e));
                e.writeTo(out);
            }
            // Closed before the bytes are read, so everything written through the DataOutputStream
            // has reached the array.
            out.close();
            return data.toByteArray();
        } catch (LindormException e) {
            // A LindormException from writeTo passes through, and other IO errors are wrapped.
            throw e;
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    public void addSearchIndexColumn(String tableName, String indexName, ColumnKey column) throws LindormException {
        // Search index columns go through the same add as other index columns, waiting for ALTER.
        addIndexColumns(tableName, indexName, Collections.singletonList(column));
    }

    public void addSearchIndexColumns(String tableName, String indexName, List<ColumnKey> columns)
                                                                                                throws LindormException {
        addIndexColumns(tableName, indexName, columns);
    }

    public void removeSearchIndexColumn(String tableName, String indexName, ColumnKey column) throws LindormException {
        deleteIndexColumns(tableName, indexName, Collections.singletonList(column));
    }

    public void removeSearchIndexColumns(String tableName, String indexName, List<ColumnKey> columns)
                                                                                                   throws LindormException {
        deleteIndexColumns(tableName, indexName, columns);
    }

    // ----- columnar indexes -----

    public void createColumnarIndex(final LindormColumnarIndexDescriptor descriptor) throws LindormException {
        // Writes the service's namespace into the caller's descriptor before the send.
        descriptor.setNamespace(namespace);
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createColumnarIndex(namespace, descriptor);
                return null;
            }
        });
        // No wait: the create returns once the server accepted it.
        lconnection.getTableMetaCache().removeTable(namespace, descriptor.getDataTableName());
    }

    public LindormColumnarIndexDescriptor describeColumnarIndex(final String tableName, final String indexName)
                                                                                                             throws LindormException {
        return executeDDL(new LServerCallable<LindormColumnarIndexDescriptor>(OperationType.DESCRIBE) {
            @Override
            public LindormColumnarIndexDescriptor call() throws Exception {
                return server.describeColumnarIndex(namespace, tableName, indexName);
            }
        });
    }

    public void deleteColumnarIndex(final String tableName, final String indexName) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.DELETE) {
            @Override
            public Void call() throws Exception {
                server.deleteColumnarIndex(namespace, tableName, indexName);
                return null;
            }
        });
        lconnection.getTableMetaCache().removeTable(namespace, tableName);
    }

    // ----- entities -----

    public void createEntity(LindormEntityDescriptor descriptor) throws LindormException {
        createEntity(descriptor, new CreateEntityOptions());
    }

    public void createEntity(LindormEntityDescriptor descriptor, final CreateEntityOptions options)
                                                                                              throws LindormException {
        // The descriptor and options are checked locally first; an invalid one throws without
        // contacting the server.
        EntityUtils.validateEntityDescriptorForCreate(descriptor);
        options.validate();
        final Entity entity = Entity.createFromEntityDescriptor(namespace, descriptor);
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.createEntity(entity, options);
                return null;
            }
        });
        // Removes the entity's table from the cache; no progress is polled.
        lconnection.getTableMetaCache().removeTable(namespace, descriptor.getTableName());
    }

    /**
     * What the first argument of describeEntity, listEntities, the state steps and deleteEntity
     * names: a table of this service's namespace (TableService), or a namespace, among whose
     * tables the entity is found by its name (WideColumnService says so).
     */
    protected boolean entityCallsNameNamespace() {
        // This default is table mode; a subclass overrides it to switch every entity call at once.
        return false;
    }

    /**
     * The entities of the table (of every table of the namespace, when the entity calls name one)
     * as the server holds them, or null when there are none.
     */
    private EntityMeta getEntityMeta(final String tableOrNamespace) throws LindormException {
        // Read once before the call, so every retry asks in the same form.
        final boolean byNamespace = entityCallsNameNamespace();
        return executeDDL(new LServerCallable<EntityMeta>(OperationType.DESCRIBE) {
            @Override
            public EntityMeta call() throws Exception {
                // In namespace form the argument goes as the namespace and the table as null; in
                // table form the service's namespace and the argument as the table are sent.
                return byNamespace ? server.listEntities(tableOrNamespace, null)
                    : server.listEntities(namespace, tableOrNamespace);
            }
        });
    }

    private Entity getEntity(String tableOrNamespace, String entityName) throws LindormException {
        EntityMeta meta = getEntityMeta(tableOrNamespace);
        // Both missing entity meta and no entity of that name lead to the "not found" error.
        Entity entity = meta == null ? null : meta.getEntities().get(entityName);
        if (entity == null) {
            // The message names either the namespace or namespace.table, depending on the mode.
            throw new LindormException("Entity " + entityName + " not found for " + (entityCallsNameNamespace()
                ? "namespace " + tableOrNamespace : "table " + namespace + "." + tableOrNamespace));
        }
        return entity;
    }

    /**
     * (namespace, table) of the entity: the wide-column calls look its table up by the entity's name.
     */
    private Pair<String, String> entityTable(String tableOrNamespace, String entityName) throws LindormException {
        if (!entityCallsNameNamespace()) {
            // Table mode needs no request; namespace mode costs one listEntities call and fails
            // when the entity is absent.
            return new Pair<String, String>(namespace, tableOrNamespace);
        }
        Entity entity = getEntity(tableOrNamespace, entityName);
        return new Pair<String, String>(entity.getNamespace(), entity.getTableName());
    }

    public LindormEntityDescriptor describeEntity(String tableOrNamespace, String entityName) throws LindormException {
        // One listEntities call, then the entity is turned into a descriptor.
        return getEntity(tableOrNamespace, entityName).buildEntityDescriptor();
    }

    public LindormEntities listEntities(String tableOrNamespace) throws LindormException {
        EntityMeta meta = getEntityMeta(tableOrNamespace);
        List<LindormEntityDescriptor> entities = new ArrayList<LindormEntityDescriptor>();
        // Null meta gives an empty result rather than null.
        if (meta != null) {
            for (Entity entity : meta.getEntities().values()) {
                entities.add(entity.buildEntityDescriptor());
            }
        }
        return new LindormEntities(entities);
    }

    /**
     * Sends the lifecycle step and waits until the table finished it: ONLINE and OFFLINE as the
     * table's online and offline, the others as a modify of the table.
     */
    private void alterEntityState(String tableOrNamespace, String entityName, AlterEntityOperation operation,
                                  ActivateEntityOption option, int timeout) throws LindormException {
        // The table is resolved before the request, so in namespace mode an unknown entity fails
        // without any state change.
        Pair<String, String> table = entityTable(tableOrNamespace, entityName);
        final LAlterEntityStateRequest request = new LAlterEntityStateRequest(table.getFirst(), table.getSecond(),
            entityName, operation);
        // The option is null for every step except ACTIVATE.
        request.setActivateOption(option);
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                server.alterEntityState(request);
                return null;
            }
        });
        // Removes the cache entry of the resolved table, which may be in another namespace than
        // the service's.
        lconnection.getTableMetaCache().removeTable(table.getFirst(), table.getSecond());
        // The other steps used here, ACTIVATE, ARCHIVE and REUSE, all poll ALTER.
        AsyncDDLType type = operation == AlterEntityOperation.ONLINE ? AsyncDDLType.ONLINE
            : operation == AlterEntityOperation.OFFLINE ? AsyncDDLType.OFFLINE : AsyncDDLType.ALTER;
        // The private overload is needed because the resolved namespace can differ from this
        // service's.
        blockingAndWaitForSuccess(table.getFirst(), table.getSecond(), type, timeout);
    }

    public void activateEntity(String tableName, String entityName) throws LindormException {
        // ActivateEntityOption.DEFAULT and the default timeout apply when left out.
        activateEntity(tableName, entityName, ActivateEntityOption.DEFAULT, ddlOperationTimeout);
    }

    public void activateEntity(String tableName, String entityName, int timeout) throws LindormException {
        activateEntity(tableName, entityName, ActivateEntityOption.DEFAULT, timeout);
    }

    public void activateEntity(String tableName, String entityName, ActivateEntityOption option)
                                                                                              throws LindormException {
        activateEntity(tableName, entityName, option, ddlOperationTimeout);
    }

    public void activateEntity(String tableName, String entityName, ActivateEntityOption option, int timeout)
                                                                                                        throws LindormException {
        alterEntityState(tableName, entityName, AlterEntityOperation.ACTIVATE, option, timeout);
    }

    public void onlineEntity(String tableName, String entityName) throws LindormException {
        onlineEntity(tableName, entityName, ddlOperationTimeout);
    }

    public void onlineEntity(String tableName, String entityName, int timeout) throws LindormException {
        alterEntityState(tableName, entityName, AlterEntityOperation.ONLINE, null, timeout);
    }

    public void offlineEntity(String tableName, String entityName) throws LindormException {
        offlineEntity(tableName, entityName, ddlOperationTimeout);
    }

    public void offlineEntity(String tableName, String entityName, int timeout) throws LindormException {
        alterEntityState(tableName, entityName, AlterEntityOperation.OFFLINE, null, timeout);
    }

    public void archiveEntity(String tableName, String entityName) throws LindormException {
        archiveEntity(tableName, entityName, ddlOperationTimeout);
    }

    public void archiveEntity(String tableName, String entityName, int timeout) throws LindormException {
        alterEntityState(tableName, entityName, AlterEntityOperation.ARCHIVE, null, timeout);
    }

    public void reuseEntity(String tableName, String entityName) throws LindormException {
        reuseEntity(tableName, entityName, ddlOperationTimeout);
    }

    public void reuseEntity(String tableName, String entityName, int timeout) throws LindormException {
        alterEntityState(tableName, entityName, AlterEntityOperation.REUSE, null, timeout);
    }

    public void deleteEntity(String tableOrNamespace, final String entityName) throws LindormException {
        // Resolved once outside the callable, so every retry deletes from the same table.
        final Pair<String, String> table = entityTable(tableOrNamespace, entityName);
        executeDDL(new LServerCallable<Void>(OperationType.DELETE) {
            @Override
            public Void call() throws Exception {
                server.deleteEntity(table.getFirst(), table.getSecond(), entityName);
                return null;
            }
        });
        // No wait follows the delete.
        lconnection.getTableMetaCache().removeTable(table.getFirst(), table.getSecond());
    }

    // ----- snapshots -----

    /**
     * The snapshot of the entity into the catalog, taken with a flush.
     */
    public void snapshotAsync(String namespace, String entityName, String snapshotName, String snapshotCatalog)
                                                                                                        throws LindormException {
        // The namespace parameter hides the service's field, so the snapshot goes to the namespace
        // given; this form always uses SnapshotType.FLUSH.
        sendSnapshot(namespace, entityName, new LindormSnapshotDescriptor(entityName, snapshotName, snapshotCatalog,
            LindormSnapshotDescriptor.SnapshotType.FLUSH));
    }

    public void snapshotAsync(String entityName, LindormSnapshotDescriptor descriptor) throws LindormException {
        // Uses the service's own namespace.
        sendSnapshot(this.namespace, entityName, descriptor);
    }

    public void snapshot(String entityName, LindormSnapshotDescriptor descriptor) throws LindormException {
        snapshotAsync(entityName, descriptor);
        // The descriptor's IDC is passed in the place where isSnapshotDone takes the catalog.
        waitForSnapshot(this.namespace, descriptor.getSnapshotName(), descriptor.getIdc(), entityName);
    }

    public void snapshot(String namespace, String entityName, String snapshotName, String snapshotCatalog)
                                                                                                   throws LindormException {
        snapshotAsync(namespace, entityName, snapshotName, snapshotCatalog);
        // The wait checks the same namespace, name and catalog that were sent.
        waitForSnapshot(namespace, snapshotName, snapshotCatalog, entityName);
    }

    private void sendSnapshot(final String namespace, final String entityName,
                              final LindormSnapshotDescriptor descriptor) throws LindormException {
        // The namespace parameter hides the field, so the request goes to the namespace the caller
        // chose.
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                server.snapshot(namespace, entityName, descriptor);
                return null;
            }
        });
    }

    /**
     * Polls isSnapshotDone until it holds or the DDL timeout passed.
     */
    private void waitForSnapshot(String namespace, String snapshotName, String snapshotCatalog, String entityName)
                                                                                                            throws LindormException {
        long start = System.currentTimeMillis();
        long deadline = start + ddlOperationTimeout;
        // The first check comes before any sleep, so a snapshot already done returns at once. As
        // in buildIndex, no poll count limits the loop.
        while (!isSnapshotDone(namespace, snapshotName, snapshotCatalog, entityName)) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new LindormException("Timed out when waiting for snapshot " + snapshotName + " after "
                                           + (System.currentTimeMillis() - start) + " ms");
            }
            try {
                Thread.sleep(Math.min(ddlPause, remaining));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LindormException("Interrupted while waiting for snapshot " + snapshotName, e);
            }
        }
    }

    public boolean isSnapshotDone(final String namespace, final String snapshotName, final String snapshotCatalog,
                                  final String entityName) throws LindormException {
        // One check and no wait; the namespace parameter hides the service's field.
        return executeDDL(new LServerCallable<Boolean>(OperationType.CHECKSTATE) {
            @Override
            public Boolean call() throws Exception {
                return server.isSnapshotDone(namespace, snapshotName, snapshotCatalog, entityName);
            }
        });
    }

    public List<LindormSnapshotDescriptor> listTableSnapshots(final String namespace, final String entityName,
                                                              final String regex) throws LindormException {
        // The regex is passed to the server as it is.
        return executeDDL(new LServerCallable<List<LindormSnapshotDescriptor>>(OperationType.DESCRIBE) {
            @Override
            public List<LindormSnapshotDescriptor> call() throws Exception {
                return server.listTableSnapshots(namespace, entityName, regex);
            }
        });
    }

    public void deleteSnapshot(final String namespace, final String snapshotName) throws LindormException {
        // The snapshot calls take their namespace as an argument; none of them waits or touches
        // the table meta cache.
        executeDDL(new LServerCallable<Void>(OperationType.DELETE) {
            @Override
            public Void call() throws Exception {
                server.deleteSnapshot(namespace, snapshotName);
                return null;
            }
        });
    }

    public void deleteTableSnapshots(final String namespace, final String entityName, final String regex)
                                                                                                    throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.DELETE) {
            @Override
            public Void call() throws Exception {
                server.deleteTableSnapshots(namespace, entityName, regex);
                return null;
            }
        });
    }

    public void restoreSnapshot(final String namespace, final String snapshotName) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.MODIFY) {
            @Override
            public Void call() throws Exception {
                // Only sends the restore; nothing here waits for it.
                server.restoreSnapshot(namespace, snapshotName);
                return null;
            }
        });
    }

    public void cloneSnapshot(final String namespace, final String snapshotName, final String targetNamespace,
                              final String targetEntityName) throws LindormException {
        executeDDL(new LServerCallable<Void>(OperationType.CREATE) {
            @Override
            public Void call() throws Exception {
                // The target namespace and entity name say where the copy goes; no wait follows.
                server.cloneSnapshot(namespace, snapshotName, targetNamespace, targetEntityName);
                return null;
            }
        });
    }
}
