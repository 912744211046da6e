/*
 * Adapts the proxy interface to a thrift2 HBase service client. Each supported call converts its
 * HBase arguments, runs one thrift request through execute and converts the answer back. execute
 * is the only path to the network, and it holds the client's monitor for each try. The scanner,
 * the check-and-mutate builder and the batch loop are therefore all built on single execute calls
 * and share its permit, retry and locking rules. Check-and-mutate chooses among three thrift
 * requests according to the operator and the kind of mutation.
 */
package com.alibaba.hbase.client;

import com.alibaba.hbase.exception.BatchExceptions;
import com.alibaba.hbase.thrift2.ThriftUtilities;
import com.alibaba.hbase.thrift2.generated.THBaseService;
import com.alibaba.hbase.thrift2.generated.THRegionInfo;
import com.alibaba.hbase.thrift2.generated.THRegionLocation;
import com.alibaba.hbase.thrift2.generated.TDelete;
import com.alibaba.hbase.thrift2.generated.TIOError;
import com.alibaba.hbase.thrift2.generated.TResult;
import com.alibaba.hbase.thrift2.generated.TTableName;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ConnectionUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.thrift.TException;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase table and admin API served by an HBase thrift2 server through one thrift client and its
 * transport. Requests and answers are converted with hbase-thrift's ThriftUtilities. Every call
 * first takes its CU permits from the factory (one per row it carries; admin calls take none) and
 * runs with a RetryContext in the factory's RETRYCONTEXTS: a failed transport is reopened and the
 * call sent again until the retries or the operation time run out. The HTTP transport retries
 * inside its HttpClient, so over HTTP a transport failure is thrown at once. Calls the thrift2 API
 * has no counterpart for throw.
 */
public class AliHBaseAPIProxyThriftImpl implements AliHBaseAPIProxy {

    private static final Logger LOG = LoggerFactory.getLogger(AliHBaseAPIProxyThriftImpl.class);

    /**
     * Shared by this proxy, its scanners and its builders; every use of it, and every reopen or
     * close of the transport, happens while holding this object's monitor.
     */
    private final THBaseService.Client client;
    /**
     * Closed and reopened in place after a transport failure; its type decides whether execute
     * retries at all.
     */
    private final TTransport transport;
    /**
     * Used by the row, scanner and region-locator calls through table(); the admin calls ignore
     * it.
     */
    private final TableName myTableName;
    /**
     * Source of the CU permits and of the thread-local RETRYCONTEXTS that execute fills in.
     */
    private final AliHBaseThriftImplFactory factory;
    /**
     * Counts retries after the first try: with 15, a call gets up to 16 tries, because execute
     * stops once tries exceeds this value.
     */
    private final int retries;
    /**
     * Base pause in milliseconds, scaled by the attempt number in ConnectionUtils.getPauseTime.
     */
    private final long pause;
    /**
     * Budget in milliseconds for one call across all its tries; only the time spent inside tries
     * is deducted, not the sleeps between them.
     */
    private final int operationTimeout;
    /**
     * Used when a Scan's own caching is zero or negative.
     */
    private final int defaultScannerCaching;

    /**
     * The settings are read once here, so later changes to conf do not reach an existing proxy.
     */
    public AliHBaseAPIProxyThriftImpl(Configuration conf, THBaseService.Client client, TTransport transport,
                                      TableName tableName, AliHBaseThriftImplFactory factory) {
        this.client = client;
        this.transport = transport;
        this.myTableName = tableName;
        this.factory = factory;
        // Same settings and defaults as the factory's HttpClient.
        this.retries = conf.getInt("hbase.client.retries.number", 15);
        this.pause = conf.getLong("hbase.client.pause", 5L);
        this.operationTimeout = conf.getInt("hbase.client.operation.timeout", 1200000);
        this.defaultScannerCaching = conf.getInt(Constants.ALIHBASE_CLIENT_SCANNER_CACHING,
                Constants.ALIHBASE_CLIENT_SCANNER_CACHING_DEFAULT);
    }

