/*
 * Declares the remote calls a client makes on a server, grouped into connection setup, table DDL
 * and meta, indexes, entities, snapshots, table DML, wide column operations and system
 * administration. It adds these to the calls inherited from AdminServiceProtocol and
 * SearchAdminServiceProtocol. LServerCallable reaches a server through this type: connect stores
 * the proxy returned by the connection and call invokes one of these methods on it. Each argument
 * is written by LindormRawObject under its own type name, so a List or Set argument reaches the
 * other side as an ArrayList or HashSet whatever implementation the caller used. Every method
 * declares IOException, the only checked exception a call can raise.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.ConfigPairs;
import com.alibaba.lindorm.client.core.meta.Entity;
import com.alibaba.lindorm.client.core.meta.EntityMeta;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.plan.LParallelQueryPlan;
import com.alibaba.lindorm.client.core.plan.LSingleQueryPlan;
import com.alibaba.lindorm.client.core.tableservice.LDelete;
import com.alibaba.lindorm.client.core.tableservice.LMutationResult;
import com.alibaba.lindorm.client.core.tableservice.LParallelSelect;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LSelectV2;
import com.alibaba.lindorm.client.core.tableservice.LUpsert;
import com.alibaba.lindorm.client.core.tableservice.entity.LAlterEntityStateRequest;
import com.alibaba.lindorm.client.core.tableservice.index.LGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDeleteResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutateRowsResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutation;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutationResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WOperation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WRawCondition;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.result.StrMapResults;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.CreateEntityOptions;
import com.alibaba.lindorm.client.schema.IndexBuildingProgress;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormColumnarIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableInfoOptions;
import com.alibaba.lindorm.client.schema.traceinfo.QueryList;

import java.io.IOException;
import java.util.List;

/**
 * The RPC interface of a server as the client calls it, through the proxy that
 * ClientProtocolEngine builds. Arguments and results cross the wire through the serializer, so
 * every one of them is a primitive, a String, a byte array, an enum, a collection or a
 * LindormObject. The connection handshake calls getProtocolVersion with this interface's name and
 * VERSION; both are declared here, on the interface itself.
 */
public interface LindormClientProtocol extends AdminServiceProtocol, SearchAdminServiceProtocol {

    /**
     * Sent as clientVersion, together with this interface's name, in the handshake call below; as
     * an interface constant it is the same for every proxy built on this interface.
     */
    long VERSION = 29L;

    /**
     * The version goes as a primitive long, so it is written under the primitive name long and
     * read back with readLong.
     */
    long getProtocolVersion(String protocol, long clientVersion) throws IOException;

    // ----- connection -----

    DynamicConfig updateConfigFromServer(VersionedObjectWithAttributes clientInfo) throws IOException;

    /**
     * The result crosses as a List, so the caller receives an ArrayList in the server's order;
     * each Location is written under its own class and must be a type LindormRawObject can read
     * back.
     */
    List<LocationCache.Location> prefetchRouteCache(String namespace, String tableName) throws IOException;

    // ----- table DDL and table meta -----

    TableMeta getTableMeta(String namespace, String tableName) throws IOException;

    /**
     * splitKeys crosses as an array of byte arrays: a vint count, then each key under the class
     * name of byte[] followed by its bytes; a null key inside it is written as null and set back
     * as a null entry.
     */
    void createTable(String namespace, TableMeta tableMeta, byte[][] splitKeys) throws IOException;

    /**
     * Only one namespace is passed, and it serves both tableName and templateTableName; withSplit
     * and withIndex are primitive booleans and maxRegionNumber a primitive int, so none of them
     * can arrive null.
     */
    void createTableLike(String namespace, String tableName, String templateTableName, boolean withSplit,
                         boolean withIndex, int maxRegionNumber) throws IOException;

    void deleteTable(String namespace, String tableName) throws IOException;

    /**
     * preserveSplits is a primitive boolean, written under the primitive name and never null.
     */
    void truncateTable(String namespace, String tableName, boolean preserveSplits) throws IOException;

    void onlineTable(String namespace, String tableName) throws IOException;

    void offlineTable(String namespace, String tableName, boolean disableReplication) throws IOException;

    void modifyTable(String namespace, TableMeta tableMeta, ModifySchemaOperation operation) throws IOException;

