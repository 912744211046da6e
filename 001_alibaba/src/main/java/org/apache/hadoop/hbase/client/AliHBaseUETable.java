/*
 * Adapts the HBase Table and RegionLocator client interfaces, plus the external-index calls of
 * AliHBaseTableInterface, onto one API proxy that the connection hands out for this table when the
 * object is built. Almost every method forwards straight to that proxy. Legacy CompareOp overloads
 * are turned into CompareOperator by enum name. Convenience overloads (family scans,
 * incrementColumnValue, varargs index calls) build the full request and call the general method.
 * Configuration and operation timeout come from the connection, the RPC timeout from the
 * configuration, and close() closes only the proxy, not the connection.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseAPIProxy;
import com.alibaba.hbase.client.AliHBaseTableInterface;
import com.alibaba.hbase.client.AliHBaseUEConnection;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * HBase Table and RegionLocator of one table, served by the connection's API proxy for it.
 */
public class AliHBaseUETable implements Table, RegionLocator, AliHBaseTableInterface {

    /**
     * Passed again to proxy.getDescriptor even though the proxy was already obtained for this
     * table.
     */
    private final TableName tableName;
    private final AliHBaseUEConnection connection;
    /**
     * Fetched once in the constructor; every data, region and index call goes through this one
     * object.
     */
    private final AliHBaseAPIProxy proxy;

    public AliHBaseUETable(TableName tableName, AliHBaseUEConnection connection) throws IOException {
        this.tableName = tableName;
        this.connection = connection;
        // An IOException from looking up the proxy escapes the constructor, so no half-built table
        // is returned.
        this.proxy = connection.getAPIProxy(tableName);
    }

    @Override
    public TableName getName() {
        return tableName;
    }

    @Override
    public Configuration getConfiguration() {
        return connection.getConfiguration();
    }

    @Override
    public TableDescriptor getDescriptor() throws IOException {
        return proxy.getDescriptor(tableName);
    }

    @Override
    public HTableDescriptor getTableDescriptor() throws IOException {
        // The same proxy call serves both descriptor getters, so its return value must be usable
        // both as a TableDescriptor and as an HTableDescriptor.
        return proxy.getDescriptor(tableName);
    }

    @Override
    public RegionLocator getRegionLocator() throws IOException {
        // This class is its own RegionLocator, so no separate locator object is created and both
        // views share one proxy.
        return this;
    }

    @Override
    public boolean exists(Get get) throws IOException {
        return proxy.exists(get);
    }

    @Override
    public boolean[] exists(List<Get> gets) throws IOException {
        return proxy.exists(gets);
    }

    @Override
    public boolean[] existsAll(List<Get> gets) throws IOException {
        // Makes the same call as exists(List), so the answer is still one boolean per Get, in the
        // order given.
        return proxy.exists(gets);
    }

    @Override
    public void batch(List<? extends Row> actions, Object[] results) throws IOException, InterruptedException {
        // The proxy fills the caller's results array in place, one slot per action.
        proxy.batch(actions, results);
    }

    /**
     * Runs the batch, then hands every action that got a result (not an error) to the callback,
     * also when some other action failed.
     */
    @Override
    public <R> void batchCallback(List<? extends Row> actions, Object[] results, Batch.Callback<R> callback)
            throws IOException, InterruptedException {
        // When the caller passes no results array, a local one sized to the action list is used,
        // so the callback can still see each outcome.
        Object[] slots = results != null ? results : new Object[actions.size()];
        try {
            proxy.batch(actions, slots);
        } finally {
            // Runs in finally so that successful actions are reported even when the batch throws;
            // an exception thrown by the callback here would replace the batch's own exception.
            if (callback != null) {
                for (int i = 0; i < actions.size(); i++) {
                    // Empty slots and slots holding a Throwable are skipped; for three actions
                    // where the second failed, the callback sees actions 0 and 2 only.
                    if (slots[i] != null && !(slots[i] instanceof Throwable)) {
                        @SuppressWarnings("unchecked")
                        R r = (R) slots[i];
                        // The region argument is always null; the callback gets only the action's
                        // row and its result.
                        callback.update(null, actions.get(i).getRow(), r);
                    }
                }
            }
        }
    }

    @Override
    public Result get(Get get) throws IOException {
        return proxy.get(get);
    }

    @Override
    public Result[] get(List<Get> gets) throws IOException {
        return proxy.get(gets);
    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
        return proxy.getScanner(scan);
    }

    @Override
    public ResultScanner getScanner(byte[] family) throws IOException {
        // Builds a Scan over one whole family and goes through getScanner(Scan), so the proxy sees
        // a single scan path.
        Scan scan = new Scan();
        scan.addFamily(family);
        return getScanner(scan);
    }

    @Override
    public ResultScanner getScanner(byte[] family, byte[] qualifier) throws IOException {
        Scan scan = new Scan();
        scan.addColumn(family, qualifier);
        return getScanner(scan);
    }

    @Override
    public void put(Put put) throws IOException {
        proxy.put(put);
    }

    @Override
    public void put(List<Put> puts) throws IOException {
        proxy.put(puts);
    }

