/*
 * Adapts the HBase Admin interface to a backend reached through AliHBaseAPIProxy, handing nearly
 * every supported call straight to one proxy that the connection supplies at construction and
 * close() shuts down. Filtering by regex or by system-table flag, for both tables and snapshots,
 * happens on the client: the full list comes from the proxy and is narrowed here. Region listing
 * instead asks the connection for a proxy bound to the given table. Each asynchronous form does
 * its work synchronously, so errors are thrown from the call itself rather than carried by the
 * returned future. The only mutable state is the aborted flag.
 */
package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.client.AliHBaseAPIProxy;
import com.alibaba.hbase.client.AliHBaseUEConnection;
import com.alibaba.hbase.client.ElementConvertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CacheEvictionStats;
import org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.RegionMetrics;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.client.replication.TableCFs;
import org.apache.hadoop.hbase.client.security.SecurityCapability;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.quotas.QuotaFilter;
import org.apache.hadoop.hbase.quotas.QuotaRetriever;
import org.apache.hadoop.hbase.quotas.QuotaSettings;
import org.apache.hadoop.hbase.quotas.SpaceQuotaSnapshotView;
import org.apache.hadoop.hbase.regionserver.wal.FailedLogCloseException;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.ReplicationPeerDescription;
import org.apache.hadoop.hbase.security.access.GetUserPermissionsRequest;
import org.apache.hadoop.hbase.security.access.Permission;
import org.apache.hadoop.hbase.security.access.UserPermission;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * HBase Admin served by the connection's API proxy (one made without a table). Tables, families,
 * namespaces, snapshots, flush/compact/split/merge and secondary indexes are supported; the
 * operations the backend has no counterpart for (servers, balancer, replication, quotas,
 * procedures, permissions...) throw UnsupportedOperationException. The asynchronous forms finish
 * their work before they return a completed future.
 */
public class AliHBaseUEAdmin implements Admin {

    /**
     * Supplies the operation timeout, the configuration and, for region listing, proxies bound to
     * a particular table.
     */
    private final AliHBaseUEConnection connection;
    /**
     * Obtained once with a null table and shared by every table, namespace, snapshot, compaction
     * and index call; close() closes it.
     */
    private final AliHBaseAPIProxy proxy;
    /**
     * Volatile so a flag set by abort on one thread is seen by isAborted on another; nothing in
     * this class ever clears it.
     */
    private volatile boolean aborted = false;

    /**
     * Construction fails with the IOException from getAPIProxy if the connection cannot supply the
     * tableless proxy.
     */
    public AliHBaseUEAdmin(AliHBaseUEConnection connection) throws IOException {
        this.connection = connection;
        this.proxy = connection.getAPIProxy(null);
    }

    /**
     * Returns a future already completed with null, so get() returns at once; every asynchronous
     * form uses it only after the synchronous proxy call has succeeded.
     */
    private static Future<Void> done() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public int getOperationTimeout() {
        // Taken from the connection, not from the configuration, so it reflects whatever the
        // connection was built with.
        return connection.getOperationTimeout();
    }

    @Override
    public int getSyncWaitTimeout() {
        // Read from the configuration on every call; the default of 10 * 60000 is 600000
        // milliseconds, that is ten minutes.
        return getConfiguration().getInt("hbase.client.sync.wait.timeout.msec", 10 * 60000);
    }