    /**
     * Runs one thrift call. The client is not thread-safe, so calls on one proxy are serialized.
     */
    private <T> T execute(String call, int cu, Callable<T> callable) throws IOException {
        // Permits are taken once per call, before the first try, so retries take no further
        // permits.
        factory.acquirePermitInCU(cu);
        // The context is set per thread for this call only, and the finally block removes it so a
        // later call on the same thread cannot see it.
        RetryContext context = new RetryContext();
        context.setRetries(retries);
        context.setTimeRemaining(operationTimeout);
        AliHBaseThriftImplFactory.RETRYCONTEXTS.set(context);
        try {
            int tries = 0;
            // Each pass is one try; only a TTransportException loops, and every other outcome
            // returns or throws.
            while (true) {
                long start = System.currentTimeMillis();
                context.setServerStartTs(start);
                try {
                    // The lock covers one try at a time, not the sleep between tries, so other
                    // threads can use the client while this one waits.
                    synchronized (client) {
                        return callable.call();
                    }
                } catch (TTransportException e) {
                    tries++;
                    context.setTimeRemaining(context.getTimeRemaining()
                            - (int) (System.currentTimeMillis() - start));
                    // Only the first transport failure of a call is logged, so a call that retries
                    // 15 times logs once.
                    if (!context.isFailedRequestMarked()) {
                        context.setFailedRequestMarked(true);
                        LOG.warn("thrift2 call {} failed on its transport", call, e);
                    }
                    // An HTTP transport fails at the first try. Otherwise the call stops when
                    // tries passes the retry count or the time budget reaches zero or below.
                    if (transport instanceof THttpClient || tries > context.getRetries()
                            || context.getTimeRemaining() <= 0) {
                        throw new IOException(call + " failed after " + tries + " tries", e);
                    }
                    // The pause comes before the reopen, so the fresh connection is opened just
                    // before the next try.
                    sleepBeforeRetry(call, tries, e);
                    reopenTransport(call, e);
                } catch (TIOError e) {
                    throw toIOException(e);
                } catch (TException e) {
                    throw new IOException(call + " failed", e);
                } catch (IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(call + " failed", e);
                }
            }
        } finally {
            AliHBaseThriftImplFactory.RETRYCONTEXTS.remove();
        }
    }

    private void sleepBeforeRetry(String call, int tries, TTransportException cause) throws IOException {
        try {
            // The first retry uses backoff index 0, so with a 5 ms pause it sleeps about 5 ms, and
            // later retries sleep longer.
            Thread.sleep(ConnectionUtils.getPauseTime(pause, tries - 1));
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and the call gives up rather than retrying.
            Thread.currentThread().interrupt();
            throw new IOException(call + " interrupted while waiting to retry", cause);
        }
    }

    private void reopenTransport(String call, TTransportException cause) throws IOException {
        // The lock keeps other threads from sending a request while the transport is between close
        // and open.
        synchronized (client) {
            transport.close();
            try {
                transport.open();
            } catch (TTransportException e) {
                // The next try fails on the closed transport and counts as a retry.
                LOG.debug("Reopening the transport for {} failed", call, e);
            }
        }
    }

    private static IOException toIOException(TIOError e) {
        // DoNotRetryIOException is used only when the server explicitly set canRetry to false; if
        // the flag is unset or true, a plain IOException results.
        if (e.isSetCanRetry() && !e.isCanRetry()) {
            return new DoNotRetryIOException(e.getMessage(), e);
        }
        return new IOException(e.getMessage(), e);
    }

    /**
     * Used by the methods that declare IOException; the region calls declare no checked exception
     * and throw UnsupportedOperationException instead.
     */
    private static IOException notSupported(String call) {
        return new IOException(call + " is not supported by the thrift2 server");
    }

    private ByteBuffer table() {
        // A new buffer over the table name's bytes is made for each request.
        return ByteBuffer.wrap(myTableName.getName());
    }

    private static TTableName tTableName(TableName tableName) {
        return ThriftUtilities.tableNameFromHBase(tableName);
    }

    /**
     * The region's table name comes from the server's answer, not from this proxy.
     */
    private static HRegionLocation toHRegionLocation(THRegionLocation location) {
        THRegionInfo info = location.getRegionInfo();
        RegionInfo regionInfo = RegionInfoBuilder.newBuilder(TableName.valueOf(info.getTableName()))
                .setStartKey(info.getStartKey())
                .setEndKey(info.getEndKey())
                .setRegionId(info.getRegionId())
                .setOffline(info.isOffline())
                .setSplit(info.isSplit())
                .setReplicaId(info.getReplicaId())
                .build();
        ServerName serverName = ServerName.valueOf(location.getServerName().getHostName(),
                location.getServerName().getPort(), location.getServerName().getStartCode());
        return new HRegionLocation(regionInfo, serverName);
    }

