/*
 * Declares the operations of a Lindorm table service handle. It covers choosing a namespace,
 * factory methods that return builder objects for data operations such as select, upsert, delete,
 * increase and aggregate, and schema operations on tables, indexes, column families, entities and
 * table links. Most schema operations come in three forms: a blocking call, a blocking call with a
 * timeout, and an Async call that returns void. They are paired with boolean is*Success probes and
 * state getters that take the same table and index names. Instances come from
 * ServiceProvider.createTableService, and close() overrides Closeable with no checked exception.
 * Most methods throw LindormException; the link methods and getTableMeta declare IOException
 * instead.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.index.BuildIndexRequest;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.dml.Accumulate;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.Append;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Delete;
import com.alibaba.lindorm.client.dml.Increase;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.dml.Update;
import com.alibaba.lindorm.client.dml.Upsert;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.result.StrMapResults;
import com.alibaba.lindorm.client.schema.ActivateEntityOption;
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
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * The interface of Table Service for the table operation
 */
public interface TableService extends Closeable {

    /**
     * Get the namespace for future operations.
     *
     * @return the namespace
     * @throws LindormException lindorm exception
     */
    String getNamespace() throws LindormException;

    /**
     * Use the namespace for future operations.
     *
     * @param namespace namespace
     */
    void useNamespace(String namespace);

    /**
     * Sets the default timeout (ms) with {@link TableService} operation
     *
     * @param operationTimeout the operation timeout (ms)
     */
    void setOperationTimeout(int operationTimeout);

    // Data operation

    /**
     * The select operation
     *
     * @return a {@link Select} instance
     * @throws LindormException if fail to create {@link Select} instance
     */
    Select select() throws LindormException;

    /**
     * The select operation (v2)
     *
     * @return the select expression
     */
    Select selectV2() throws LindormException;

    /**
     * The parallel select operation
     *
     * @return the select expression
     */
    Select selectParallel() throws LindormException;

    /**
     * The upsert operation
     *
     * @return a {@link Upsert} instance
     * @throws LindormException if fail to create {@link Upsert} instance
     */
    Upsert upsert() throws LindormException;

    /**
     * The delete operation
     *
     * @return a {@link Delete} instance
     * @throws LindormException if fail to create {@link Delete} instance
     */
    Delete delete() throws LindormException;

    /**
     * The update operation
     *
     * @return a {@link Update} instance
     * @throws LindormException if fail to create {@link Update} instance
     */
    Update update() throws LindormException;

    /**
     * The increase operation
     *
     * @return a {@link Increase} instance
     * @throws LindormException if fail to create {@link Increase} instance
     */
    Increase increase() throws LindormException;

    /**
     * The append operation
     *
     * @return a {@link Append} instance
     * @throws LindormException if fail to create {@link Append} instance
     */
    Append append() throws LindormException;

    /**
     * The aggregate operation
     *
     * @return the aggregate expression
     */
    Aggregate aggregate() throws LindormException;

    /**
     * The accumulate operation
     *
     * @return the accumulate expression
     */
    Accumulate accumulate() throws LindormException;

    // Table operation

    /**
     * List all table names
     *
     * @return the list of table names
     * @throws LindormException if fail to list the name of tables
     */
    List<String> listTables() throws LindormException;

    /**
     * List table names
     *
     * @param tableCategory the category of the tables
     * @return the list of table names
     * @throws LindormException if fail to list the name of tables
     */
    List<String> listTables(TableCategory tableCategory) throws LindormException;

    /**
     * Create a table
     *
     * @param descriptor the table descriptor
     * @throws LindormException lindorm exception
     */
    void createTable(LindormTableDescriptor descriptor) throws LindormException;

    /**
     * The four link methods declare IOException rather than LindormException, so their callers
     * need a catch for the broader type.
     */
    void createTableLink(String link, String url) throws IOException;

    /**
     * Takes the same link and url pair as createTableLink, so a link is addressed by its name in
     * both.
     */
    void alterTableLink(String link, String url) throws IOException;