    @Override
    public void abort(String why, Throwable e) {
        // Only records the flag; the reason and the throwable are not used, and no connection or
        // proxy is closed.
        aborted = true;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public Configuration getConfiguration() {
        return connection.getConfiguration();
    }

    @Override
    public void close() throws IOException {
        // Closes only the shared tableless proxy; the connection itself is left open for its
        // owner.
        proxy.close();
    }

    // tables

    @Override
    public boolean tableExists(TableName tableName) throws IOException {
        return proxy.tableExists(tableName);
    }

    @Override
    public HTableDescriptor[] listTables() throws IOException {
        // Every table the proxy lists, with no system-table filtering, converted to the legacy
        // descriptor type.
        return toHTableDescriptors(listTableDescriptors());
    }

    @Override
    public HTableDescriptor[] listTables(Pattern pattern) throws IOException {
        // Passes false, so system tables are left out, matching the behaviour of
        // listTableNames(String).
        return toHTableDescriptors(listTableDescriptors(pattern, false));
    }

    @Override
    public HTableDescriptor[] listTables(String regex) throws IOException {
        // Pattern.compile throws PatternSyntaxException for a malformed regex before the backend
        // is contacted.
        return listTables(Pattern.compile(regex));
    }

    @Override
    public HTableDescriptor[] listTables(Pattern pattern, boolean includeSysTables) throws IOException {
        return toHTableDescriptors(listTableDescriptors(pattern, includeSysTables));
    }

    @Override
    public HTableDescriptor[] listTables(String regex, boolean includeSysTables) throws IOException {
        return listTables(Pattern.compile(regex), includeSysTables);
    }

    @Override
    public List<TableDescriptor> listTableDescriptors() throws IOException {
        // Returns the proxy's list as is, unlike the pattern form, which drops system tables
        // unless asked.
        return proxy.listTableDescriptors();
    }

    /**
     * The pattern is matched against the full name (namespace:qualifier, or the bare qualifier in
     * the default namespace); system tables are left out unless asked for.
     */
    @Override
    public List<TableDescriptor> listTableDescriptors(Pattern pattern, boolean includeSysTables)
            throws IOException {
        // One getDescriptor call per matching name after a single name listing, so three matching
        // tables cost four backend calls; a table dropped between the two steps makes its
        // getDescriptor call fail the whole listing.
        List<TableDescriptor> descriptors = new ArrayList<>();
        for (TableName tableName : listTableNames(pattern, includeSysTables)) {
            descriptors.add(proxy.getDescriptor(tableName));
        }
        return descriptors;
    }

    @Override
    public List<TableDescriptor> listTableDescriptors(List<TableName> tableNames) throws IOException {
        // Presized to the input; the result keeps the input order, and a name given twice is
        // fetched and returned twice.
        List<TableDescriptor> descriptors = new ArrayList<>(tableNames.size());
        for (TableName tableName : tableNames) {
            descriptors.add(proxy.getDescriptor(tableName));
        }
        return descriptors;
    }

    @Override
    public TableName[] listTableNames() throws IOException {
        return proxy.listTableNames();
    }

    @Override
    public TableName[] listTableNames(Pattern pattern, boolean includeSysTables) throws IOException {
        // Names are collected in the order the proxy returns them, so the array follows that
        // order.
        List<TableName> names = new ArrayList<>();
        for (TableName tableName : proxy.listTableNames()) {
            // System tables are dropped before the pattern is tried, so even a pattern like ".*"
            // does not bring them back when includeSysTables is false.
            if (!includeSysTables && tableName.isSystemTable()) {
                continue;
            }
            // A null pattern keeps every remaining name; matches() needs the whole name to match,
            // so "ns1:.*" keeps "ns1:t1" but not the default-namespace "t1", and "t" alone keeps
            // neither.
            if (pattern == null || pattern.matcher(tableName.getNameAsString()).matches()) {
                names.add(tableName);
            }
        }
        // When nothing matches, an empty array is returned rather than null.
        return names.toArray(new TableName[0]);
    }

    @Override
    public TableName[] listTableNames(String regex) throws IOException {
        // The regex-only form always excludes system tables.
        return listTableNames(Pattern.compile(regex), false);
    }

    @Override
    public TableName[] listTableNames(String regex, boolean includeSysTables) throws IOException {
        return listTableNames(Pattern.compile(regex), includeSysTables);
    }

    @Override
    public HTableDescriptor getTableDescriptor(TableName tableName) throws TableNotFoundException, IOException {
        // The proxy's descriptor is returned as is, both here and by getDescriptor, with no
        // conversion.
        return proxy.getDescriptor(tableName);
    }

    @Override
    public TableDescriptor getDescriptor(TableName tableName) throws TableNotFoundException, IOException {
        return proxy.getDescriptor(tableName);
    }

    @Override
    public HTableDescriptor[] getTableDescriptorsByTableName(List<TableName> tableNames) throws IOException {
        return toHTableDescriptors(listTableDescriptors(tableNames));
    }

    @Override
    public HTableDescriptor[] getTableDescriptors(List<String> names) throws IOException {
        // Each string is parsed by TableName.valueOf, so "ns:t" names a table in namespace ns, and
        // an invalid name throws IllegalArgumentException before any descriptor is fetched.
        List<TableName> tableNames = new ArrayList<>(names.size());
        for (String name : names) {
            tableNames.add(TableName.valueOf(name));
        }
        return getTableDescriptorsByTableName(tableNames);
    }

    @Override
    public List<TableDescriptor> listTableDescriptorsByNamespace(byte[] name) throws IOException {
        return proxy.listTableDescriptorsByNamespace(name);
    }

    @Override
    public HTableDescriptor[] listTableDescriptorsByNamespace(String name) throws IOException {
        // The namespace string is turned into bytes with Bytes.toBytes so the byte[] form of the
        // proxy call can be reused.
        return toHTableDescriptors(proxy.listTableDescriptorsByNamespace(Bytes.toBytes(name)));
    }

    @Override
    public TableName[] listTableNamesByNamespace(String name) throws IOException {
        return proxy.listTableNamesByNamespace(name);
    }

    /**
     * Keeps the list order and size, so an empty list gives an empty array.
     */
    private static HTableDescriptor[] toHTableDescriptors(List<TableDescriptor> descriptors) {
        HTableDescriptor[] result = new HTableDescriptor[descriptors.size()];
        for (int i = 0; i < result.length; i++) {
            TableDescriptor td = descriptors.get(i);
            // A descriptor that already is an HTableDescriptor is reused as it stands; any other
            // is wrapped by HTableDescriptor's copy constructor.
            result[i] = td instanceof HTableDescriptor ? (HTableDescriptor) td : new HTableDescriptor(td);
        }
        return result;
    }

    @Override
    public void createTable(TableDescriptor desc) throws IOException {
        // A null split-key array asks the proxy for a table with no pre-split points.
        proxy.createTable(desc, null);
    }

    @Override
    public void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException {
        proxy.createTable(desc, splitKeys);
    }

    /**
     * Pre-splits into numRegions regions (see {@link #splitKeys}).
     */
    @Override
    public void createTable(TableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions)
            throws IOException {
        // Any IllegalArgumentException from splitKeys is thrown before the proxy is contacted, so
        // a bad range creates nothing.
        proxy.createTable(desc, splitKeys(startKey, endKey, numRegions));
    }

    /**
     * The split keys of numRegions regions: the first ends at startKey, the last begins at endKey,
     * and the ones between split the range evenly (HBase's rule).
     */
    static byte[][] splitKeys(byte[] startKey, byte[] endKey, int numRegions) {
        // Fewer than three regions cannot have a first region ending at startKey, a last starting
        // at endKey and anything between them.
        if (numRegions < 3) {
            throw new IllegalArgumentException("Must create at least three regions");
        } else if (Bytes.compareTo(startKey, endKey) >= 0) {
            throw new IllegalArgumentException("Start key must be smaller than end key");
        }
        // With exactly three regions the two given keys are the only split points: (-inf,
        // startKey), [startKey, endKey), [endKey, +inf).
        if (numRegions == 3) {
            return new byte[][] { startKey, endKey };
        }
        // Bytes.split with n intermediate points returns n + 2 keys including both ends; for
        // numRegions = 5 it is asked for 2, yields 4 keys, and those 4 split points make 5
        // regions.
        byte[][] splitKeys = Bytes.split(startKey, endKey, numRegions - 3);
        // A null result, or a length other than numRegions - 1, means the range could not be
        // divided into that many distinct keys, so the table is not created.
        if (splitKeys == null || splitKeys.length != numRegions - 1) {
            throw new IllegalArgumentException("Unable to split key range into enough regions");
        }
        return splitKeys;
    }

    @Override
    public Future<Void> createTableAsync(TableDescriptor desc) throws IOException {
        // The table is already created when the future is returned, and a failure is thrown here
        // rather than stored in the future.
        proxy.createTable(desc, null);
        return done();
    }

    @Override
    public Future<Void> createTableAsync(TableDescriptor desc, byte[][] splitKeys) throws IOException {
        proxy.createTable(desc, splitKeys);
        return done();
    }

    @Override
    public void deleteTable(TableName tableName) throws IOException {
        // Passed straight to the proxy; any check that the table is disabled first is left to the
        // backend.
        proxy.deleteTable(tableName);
    }

    @Override
    public Future<Void> deleteTableAsync(TableName tableName) throws IOException {
        proxy.deleteTable(tableName);
        return done();
    }

    @Override
    public void truncateTable(TableName tableName, boolean preserveSplits) throws IOException {
        // The preserveSplits choice is forwarded unchanged; nothing is computed from it here.
        proxy.truncateTable(tableName, preserveSplits);
    }

    @Override
    public Future<Void> truncateTableAsync(TableName tableName, boolean preserveSplits) throws IOException {
        proxy.truncateTable(tableName, preserveSplits);
        return done();
    }

    @Override
    public void enableTable(TableName tableName) throws IOException {
        // Enable, disable and their asynchronous forms share the same proxy calls and differ only
        // in returning an already completed future.
        proxy.enableTable(tableName);
    }

    @Override
    public Future<Void> enableTableAsync(TableName tableName) throws IOException {
        proxy.enableTable(tableName);
        return done();
    }

    @Override
    public void disableTable(TableName tableName) throws IOException {
        proxy.disableTable(tableName);
    }

    @Override
    public Future<Void> disableTableAsync(TableName tableName) throws IOException {
        proxy.disableTable(tableName);
        return done();
    }

    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
        // Both state queries go to the backend each time; nothing is cached in this class.
        return proxy.isTableEnabled(tableName);
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
        return proxy.isTableDisabled(tableName);
    }