    @Override
    public void delete(Delete delete) throws IOException {
        proxy.delete(delete);
    }

    @Override
    public void delete(List<Delete> deletes) throws IOException {
        proxy.delete(deletes);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put)
            throws IOException {
        // The short form always compares with EQUAL.
        return proxy.checkAndPut(row, family, qualifier, CompareOperator.EQUAL, value, put);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                               byte[] value, Put put) throws IOException {
        // Converts by enum name; valueOf throws IllegalArgumentException for a name that
        // CompareOperator lacks.
        return proxy.checkAndPut(row, family, qualifier, CompareOperator.valueOf(compareOp.name()), value, put);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value,
                               Put put) throws IOException {
        return proxy.checkAndPut(row, family, qualifier, op, value, put);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value, Delete delete)
            throws IOException {
        return proxy.checkAndDelete(row, family, qualifier, CompareOperator.EQUAL, value, delete);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                  byte[] value, Delete delete) throws IOException {
        return proxy.checkAndDelete(row, family, qualifier, CompareOperator.valueOf(compareOp.name()), value,
                delete);
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value,
                                  Delete delete) throws IOException {
        return proxy.checkAndDelete(row, family, qualifier, op, value, delete);
    }

    @Override
    public CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family) {
        return proxy.checkAndMutate(row, family);
    }

    @Override
    public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp,
                                  byte[] value, RowMutations mutation) throws IOException {
        return checkAndMutate(row, family, qualifier, CompareOperator.valueOf(compareOp.name()), value, mutation);
    }

    @Override
    public boolean checkAndMutate(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value,
                                  RowMutations mutation) throws IOException {
        // Chains the builder in the order qualifier, condition, then mutation, and returns its
        // success flag.
        return proxy.checkAndMutate(row, family).qualifier(qualifier).ifMatches(op, value).thenMutate(mutation);
    }

    /**
     * Column conditions only; a condition given as a filter is not supported. A null value with
     * EQUAL means "the column does not exist", as with ifNotExists.
     */
    @Override
    public CheckAndMutateResult checkAndMutate(CheckAndMutate checkAndMutate) throws IOException {
        // A filter condition is rejected before any call reaches the proxy.
        if (checkAndMutate.hasFilter()) {
            throw new UnsupportedOperationException("checkAndMutate with a filter condition not supported");
        }
        CheckAndMutateBuilder builder = proxy.checkAndMutate(checkAndMutate.getRow(), checkAndMutate.getFamily())
                .qualifier(checkAndMutate.getQualifier());
        // A time range is applied only if it narrows the check; a null or all-time range leaves
        // the builder's default.
        if (checkAndMutate.getTimeRange() != null && !checkAndMutate.getTimeRange().isAllTime()) {
            builder = builder.timeRange(checkAndMutate.getTimeRange());
        }
        builder = builder.ifMatches(checkAndMutate.getCompareOp(), checkAndMutate.getValue());
        Row action = checkAndMutate.getAction();
        boolean success;
        // Dispatches on the action type; only Put, Delete and RowMutations reach the proxy, so
        // Increment or Append end in the exception below.
        if (action instanceof Put) {
            success = builder.thenPut((Put) action);
        } else if (action instanceof Delete) {
            success = builder.thenDelete((Delete) action);
        } else if (action instanceof RowMutations) {
            success = builder.thenMutate((RowMutations) action);
        } else {
            throw new UnsupportedOperationException("checkAndMutate with " + action.getClass().getName()
                    + " not supported");
        }
        // Carries only the success flag; no Result is returned with it.
        return new CheckAndMutateResult(success, null);
    }

    @Override
    public List<CheckAndMutateResult> checkAndMutate(List<CheckAndMutate> checkAndMutates) throws IOException {
        // Runs each request in turn; if one throws, the ones before it have already been sent and
        // are not undone.
        List<CheckAndMutateResult> results = new ArrayList<>(checkAndMutates.size());
        for (CheckAndMutate checkAndMutate : checkAndMutates) {
            results.add(checkAndMutate(checkAndMutate));
        }
        return results;
    }

    @Override
    public Result mutateRow(RowMutations rm) throws IOException {
        proxy.mutateRow(rm);
        // The proxy call yields nothing, so an empty result is returned whatever the mutation did.
        return Result.EMPTY_RESULT;
    }

    @Override
    public Result append(Append append) throws IOException {
        return proxy.append(append);
    }

    @Override
    public Result increment(Increment increment) throws IOException {
        return proxy.increment(increment);
    }

    @Override
    public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount) throws IOException {
        // Uses the default durability.
        return incrementColumnValue(row, family, qualifier, amount, Durability.USE_DEFAULT);
    }

    @Override
    public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount,
                                     Durability durability) throws IOException {
        // Builds a single-column Increment and reads the returned cell back as an 8-byte long
        // through Bytes.toLong.
        Increment increment = new Increment(row);
        increment.addColumn(family, qualifier, amount);
        increment.setDurability(durability);
        Result result = increment(increment);
        return Bytes.toLong(result.getValue(family, qualifier));
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(byte[] row) {
        return proxy.coprocessorService(row);
    }

    @Override
    public <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey,
                                                                    byte[] endKey, Batch.Call<T, R> callable)
            throws ServiceException, Throwable {
        return proxy.coprocessorService(service, startKey, endKey, callable);
    }

    @Override
    public <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
                                                          Batch.Call<T, R> callable, Batch.Callback<R> callback)
            throws ServiceException, Throwable {
        proxy.coprocessorService(service, startKey, endKey, callable, callback);
    }

    @Override
    public long getOperationTimeout(TimeUnit unit) {
        // The connection's timeout is in milliseconds; 30000 ms read in SECONDS gives 30.
        return unit.convert(connection.getOperationTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public long getRpcTimeout(TimeUnit unit) {
        // Reads hbase.rpc.timeout in milliseconds, default 60000; convert truncates, so 1500 ms in
        // SECONDS gives 1.
        return unit.convert(getConfiguration().getInt("hbase.rpc.timeout", 60000), TimeUnit.MILLISECONDS);
    }

    @Override
    public long getReadRpcTimeout(TimeUnit unit) {
        // Read and write RPC timeouts are not told apart; both return the general RPC timeout.
        return getRpcTimeout(unit);
    }

    @Override
    public long getWriteRpcTimeout(TimeUnit unit) {
        return getRpcTimeout(unit);
    }

    @Override
    public void close() throws IOException {
        // The connection stays open; other tables from it are not affected.
        proxy.close();
    }

    // RegionLocator: a region has one replica here, and no locations are cached.

    @Override
    public HRegionLocation getRegionLocation(byte[] row, int replicaId, boolean reload) throws IOException {
        // replicaId and reload are not used; each call asks the proxy for the location again.
        return proxy.getRegionLocation(row);
    }

    @Override
    public List<HRegionLocation> getRegionLocations(byte[] row, boolean reload) throws IOException {
        // Always a one-element list holding the single location.
        return Collections.singletonList(proxy.getRegionLocation(row));
    }

    @Override
    public void clearRegionLocationCache() {
    }

    @Override
    public List<HRegionLocation> getAllRegionLocations() throws IOException {
        return proxy.getAllRegionLocations();
    }

    @Override
    public Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
        return proxy.getStartEndKeys();
    }

    // external index

    @Override
    public void addExternalIndex(String indexName, ExternalIndexType indexType,
                                 ExternalIndexRowFormatterType rowFormatterType,
                                 List<ExternalIndexField> columns) throws IOException {
        // Packs name, index type and row formatter into a config and uses the config-based proxy
        // call.
        proxy.addExternalIndex(new ExternalIndexConfig(indexName, indexType, rowFormatterType), columns);
    }

    @Override
    public void addExternalIndex(String indexName, ExternalIndexType indexType,
                                 ExternalIndexRowFormatterType rowFormatterType,
                                 ExternalIndexField... columns) throws IOException {
        // Varargs overloads wrap the array as a list and reuse the list form.
        addExternalIndex(indexName, indexType, rowFormatterType, Arrays.asList(columns));
    }

    @Override
    public void addExternalIndex(ExternalIndexConfig indexConfig, List<ExternalIndexField> columns)
            throws IOException {
        proxy.addExternalIndex(indexConfig, columns);
    }

    @Override
    public void addExternalIndex(ExternalIndexConfig indexConfig, ExternalIndexField... columns)
            throws IOException {
        proxy.addExternalIndex(indexConfig, Arrays.asList(columns));
    }

    @Override
    public void addExternalIndex(List<ExternalIndexField> columns) throws IOException {
        // Passes a null config, so only the columns are sent to the proxy.
        proxy.addExternalIndex(null, columns);
    }

    @Override
    public void addExternalIndex(ExternalIndexField... columns) throws IOException {
        proxy.addExternalIndex(null, Arrays.asList(columns));
    }

    @Override
    public void modifyExternalIndexAttr(ExternalIndexConfig indexConfig) throws IOException {
        // Attribute changes go through the config form of alterExternalIndex, which differs from
        // the name-only alterExternalIndex below.
        proxy.alterExternalIndex(indexConfig);
    }

    @Override
    public void removeExternalIndex(List<String> indexNames) throws IOException {
        proxy.removeExternalIndex(indexNames);
    }

    @Override
    public void removeExternalIndex(String... indexNames) throws IOException {
        // Wraps the names as a list, so the varargs and list forms make the same proxy call.
        proxy.removeExternalIndex(Arrays.asList(indexNames));
    }

    @Override
    public void buildExternalIndex() throws IOException {
        // Starts the index build through the proxy; this table keeps no build state of its own.
        proxy.buildExternalIndex();
    }

    @Override
    public void cancelBuildExternalIndex() throws IOException {
        proxy.cancelBuildExternalIndex();
    }

    @Override
    public void alterExternalIndex(String indexName) throws IOException {
        proxy.alterExternalIndex(indexName);
    }

    @Override
    public String describeExternalIndex() throws IOException {
        // Returns the proxy's description text unchanged.
        return proxy.describeExternalIndex();
    }
}