    /**
     * The list is written element by element under each element's runtime class, so every
     * LindormAttribute must be readable by LindormRawObject; an empty list goes as a zero count, a
     * null list as null.
     */
    void modifyTableAttributes(String namespace, String tableName, List<LindormAttribute> attributes) throws IOException;

    void modifyFamilyAttributes(String namespace, String tableName, List<LindormFamilyAttributes> attributes) throws IOException;

    void addFamily(String namespace, String tableName, ColumnFamilyDescriptor family) throws IOException;

    TableState getTableState(String namespace, String tableName) throws IOException;

    /**
     * The Pair is written as its two halves, each with its own type name, so either Integer can
     * come back null even though the Pair itself is not.
     */
    Pair<Integer, Integer> getTableOperationStatus(String namespace, String tableName, String operation) throws IOException;

    void createTableLink(String namespace, String link, String url) throws IOException;

    void alterTableLink(String namespace, String link, String url) throws IOException;

    void dropTableLink(String namespace, String link) throws IOException;

    StrMapResults showTableLink(String namespace, String link) throws IOException;

    // ----- indexes -----

    void createIndex(String namespace, LSecondaryIndexDescriptor index, byte[][] splitKeys) throws IOException;

    /**
     * Overload of createIndex above; the two differ in the descriptor type and in this one having
     * no split keys.
     */
    void createIndex(String namespace, LSearchIndexDescriptor index) throws IOException;

    void createGridIndex(String namespace, LGanosGridIndexDescriptor index) throws IOException;

    void deleteIndex(String namespace, String tableName, String indexName) throws IOException;

    void alterIndexState(String namespace, String tableName, String indexName, IndexState state) throws IOException;

    /**
     * One of two modifyIndexAttributes overloads: this one names the index and passes attribute
     * changes, the next passes a whole LSecondaryIndexDescriptor.
     */
    void modifyIndexAttributes(String namespace, String tableName, String indexName, List<LindormAttribute> attributes)
                                                                                                      throws IOException;

    /**
     * The descriptor is written under its own class name followed by its writeTo form.
     */
    void modifyIndexAttributes(String namespace, LSecondaryIndexDescriptor index) throws IOException;

    void modifySearchIndexAttributes(String namespace, String tableName, String indexName,
                                     List<LindormAttribute> attributes) throws IOException;

    /**
     * Returns a primitive int, so the result cannot be null.
     */
    int getSearchIndexTtl(String namespace, String tableName, String indexName) throws IOException;

    void buildIndex(String namespace, String tableName, String indexName, String extraIndexDepositDir)
                                                                                                 throws IOException;

    /**
     * Takes the same four arguments, in the same order, as buildIndex above.
     */
    void cancelBuildIndex(String namespace, String tableName, String indexName, String extraIndexDepositDir)
                                                                                                       throws IOException;

    IndexBuildingProgress getBuildIndexProgress(String namespace, String tableName, String indexName) throws IOException;

    /**
     * columns crosses as a List of ColumnKey, each element written under its own class name.
     */
    void addIndexColumns(String namespace, String tableName, String indexName, List<ColumnKey> columns) throws IOException;

    void deleteIndexColumns(String namespace, String tableName, String indexName, List<ColumnKey> columns)
                                                                                                     throws IOException;

    /**
     * The expressions as one byte array: a vint count, then per expression its ExpressionType
     * ordinal (vint) and its writeTo form.
     */
    void addIndexColumnExpressions(String namespace, String tableName, String indexName, byte[] expressions)
                                                                                                      throws IOException;

    /**
     * Uses the same byte-array form as addIndexColumnExpressions above; the array travels as one
     * opaque block, so LindormRawObject does not check its inner layout.
     */
    void deleteIndexColumnExpressions(String namespace, String tableName, String indexName, byte[] expressions)
                                                                                                         throws IOException;

    void createColumnarIndex(String namespace, LindormColumnarIndexDescriptor index) throws IOException;

    LindormColumnarIndexDescriptor describeColumnarIndex(String namespace, String tableName, String indexName)
                                                                                                          throws IOException;

    void deleteColumnarIndex(String namespace, String tableName, String indexName) throws IOException;

    // ----- entities -----

    void createEntity(Entity entity, CreateEntityOptions options) throws IOException;

    /**
     * Returns a single EntityMeta rather than a list, even though it covers a whole table.
     */
    EntityMeta listEntities(String namespace, String tableName) throws IOException;