    @Override
    public boolean isTableAvailable(TableName tableName) throws IOException {
        return proxy.isTableAvailable(tableName);
    }

    @Override
    public boolean isTableAvailable(TableName tableName, byte[][] splitKeys) throws IOException {
        // The split keys are not forwarded; the answer is the same as the one-argument form.
        return proxy.isTableAvailable(tableName);
    }

    @Override
    public void addColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException {
        // The family descriptor is forwarded unchanged; the proxy decides how it is applied.
        proxy.addColumnFamily(tableName, columnFamily);
    }

    @Override
    public Future<Void> addColumnFamilyAsync(TableName tableName, ColumnFamilyDescriptor columnFamily)
            throws IOException {
        proxy.addColumnFamily(tableName, columnFamily);
        return done();
    }

    @Override
    public void deleteColumn(TableName tableName, byte[] columnFamily) throws IOException {
        // deleteColumn and deleteColumnFamily reach the same proxy call with the same arguments.
        proxy.deleteColumnFamily(tableName, columnFamily);
    }

    @Override
    public void deleteColumnFamily(TableName tableName, byte[] columnFamily) throws IOException {
        proxy.deleteColumnFamily(tableName, columnFamily);
    }

    @Override
    public Future<Void> deleteColumnFamilyAsync(TableName tableName, byte[] columnFamily) throws IOException {
        proxy.deleteColumnFamily(tableName, columnFamily);
        return done();
    }

    @Override
    public void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException {
        // The whole new family descriptor is sent, not a difference from the current one.
        proxy.modifyColumnFamily(tableName, columnFamily);
    }

    @Override
    public Future<Void> modifyColumnFamilyAsync(TableName tableName, ColumnFamilyDescriptor columnFamily)
            throws IOException {
        proxy.modifyColumnFamily(tableName, columnFamily);
        return done();
    }

    @Override
    public void modifyTable(TableDescriptor td) throws IOException {
        // The full descriptor replaces the table's definition as the proxy applies it; its table
        // name picks the table.
        proxy.modifyTable(td);
    }

    @Override
    public Future<Void> modifyTableAsync(TableDescriptor td) throws IOException {
        proxy.modifyTable(td);
        return done();
    }

    // namespaces

    @Override
    public void createNamespace(NamespaceDescriptor descriptor) throws IOException {
        // Create and delete namespace calls and their asynchronous forms all go to the shared
        // proxy.
        proxy.createNamespace(descriptor);
    }

    @Override
    public Future<Void> createNamespaceAsync(NamespaceDescriptor descriptor) throws IOException {
        proxy.createNamespace(descriptor);
        return done();
    }

    @Override
    public void deleteNamespace(String name) throws IOException {
        proxy.deleteNamespace(name);
    }

    @Override
    public Future<Void> deleteNamespaceAsync(String name) throws IOException {
        proxy.deleteNamespace(name);
        return done();
    }

    @Override
    public NamespaceDescriptor getNamespaceDescriptor(String name) throws NamespaceNotFoundException, IOException {
        // Forwarded as is; the declared NamespaceNotFoundException can come only from the proxy.
        return proxy.getNamespaceDescriptor(name);
    }