    /**
     * Only the link name is needed, so that name alone identifies a link across create, alter,
     * drop and show.
     */
    void dropTableLink(String link) throws IOException;

    /**
     * Returns the link's details as StrMapResults rather than as a plain string.
     */
    StrMapResults showTableLink(String link) throws IOException;

    /**
     * Create a table
     *
     * @param descriptor the table descriptor
     * @param timeoutMS  the timeout (ms) for the create table
     * @throws LindormException lindorm exception
     */
    void createTable(LindormTableDescriptor descriptor, int timeoutMS) throws LindormException;

    /**
     * Create a table
     *
     * @param descriptor the table descriptor
     * @param splitCount the count of region split
     * @param timeoutMS  the timeout (ms) for the create table
     * @throws LindormException lindorm exception
     */
    void createTable(LindormTableDescriptor descriptor, int splitCount, int timeoutMS) throws LindormException;

    /**
     * @see #createTable(LindormTableDescriptor, byte[][])
     */
    void createTable(LindormTableDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount)
            throws LindormException;

    /**
     * @see #createTable(LindormTableDescriptor, byte[][], int)
     */
    void createTable(LindormTableDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount, int timeoutMS)
            throws LindormException;

    /**
     * @see #createTable(LindormTableDescriptor, byte[][])
     */
    void createTable(LindormTableDescriptor descriptor, Object startKey, Object endKey, int splitCount)
            throws LindormException;

    /**
     * @see #createTable(LindormTableDescriptor, byte[][], int)
     */
    void createTable(LindormTableDescriptor descriptor, Object startKey, Object endKey, int splitCount, int timeoutMS)
            throws LindormException;

    /**
     * @see #createTable(LindormTableDescriptor, byte[][])
     */
    void createTable(LindormTableDescriptor descriptor, List<Object> splitKeys) throws LindormException;

    /**
     * @see #createTable(LindormTableDescriptor, byte[][], int)
     */
    void createTable(LindormTableDescriptor descriptor, List<Object> splitKeys, int timeoutMS) throws LindormException;

    /**
     * Create a table with split keys
     *
     * @param descriptor the table descriptor
     * @param splitKeys  the key range of each region
     * @throws LindormException lindorm exception
     */
    void createTable(LindormTableDescriptor descriptor, byte[][] splitKeys) throws LindormException;

    /**
     * @see #createTable(LindormTableDescriptor, byte[][])
     */
    void createTable(LindormTableDescriptor descriptor, byte[][] splitKeys, int timeoutMS) throws LindormException;

    /**
     * Async form of the byte[][] split-key createTable. Its void result reports no outcome;
     * isCreateSuccess, declared below, takes the table name.
     */
    void createTableAsync(LindormTableDescriptor descriptor, byte[][] splitKeys) throws LindormException;

    /**
     * Create a table like another one
     *
     * @param targetTable the target table name
     * @param sourceTable the source table name
     * @throws LindormException lindorm exception
     */
    void createTableLike(String targetTable, String sourceTable) throws LindormException;

    /**
     * Create a table like another one
     *
     * @param targetTable the target table name
     * @param sourceTable the source table name
     * @param options     the options
     * @throws LindormException lindorm exception
     */
    void createTableLike(String targetTable, String sourceTable, CreateTableLikeOptions options)
            throws LindormException;

    /**
     * Local indexes get only descriptor, timeout and Async forms here. Split keys for a local
     * index go through createIndex with the isLocal flag.
     */
    void createLocalIndex(LindormIndexDescriptor descriptor) throws LindormException;

    /**
     * The timeoutMS value is in milliseconds, like every parameter named timeoutMS in this
     * interface.
     */
    void createLocalIndex(LindormIndexDescriptor descriptor, int timeoutMS) throws LindormException;

    /**
     * Returns nothing. getIndexState and isCreateIndexSuccess read results back by table and index
     * name, not by descriptor.
     */
    void createLocalIndexAsync(LindormIndexDescriptor descriptor) throws LindormException;