    void alterEntityState(LAlterEntityStateRequest request) throws IOException;

    void deleteEntity(String namespace, String tableName, String entityName) throws IOException;

    // ----- snapshots -----

    void snapshot(String namespace, String entityName, LindormSnapshotDescriptor descriptor) throws IOException;

    /**
     * Returns a primitive boolean; the name, catalog and entity are all plain Strings.
     */
    boolean isSnapshotDone(String namespace, String snapshotName, String snapshotCatalog, String entityName)
                                                                                                       throws IOException;

    /**
     * regex is passed through as a String; the client does no matching of its own.
     */
    List<LindormSnapshotDescriptor> listTableSnapshots(String namespace, String entityName, String regex)
                                                                                                     throws IOException;

    void deleteSnapshot(String namespace, String snapshotName) throws IOException;

    void deleteTableSnapshots(String namespace, String entityName, String regex) throws IOException;

    void restoreSnapshot(String namespace, String snapshotName) throws IOException;

    /**
     * The target namespace and entity name are separate from the source namespace, so a clone can
     * land in another namespace.
     */
    void cloneSnapshot(String namespace, String snapshotName, String targetNamespace, String targetEntityName)
                                                                                                         throws IOException;

    // ----- table DML -----

    LMutationResult upsert(LUpsert upsert) throws IOException;

    /**
     * delete is overloaded: this one takes an LDelete and returns an LMutationResult, while the
     * wide column delete below takes a WDelete plus a WOperation and returns a WMutationResult.
     */
    LMutationResult delete(LDelete delete) throws IOException;

    LQueryResults.PartialResult select(LSelect select) throws IOException;

    /**
     * Both select and selectV2 return one PartialResult per call, not a full result set.
     */
    LQueryResults.PartialResult selectV2(LSelectV2 select) throws IOException;

    /**
     * Takes an LSelectV2 and returns the same type.
     */
    LSelectV2 validateLSelectV2(LSelectV2 select) throws IOException;

    LParallelQueryPlan compileSelect(LParallelSelect select) throws IOException;

    /**
     * Takes the same LParallelSelect type that compileSelect accepts, together with one
     * LSingleQueryPlan and an LQueryResults.SelectContext.
     */
    LQueryResults.PartialResult singleScan(LParallelSelect select, LSingleQueryPlan plan,
                                           LQueryResults.SelectContext context) throws IOException;

    // ----- wide column -----

    WMutationResult exists(WGet get, WOperation operation) throws IOException;

    /**
     * This and every other call from exists down to scan take a WOperation as the last argument,
     * alongside the request itself.
     */
    WMutationResult get(WGet get, WOperation operation) throws IOException;

    /**
     * The batch calls take a List that is written element by element under each element's class;
     * an empty list goes as a zero count and comes back as an empty ArrayList.
     */
    WMutationResult batchGet(List<WGet> gets, WOperation operation) throws IOException;

    WMutationResult put(WPut put, WOperation operation) throws IOException;

    WMutationResult batchPut(List<WPut> puts, WOperation operation) throws IOException;

    WMutationResult delete(WDelete delete, WOperation operation) throws IOException;

    WMutationResult batchDelete(List<WDelete> deletes, WOperation operation) throws IOException;

    WMutationResult append(WAppend append, WOperation operation) throws IOException;

    WMutationResult batchAppend(List<WAppend> appends, WOperation operation) throws IOException;

    WMutationResult increment(WIncrement increment, WOperation operation) throws IOException;

    WMutationResult batchIncrement(List<WIncrement> increments, WOperation operation) throws IOException;

    WMutationResult mutate(WMutation mutation, WOperation operation) throws IOException;

    WMutationResult batchMutate(List<WMutation> mutations, WOperation operation) throws IOException;

    /**
     * row and family cross as raw byte arrays, each written in one block.
     */
    WMutationResult getRowOrBefore(byte[] row, byte[] family, WOperation operation) throws IOException;

    /**
     * checkAndPut, checkAndDelete and checkAndMutate share their first five arguments (row, family
     * and qualifier bytes, the CompareOp and the value bytes) and differ only in the mutation they
     * carry.
     */
    WMutationResult checkAndPut(byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                byte[] value, WPut put, WOperation operation) throws IOException;

    WMutationResult checkAndDelete(byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                   byte[] value, WDelete delete, WOperation operation) throws IOException;