    // admin: tables

    @Override
    public boolean tableExists(TableName tableName) throws IOException {
        // Admin calls pass 0 permits.
        return execute("tableExists", 0, () -> client.tableExists(tTableName(tableName)));
    }

    @Override
    public List<TableDescriptor> listTableDescriptors() throws IOException {
        return ThriftUtilities.tableDescriptorsFromThrift(
                execute("listTableDescriptors", 0, () -> client.getTableDescriptorsByPattern(".*", false)));
    }

    @Override
    public TableName[] listTableNames() throws IOException {
        return ThriftUtilities.tableNamesArrayFromThrift(
                execute("listTableNames", 0, () -> client.getTableNamesByPattern(".*", false)));
    }

    @Override
    public HTableDescriptor getDescriptor(TableName tableName) throws IOException {
        return ThriftUtilities.hTableDescriptorFromThrift(
                execute("getDescriptor", 0, () -> client.getTableDescriptor(tTableName(tableName))));
    }

    @Override
    public TableName[] listTableNamesByNamespace(String name) throws IOException {
        return ThriftUtilities.tableNamesArrayFromThrift(
                execute("listTableNamesByNamespace", 0, () -> client.getTableNamesByNamespace(name)));
    }

    @Override
    public List<TableDescriptor> listTableDescriptorsByNamespace(byte[] name) throws IOException {
        return ThriftUtilities.tableDescriptorsFromThrift(execute("listTableDescriptorsByNamespace", 0,
                () -> client.getTableDescriptorsByNamespace(Bytes.toString(name))));
    }

    @Override
    public void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException {
        // The split keys are converted once, outside the callable, so a retry resends the same
        // list; null becomes an empty list.
        List<ByteBuffer> tSplitKeys = splitKeys == null ? new ArrayList<>() : ThriftUtilities.splitKeyFromHBase(splitKeys);
        // The descriptor, by contrast, is converted inside the callable, so it is converted again
        // on every try.
        execute("createTable", 0, () -> {
            client.createTable(ThriftUtilities.tableDescriptorFromHBase(desc), tSplitKeys);
            return null;
        });
    }

    @Override
    public void deleteTable(TableName tableName) throws IOException {
        execute("deleteTable", 0, () -> {
            client.deleteTable(tTableName(tableName));
            return null;
        });
    }

    @Override
    public void truncateTable(TableName tableName, boolean preserveSplits) throws IOException {
        execute("truncateTable", 0, () -> {
            client.truncateTable(tTableName(tableName), preserveSplits);
            return null;
        });
    }

    @Override
    public void enableTable(TableName tableName) throws IOException {
        execute("enableTable", 0, () -> {
            client.enableTable(tTableName(tableName));
            return null;
        });
    }