    @Override
    public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
        return proxy.listNamespaceDescriptors();
    }

    @Override
    public String[] listNamespaces() throws IOException {
        // Built from the full descriptors, one backend call in all, with names in the order the
        // proxy returns the descriptors.
        NamespaceDescriptor[] descriptors = proxy.listNamespaceDescriptors();
        String[] names = new String[descriptors.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = descriptors[i].getName();
        }
        return names;
    }

    // regions

    @Override
    public List<RegionInfo> getRegions(TableName tableName) throws IOException {
        List<RegionInfo> regions = new ArrayList<>();
        // The admin's own proxy is bound to no table, so a proxy for this table is requested from
        // the connection; each location contributes its region, in the order the locations are
        // returned.
        for (HRegionLocation location : connection.getAPIProxy(tableName).getAllRegionLocations()) {
            regions.add(location.getRegion());
        }
        return regions;
    }

    @Override
    public List<HRegionInfo> getTableRegions(TableName tableName) throws IOException {
        List<HRegionInfo> regions = new ArrayList<>();
        // Same walk as getRegions, but takes the legacy HRegionInfo from each location for the
        // older list type.
        for (HRegionLocation location : connection.getAPIProxy(tableName).getAllRegionLocations()) {
            regions.add(location.getRegionInfo());
        }
        return regions;
    }

    @Override
    public void flush(TableName tableName) throws IOException {
        // Flushes the whole table; the column-family form of flush is among the unsupported calls
        // below.
        proxy.flushTable(tableName);
    }

    @Override
    public void flushRegion(byte[] regionName) throws IOException {
        // The region name bytes are decoded with Bytes.toString (UTF-8) because the proxy takes
        // region names as strings.
        proxy.flushRegion(Bytes.toString(regionName));
    }

    @Override
    public void compact(TableName tableName) throws IOException {
        proxy.compactTable(tableName);
    }

    @Override
    public void compact(TableName tableName, CompactType compactType) throws IOException {
        // The type check runs first, so a rejected type never reaches the backend; apart from that
        // check this is the same as compact(TableName).
        checkNormalCompactType(compactType);
        proxy.compactTable(tableName);
    }

    @Override
    public void compactRegion(byte[] regionName) throws IOException {
        // Region compaction takes the decoded region name string, like flushRegion.
        proxy.compactRegion(Bytes.toString(regionName));
    }

    @Override
    public void majorCompact(TableName tableName) throws IOException {
        proxy.majorCompactTable(tableName);
    }

    @Override
    public void majorCompact(TableName tableName, CompactType compactType) throws IOException {
        // Only NORMAL gets past the check, after which this is the same call as
        // majorCompact(TableName).
        checkNormalCompactType(compactType);
        proxy.majorCompactTable(tableName);
    }

    @Override
    public void majorCompactRegion(byte[] regionName) throws IOException {
        // The region name bytes are decoded to a UTF-8 string before the call, as for flushRegion
        // and compactRegion.
        proxy.majorCompactRegion(Bytes.toString(regionName));
    }

    /**
     * Any value but NORMAL is rejected, including null, whose message then reads "compaction type
     * null not supported".
     */
    private static void checkNormalCompactType(CompactType compactType) {
        if (compactType != CompactType.NORMAL) {
            throw new UnsupportedOperationException("compaction type " + compactType + " not supported");
        }
    }

    @Override
    public void split(TableName tableName) throws IOException {
        // The table name is converted with ElementConvertor.toLindormTableFullName, and a null
        // split point is passed, so no point is chosen on this side.
        proxy.split(ElementConvertor.toLindormTableFullName(tableName), null);
    }

    @Override
    public void split(TableName tableName, byte[] splitPoint) throws IOException {
        // Same conversion as split(TableName); the given split point is forwarded as is.
        proxy.split(ElementConvertor.toLindormTableFullName(tableName), splitPoint);
    }

    @Override
    public void splitRegion(byte[] regionName) throws IOException {
        // The same proxy split call receives a decoded region-name string here instead of a
        // converted table name.
        proxy.split(Bytes.toString(regionName), null);
    }

    @Override
    public void splitRegion(byte[] regionName, byte[] splitPoint) throws IOException {
        proxy.split(Bytes.toString(regionName), splitPoint);
    }

    @Override
    public Future<Void> splitRegionAsync(byte[] regionName) throws IOException {
        // Delegates to the synchronous form, so the split is already requested when the completed
        // future comes back.
        splitRegion(regionName);
        return done();
    }

    @Override
    public Future<Void> splitRegionAsync(byte[] regionName, byte[] splitPoint) throws IOException {
        splitRegion(regionName, splitPoint);
        return done();
    }

    @Override
    public void mergeRegions(byte[] nameOfRegionA, byte[] nameOfRegionB, boolean forcible) throws IOException {
        // The future from mergeRegionsAsync is not waited on, because that method has finished the
        // merge call before it returns.
        mergeRegionsAsync(new byte[][] { nameOfRegionA, nameOfRegionB }, forcible);
    }

    /**
     * Two adjacent regions, given by their full region names (table,startkey,id.encoded.), of
     * one table; they are passed on as the table name and the two encoded region names.
     */
    @Override
    public Future<Void> mergeRegionsAsync(byte[][] nameOfRegionsToMerge, boolean forcible) throws IOException {
        // Only pairwise merges exist; the count is checked before either name is parsed.
        if (nameOfRegionsToMerge.length != 2) {
            throw new UnsupportedOperationException("merging " + nameOfRegionsToMerge.length
                    + " regions not supported, only two");
        }
        // parseRegionNameOrReturnNull returns null for a name that is not a full region name;
        // otherwise element 0 is the table name.
        byte[][] partsA = RegionInfo.parseRegionNameOrReturnNull(nameOfRegionsToMerge[0]);
        byte[][] partsB = RegionInfo.parseRegionNameOrReturnNull(nameOfRegionsToMerge[1]);
        // Rejects a malformed name or two regions of different tables before the proxy is called;
        // Bytes.toStringBinary makes the names printable in the message.
        if (partsA == null || partsB == null || !Bytes.equals(partsA[0], partsB[0])) {
            throw new IllegalArgumentException("Two full region names of one table expected: "
                    + Bytes.toStringBinary(nameOfRegionsToMerge[0]) + ", "
                    + Bytes.toStringBinary(nameOfRegionsToMerge[1]));
        }
        // The table name taken from the first region name is converted to the backend's full form,
        // as split does.
        String table = ElementConvertor.toLindormTableFullName(TableName.valueOf(partsA[0]));
        // encodeRegionName reduces each full name to its encoded part; that pair and the table are
        // all the proxy receives.
        proxy.mergeRegions(table, RegionInfo.encodeRegionName(nameOfRegionsToMerge[0]),
                RegionInfo.encodeRegionName(nameOfRegionsToMerge[1]));
        return done();
    }

    // snapshots

    @Override
    public void snapshot(SnapshotDescription snapshot) throws IOException, IllegalArgumentException {
        // Runs synchronously; snapshotAsync uses the same call and then returns an already
        // completed future.
        proxy.snapshot(snapshot);
    }

    @Override
    public Future<Void> snapshotAsync(SnapshotDescription snapshot) throws IOException {
        proxy.snapshot(snapshot);
        return done();
    }

    @Override
    public boolean isSnapshotFinished(SnapshotDescription snapshot) throws IOException {
        // Forwarded unchanged; the backend reports whether the snapshot is done.
        return proxy.isSnapshotFinished(snapshot);
    }

    @Override
    public List<SnapshotDescription> listSnapshots() throws IOException {
        // Every snapshot the proxy knows, with no filtering.
        return proxy.listSnapshots();
    }

    @Override
    public List<SnapshotDescription> listSnapshots(String regex) throws IOException {
        return listSnapshots(Pattern.compile(regex));
    }

    @Override
    public List<SnapshotDescription> listSnapshots(Pattern pattern) throws IOException {
        // A null table pattern places no restriction on the table, so only snapshot names are
        // matched.
        return listTableSnapshots(null, pattern);
    }

    @Override
    public List<SnapshotDescription> listTableSnapshots(String tableNameRegex, String snapshotNameRegex)
            throws IOException {
        // Both regexes are compiled first, so a malformed one throws PatternSyntaxException and
        // nothing is listed.
        return listTableSnapshots(Pattern.compile(tableNameRegex), Pattern.compile(snapshotNameRegex));
    }

    /**
     * A null pattern matches every name.
     */
    @Override
    public List<SnapshotDescription> listTableSnapshots(Pattern tableNamePattern, Pattern snapshotNamePattern)
            throws IOException {
        // One listing of all snapshots, filtered here; the result keeps the proxy's order.
        List<SnapshotDescription> result = new ArrayList<>();
        for (SnapshotDescription snapshot : proxy.listSnapshots()) {
            // With a table pattern set, a snapshot with no table name is skipped instead of being
            // matched, and the table name must match in full.
            if (tableNamePattern != null && (snapshot.getTableName() == null
                    || !tableNamePattern.matcher(snapshot.getTableNameAsString()).matches())) {
                continue;
            }
            // The snapshot name must match the whole pattern; "snap" does not match "snap1".
            if (snapshotNamePattern != null && !snapshotNamePattern.matcher(snapshot.getName()).matches()) {
                continue;
            }
            result.add(snapshot);
        }
        return result;
    }

    @Override
    public void deleteSnapshot(byte[] snapshotName) throws IOException {
        // The name bytes are decoded as UTF-8 and passed on as a string.
        proxy.deleteSnapshot(Bytes.toString(snapshotName));
    }

    @Override
    public void deleteSnapshot(String snapshotName) throws IOException {
        proxy.deleteSnapshot(snapshotName);
    }

    @Override
    public void deleteSnapshots(String regex) throws IOException {
        deleteSnapshots(Pattern.compile(regex));
    }

    @Override
    public void deleteSnapshots(Pattern pattern) throws IOException {
        // A null table pattern means snapshots of every table are candidates.
        deleteTableSnapshots(null, pattern);
    }

    @Override
    public void deleteTableSnapshots(String tableNameRegex, String snapshotNameRegex) throws IOException {
        // Both regexes are compiled before any snapshot is listed or deleted.
        deleteTableSnapshots(Pattern.compile(tableNameRegex), Pattern.compile(snapshotNameRegex));
    }

    @Override
    public void deleteTableSnapshots(Pattern tableNamePattern, Pattern snapshotNamePattern) throws IOException {
        // The matching list is built in full before any deletion; if one delete throws, the
        // earlier snapshots stay deleted and the later ones remain.
        for (SnapshotDescription snapshot : listTableSnapshots(tableNamePattern, snapshotNamePattern)) {
            proxy.deleteSnapshot(snapshot.getName());
        }
    }

    // secondary indexes

    public List<AliHBaseIndexDescriptor> describeIndex(TableName dataTableName) throws IOException {
        // Lists the index descriptors of the given data table as the proxy returns them; these
        // index calls are extras outside the Admin interface.
        return proxy.describeIndex(dataTableName);
    }

    /**
     * Creates the index and waits until it is built and active.
     */
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor) throws IOException {
        proxy.createIndex(indexDescriptor);
    }

    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[][] splitKeys) throws IOException {
        // The split keys are forwarded unchanged to the proxy's index creation call.
        proxy.createIndex(indexDescriptor, splitKeys);
    }

    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[] startKey, byte[] endKey,
                            int numRegions) throws IOException {
        // The range and region count go to the proxy as is; unlike createTable, splitKeys is not
        // used here, so this class does not validate them.
        proxy.createIndex(indexDescriptor, startKey, endKey, numRegions);
    }

    public void deleteIndex(String indexName, TableName dataTable) throws IOException {
        // An index is named together with its data table, so the same index name can be given for
        // different tables.
        proxy.deleteIndex(indexName, dataTable);
    }

    public void offlineIndex(String indexName, TableName dataTable) throws IOException {
        // Same arguments as deleteIndex, forwarded to a separate proxy call.
        proxy.offlineIndex(indexName, dataTable);
    }

    // external search clusters

    public void registerBDSCluster(String hbaseSourceName, String bdsClusterkey, String hbaseConnectionString,
                                   String username, String password) throws IOException {
        // All five arguments, the credentials included, go to the proxy unchanged; nothing is
        // checked or stored here.
        proxy.registerBDSCluster(hbaseSourceName, bdsClusterkey, hbaseConnectionString, username, password);
    }

    public void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException {
        // Name and connection string are forwarded as given.
        proxy.registerSolrCluster(solrSourceName, solrConnectionStr);
    }

    public void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password)
            throws IOException {
        // The user name and password go straight through; nothing is kept on this object.
        proxy.registerESCluster(esSourceName, esConnectionStr, userName, password);
    }

    public void unregisterSolrCluster(boolean force) throws IOException {
        // Takes no source name, only the force flag, which is forwarded as is; the two other
        // unregister calls below follow the same pattern.
        proxy.unregisterSolrCluster(force);
    }

    public void unregisterESCluster(boolean force) throws IOException {
        proxy.unregisterESCluster(force);
    }

    public void unregisterBDSCluster(boolean force) throws IOException {
        proxy.unregisterBDSCluster(force);
    }

    // no counterpart in the backend

    @Override
    public Map<TableName, ? extends SpaceQuotaSnapshotView> getRegionServerSpaceQuotaSnapshots(ServerName arg0) throws IOException {
        // Each method from here on throws at once, before the proxy or connection is touched, so a
        // call changes no state.
        throw new UnsupportedOperationException("getRegionServerSpaceQuotaSnapshots not supported");
    }

    @Override
    public Future<Boolean> abortProcedureAsync(long arg0, boolean arg1) throws IOException {
        // An asynchronous form throws immediately instead of returning a failed future, so callers
        // see the error at the call itself.
        throw new UnsupportedOperationException("abortProcedureAsync not supported");
    }

    @Override
    public Future<Void> addReplicationPeerAsync(String arg0, ReplicationPeerConfig arg1, boolean arg2) throws IOException {
        throw new UnsupportedOperationException("addReplicationPeerAsync not supported");
    }

    @Override
    public void assign(byte[] arg0) throws IOException {
        // Region assignment and, below, unassign, move and offline all throw, since this class has
        // no control over region placement.
        throw new UnsupportedOperationException("assign not supported");
    }

    @Override
    public boolean balance() throws IOException {
        // Both balance forms and the balancer switch and query throw.
        throw new UnsupportedOperationException("balance not supported");
    }

    @Override
    public boolean balance(boolean arg0) throws IOException {
        throw new UnsupportedOperationException("balance not supported");
    }

    @Override
    public boolean balancerSwitch(boolean arg0, boolean arg1) throws IOException {
        throw new UnsupportedOperationException("balancerSwitch not supported");
    }

    @Override
    public boolean catalogJanitorSwitch(boolean arg0) throws IOException {
        throw new UnsupportedOperationException("catalogJanitorSwitch not supported");
    }

    @Override
    public boolean cleanerChoreSwitch(boolean arg0) throws IOException {
        throw new UnsupportedOperationException("cleanerChoreSwitch not supported");
    }

    @Override
    public CacheEvictionStats clearBlockCache(TableName arg0) throws IOException {
        // Block-cache clearing throws even though flush and compaction at table level are
        // supported.
        throw new UnsupportedOperationException("clearBlockCache not supported");
    }

    @Override
    public void clearCompactionQueues(ServerName arg0, Set<String> arg1) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("clearCompactionQueues not supported");
    }

    @Override
    public List<ServerName> clearDeadServers(List<ServerName> arg0) throws IOException {
        throw new UnsupportedOperationException("clearDeadServers not supported");
    }

    @Override
    public List<Boolean> clearSlowLogResponses(Set<ServerName> arg0) throws IOException {
        throw new UnsupportedOperationException("clearSlowLogResponses not supported");
    }

    @Override
    public Future<Void> cloneSnapshotAsync(String arg0, TableName arg1, boolean arg2) throws IOException, TableExistsException, RestoreSnapshotException {
        // Snapshots can be taken, listed and deleted, but cloning one into a table throws, as do
        // the restore calls further down.
        throw new UnsupportedOperationException("cloneSnapshotAsync not supported");
    }

    @Override
    public void cloneTableSchema(TableName arg0, TableName arg1, boolean arg2) throws IOException {
        // Copying a table's schema to a new table throws; createTable with an explicit descriptor
        // is the supported route.
        throw new UnsupportedOperationException("cloneTableSchema not supported");
    }

    @Override
    public void closeRegion(byte[] arg0, String arg1) throws IOException {
        // All three closeRegion forms and closeRegionWithEncodedRegionName throw.
        throw new UnsupportedOperationException("closeRegion not supported");
    }

    @Override
    public void closeRegion(String arg0, String arg1) throws IOException {
        throw new UnsupportedOperationException("closeRegion not supported");
    }

    @Override
    public void closeRegion(ServerName arg0, HRegionInfo arg1) throws IOException {
        throw new UnsupportedOperationException("closeRegion not supported");
    }

    @Override
    public boolean closeRegionWithEncodedRegionName(String arg0, String arg1) throws IOException {
        throw new UnsupportedOperationException("closeRegionWithEncodedRegionName not supported");
    }

    @Override
    public void compact(TableName arg0, byte[] arg1) throws IOException {
        // Compacting one column family throws, while whole-table compaction is supported above.
        throw new UnsupportedOperationException("compact not supported");
    }

    @Override
    public void compact(TableName arg0, byte[] arg1, CompactType arg2) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("compact not supported");
    }

    /**
     * Region compaction by family throws; the one-argument compactRegion is supported.
     */
    @Override
    public void compactRegion(byte[] arg0, byte[] arg1) throws IOException {
        throw new UnsupportedOperationException("compactRegion not supported");
    }

    @Override
    public void compactRegionServer(ServerName arg0) throws IOException {
        throw new UnsupportedOperationException("compactRegionServer not supported");
    }

    @Override
    public CoprocessorRpcChannel coprocessorService() {
        // The method declares no checked exception, so the unchecked UnsupportedOperationException
        // is the way to refuse.
        throw new UnsupportedOperationException("coprocessorService not supported");
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(ServerName arg0) {
        throw new UnsupportedOperationException("coprocessorService not supported");
    }

    @Override
    public void decommissionRegionServers(List<ServerName> arg0, boolean arg1) throws IOException {
        throw new UnsupportedOperationException("decommissionRegionServers not supported");
    }

    @Override
    public HTableDescriptor[] deleteTables(String arg0) throws IOException {
        // Every bulk deleteTables, disableTables and enableTables form throws rather than looping
        // over single-table calls.
        throw new UnsupportedOperationException("deleteTables not supported");
    }

    @Override
    public HTableDescriptor[] deleteTables(Pattern arg0) throws IOException {
        throw new UnsupportedOperationException("deleteTables not supported");
    }

    @Override
    public Future<Void> disableReplicationPeerAsync(String arg0) throws IOException {
        // Replication peer and table replication calls all throw.
        throw new UnsupportedOperationException("disableReplicationPeerAsync not supported");
    }

    @Override
    public void disableTableReplication(TableName arg0) throws IOException {
        throw new UnsupportedOperationException("disableTableReplication not supported");
    }

    @Override
    public HTableDescriptor[] disableTables(String arg0) throws IOException {
        throw new UnsupportedOperationException("disableTables not supported");
    }

    @Override
    public HTableDescriptor[] disableTables(Pattern arg0) throws IOException {
        throw new UnsupportedOperationException("disableTables not supported");
    }

    @Override
    public Future<Void> enableReplicationPeerAsync(String arg0) throws IOException {
        throw new UnsupportedOperationException("enableReplicationPeerAsync not supported");
    }

    @Override
    public void enableTableReplication(TableName arg0) throws IOException {
        throw new UnsupportedOperationException("enableTableReplication not supported");
    }

    @Override
    public HTableDescriptor[] enableTables(String arg0) throws IOException {
        throw new UnsupportedOperationException("enableTables not supported");
    }

    @Override
    public HTableDescriptor[] enableTables(Pattern arg0) throws IOException {
        throw new UnsupportedOperationException("enableTables not supported");
    }

    @Override
    public boolean exceedThrottleQuotaSwitch(boolean arg0) throws IOException {
        throw new UnsupportedOperationException("exceedThrottleQuotaSwitch not supported");
    }

    @Override
    public void execProcedure(String arg0, String arg1, Map<String, String> arg2) throws IOException {
        // Procedure execution, with or without return, and its status check throw.
        throw new UnsupportedOperationException("execProcedure not supported");
    }

    @Override
    public byte[] execProcedureWithReturn(String arg0, String arg1, Map<String, String> arg2) throws IOException {
        throw new UnsupportedOperationException("execProcedureWithReturn not supported");
    }

    @Override
    public void flush(TableName arg0, byte[] arg1) throws IOException {
        // Flushing one column family throws; flush(TableName) without a family is supported.
        throw new UnsupportedOperationException("flush not supported");
    }

    @Override
    public void flushRegion(byte[] arg0, byte[] arg1) throws IOException {
        throw new UnsupportedOperationException("flushRegion not supported");
    }

    @Override
    public void flushRegionServer(ServerName arg0) throws IOException {
        throw new UnsupportedOperationException("flushRegionServer not supported");
    }

    @Override
    public ClusterMetrics getClusterMetrics(EnumSet<ClusterMetrics.Option> arg0) throws IOException {
        // Cluster, region and compaction state queries below throw, so none of this status is
        // available through this class.
        throw new UnsupportedOperationException("getClusterMetrics not supported");
    }

    @Override
    public CompactionState getCompactionState(TableName arg0) throws IOException {
        // Both getCompactionState forms throw, even though compaction itself can be requested.
        throw new UnsupportedOperationException("getCompactionState not supported");
    }

    @Override
    public CompactionState getCompactionState(TableName arg0, CompactType arg1) throws IOException {
        throw new UnsupportedOperationException("getCompactionState not supported");
    }

    @Override
    public CompactionState getCompactionStateForRegion(byte[] arg0) throws IOException {
        throw new UnsupportedOperationException("getCompactionStateForRegion not supported");
    }

    @Override
    public SpaceQuotaSnapshotView getCurrentSpaceQuotaSnapshot(String arg0) throws IOException {
        // Both space-quota snapshot lookups throw, like the other quota calls.
        throw new UnsupportedOperationException("getCurrentSpaceQuotaSnapshot not supported");
    }

    @Override
    public SpaceQuotaSnapshotView getCurrentSpaceQuotaSnapshot(TableName arg0) throws IOException {
        throw new UnsupportedOperationException("getCurrentSpaceQuotaSnapshot not supported");
    }

    @Override
    public long getLastMajorCompactionTimestamp(TableName arg0) throws IOException {
        throw new UnsupportedOperationException("getLastMajorCompactionTimestamp not supported");
    }

    @Override
    public long getLastMajorCompactionTimestampForRegion(byte[] arg0) throws IOException {
        throw new UnsupportedOperationException("getLastMajorCompactionTimestampForRegion not supported");
    }

    @Override
    public String getLocks() throws IOException {
        // Lock and procedure listings throw.
        throw new UnsupportedOperationException("getLocks not supported");
    }

    @Override
    public List<LogEntry> getLogEntries(Set<ServerName> arg0, String arg1, ServerType arg2, int arg3, Map<String, Object> arg4) throws IOException {
        throw new UnsupportedOperationException("getLogEntries not supported");
    }

    @Override
    public List<HRegionInfo> getOnlineRegions(ServerName arg0) throws IOException {
        throw new UnsupportedOperationException("getOnlineRegions not supported");
    }

    @Override
    public String getProcedures() throws IOException {
        throw new UnsupportedOperationException("getProcedures not supported");
    }

    @Override
    public List<QuotaSettings> getQuota(QuotaFilter arg0) throws IOException {
        throw new UnsupportedOperationException("getQuota not supported");
    }

    @Override
    public QuotaRetriever getQuotaRetriever(QuotaFilter arg0) throws IOException {
        throw new UnsupportedOperationException("getQuotaRetriever not supported");
    }

    @Override
    public List<RegionMetrics> getRegionMetrics(ServerName arg0, TableName arg1) throws IOException {
        throw new UnsupportedOperationException("getRegionMetrics not supported");
    }

    @Override
    public List<RegionInfo> getRegions(ServerName arg0) throws IOException {
        // The ServerName form throws; regions can be listed only per table with
        // getRegions(TableName).
        throw new UnsupportedOperationException("getRegions not supported");
    }

    @Override
    public ReplicationPeerConfig getReplicationPeerConfig(String arg0) throws IOException {
        throw new UnsupportedOperationException("getReplicationPeerConfig not supported");
    }

    @Override
    public List<SecurityCapability> getSecurityCapabilities() throws IOException {
        throw new UnsupportedOperationException("getSecurityCapabilities not supported");
    }

    @Override
    public List<UserPermission> getUserPermissions(GetUserPermissionsRequest arg0) throws IOException {
        // Permission queries, grant and revoke all throw.
        throw new UnsupportedOperationException("getUserPermissions not supported");
    }

    @Override
    public void grant(UserPermission arg0, boolean arg1) throws IOException {
        throw new UnsupportedOperationException("grant not supported");
    }

    @Override
    public List<Boolean> hasUserPermissions(String arg0, List<Permission> arg1) throws IOException {
        throw new UnsupportedOperationException("hasUserPermissions not supported");
    }

    @Override
    public boolean isBalancerEnabled() throws IOException {
        // Every is...Enabled query throws rather than guessing a state.
        throw new UnsupportedOperationException("isBalancerEnabled not supported");
    }

    @Override
    public boolean isCatalogJanitorEnabled() throws IOException {
        throw new UnsupportedOperationException("isCatalogJanitorEnabled not supported");
    }

    @Override
    public boolean isCleanerChoreEnabled() throws IOException {
        throw new UnsupportedOperationException("isCleanerChoreEnabled not supported");
    }

    @Override
    public boolean isMasterInMaintenanceMode() throws IOException {
        throw new UnsupportedOperationException("isMasterInMaintenanceMode not supported");
    }

    @Override
    public boolean isMergeEnabled() throws IOException {
        throw new UnsupportedOperationException("isMergeEnabled not supported");
    }

    @Override
    public boolean isNormalizerEnabled() throws IOException {
        throw new UnsupportedOperationException("isNormalizerEnabled not supported");
    }

    @Override
    public boolean isProcedureFinished(String arg0, String arg1, Map<String, String> arg2) throws IOException {
        throw new UnsupportedOperationException("isProcedureFinished not supported");
    }

    @Override
    public boolean isRpcThrottleEnabled() throws IOException {
        throw new UnsupportedOperationException("isRpcThrottleEnabled not supported");
    }

    @Override
    public boolean isSnapshotCleanupEnabled() throws IOException {
        throw new UnsupportedOperationException("isSnapshotCleanupEnabled not supported");
    }

    @Override
    public boolean isSplitEnabled() throws IOException {
        throw new UnsupportedOperationException("isSplitEnabled not supported");
    }

    @Override
    public Map<ServerName, Boolean> compactionSwitch(boolean arg0, List<String> arg1) throws IOException {
        // The compaction switch throws, while single compaction requests are supported.
        throw new UnsupportedOperationException("compactionSwitch not supported");
    }

    @Override
    public Pair<Integer, Integer> getAlterStatus(byte[] arg0) throws IOException {
        // Both getAlterStatus forms throw.
        throw new UnsupportedOperationException("getAlterStatus not supported");
    }

    @Override
    public Pair<Integer, Integer> getAlterStatus(TableName arg0) throws IOException {
        throw new UnsupportedOperationException("getAlterStatus not supported");
    }

    @Override
    public Map<TableName, Long> getSpaceQuotaTableSizes() throws IOException {
        throw new UnsupportedOperationException("getSpaceQuotaTableSizes not supported");
    }

    @Override
    public List<ServerName> listDecommissionedRegionServers() throws IOException {
        throw new UnsupportedOperationException("listDecommissionedRegionServers not supported");
    }

    @Override
    public List<TableCFs> listReplicatedTableCFs() throws IOException {
        throw new UnsupportedOperationException("listReplicatedTableCFs not supported");
    }

    @Override
    public List<ReplicationPeerDescription> listReplicationPeers() throws IOException {
        throw new UnsupportedOperationException("listReplicationPeers not supported");
    }

    @Override
    public List<ReplicationPeerDescription> listReplicationPeers(Pattern arg0) throws IOException {
        throw new UnsupportedOperationException("listReplicationPeers not supported");
    }

    @Override
    public void majorCompact(TableName arg0, byte[] arg1) throws IOException {
        // Major compaction of one column family throws; the table-wide form is supported.
        throw new UnsupportedOperationException("majorCompact not supported");
    }

    @Override
    public void majorCompact(TableName arg0, byte[] arg1, CompactType arg2) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("majorCompact not supported");
    }

    @Override
    public void majorCompactRegion(byte[] arg0, byte[] arg1) throws IOException {
        throw new UnsupportedOperationException("majorCompactRegion not supported");
    }

    @Override
    public void majorCompactRegionServer(ServerName arg0) throws IOException {
        throw new UnsupportedOperationException("majorCompactRegionServer not supported");
    }

    @Override
    public boolean mergeSwitch(boolean arg0, boolean arg1) throws IOException {
        // Merge and split switches throw, while merge and split requests are handled above.
        throw new UnsupportedOperationException("mergeSwitch not supported");
    }

    @Override
    public Future<Void> modifyNamespaceAsync(NamespaceDescriptor arg0) throws IOException {
        // Namespace modification throws, though creation and deletion are supported.
        throw new UnsupportedOperationException("modifyNamespaceAsync not supported");
    }

    @Override
    public void move(byte[] arg0) throws IOException {
        throw new UnsupportedOperationException("move not supported");
    }

    @Override
    public void move(byte[] arg0, ServerName arg1) throws IOException {
        throw new UnsupportedOperationException("move not supported");
    }

    @Override
    public boolean normalize(NormalizeTableFilterParams arg0) throws IOException {
        // Normalization and its switch throw.
        throw new UnsupportedOperationException("normalize not supported");
    }

    @Override
    public boolean normalizerSwitch(boolean arg0) throws IOException {
        throw new UnsupportedOperationException("normalizerSwitch not supported");
    }

    @Override
    public void offline(byte[] arg0) throws IOException {
        throw new UnsupportedOperationException("offline not supported");
    }

    @Override
    public void recommissionRegionServer(ServerName arg0, List<byte[]> arg1) throws IOException {
        throw new UnsupportedOperationException("recommissionRegionServer not supported");
    }

    @Override
    public Future<Void> removeReplicationPeerAsync(String arg0) throws IOException {
        throw new UnsupportedOperationException("removeReplicationPeerAsync not supported");
    }

    @Override
    public void restoreSnapshot(String arg0) throws IOException, RestoreSnapshotException {
        // All restoreSnapshot forms throw, including the asynchronous one.
        throw new UnsupportedOperationException("restoreSnapshot not supported");
    }

    @Override
    public void restoreSnapshot(String arg0, boolean arg1, boolean arg2) throws IOException, RestoreSnapshotException {
        throw new UnsupportedOperationException("restoreSnapshot not supported");
    }

    @Override
    public Future<Void> restoreSnapshotAsync(String arg0) throws IOException, RestoreSnapshotException {
        throw new UnsupportedOperationException("restoreSnapshotAsync not supported");
    }

    @Override
    public void revoke(UserPermission arg0) throws IOException {
        throw new UnsupportedOperationException("revoke not supported");
    }

    @Override
    public void rollWALWriter(ServerName arg0) throws IOException, FailedLogCloseException {
        // WAL roll, catalog janitor and cleaner chore runs throw.
        throw new UnsupportedOperationException("rollWALWriter not supported");
    }

    @Override
    public int runCatalogJanitor() throws IOException {
        throw new UnsupportedOperationException("runCatalogJanitor not supported");
    }

    @Override
    public boolean runCleanerChore() throws IOException {
        throw new UnsupportedOperationException("runCleanerChore not supported");
    }

    @Override
    public void setQuota(QuotaSettings arg0) throws IOException {
        // Quota setting throws, like getQuota and getQuotaRetriever.
        throw new UnsupportedOperationException("setQuota not supported");
    }

    @Override
    public void shutdown() throws IOException {
        // Cluster, master and region server shutdown calls throw.
        throw new UnsupportedOperationException("shutdown not supported");
    }

    @Override
    public boolean snapshotCleanupSwitch(boolean arg0, boolean arg1) throws IOException {
        throw new UnsupportedOperationException("snapshotCleanupSwitch not supported");
    }

    @Override
    public boolean splitSwitch(boolean arg0, boolean arg1) throws IOException {
        throw new UnsupportedOperationException("splitSwitch not supported");
    }

    @Override
    public void stopMaster() throws IOException {
        throw new UnsupportedOperationException("stopMaster not supported");
    }

    @Override
    public void stopRegionServer(String arg0) throws IOException {
        throw new UnsupportedOperationException("stopRegionServer not supported");
    }

    @Override
    public boolean switchRpcThrottle(boolean arg0) throws IOException {
        // The RPC throttle switch throws, matching isRpcThrottleEnabled.
        throw new UnsupportedOperationException("switchRpcThrottle not supported");
    }

    @Override
    public void unassign(byte[] arg0) throws IOException {
        throw new UnsupportedOperationException("unassign not supported");
    }

    @Override
    public void updateConfiguration() throws IOException {
        // Both updateConfiguration forms throw; configuration comes only from the connection.
        throw new UnsupportedOperationException("updateConfiguration not supported");
    }

    @Override
    public void updateConfiguration(ServerName arg0) throws IOException {
        throw new UnsupportedOperationException("updateConfiguration not supported");
    }

    @Override
    public Future<Void> updateReplicationPeerConfigAsync(String arg0, ReplicationPeerConfig arg1) throws IOException {
        // The last replication call also throws at once rather than returning a failed future.
        throw new UnsupportedOperationException("updateReplicationPeerConfigAsync not supported");
    }
}