    WMutationResult checkAndMutate(byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                   byte[] value, WRowMutations mutations, WOperation operation) throws IOException;

    /**
     * mutations and conditions are two independent lists; nothing in the signature ties their
     * lengths together.
     */
    WMutateRowsResult mutateRows(List<WMutation> mutations, List<WRawCondition> conditions, WOperation operation)
                                                                                                         throws IOException;

    WBulkDeleteResult bulkDelete(WBulkDelete bulkDelete, WOperation operation) throws IOException;

    WPartialResult scan(WScan scan, WOperation operation) throws IOException;

    /**
     * From here on the calls take a namespace and table name instead of a WOperation; fields is a
     * List of ExternalIndexField, each written under its own class.
     */
    void addExternalIndex(String namespace, String tableName, ExternalIndexConfig config,
                          List<ExternalIndexField> fields) throws IOException;

    /**
     * Here fields is a List of Strings, not of ExternalIndexField as in addExternalIndex.
     */
    void removeExternalIndex(String namespace, String tableName, List<String> fields) throws IOException;

    void buildExternalIndex(String namespace, String tableName) throws IOException;

    void cancelBuildExternalIndex(String namespace, String tableName) throws IOException;

    /**
     * The change is passed as one String named json, and describeExternalIndex below also returns
     * a single String.
     */
    void alterExternalIndex(String namespace, String tableName, String json) throws IOException;

    String describeExternalIndex(String namespace, String tableName) throws IOException;

    // ----- system -----

    void addGroup(String groupName) throws IOException;

    void removeGroup(String groupName) throws IOException;

    void moveTable(String namespace, String table, String targetGroup) throws IOException;

    /**
     * The result arrives as an ArrayList of Strings, whatever List the server built.
     */
    List<String> listTablesOfGroup(String groupName) throws IOException;

    List<String> listServersOfGroup(String groupName) throws IOException;

    List<String> listGroups() throws IOException;

    /**
     * Returns a primitive boolean.
     */
    boolean isGroupExists(String groupName) throws IOException;

    String getGroupNameOfTable(String namespace, String table) throws IOException;

    void split(String tableName, String splitPoint) throws IOException;

    /**
     * Overload of split: the two differ only in the type of splitPoint, a String in the first and
     * raw bytes in this one.
     */
    void split(String tableNameOrRegionName, byte[] splitPoint) throws IOException;

    /**
     * The five int limits are primitive and positional, so none can be null, and swapping two of
     * them still compiles.
     */
    void mergeTable(String tableName, int tableMinimumRegion, int tableDaysThreshold,
                    int tableMinimumRegionAfterMerge, int regionSizeLimit, int maximumRegionAction) throws IOException;

    /**
     * The two regions are given by encoded name as Strings.
     */
    void mergeRegions(String tableName, String region1EncodedName, String region2EncodedName) throws IOException;

    /**
     * flush, compact and majorCompact each take one full table or region name as a String.
     */
    void flush(String tableOrRegionFullName) throws IOException;

    void compact(String tableOrRegionFullName) throws IOException;

    void majorCompact(String tableOrRegionFullName) throws IOException;

    /**
     * estimateRowCount and estimateRegionRowCount return a primitive long, so they cannot be null.
     */
    long estimateRowCount(String tableFullName) throws IOException;

    long estimateRegionRowCount(String encodedName) throws IOException;

    void disableSplit(String namespace, String table) throws IOException;

    void enableSplit(String namespace, String table) throws IOException;

    void disableMerge(String namespace, String table) throws IOException;

    void enableMerge(String namespace, String table) throws IOException;

    /**
     * regionName is raw bytes here, while getRegionLeadingZone below names the region as a String;
     * skipSync is a primitive boolean.
     */
    void switchRegionLeader(byte[] regionName, String idc, String destIdc, boolean skipSync) throws IOException;

    String getRegionLeadingZone(String tableName, String idc, String regionName) throws IOException;

    /**
     * Same source and destination zone pair as switchRegionLeader, applied to a whole table.
     */
    void switchTableLeader(String namespace, String table, String srcIdc, String destIdc, boolean skipSync)
                                                                                                      throws IOException;

    void switchLeadingZone(String srcIdc, String destIdc, boolean skipSync) throws IOException;

    void balanceTable(String namespace, String tableName) throws IOException;

    /**
     * Takes the region name as raw bytes.
     */
    String getAuthState(byte[] regionName) throws IOException;