    void createIndex(LindormIndexDescriptor descriptor, byte[][] splitKeys) throws LindormException;

    /**
     * A range form: a byte start key and end key plus splitCount, instead of listing every
     * boundary.
     */
    void createIndex(LindormIndexDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount)
            throws LindormException;

    /**
     * The byte range form with an added timeoutMS.
     */
    void createIndex(LindormIndexDescriptor descriptor, byte[] startKey, byte[] endKey, int splitCount, int timeoutMS)
            throws LindormException;

    /**
     * The explicit split-key form with a bound on the wait.
     */
    void createIndex(LindormIndexDescriptor descriptor, byte[][] splitKeys, int timeoutMS) throws LindormException;

    /**
     * The boolean isLocal chooses local or non-local creation for the same split keys; no other
     * method takes both local and split keys.
     */
    void createIndex(LindormIndexDescriptor descriptor, byte[][] splitKeys, boolean isLocal) throws LindormException;

    /**
     * Async form of the byte[][] overload; it has no timeout variant.
     */
    void createIndexAsync(LindormIndexDescriptor descriptor, byte[][] splitKeys) throws LindormException;

    // Index operation

    /**
     * Create an index
     *
     * @param descriptor the index descriptor
     * @throws LindormException lindorm exception
     */
    void createIndex(LindormIndexDescriptor descriptor) throws LindormException;

    /**
     * Create an index with timeout (ms)
     *
     * @param descriptor the index descriptor
     * @param timeoutMS  the timeout (ms) for the create index
     * @throws LindormException lindorm exception
     */
    void createIndex(LindormIndexDescriptor descriptor, int timeoutMS) throws LindormException;

    /**
     * Create an index with split count
     *
     * @param descriptor the index descriptor
     * @param splitCount the count of region split
     * @param timeoutMS  the timeout (ms) for the create index
     * @throws LindormException lindorm exception
     */
    void createIndex(LindormIndexDescriptor descriptor, int splitCount, int timeoutMS) throws LindormException;

    /**
     * Create a grid index
     *
     * @param descriptor the grid index descriptor
     * @throws LindormException lindorm exception
     */
    void createGridIndex(LindormGanosGridIndexDescriptor descriptor) throws LindormException;