    @Override
    public void disableTable(TableName tableName) throws IOException {
        execute("disableTable", 0, () -> {
            client.disableTable(tTableName(tableName));
            return null;
        });
    }

    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
        return execute("isTableEnabled", 0, () -> client.isTableEnabled(tTableName(tableName)));
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
        return execute("isTableDisabled", 0, () -> client.isTableDisabled(tTableName(tableName)));
    }

    @Override
    public boolean isTableAvailable(TableName tableName) throws IOException {
        return execute("isTableAvailable", 0, () -> client.isTableAvailable(tTableName(tableName)));
    }

    @Override
    public void addColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException {
        execute("addColumnFamily", 0, () -> {
            client.addColumnFamily(tTableName(tableName), ThriftUtilities.columnFamilyDescriptorFromHBase(columnFamily));
            return null;
        });
    }

    @Override
    public void deleteColumnFamily(TableName tableName, byte[] columnFamily) throws IOException {
        execute("deleteColumnFamily", 0, () -> {
            client.deleteColumnFamily(tTableName(tableName), ByteBuffer.wrap(columnFamily));
            return null;
        });
    }

    @Override
    public void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException {
        execute("modifyColumnFamily", 0, () -> {
            client.modifyColumnFamily(tTableName(tableName),
                    ThriftUtilities.columnFamilyDescriptorFromHBase(columnFamily));
            return null;
        });
    }

    @Override
    public void modifyTable(TableDescriptor td) throws IOException {
        execute("modifyTable", 0, () -> {
            client.modifyTable(ThriftUtilities.tableDescriptorFromHBase(td));
            return null;
        });
    }

    // admin: namespaces

    @Override
    public void deleteNamespace(String name) throws IOException {
        execute("deleteNamespace", 0, () -> {
            client.deleteNamespace(name);
            return null;
        });
    }

    @Override
    public NamespaceDescriptor getNamespaceDescriptor(String name) throws NamespaceNotFoundException, IOException {
        return ThriftUtilities.namespaceDescriptorFromThrift(
                execute("getNamespaceDescriptor", 0, () -> client.getNamespaceDescriptor(name)));
    }

    @Override
    public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
        return ThriftUtilities.namespaceDescriptorsFromThrift(
                execute("listNamespaceDescriptors", 0, () -> client.listNamespaceDescriptors()));
    }

    @Override
    public void createNamespace(NamespaceDescriptor descriptor) throws IOException {
        execute("createNamespace", 0, () -> {
            client.createNamespace(ThriftUtilities.namespaceDescriptorFromHBase(descriptor));
            return null;
        });
    }

    // admin: regions and snapshots have no thrift2 call

    @Override
    public void flushRegion(String regionName) {
        // The interface declares no checked exception for the region calls, so an unchecked
        // exception is thrown.
        throw new UnsupportedOperationException("flushRegion is not supported by the thrift2 server");
    }

    @Override
    public void compactRegion(String regionName) {
        throw new UnsupportedOperationException("compactRegion is not supported by the thrift2 server");
    }

    @Override
    public void majorCompactRegion(String regionName) {
        throw new UnsupportedOperationException("majorCompactRegion is not supported by the thrift2 server");
    }

    @Override
    public void flushTable(TableName tableName) {
        throw new UnsupportedOperationException("flushTable is not supported by the thrift2 server");
    }

    @Override
    public void compactTable(TableName tableName) {
        throw new UnsupportedOperationException("compactTable is not supported by the thrift2 server");
    }

    @Override
    public void majorCompactTable(TableName tableName) {
        throw new UnsupportedOperationException("majorCompactTable is not supported by the thrift2 server");
    }

    @Override
    public void split(String tableNameOrRegionName, byte[] splitPoint) {
        throw new UnsupportedOperationException("split is not supported by the thrift2 server");
    }

    @Override
    public void mergeRegions(String tableName, String shortNameA, String shortNameB) {
        throw new UnsupportedOperationException("mergeRegions is not supported by the thrift2 server");
    }

    @Override
    public void snapshot(SnapshotDescription snapshot) throws IOException {
        throw notSupported("snapshot");
    }

    @Override
    public void snapshotAsync(SnapshotDescription snapshot) throws IOException {
        throw notSupported("snapshotAsync");
    }

    @Override
    public boolean isSnapshotFinished(SnapshotDescription snapshot) throws IOException {
        throw notSupported("isSnapshotFinished");
    }

    @Override
    public List<SnapshotDescription> listSnapshots() throws IOException {
        throw notSupported("listSnapshots");
    }

    @Override
    public void deleteSnapshot(String snapshotName) throws IOException {
        throw notSupported("deleteSnapshot");
    }

    // region locator of the proxy's table

    @Override
    public HRegionLocation getRegionLocation(byte[] row) throws IOException {
        return toHRegionLocation(execute("getRegionLocation", 0,
                () -> client.getRegionLocation(table(), ByteBuffer.wrap(row), false)));
    }

    @Override
    public List<HRegionLocation> getAllRegionLocations() throws IOException {
        // One request returns every region of the proxy's table, and it takes no permits.
        List<THRegionLocation> tLocations = execute("getAllRegionLocations", 0,
                () -> client.getAllRegionLocations(table()));
        List<HRegionLocation> locations = new ArrayList<>(tLocations.size());
        for (THRegionLocation tLocation : tLocations) {
            locations.add(toHRegionLocation(tLocation));
        }
        return locations;
    }

    @Override
    public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
        // Derived from one locator request: for regions [, b) and [b, ), starts are {"", "b"} and
        // ends are {"b", ""}, in the order the server returned them.
        List<HRegionLocation> locations = getAllRegionLocations();
        byte[][] startKeys = new byte[locations.size()][];
        byte[][] endKeys = new byte[locations.size()][];
        for (int i = 0; i < locations.size(); i++) {
            startKeys[i] = locations.get(i).getRegion().getStartKey();
            endKeys[i] = locations.get(i).getRegion().getEndKey();
        }
        return new Pair<>(startKeys, endKeys);
    }

    // rows of the proxy's table

    @Override
    public boolean exists(Get get) throws IOException {
        // One row, one permit.
        return execute("exists", 1, () -> client.exists(table(), ThriftUtilities.getFromHBase(get)));
    }

    @Override
    public boolean[] exists(List<Get> gets) throws IOException {
        // One request, but one permit per get: 10 gets take 10 permits.
        List<Boolean> exists = execute("existsAll", gets.size(),
                () -> client.existsAll(table(), ThriftUtilities.getsFromHBase(gets)));
        // Unboxed in the server's order, which is the order of gets.
        boolean[] results = new boolean[exists.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = exists.get(i);
        }
        return results;
    }

    /**
     * thrift2 has no batch call: the actions are sent one by one, in order. A failed action leaves
     * its exception in its results slot, and all failures are thrown together at the end.
     */
    @Override
    public void batch(List<? extends Row> actions, Object[] results) throws IOException {
        // Every action's type is checked before any action runs, so an unsupported type fails the
        // batch with nothing sent.
        for (Row action : actions) {
            if (!(action instanceof Get || action instanceof Put || action instanceof Delete
                    || action instanceof Append || action instanceof Increment)) {
                throw new UnsupportedOperationException("Unsupported type " + action.getClass().getName()
                        + " in batch operation.");
            }
        }
        BatchExceptions batchExceptions = new BatchExceptions();
        // Each action is its own execute call, with its own permits, retries and time budget.
        for (int i = 0; i < actions.size(); i++) {
            Row action = actions.get(i);
            Object result;
            try {
                if (action instanceof Get) {
                    result = get((Get) action);
                } else if (action instanceof Put) {
                    put((Put) action);
                    // Put and Delete report Result.EMPTY_RESULT as their result.
                    result = Result.EMPTY_RESULT;
                } else if (action instanceof Delete) {
                    delete((Delete) action);
                    result = Result.EMPTY_RESULT;
                } else if (action instanceof Append) {
                    result = append((Append) action);
                } else {
                    result = increment((Increment) action);
                }
            } catch (IOException e) {
                result = e;
                // No server name is recorded, because thrift2 does not report which server handled
                // the action.
                batchExceptions.add(e, action, null);
            }
            // A non-null results array needs at least actions.size() slots.
            if (results != null) {
                results[i] = result;
            }
        }
        // The combined exception is thrown only after every action has been tried.
        if (batchExceptions.hasErrors()) {
            throw batchExceptions.makeException();
        }
    }

    @Override
    public Result get(Get get) throws IOException {
        return ThriftUtilities.resultFromThrift(
                execute("get", 1, () -> client.get(table(), ThriftUtilities.getFromHBase(get))));
    }

    @Override
    public Result[] get(List<Get> gets) throws IOException {
        return ThriftUtilities.resultsFromThrift(
                execute("getMultiple", gets.size(), () -> client.getMultiple(table(), ThriftUtilities.getsFromHBase(gets))));
    }

    /**
     * Scanner kept open on the thrift2 server; each round trip fetches the scan's caching, or the
     * configured default, in rows.
     */
    private class Scanner implements ResultScanner {
        /**
         * Server-side handle returned by openScanner, used by every fetch and by close.
         */
        private final int scannerId;
        /**
         * Rows asked for per fetch, and also the number of permits each fetch takes.
         */
        private final int caching;
        /**
         * Rows already fetched that next has not yet returned.
         */
        private final Queue<Result> cache = new ArrayDeque<>();
        /**
         * Set by the first empty page; after that, no more fetches are made.
         */
        private boolean exhausted = false;
        /**
         * Ensures closeScanner is sent at most once by this object and stops any fetch after
         * close.
         */
        private boolean closed = false;

        Scanner(Scan scan) throws IOException {
            // A Scan caching of 0 or -1 falls back to the configured default.
            this.caching = scan.getCaching() > 0 ? scan.getCaching() : defaultScannerCaching;
            // The server scanner is opened here without taking permits; if this fails, no Scanner
            // object exists.
            this.scannerId = execute("openScanner", 0,
                    () -> client.openScanner(table(), ThriftUtilities.scanFromHBase(scan)));
        }

        @Override
        public Result next() throws IOException {
            // The server is asked for rows only when the local buffer is empty.
            if (cache.isEmpty() && !exhausted && !closed) {
                // Permits are taken for the caching size, not for the rows returned: a 100-row
                // page takes 100 permits even if only 3 rows come back.
                List<TResult> rows = execute("getScannerRows", caching,
                        () -> client.getScannerRows(scannerId, caching));
                // An empty page is the server's end of data, so the server scanner is released at
                // once.
                if (rows.isEmpty()) {
                    exhausted = true;
                    close();
                } else {
                    for (TResult row : rows) {
                        cache.add(ThriftUtilities.resultFromThrift(row));
                    }
                }
            }
            // Returns null once the buffer is empty and no more rows will come, which is how a
            // ResultScanner signals the end; rows fetched before close are still returned.
            return cache.poll();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                execute("closeScanner", 0, () -> {
                    client.closeScanner(scannerId);
                    return null;
                });
            } catch (IOException e) {
                // Failure is logged rather than thrown, because this close declares no
                // IOException.
                LOG.warn("Failed to close thrift2 scanner {}", scannerId, e);
            }
        }

        @Override
        public boolean renewLease() {
            throw new UnsupportedOperationException("renewLease is not supported by the thrift2 server");
        }

        @Override
        public ScanMetrics getScanMetrics() {
            // No scan metrics are collected.
            return null;
        }
    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
        // The server scanner is opened at once, not on the first next.
        return new Scanner(scan);
    }

    @Override
    public void put(Put put) throws IOException {
        execute("put", 1, () -> {
            client.put(table(), ThriftUtilities.putFromHBase(put));
            return null;
        });
    }

    @Override
    public void put(List<Put> puts) throws IOException {
        execute("putMultiple", puts.size(), () -> {
            // One request, with one permit per put.
            client.putMultiple(table(), ThriftUtilities.putsFromHBase(puts));
            return null;
        });
    }

    @Override
    public void delete(Delete delete) throws IOException {
        execute("deleteSingle", 1, () -> {
            client.deleteSingle(table(), ThriftUtilities.deleteFromHBase(delete));
            return null;
        });
    }

    @Override
    public void delete(List<Delete> deletes) throws IOException {
        // The server answers with the deletes it could not apply.
        List<TDelete> failed = execute("deleteMultiple", deletes.size(),
                () -> client.deleteMultiple(table(), ThriftUtilities.deletesFromHBase(deletes)));
        if (!failed.isEmpty()) {
            // Only the counts are reported, for example "3 of 10 deletes failed".
            throw new IOException(failed.size() + " of " + deletes.size() + " deletes failed");
        }
    }

    /**
     * thrift2 checks EQUAL (or absence, with a null value) through checkAndPut/checkAndDelete, and
     * any other operator through checkAndMutate, which needs a value.
     */
    private boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value,
                                   Put put, Delete delete, RowMutations rowMutations) throws IOException {
        // null is kept as null, which asks the server to check that the cell is absent.
        ByteBuffer tValue = value == null ? null : ByteBuffer.wrap(value);
        // EQUAL with a Put goes to checkAndPut and EQUAL with a Delete goes to checkAndDelete; the
        // operator itself is not sent in these two cases.
        if (op == CompareOperator.EQUAL && put != null) {
            return execute("checkAndPut", 1, () -> client.checkAndPut(table(), ByteBuffer.wrap(row),
                    ByteBuffer.wrap(family), ByteBuffer.wrap(qualifier), tValue, ThriftUtilities.putFromHBase(put)));
        }
        if (op == CompareOperator.EQUAL && delete != null) {
            return execute("checkAndDelete", 1, () -> client.checkAndDelete(table(), ByteBuffer.wrap(row),
                    ByteBuffer.wrap(family), ByteBuffer.wrap(qualifier), tValue,
                    ThriftUtilities.deleteFromHBase(delete)));
        }
        // Reached for any other operator, and for EQUAL with row mutations. ifNotExists followed
        // by thenMutate arrives here with a null value and throws.
        if (value == null) {
            throw notSupported("checkAndMutate without a value to compare");
        }
        RowMutations mutations = rowMutations;
        // A single Put or Delete is wrapped for checkAndMutate. GREATER with a Put becomes a
        // RowMutations on row holding that Put.
        if (mutations == null) {
            mutations = new RowMutations(row);
            if (put != null) {
                mutations.add(put);
            } else {
                mutations.add(delete);
            }
        }
        // An effectively final copy, so the lambda can capture it.
        RowMutations finalMutations = mutations;
        return execute("checkAndMutate", 1, () -> client.checkAndMutate(table(), ByteBuffer.wrap(row),
                ByteBuffer.wrap(family), ByteBuffer.wrap(qualifier), ThriftUtilities.compareOpFromHBase(op), tValue,
                ThriftUtilities.rowMutationsFromHBase(finalMutations)));
    }

    /**
     * Per-call builder for check-and-mutate. A condition must be set through ifNotExists or
     * ifMatches before any then method runs.
     */
    private class CheckAndMutateBuilderImpl implements Table.CheckAndMutateBuilder {
        /**
         * Set by checkAndMutate(row, family) and used by every then method.
         */
        private final byte[] row;
        private final byte[] family;
        /**
         * Must be set through qualifier before a then method, because ByteBuffer.wrap throws on
         * null.
         */
        private byte[] qualifier;
        /**
         * null means no condition has been set yet, which preCheck rejects.
         */
        private CompareOperator op;
        private byte[] value;

        CheckAndMutateBuilderImpl(byte[] row, byte[] family) {
            this.row = row;
            this.family = family;
        }

        @Override
        public Table.CheckAndMutateBuilder qualifier(byte[] qualifier) {
            this.qualifier = qualifier;
            return this;
        }

        @Override
        public Table.CheckAndMutateBuilder timeRange(TimeRange timeRange) {
            // thrift2 check calls take no time range.
            throw new UnsupportedOperationException("timeRange is not supported by the thrift2 server");
        }

        @Override
        public Table.CheckAndMutateBuilder ifNotExists() {
            // EQUAL with a null value means the cell must be absent. A Put or Delete then goes to
            // thrift checkAndPut or checkAndDelete, while row mutations are rejected.
            this.op = CompareOperator.EQUAL;
            this.value = null;
            return this;
        }

        @Override
        public Table.CheckAndMutateBuilder ifMatches(CompareOperator compareOp, byte[] value) {
            this.op = compareOp;
            this.value = value;
            return this;
        }

        /**
         * Throws an unchecked exception, not an IOException, and nothing is sent.
         */
        private void preCheck() {
            if (op == null) {
                throw new RuntimeException("condition is null. You need to specify the condition by"
                        + " calling ifNotExists/ifEquals/ifMatches before executing the request");
            }
        }

        @Override
        public boolean thenPut(Put put) throws IOException {
            preCheck();
            return checkAndMutate(row, family, qualifier, op, value, put, null, null);
        }

        @Override
        public boolean thenDelete(Delete delete) throws IOException {
            preCheck();
            return checkAndMutate(row, family, qualifier, op, value, null, delete, null);
        }

        @Override
        public boolean thenMutate(RowMutations rowMutations) throws IOException {
            preCheck();
            return checkAndMutate(row, family, qualifier, op, value, null, null, rowMutations);
        }
    }

    @Override
    public Table.CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family) {
        // A new builder per call; nothing is sent until a then method runs.
        return new CheckAndMutateBuilderImpl(row, family);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value, Put put)
            throws IOException {
        // Goes through the same routing as the builder: EQUAL uses thrift checkAndPut, and other
        // operators wrap the Put for checkAndMutate.
        return checkAndMutate(row, family, qualifier, op, value, put, null, null);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value,
                                  Delete delete) throws IOException {
        return checkAndMutate(row, family, qualifier, op, value, null, delete, null);
    }

    @Override
    public void mutateRow(RowMutations rm) throws IOException {
        // One permit, however many mutations the row carries.
        execute("mutateRow", 1, () -> {
            client.mutateRow(table(), ThriftUtilities.rowMutationsFromHBase(rm));
            return null;
        });
    }

    @Override
    public Result append(Append append) throws IOException {
        return ThriftUtilities.resultFromThrift(
                execute("append", 1, () -> client.append(table(), ThriftUtilities.appendFromHBase(append))));
    }

    @Override
    public Result increment(Increment increment) throws IOException {
        return ThriftUtilities.resultFromThrift(
                execute("increment", 1, () -> client.increment(table(), ThriftUtilities.incrementFromHBase(increment))));
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(byte[] row) {
        // thrift2 has no coprocessor endpoint, so all three coprocessorService calls throw.
        throw new UnsupportedOperationException("coprocessorService is not supported by the thrift2 server");
    }

    @Override
    public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
                                                                    Batch.Call<T, R> callable)
            throws ServiceException, Throwable {
        throw new UnsupportedOperationException("coprocessorService is not supported by the thrift2 server");
    }

    @Override
    public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
                                                          Batch.Call<T, R> callable, Batch.Callback<R> callback)
            throws ServiceException, Throwable {
        throw new UnsupportedOperationException("coprocessorService is not supported by the thrift2 server");
    }

    // external index, secondary indexes and search clusters have no thrift2 call

    @Override
    public void addExternalIndex(ExternalIndexConfig config, List<ExternalIndexField> fields) throws IOException {
        // Every external-index call throws an IOException before any request is made.
        throw notSupported("addExternalIndex");
    }

    @Override
    public void alterExternalIndex(ExternalIndexConfig config) throws IOException {
        throw notSupported("alterExternalIndex");
    }

    @Override
    public void removeExternalIndex(List<String> indexNames) throws IOException {
        throw notSupported("removeExternalIndex");
    }

    @Override
    public void buildExternalIndex() throws IOException {
        throw notSupported("buildExternalIndex");
    }

    @Override
    public void cancelBuildExternalIndex() throws IOException {
        throw notSupported("cancelBuildExternalIndex");
    }

    @Override
    public void alterExternalIndex(String json) throws IOException {
        throw notSupported("alterExternalIndex");
    }

    @Override
    public String describeExternalIndex() throws IOException {
        throw notSupported("describeExternalIndex");
    }

    @Override
    public void close() throws IOException {
        // The close waits for any try that holds the client lock to finish.
        synchronized (client) {
            transport.close();
        }
    }

    @Override
    public List<AliHBaseIndexDescriptor> describeIndex(TableName dataTableName) throws IOException {
        // Every secondary-index call throws an IOException without contacting the server.
        throw notSupported("describeIndex");
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor) throws IOException {
        throw notSupported("createIndex");
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[][] splitKeys) throws IOException {
        throw notSupported("createIndex");
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey, int numRegions)
            throws IOException {
        throw notSupported("createIndex");
    }

    @Override
    public void deleteIndex(String indexName, TableName dataTable) throws IOException {
        throw notSupported("deleteIndex");
    }

    @Override
    public void offlineIndex(String indexName, TableName dataTable) throws IOException {
        throw notSupported("offlineIndex");
    }

    @Override
    public void registerBDSCluster(String hbaseSourceName, String bdsClusterkey, String hbaseConnectionString,
                                   String username, String password) throws IOException {
        // Every register and unregister call throws an IOException without contacting the server.
        throw notSupported("registerBDSCluster");
    }

    @Override
    public void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException {
        throw notSupported("registerSolrCluster");
    }

    @Override
    public void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password)
            throws IOException {
        throw notSupported("registerESCluster");
    }

    @Override
    public void unregisterSolrCluster(boolean force) throws IOException {
        throw notSupported("unregisterSolrCluster");
    }

    @Override
    public void unregisterESCluster(boolean force) throws IOException {
        throw notSupported("unregisterESCluster");
    }

    @Override
    public void unregisterBDSCluster(boolean force) throws IOException {
        throw notSupported("unregisterBDSCluster");
    }
}
