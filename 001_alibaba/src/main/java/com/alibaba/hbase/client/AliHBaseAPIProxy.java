/*
 * Declares the admin, namespace, region, snapshot, region-locator, row, coprocessor, index and
 * search-cluster calls that a backend must serve. Each implementation maps every call onto its own
 * protocol. The thrift2 implementation in this document either forwards a call as one thrift
 * request or throws when the server has no matching call.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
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
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.util.Pair;

/**
 * The calls an HBase-API table or admin makes, served by one backend (the client's own services,
 * or an HBase thrift2 server). A proxy is made per table name; the admin calls take their table
 * from their arguments, the row calls work on the proxy's own table.
 */
public interface AliHBaseAPIProxy {

    // admin: tables

    boolean tableExists(TableName tableName) throws IOException;

    /**
     * The thrift2 implementation asks for every table with the pattern ".*" and false for the
     * system-table flag.
     */
    List<TableDescriptor> listTableDescriptors() throws IOException;

    TableName[] listTableNames() throws IOException;

    HTableDescriptor getDescriptor(TableName tableName) throws IOException;

    /**
     * The namespace is a String here, while listTableDescriptorsByNamespace takes bytes; the
     * thrift2 implementation decodes those bytes with Bytes.toString.
     */
    TableName[] listTableNamesByNamespace(String name) throws IOException;

    List<TableDescriptor> listTableDescriptorsByNamespace(byte[] name) throws IOException;

    /**
     * splitKeys may be null; the thrift2 implementation then sends an empty split list, so the
     * table is created with no given split points.
     */
    void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException;

    void deleteTable(TableName tableName) throws IOException;

    void truncateTable(TableName tableName, boolean preserveSplits) throws IOException;

    void enableTable(TableName tableName) throws IOException;

    void disableTable(TableName tableName) throws IOException;

    boolean isTableEnabled(TableName tableName) throws IOException;

    boolean isTableDisabled(TableName tableName) throws IOException;

    boolean isTableAvailable(TableName tableName) throws IOException;

    void addColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException;

    void deleteColumnFamily(TableName tableName, byte[] columnFamily) throws IOException;

    void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException;

    void modifyTable(TableDescriptor td) throws IOException;

    // admin: namespaces

    void deleteNamespace(String name) throws IOException;

    /**
     * Declares NamespaceNotFoundException, but the thrift2 implementation reports server errors
     * through its own IOException mapping.
     */
    NamespaceDescriptor getNamespaceDescriptor(String name) throws NamespaceNotFoundException, IOException;

    NamespaceDescriptor[] listNamespaceDescriptors() throws IOException;

    void createNamespace(NamespaceDescriptor descriptor) throws IOException;

    // admin: regions (these declare no checked exception; failures come as unchecked ones)

    void flushRegion(String regionName);

    void compactRegion(String regionName);

    void majorCompactRegion(String regionName);

    void flushTable(TableName tableName);

    void compactTable(TableName tableName);

    void majorCompactTable(TableName tableName);

    /**
     * A single string carries either a table name or a region name.
     */
    void split(String tableNameOrRegionName, byte[] splitPoint);

    void mergeRegions(String tableName, String shortNameA, String shortNameB);

    // admin: snapshots

    void snapshot(SnapshotDescription snapshot) throws IOException;

    void snapshotAsync(SnapshotDescription snapshot) throws IOException;

    /**
     * Lets a caller poll a snapshot started with snapshotAsync.
     */
    boolean isSnapshotFinished(SnapshotDescription snapshot) throws IOException;

    List<SnapshotDescription> listSnapshots() throws IOException;

    void deleteSnapshot(String snapshotName) throws IOException;

    // region locator of the proxy's table

    HRegionLocation getRegionLocation(byte[] row) throws IOException;

    List<HRegionLocation> getAllRegionLocations() throws IOException;

    /**
     * Entry i of the start-key array and entry i of the end-key array belong to the same region.
     */
    Pair<byte[][], byte[][]> getStartEndKeys() throws IOException;

    // rows of the proxy's table

    boolean exists(Get get) throws IOException;

    /**
     * Answer i belongs to get i.
     */
    boolean[] exists(List<Get> gets) throws IOException;

    /**
     * results may be null; otherwise slot i receives the result or the exception for action i.
     */
    void batch(List<? extends Row> actions, Object[] results) throws IOException;

    Result get(Get get) throws IOException;

    Result[] get(List<Get> gets) throws IOException;

    ResultScanner getScanner(Scan scan) throws IOException;

    void put(Put put) throws IOException;

    void put(List<Put> puts) throws IOException;

    void delete(Delete delete) throws IOException;

    void delete(List<Delete> deletes) throws IOException;

    /**
     * Returns a builder; a condition must be set on it before a then method sends anything.
     */
    Table.CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family);

    boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value, Put put)
            throws IOException;

    boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value,
                           Delete delete) throws IOException;

    void mutateRow(RowMutations rm) throws IOException;

    Result append(Append append) throws IOException;

    Result increment(Increment increment) throws IOException;

    /**
     * The thrift2 implementation supports none of the three coprocessor calls.
     */
    CoprocessorRpcChannel coprocessorService(byte[] row);

    <T extends Service, R> Map<byte[], R> coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
                                                             Batch.Call<T, R> callable)
            throws ServiceException, Throwable;

    <T extends Service, R> void coprocessorService(Class<T> service, byte[] startKey, byte[] endKey,
                                                   Batch.Call<T, R> callable, Batch.Callback<R> callback)
            throws ServiceException, Throwable;

    // external index of the proxy's table

    void addExternalIndex(ExternalIndexConfig config, List<ExternalIndexField> fields) throws IOException;

    void alterExternalIndex(ExternalIndexConfig config) throws IOException;

    void removeExternalIndex(List<String> indexNames) throws IOException;

    void buildExternalIndex() throws IOException;

    void cancelBuildExternalIndex() throws IOException;

    void alterExternalIndex(String json) throws IOException;

    String describeExternalIndex() throws IOException;

    /**
     * Releases the backend connection; the thrift2 implementation closes its transport.
     */
    void close() throws IOException;

    // secondary indexes

    List<AliHBaseIndexDescriptor> describeIndex(TableName dataTableName) throws IOException;

    void createIndex(AliHBaseIndexDescriptor indexDescriptor) throws IOException;

    void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[][] splitKeys) throws IOException;

    void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey, int numRegions)
            throws IOException;

    void deleteIndex(String indexName, TableName dataTable) throws IOException;

    void offlineIndex(String indexName, TableName dataTable) throws IOException;

    // external search clusters

    void registerBDSCluster(String hbaseSourceName, String bdsClusterkey, String hbaseConnectionString,
                            String username, String password) throws IOException;

    void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException;

    void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password)
            throws IOException;

    /**
     * The force flag is passed to the backend unchanged.
     */
    void unregisterSolrCluster(boolean force) throws IOException;

    void unregisterESCluster(boolean force) throws IOException;

    void unregisterBDSCluster(boolean force) throws IOException;
}