    /**
     * Takes a DataType for the start key instead of concrete keys, together with splitCount and
     * timeoutMS.
     */
    void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, int splitCount, int timeoutMS)
            throws LindormException;

    /**
     * Same as the overload above without timeoutMS.
     */
    void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, int splitCount)
            throws LindormException;

    /**
     * @see #createIndex(LindormIndexDescriptor, byte[][])
     */
    void createIndex(LindormIndexDescriptor descriptor, Object startKey, Object endKey, int splitCount)
            throws LindormException;

    /**
     * Unlike the Object overload above, which has no type argument, this states the key type
     * explicitly through startKeyType.
     */
    void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, Object startKey,
                     Object endKey, int splitCount) throws LindormException;

    /**
     * @see #createIndex(LindormIndexDescriptor, byte[][], int)
     */
    void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, Object startKey, Object endKey,
                     int splitCount, int timeoutMS) throws LindormException;

    /**
     * @see #createIndex(LindormIndexDescriptor, byte[][])
     */
    void createIndex(LindormIndexDescriptor descriptor, List<Object> splitKeys) throws LindormException;

    /**
     * Split keys given as a List<Object> together with startKeyType; the timeout variant follows
     * right after.
     */
    void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, List<Object> splitKeys)
            throws LindormException;

    /**
     * @see #createIndex(LindormIndexDescriptor, byte[][], int)
     */
    void createIndex(LindormIndexDescriptor descriptor, DataType startKeyType, List<Object> splitKeys, int timeoutMS)
            throws LindormException;

    /**
     * Create an index
     *
     * @param descriptor the index descriptor
     * @throws LindormException lindorm exception
     * @see #createIndex(LindormIndexDescriptor)
     */
    void createIndexAsync(LindormIndexDescriptor descriptor) throws LindormException;

    /**
     * Delete a table
     *
     * @param tableName table name
     * @throws LindormException lindorm exception
     */
    void deleteTable(String tableName) throws LindormException;

    /**
     * Delete an index
     *
     * @param tableName table name
     * @param indexName the index name
     * @throws LindormException lindorm exception
     */
    void deleteIndex(String tableName, String indexName) throws LindormException;

    /**
     * Delete an index
     *
     * @param tableName table name
     * @param indexName the index name
     * @param timeoutMS the timeout (ms)
     * @throws LindormException lindorm exception
     */
    void deleteIndex(String tableName, String indexName, int timeoutMS) throws LindormException;

    /**
     * Delete an index
     *
     * @param tableName table name
     * @param indexName the index name
     * @throws LindormException lindorm exception
     */
    void deleteIndexAsync(String tableName, String indexName) throws LindormException;

    /**
     * Search indexes have their own descriptor type and overloads, and none of them accept split
     * keys.
     */
    void createIndex(LindormSearchIndexDescriptor descriptor) throws LindormException;

    /**
     * Blocking creation of a search index, bounded by the int timeout argument.
     */
    void createIndex(LindormSearchIndexDescriptor descriptor, int timeout) throws LindormException;

    /**
     * Async form; describeIndex and getIndexState take table and index names to read the result
     * back.
     */
    void createIndexAsync(LindormSearchIndexDescriptor descriptor) throws LindormException;

    /**
     * Bringing a table online comes in plain, timeout and Async forms; isOnlineSuccess and
     * isTableOnline take the same table name.
     */
    void onlineTable(String tableName) throws LindormException;

    /**
     * Bounded-wait form of onlineTable.
     */
    void onlineTable(String tableName, int timeout) throws LindormException;

    /**
     * Returns nothing; getTableState reports the table's state by name.
     */
    void onlineTableAsync(String tableName) throws LindormException;

    /**
     * Taking a table offline mirrors onlineTable: plain, timeout and Async forms.
     */
    void offlineTable(String tableName) throws LindormException;

    /**
     * Bounded-wait form of offlineTable.
     */
    void offlineTable(String tableName, int timeout) throws LindormException;

    /**
     * The Async form without force; it is one of the two Async overloads.
     */
    void offlineTableAsync(String tableName) throws LindormException;

    /**
     * Only this Async form takes force; the blocking offline forms have no way to pass it.
     */
    void offlineTableAsync(String tableName, boolean force) throws LindormException;

    /**
     * Plain truncate. The preserveSplits overloads let the caller state whether existing splits
     * are kept.
     */
    void truncateTable(String tableName) throws LindormException;

    /**
     * Combines preserveSplits with the default wait.
     */
    void truncateTable(String tableName, boolean preserveSplits) throws LindormException;

    /**
     * timeoutMS without preserveSplits.
     */
    void truncateTable(String tableName, int timeoutMS) throws LindormException;

    /**
     * Takes both the splits flag and a timeout; it is the widest blocking truncate.
     */
    void truncateTable(String tableName, boolean preserveSplits, int timeoutMS) throws LindormException;

    /**
     * Async truncate; isTruncateSuccess takes the same table name.
     */
    void truncateTableAsync(String tableName) throws LindormException;

    /**
     * Async truncate with the splits flag; there is no Async form that also takes a timeout.
     */
    void truncateTableAsync(String tableName, boolean preserveSplits) throws LindormException;

    /**
     * Can fail with LindormException, unlike describeTableFromCache, which returns the same
     * descriptor type.
     */
    LindormTableDescriptor describeTable(String tableName) throws LindormException;

    /**
     * Declares no checked exception, so it can be called where LindormException cannot be handled.
     */
    LindormTableDescriptor describeTableFromCache(String tableName);

    /**
     * Add a column
     *
     * @param tableName the table name
     * @param column    the column
     * @throws LindormException lindorm exception
     */
    void addColumnAsync(String tableName, ColumnSchema column) throws LindormException;

    /**
     * Add columns
     *
     * @param tableName the table name
     * @param columns   the columns
     * @throws LindormException lindorm exception
     */
    void addColumnAsync(String tableName, List<ColumnSchema> columns) throws LindormException;

    /**
     * @see #addColumnAsync(String, ColumnSchema)
     */
    void addColumn(String tableName, ColumnSchema column) throws LindormException;

    /**
     * @see #addColumnAsync(String, List)
     */
    void addColumn(String tableName, List<ColumnSchema> columns) throws LindormException;

    /**
     * @see #addColumnAsync(String, ColumnSchema)
     */
    void addColumn(String tableName, ColumnSchema column, int timeoutMS) throws LindormException;

    /**
     * @see #addColumnAsync(String, List)
     */
    void addColumn(String tableName, List<ColumnSchema> columns, int timeoutMS) throws LindormException;

    /**
     * Delete a column with column key
     *
     * @param tableName the table name
     * @param columnKey the column key
     * @throws LindormException lindorm exception
     */
    void deleteColumnAsync(String tableName, ColumnKey columnKey) throws LindormException;

    /**
     * List form of deleteColumnAsync. Column deletion has only Async forms, while addColumn also
     * has blocking and timeout forms.
     */
    void deleteColumnAsync(String tableName, List<ColumnKey> columnKeys) throws LindormException;

    /**
     * Add a column family
     *
     * @param tableName  the table name
     * @param descriptor the column family descriptor
     * @throws LindormException lindorm exception
     */
    void addFamily(String tableName, ColumnFamilyDescriptor descriptor) throws LindormException;

    /**
     * @see #addFamily(String, ColumnFamilyDescriptor)
     */
    void addFamily(String tableName, ColumnFamilyDescriptor descriptor, int timeoutMS) throws LindormException;

    /**
     * @see #addFamily(String, ColumnFamilyDescriptor)
     */
    void addFamilyAsync(String tableName, ColumnFamilyDescriptor descriptor) throws LindormException;

    /**
     * Modify attributes of table.
     *
     * @param tableName the table name
     * @param newAttrs  new attributes to be set to table
     * @throws LindormException lindorm exception
     */
    void modifyTableAttributes(String tableName, List<LindormAttribute> newAttrs) throws LindormException;

    /**
     * @see #modifyTableAttributes(String, List)
     */
    void modifyTableAttributes(String tableName, List<LindormAttribute> newAttrs, int timeoutMS) throws LindormException;

    /**
     * @see #modifyTableAttributes(String, List)
     */
    void modifyTableAttributesAsync(String tableName, List<LindormAttribute> newAttrs) throws LindormException;

    /**
     * Modify column family attributes.
     *
     * @param tableName  table name
     * @param attributes column family attributes list
     * @throws LindormException lindorm exception
     */
    void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> attributes) throws LindormException;

    /**
     * @see #modifyFamilyAttributes(String, List)
     */
    void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> attributes, int timeoutMS)
            throws LindormException;

    /**
     * @see #modifyFamilyAttributes(String, List)
     */
    void modifyFamilyAttributesAsync(String tableName, List<LindormFamilyAttributes> attributes) throws LindormException;

    /**
     * Modify attributes of index.
     *
     * @param tableName the table name
     * @param indexName the index name
     * @param newAttrs  new attributes to be set to index
     * @throws LindormException lindorm exception
     */
    void modifyIndexAttributes(String tableName, String indexName, List<LindormAttribute> newAttrs)
            throws LindormException;

    /**
     * @see #modifyIndexAttributes(String, String, List)
     */
    void modifyIndexAttributes(String tableName, String indexName, List<LindormAttribute> newAttrs, int timeoutMS)
            throws LindormException;

    /**
     * Modify the consistency type of the table.
     *
     * @param tableName       table name
     * @param consistencyType consistency type
     * @throws LindormException lindorm exception
     */
    void modifyTableConsistency(String tableName, TableAttributes.ConsistencyType consistencyType)
            throws LindormException;

    /**
     * @see #modifyTableConsistency(String, TableAttributes.ConsistencyType)
     */
    void modifyTableConsistency(String tableName, TableAttributes.ConsistencyType consistencyType, int timeoutMS)
            throws LindormException;

    /**
     * @see #modifyTableConsistency(String, TableAttributes.ConsistencyType)
     */
    void modifyTableConsistencyAsync(String tableName, TableAttributes.ConsistencyType consistencyType)
            throws LindormException;

    /**
     * A boolean probe by table name only. The probes below follow the same shape and take names,
     * never descriptors.
     */
    boolean isCreateSuccess(String tableName) throws LindormException;

    /**
     * Checks index creation by table and index name, the same pair used by deleteIndex.
     */
    boolean isCreateIndexSuccess(String tableName, String indexName) throws LindormException;

    /**
     * Checks index building for the index named by table and index.
     */
    boolean isBuildIndexSuccess(String tableName, String indexName) throws LindormException;

    /**
     * Returns an IndexBuildingProgress object rather than a boolean.
     */
    IndexBuildingProgress getBuildIndexProgress(String tableName, String indexName) throws LindormException;

    /**
     * Checks index deletion; deleteIndexAsync takes the same two names.
     */
    boolean isDeleteIndexSuccess(String tableName, String indexName) throws LindormException;

    /**
     * Checks truncation by table name; truncateTableAsync takes the same argument.
     */
    boolean isTruncateSuccess(String tableName) throws LindormException;

    /**
     * Checks bringing a table online; this is distinct from isTableOnline, which is declared
     * separately below.
     */
    boolean isOnlineSuccess(String tableName) throws LindormException;

    /**
     * Checks taking a table offline; offlineTableAsync takes the same name.
     */
    boolean isOfflineSuccess(String tableName) throws LindormException;

    /**
     * Checks modification by table name only, so it carries no index or family argument.
     */
    boolean isModifySuccess(String tableName) throws LindormException;

    /**
     * Has its own probe for consistency changes, kept separate from isModifySuccess.
     */
    boolean isModifyConsistencySuccess(String tableName) throws LindormException;

    /**
     * Asks whether the table is offline now, separately from isOfflineSuccess.
     */
    boolean isTableOffline(String tableName) throws LindormException;

    /**
     * Asks whether the table is online now.
     */
    boolean isTableOnline(String tableName) throws LindormException;

    /**
     * Returns a TableState value instead of a boolean, so a caller can tell more than two states
     * apart.
     */
    TableState getTableState(String tableName) throws LindormException;

    /**
     * Prefetch the route cache of the table.
     *
     * @param tableName table name
     * @throws LindormException exception
     */
    void prefetchRouteCache(String tableName) throws LindormException;

    /**
     * Close table service.
     */
    @Override
    void close();

    /**
     * Alter the state of the index
     *
     * @param tableName table name
     * @param indexName index name
     * @param state     the index state
     * @throws LindormException lindorm exception
     */
    void alterIndexState(String tableName, String indexName, IndexState state) throws LindormException;

    /**
     * Alter the state of the index
     *
     * @param tableName table name
     * @param indexName index name
     * @param state     index state
     */
    void alterIndexStateAsync(String tableName, String indexName, IndexState state) throws LindormException;

    /**
     * Returns the search index's TTL as an int, found by table and index name.
     */
    int getSearchIndexTtl(String tableName, String indexName) throws LindormException;

    /**
     * Attribute changes for search indexes have a blocking form and an Async form, but no timeout
     * form.
     */
    void modifySearchIndexAttributes(String tableName, String indexName, List<LindormAttribute> newAttrs) throws LindormException;

    /**
     * Async form taking the same table, index and attribute list.
     */
    void modifySearchIndexAttributesAsync(String tableName, String indexName, List<LindormAttribute> newAttrs) throws LindormException;

    /**
     * Get the state of a specific index
     *
     * @param tableName table name
     * @param indexName index name
     * @return {@link IndexState}
     * @throws LindormException lindorm exception
     */
    IndexState getIndexState(String tableName, String indexName) throws LindormException;

    /**
     * Get index description
     *
     * @param tableName table name
     * @param indexName index name
     * @return index description
     * @throws LindormException lindorm exception
     */
    LindormIndexDescriptor describeIndex(String tableName, String indexName) throws LindormException;

    /**
     * Deprecated form taking a ColumnFamilyDescriptor; the other overload takes a
     * List<LindormFamilyAttributes> and covers several families in one call.
     */
    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor descriptor) throws LindormException;

    /**
     * Deprecated descriptor form with a timeout.
     */
    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor descriptor, int timeoutMS)
            throws LindormException;

    /**
     * Deprecated descriptor form, Async.
     */
    @Deprecated
    void modifyFamilyAttributesAsync(String tableName, ColumnFamilyDescriptor descriptor) throws LindormException;

    /**
     * Deprecated form that takes a whole table descriptor; the other overload takes a table name
     * and a LindormAttribute list.
     */
    @Deprecated
    void modifyTableAttributes(LindormTableDescriptor descriptor) throws LindormException;

    /**
     * Deprecated table-descriptor form with timeoutMS.
     */
    @Deprecated
    void modifyTableAttributes(LindormTableDescriptor descriptor, int timeoutMS) throws LindormException;

    /**
     * Deprecated table-descriptor form, Async.
     */
    @Deprecated
    void modifyTableAttributesAsync(LindormTableDescriptor descriptor) throws LindormException;

    /**
     * Deprecated form taking an index descriptor; the other overload addresses the index by table
     * and index name.
     */
    @Deprecated
    void modifyIndexAttributes(LindormIndexDescriptor descriptor) throws LindormException;

    /**
     * Deprecated index-descriptor form with a timeout.
     */
    @Deprecated
    void modifyIndexAttributes(LindormIndexDescriptor descriptor, int timeoutMS) throws LindormException;

    /**
     * A build takes the table, the index and a directory string named extraIndexDepositDir.
     */
    void buildIndex(String tableName, String indexName, String extraIndexDepositDir) throws LindormException;

    /**
     * Async build with the same three strings as buildIndex.
     */
    void buildIndexAsync(String tableName, String indexName, String extraIndexDepositDir) throws LindormException;

    /**
     * Cancelling takes the same three strings as starting a build.
     */
    void cancelBuildIndex(String tableName, String indexName, String extraIndexDepositDir) throws LindormException;

    /**
     * A build request bundled into a BuildIndexRequest; this Async form has no blocking
     * counterpart.
     */
    void buildIndexAsync(BuildIndexRequest buildIndexRequest) throws LindormException;

    /**
     * Adds columns to an existing index, given as a ColumnKey list.
     */
    void addIndexColumns(String tableName, String indexName, List<ColumnKey> columnKeys) throws LindormException;

    /**
     * Same as addIndexColumns but with Expression entries in place of ColumnKey.
     */
    void addIndexColumnExpressions(String tableName, String indexName, List<Expression> columnKeys) throws LindormException;

    /**
     * Removes ColumnKey columns from the named index.
     */
    void deleteIndexColumns(String tableName, String indexName, List<ColumnKey> columnKeys) throws LindormException;

    /**
     * Removal in Expression form, matching addIndexColumnExpressions.
     */
    void deleteIndexColumnExpressions(String tableName, String indexName, List<Expression> columnKeys) throws LindormException;

    /**
     * Takes only a user name and names no table, so it applies to the service rather than to one
     * table.
     */
    void doAsUser(String user) throws LindormException;

    /**
     * Registers a TableMetaChangeEventHandler; no method declared here removes a handler.
     */
    void registerTableMetaChangedEventHandler(TableMetaChangeEventHandler eventHandler) throws LindormException;

    /**
     * Deprecated. addIndexColumns takes the same table and index names with a ColumnKey list.
     */
    @Deprecated
    void addSearchIndexColumn(String tableName, String indexName, ColumnKey column) throws LindormException;

    /**
     * Deprecated list form of adding search index columns.
     */
    @Deprecated
    void addSearchIndexColumns(String tableName, String indexName, List<ColumnKey> columns) throws LindormException;

    /**
     * Deprecated. deleteIndexColumns takes the same table, index and ColumnKey shape.
     */
    @Deprecated
    void removeSearchIndexColumn(String tableName, String indexName, ColumnKey column) throws LindormException;

    /**
     * Deprecated list form of removing search index columns.
     */
    @Deprecated
    void removeSearchIndexColumns(String tableName, String indexName, List<ColumnKey> columns) throws LindormException;

    /**
     * Get the meta data of the table.
     *
     * @param tableName the name of the table
     * @return the meta data
     */
    TableMeta getTableMeta(String tableName) throws IOException;

    /**
     * Returns index information as a String, while describeIndex returns a LindormIndexDescriptor.
     */
    String describeIndexInfo(String tableName, String indexName) throws LindormException;

    /**
     * Lists the indexes of one table as an IndexList.
     */
    IndexList listIndexes(String tableName) throws LindormException;

    /**
     * Creates an entity from its descriptor with default options.
     */
    void createEntity(LindormEntityDescriptor entityDescriptor) throws LindormException;

    /**
     * Same as above with CreateEntityOptions.
     */
    void createEntity(LindormEntityDescriptor entityDescriptor, CreateEntityOptions options) throws LindormException;

    /**
     * Entities are addressed by table name and entity name in every entity method.
     */
    LindormEntityDescriptor describeEntity(String tableName, String entityName) throws LindormException;

    /**
     * Lists a table's entities as LindormEntities.
     */
    LindormEntities listEntities(String tableName) throws LindormException;

    /**
     * Plain activation without option or timeout.
     */
    void activateEntity(String tableName, String entityName) throws LindormException;

    /**
     * Activation bounded by the int timeout argument.
     */
    void activateEntity(String tableName, String entityName, int timeout) throws LindormException;

    /**
     * Activation with an ActivateEntityOption.
     */
    void activateEntity(String tableName, String entityName, ActivateEntityOption option) throws LindormException;

    /**
     * The widest activation form, taking both an option and a timeout.
     */
    void activateEntity(String tableName, String entityName, ActivateEntityOption option, int timeout) throws LindormException;

    /**
     * Entity online and offline each come in plain and timeout forms, with no Async form.
     */
    void onlineEntity(String tableName, String entityName) throws LindormException;

    /**
     * Online form taking a timeout.
     */
    void onlineEntity(String tableName, String entityName, int timeout) throws LindormException;

    /**
     * Offline mirrors onlineEntity.
     */
    void offlineEntity(String tableName, String entityName) throws LindormException;

    /**
     * Offline form taking a timeout.
     */
    void offlineEntity(String tableName, String entityName, int timeout) throws LindormException;

    /**
     * Deletion has a single form only, with no timeout or Async variant.
     */
    void deleteEntity(String tableName, String entityName) throws LindormException;

    /**
     * Archiving comes in plain and timeout forms.
     */
    void archiveEntity(String tableName, String entityName) throws LindormException;

    /**
     * Archive form taking a timeout.
     */
    void archiveEntity(String tableName, String entityName, int timeout) throws LindormException;

    /**
     * Reuse comes in plain and timeout forms.
     */
    void reuseEntity(String tableName, String entityName) throws LindormException;

    /**
     * Reuse form taking a timeout.
     */
    void reuseEntity(String tableName, String entityName, int timeout) throws LindormException;

    /**
     * Columnar indexes have their own descriptor and methods, separate from createIndex.
     */
    void createColumnarIndex(LindormColumnarIndexDescriptor descriptor) throws LindormException;

    /**
     * Reads a columnar index back as its descriptor type, by table and index name.
     */
    LindormColumnarIndexDescriptor describeColumnarIndex(String tableName, String indexName) throws LindormException;

    /**
     * Deletes a columnar index with the same name pair; there is no timeout or Async variant.
     */
    void deleteColumnarIndex(String tableName, String indexName) throws LindormException;
}