    /**
     * The active global master is one address; the backups below come as a list.
     */
    LDServerAddress getActiveGlobalMaster() throws IOException;

    List<LDServerAddress> getBackUpGlobalMaster() throws IOException;

    /**
     * Takes the zone name, unlike getBackUpGlobalMaster.
     */
    List<LDServerAddress> getBackUpLocalMaster(String idc) throws IOException;

    List<LDServerAddress> getActiveLocalMasters() throws IOException;

    List<LDServerAddress> getActiveLDServers(String idcName) throws IOException;

    /**
     * Overloaded with and without the canonicalHostName flag; each entry of the result is a Pair
     * of two Strings.
     */
    List<Pair<String, String>> getZoneFSConfiguration(String idcName) throws IOException;

    List<Pair<String, String>> getZoneFSConfiguration(String idcName, boolean canonicalHostName) throws IOException;

    List<Pair<String, String>> getZoneConfiguration(String idcName, boolean canonicalHostName) throws IOException;

    List<Pair<String, String>> getLTSConfiguration(String idcName) throws IOException;

    /**
     * Four overloads of getZoneTableRegionLocations add a useCache flag, a start and end key, or
     * both; startKey and endKey go as raw byte arrays.
     */
    List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName)
                                                                                                      throws IOException;

    List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                       boolean useCache) throws IOException;

    List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                       byte[] startKey, byte[] endKey) throws IOException;

    List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                       byte[] startKey, byte[] endKey, boolean useCache)
                                                                                                        throws IOException;

    /**
     * Takes a single routeKey and returns a single LDRegionLocation instead of a list.
     */
    LDRegionLocation getZoneTableRegionLocation(String idcName, String namespace, String tableName,
                                                byte[] routeKey, boolean useCache) throws IOException;

    /**
     * Two overloads with different result types: this one returns a SyncState, while the one below
     * returns a boxed Long.
     */
    SyncState getReplicaconsensusSyncTime() throws IOException;

    /**
     * The result is a boxed Long, so it can come back null when the server writes a null value.
     */
    Long getReplicaconsensusSyncTime(String srcIdc, String sinkIdc) throws IOException;

    void moveRegionLocation(String idcName, byte[] encodedName, LDServerAddress dest) throws IOException;

    /**
     * Each familyPaths entry is a Pair of a byte array and a String, written as those two halves;
     * the call returns a primitive boolean.
     */
    boolean bulkLoadLDFiles(String idcName, String namespace, String tableName, byte[] startKey,
                            List<Pair<byte[], String>> familyPaths) throws IOException;

    LindormTableInfo getLindormTableInfo(String idcName, String namespace, String tableName) throws IOException;

    /**
     * Overload of getLindormTableInfo that takes all inputs in one LindormTableInfoOptions object.
     */
    LindormTableInfo getLindormTableInfo(LindormTableInfoOptions options) throws IOException;

    /**
     * The username and password travel as plain String arguments of the request.
     */
    void registerBDSCluster(String lindormSourceName, String ltsClusterkey, String lindormSeedServer,
                            String username, String password) throws IOException;

    void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException;

    void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password)
                                                                                                   throws IOException;

    /**
     * force comes first, before the source name, in all three unregister calls.
     */
    void unregisterSolrCluster(boolean force, String solrSourceName) throws IOException;

    void unregisterESCluster(boolean force, String esSourceName) throws IOException;

    void unregisterBDSCluster(boolean force, String sourceName) throws IOException;

    List<LindormSnapshotDescriptor> listAllSnapshots(String idc) throws IOException;

    /**
     * Returns one QueryList; killQuery below names a query by its String id.
     */
    QueryList showQueryList() throws IOException;

    void killQuery(String queryId) throws IOException;

    ConfigPairs listServerDynamicalConf() throws IOException;

    /**
     * setServerDynamicalConf takes a ConfigPairs, while removeServerDynamicalConf below takes only
     * a List of String keys.
     */
    void setServerDynamicalConf(ConfigPairs configs) throws IOException;

    void removeServerDynamicalConf(List<String> configs) throws IOException;

    void setFeatureConf(ConfigPairs configs) throws IOException;

    /**
     * Takes the keys to show as a List of Strings and returns them as a ConfigPairs.
     */
    ConfigPairs showFeatureConf(List<String> featureKeys) throws IOException;
}
