package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.WScanner;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ActivateEntityOption;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.CreateEntityOptions;
import com.alibaba.lindorm.client.schema.CreateTableLikeOptions;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormEntities;
import com.alibaba.lindorm.client.schema.LindormEntityDescriptor;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public interface WideColumnService extends Closeable {

    /**
     * get current namespace
     *
     * @return String current namespace
     */
    String getNamespace() throws LindormException;

    /**
     * change namespace
     *
     * @param namespace
     */
    void useNamespace(String namespace);

    /**
     * set the operation rpc timeout
     * @param timeout
     */
    void setOperationTimeout(int timeout);

    /**
     * check existence of specified row by WGet
     *
     * @param tableName  table name
     * @param exist WGet
     * @return true if row exists
     * @throws LindormException
     */
    boolean exists(String tableName, WGet exist) throws LindormException;

    /**
     * check existence of specified row by WGet
     *
     * @param tableName  table name
     * @param exist WGet
     * @throws LindormException
     */
    void existsAsync(String tableName, WGet exist, AsyncCallback<Boolean> callback)  throws LindormException;

    /**
     * check existence of specified row by WGet
     *
     * @param tableName  table name
     * @param exist WGet
     * @return
     * @throws LindormException
     */
    Future<Boolean> existsAsync(String tableName, WGet exist) throws LindormException;


    /**
     * Retrieve result of a row by WGet
     *
     * @param tableName table name
     * @param get       WGet
     * @return WResult
     * @throws LindormException
     */
    WResult get(String tableName, WGet get) throws LindormException;

    /**
     * Retrieve result of a row by WGet
     *
     * @param tableName table name
     * @param get       WGet
     * @throws LindormException
     */
    void getAsync(String tableName, WGet get, AsyncCallback<WResult> callback) throws LindormException;

    /**
     * Retrieve result of a row by WGet
     *
     * @param tableName table name
     * @param get       WGet
     * @return
     * @throws LindormException
     */
    Future<WResult> getAsync(String tableName, WGet get) throws LindormException;

    /**
     * Retrieve multiple rows' results of the tables by specified list of WGet
     *
     * @param tableName  table name
     * @param gets List of WGets
     * @return array of WResult
     * @throws LindormException
     */
    WResult[] batchGet(String tableName, List<WGet> gets) throws LindormException;

    /**
     * Retrieve multiple rows' results of the tables by specified list of WGet
     *
     * @param tableName  table name
     * @param gets List of WGets
     * @throws LindormException
     */
    void batchGetAsync(String tableName, List<WGet> gets, AsyncCallback<WResult[]> callback) throws LindormException;

    /**
     * Retrieve multiple rows' results of the tables by specified list of WGet
     *
     * @param tableName  table name
     * @param gets List of WGets
     * @return
     * @throws LindormException
     */
    Future<WResult[]> batchGetAsync(String tableName, List<WGet> gets) throws LindormException;

    /**
     * Get Scanner for eager scan
     *
     * @param tableName table name
     * @param scan      scan object for the eager scan
     * @return WScanner
     * @throws LindormException
     */
    WScanner getScanner(String tableName, WScan scan) throws LindormException;

    /**
     * Retrieve results of a row by WScan
     *
     * @param tableName table name
     * @param scan      WScan
     * @throws LindormException
     */
    void scanAsync(String tableName, WScan scan, AsyncCallback<List<WResult>> callback) throws LindormException;

    /**
     * Retrieve results of a row by WScan
     *
     * @param tableName table name
     * @param scan      WScan
     * @return
     * @throws LindormException
     */
    Future<List<WResult>> scanAsync(String tableName, WScan scan) throws LindormException;

    /**
     * Insert specified put to the table
     *
     * @param tableName table name
     * @param put       WPut
     * @throws LindormException
     */
    void put(String tableName, WPut put) throws LindormException;

    /**
     * Asynchronous Insert specified put to the table
     *
     * @param tableName table name
     * @param put       WPut
     * @param callback
     * @throws LindormException
     */
    void putAsync(String tableName, WPut put, AsyncCallback<Void> callback) throws LindormException;

    /**
     * Asynchronous Insert specified put to the table
     *
     * @param tableName table name
     * @param put       WPut
     * @return
     * @throws LindormException
     */
    Future<Void> putAsync(String tableName, WPut put) throws LindormException;

    /**
     * batch put to table, maybe wait for return, depend configuration AUTO_FLUSH
     *
     * @param tableName table name
     * @param puts      WPut list
     * @throws LindormException
     */
    void batchPut(String tableName, List<WPut> puts) throws LindormException;

    /**
     * batch put to table, maybe wait for return, depend configuration AUTO_FLUSH
     *
     * @param tableName table name
     * @param puts      WPut list
     * @param results   The parameter is where the result is stored, can not be null. When failure happened in batchPut,
     *                  the corresponding element in results will be a Throwable Object. Note that the results array should
     *                  have the same index as the puts list.
     * @throws LindormException
     */
    void batchPut(String tableName, List<WPut> puts, Object[] results) throws LindormException;

    /**
     * batch put to table
     *
     * @param tableName table name
     * @param puts      WPut list
     * @param callback  AsyncCallback<Void>
     * @throws LindormException
     */
    void batchPutAsync(String tableName, List<WPut> puts, AsyncCallback<Void> callback) throws LindormException;

    /**
     * batch put to table
     *
     * @param tableName table name
     * @param puts      WPut list
     * @return
     * @throws LindormException
     */
    Future<Void> batchPutAsync(String tableName, List<WPut> puts) throws LindormException;

    /**
     * Atomically insert a WPut to a row if the value of the specified
     * qualifier in the column family is equal to the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param value     value to compare with expected value
     * @param put       WPut
     * @return the result of the compare-and-set
     * @throws LindormException
     */
    boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value, WPut put)
            throws LindormException;

    /**
     * Atomically insert a WPut to a row if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param put       WPut
     * @return the result of the compare-and-set
     * @throws LindormException
     */
    boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp, byte[] value, WPut put)
            throws LindormException;

    /**
     * Atomically insert a WPut to a row if the value of the specified
     * qualifier in the column family is equal to the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param value     value to compare with expected value
     * @param put       WPut
     * @param callback  AsyncCallback<Boolean>
     * @throws LindormException
     */
    void checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                          byte[] value, WPut put, AsyncCallback<Boolean> callback) throws LindormException;

    /**
     * Atomically insert a WPut to a row if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param put       WPut
     * @param callback  AsyncCallback<Boolean>
     * @throws LindormException
     */
    void checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                          byte[] value, WPut put, AsyncCallback<Boolean> callback) throws LindormException;

    /**
     * Atomically insert a WPut to a row if the value of the specified
     * qualifier in the column family is equal to the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param value     value to compare with expected value
     * @param put       WPut
     * @return
     * @throws LindormException
     */
    Future<Boolean> checkAndPutAsync(String tableName, byte[] row, byte[] family,
                                     byte[] qualifier, byte[] value, WPut put) throws LindormException;

    /**
     * Atomically insert a WPut to a row if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param put       WPut
     * @return
     * @throws LindormException
     */
    Future<Boolean> checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                     WCompareFilter.CompareOp compareOp, byte[] value, WPut put) throws LindormException;

    /**
     * Delete the the cells specified by delete
     *
     * @param tableName table name
     * @param delete    WDelete
     * @throws LindormException
     */
    void delete(String tableName, WDelete delete) throws LindormException;

    /**
     * Asynchronous Delete the the cells specified by delete
     *
     * @param tableName table name
     * @param delete    WDelete
     * @param callback  AsyncCallback<Void>
     * @throws LindormException
     */
    void deleteAsync(String tableName, WDelete delete, AsyncCallback<Void> callback) throws LindormException;

    /**
     * Asynchronous Delete the the cells specified by delete
     *
     * @param tableName table name
     * @param delete    WDelete
     * @return
     * @throws LindormException
     */
    Future<Void> deleteAsync(String tableName, WDelete delete) throws LindormException;

    /**
     * batch delete
     *
     * @param tableName table name
     * @param deletes   WDelete
     * @throws LindormException
     */
    void batchDelete(String tableName, List<WDelete> deletes) throws LindormException;

    /**
     * Asynchronous batch Delete the the cells specified by deletes
     *
     * @param tableName table name
     * @param deletes   WDelete
     * @param callback  AsyncCallback<Void>
     * @throws LindormException
     */
    void batchDeleteAsync(String tableName, List<WDelete> deletes, AsyncCallback<Void> callback) throws LindormException;

    /**
     * Asynchronous batch Delete the the cells specified by deletes
     *
     * @param tableName table name
     * @param deletes   WDelete
     * @return
     * @throws LindormException
     */
    Future<Void> batchDeleteAsync(String tableName, List<WDelete> deletes) throws LindormException;

    /**
     * Atomically delete the the cells specified by delete if the value of the specified
     * qualifier in the column family is equal to the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param value     value to compare with expected value
     * @param delete    WDelete
     * @return the result of the compare-and-set
     * @throws LindormException
     */
    boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
                           byte[] value, WDelete delete) throws LindormException;

    /**
     * Atomically delete the the cells specified by delete if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param delete    WDelete
     * @return the result of the compare-and-set
     * @throws LindormException
     */
    boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
                           WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete) throws LindormException;

    /**
     * Atomically delete the the cells specified by delete if the value of the specified
     * qualifier in the column family is equal to the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param value     value to compare with expected value
     * @param delete    WDelete
     * @param callback  AsyncCallback<Boolean>
     * @throws LindormException
     */
    void checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                             byte[] value, WDelete delete, AsyncCallback<Boolean> callback) throws LindormException;

    /**
     * Atomically delete the the cells specified by delete if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param delete    WDelete
     * @param callback  AsyncCallback<Boolean>
     * @throws LindormException
     */
    void checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                             WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete, AsyncCallback<Boolean> callback) throws LindormException;

    /**
     * Atomically delete the the cells specified by delete if the value of the specified
     * qualifier in the column family is equal to the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param value     value to compare with expected value
     * @param delete    WDelete
     * @return
     * @throws LindormException
     */
    Future<Boolean> checkAndDeleteAsync(String tableName, byte[] row, byte[] family,
                                        byte[] qualifier, byte[] value, WDelete delete) throws LindormException;

    /**
     * Atomically delete the the cells specified by delete if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param delete    WDelete
     * @return
     * @throws LindormException
     */
    Future<Boolean> checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                        WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete) throws LindormException;

    /**
     * Atomically apply the row mutations if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param mutations WRowMutations
     * @return the result of the compare-and-set
     * @throws LindormException
     */
    boolean checkAndMutate(String tableName, byte[] row, byte[] family, byte[] qualifier,
                           WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations mutations) throws LindormException;

    /**
     * Atomically apply the row mutations if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param mutations WRowMutations
     * @param callback  AsyncCallback<Boolean>
     * @throws LindormException
     */
    void checkAndMutateAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                             WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations mutations,
                             AsyncCallback<Boolean> callback) throws LindormException;

    /**
     * Atomically apply the row mutations if the value of the specified
     * qualifier in the column family satisfies compare operation and
     * the expected value
     *
     * @param tableName table name
     * @param row       row
     * @param family    column family
     * @param qualifier qualifier
     * @param compareOp compare
     * @param value     value to compare with expected value
     * @param mutations WRowMutations
     * @return
     * @throws LindormException
     */
    Future<Boolean> checkAndMutateAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                        WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations mutations) throws LindormException;

    /**
     * Append values to one or more columns within a single row
     *
     * @param tableName table name
     * @param append    WAppend
     * @return WResult
     * @throws LindormException
     */
    WResult append(String tableName, WAppend append) throws LindormException;

    /**
     * Append values to one or more columns within a single row
     *
     * @param tableName table name
     * @param append    WAppend
     * @param callback  AsyncCallback<WResult>
     * @throws LindormException
     */
    void appendAsync(String tableName, WAppend append, AsyncCallback<WResult> callback) throws LindormException;

    /**
     * Append values to one or more columns within a single row
     *
     * @param tableName table name
     * @param append    WAppend
     * @return
     * @throws LindormException
     */
    Future<WResult> appendAsync(String tableName, WAppend append) throws LindormException;

    /**
     * batch append values to one or more columns within a single row
     *
     * @param tableName table name
     * @param appends   WAppend list
     * @return
     * @throws LindormException
     */
    WResult[] batchAppend(String tableName, List<WAppend> appends) throws LindormException;

    /**
     * Asynchronously append values to one or more columns within a single row
     *
     * @param tableName table name
     * @param appends   WAppend list
     * @param callback  AsyncCallback<WResult[]>
     * @throws LindormException
     */
    void batchAppendAsync(String tableName, List<WAppend> appends, AsyncCallback<WResult[]> callback) throws LindormException;

    /**
     * Asynchronously append values to one or more columns within a single row
     *
     * @param tableName table name
     * @param appends   WAppend list
     * @return
     * @throws LindormException
     */
    Future<WResult[]> batchAppendAsync(String tableName, List<WAppend> appends) throws LindormException;

    /**
     * Increments one or more columns within a single row
     *
     * @param tableName table name
     * @param increment WIncrement
     * @return WResult
     * @throws LindormException
     */
    WResult increment(String tableName, WIncrement increment) throws LindormException;

    /**
     * Asynchronously increments one or more columns within a single row
     *
     * @param tableName table name
     * @param increment WIncrement
     * @param callback  AsyncCallback<WResult>
     * @throws LindormException
     */
    void incrementAsync(String tableName, WIncrement increment, AsyncCallback<WResult> callback) throws LindormException;

    /**
     * Asynchronously increments one or more columns within a single row
     *
     * @param tableName table name
     * @param increment WIncrement
     * @return
     * @throws LindormException
     */
    Future<WResult> incrementAsync(String tableName, WIncrement increment) throws LindormException;

    /**
     * Increments one or more columns within a single row
     *
     * @param tableName  table name
     * @param increments WIncrement list
     * @return WResult[]
     * @throws LindormException
     */
    WResult[] batchIncrement(String tableName, List<WIncrement> increments) throws LindormException;

    /**
     * Asynchronously increments one or more columns within a single row
     *
     * @param tableName  table name
     * @param increments WIncrement list
     * @param callback   AsyncCallback<WResult[]>
     * @throws LindormException
     */
    void batchIncrementAsync(String tableName, List<WIncrement> increments, AsyncCallback<WResult[]> callback) throws LindormException;

    /**
     * Asynchronously increments one or more columns within a single row
     *
     * @param tableName  table name
     * @param increments WIncrement list
     * @return
     * @throws LindormException
     */
    Future<WResult[]> batchIncrementAsync(String tableName, List<WIncrement> increments) throws LindormException;

    /**
     * Loads the route information of the table in advance.
     *
     * @param tableName
     * @throws LindormException
     */
    void prefetchRouteCache(String tableName) throws LindormException;

    /**
     * list all tables
     *
     * @return table names
     * @throws LindormException
     */
    List<String> listTables() throws LindormException;

    /**
     * list tables
     *
     * @return table names
     * @throws LindormException
     */
    List<String> listTables(TableCategory tableCategory) throws LindormException;

    /**
     * create table with a wide column descriptor
     *
     * @param tableDescriptor
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor) throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param startKey
     * @param endKey
     * @param numRegions
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, byte[] startKey, byte[] endKey,
                     int numRegions)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param startKey
     * @param endKey
     * @param numRegions
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, Object startKey, Object endKey,
                     int numRegions)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param startKey
     * @param endKey
     * @param numRegions
     * @param timeout
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, Object startKey, Object endKey,
                     int numRegions, int timeout)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param startKey
     * @param endKey
     * @param numRegions
     * @param timeout
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, byte[] startKey, byte[] endKey,
                     int numRegions, int timeout)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param splitkeys
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, List<Object> splitkeys)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param splitkeys
     * @param timeout
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, List<Object> splitkeys, int timeout)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param splitkeys
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, byte[][] splitkeys)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param splitkeys
     * @param timeout
     * @throws LindormException
     */
    void createTable(final LindormTableDescriptor tableDescriptor, byte[][] splitkeys, int timeout)
            throws LindormException;

    /**
     * create table with descriptor and splitkeys
     *
     * @param tableDescriptor
     * @param splitkeys
     * @throws LindormException
     */
    void createTableAsync(final LindormTableDescriptor tableDescriptor, final byte[][] splitkeys) throws LindormException;


    /**
     * 根据模版表创建出一张新的空表
     *
     * @param tableName         新表名
     * @param templateTableName 模版表
     * @throws LindormException
     */
    void createTableLike(String tableName, String templateTableName) throws LindormException;

    /**
     * 根据模版表创建出一张新的空表
     *
     * @param tableName         新表名
     * @param templateTableName 模版表
     * @throws LindormException
     */
    void createTableLike(String tableName, String templateTableName, CreateTableLikeOptions options) throws LindormException;

    /**
     * delete non-meta table
     *
     * @param tableName
     * @throws LindormException
     */
    void deleteTable(String tableName) throws LindormException;

    /**
     * online non-meta table
     *
     * @param tableName
     * @throws LindormException
     */
    void onlineTable(String tableName) throws LindormException;

    /**
     * online non-meta table
     *
     * @param tableName
     * @param timeout
     * @throws LindormException
     */
    void onlineTable(String tableName, int timeout) throws LindormException;

    /**
     * online non-meta table
     *
     * @param tableName
     * @throws LindormException
     */
    void onlineTableAsync(String tableName) throws LindormException;

    /**
     * offline non-meta table
     *
     * @param tableName
     * @throws LindormException
     */
    void offlineTable(String tableName) throws LindormException;

    /**
     * offline non-meta table
     *
     * @param tableName
     * @param timeout
     * @throws LindormException
     */
    void offlineTable(String tableName, int timeout) throws LindormException;

    /**
     * offline non-meta table
     *
     * @param tableName
     * @throws LindormException
     */
    void offlineTableAsync(String tableName) throws LindormException;
    /**
     * offline non-meta table
     *
     * @param tableName
     * @param disableReplication true if wish ignore replication between primary and secondary table
     * @throws LindormException
     */
    void offlineTableAsync(String tableName, boolean disableReplication) throws LindormException;

    /**
     * truncate non-meta table
     *
     * @param tableName
     * @throws LindormException
     */
    void truncateTable(String tableName) throws LindormException;

    /**
     * truncate non-meta table
     *
     * @param tableName
     * @param preserveSplits
     * @throws LindormException
     */
    void truncateTable(String tableName, boolean preserveSplits) throws LindormException;

    /**
     * truncate non-meta table
     *
     * @param tableName
     * @param timeout
     * @throws LindormException
     */
    void truncateTable(String tableName, int timeout) throws LindormException;

    /**
     * truncate non-meta table
     *
     * @param tableName
     * @param preserveSplits
     * @param timeout
     * @throws LindormException
     */
    void truncateTable(String tableName, boolean preserveSplits, int timeout) throws LindormException;

    /**
     * truncate non-meta table
     *
     * @param tableName
     * @throws LindormException
     */
    void truncateTableAsync(String tableName) throws LindormException;

    /**
     * truncate non-meta table
     *
     * @param tableName
     * @param preserveSplits
     * @throws LindormException
     */
    void truncateTableAsync(String tableName, boolean preserveSplits) throws LindormException;

    LindormTableDescriptor describeTable(String tableName) throws LindormException;

    LindormTableDescriptor describeTableFromCache(String tableName);

    void modifyTableAttributes(String tableName, List<LindormAttribute> attributeList)
            throws LindormException;

    void modifyTableAttributes(String tableName, List<LindormAttribute> attributeList, int timeout)
            throws LindormException;

    void modifyTableAttributesAsync(String tableName, List<LindormAttribute> attributeList)
            throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableName
     * @param familyAttributeList
     * @throws LindormException
     */
    void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> familyAttributeList)
            throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableName
     * @param familyAttributeList
     * @param timeout
     * @throws LindormException
     */
    void modifyFamilyAttributes(String tableName, List<LindormFamilyAttributes> familyAttributeList, int timeout) throws LindormException;

    /**
     * Async Add or modify an cf's attribute
     *
     * @param tableName
     * @param familyAttributeList
     */
    void modifyFamilyAttributesAsync(String tableName, List<LindormFamilyAttributes> familyAttributeList) throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableName
     * @param familyAttributes
     * @throws LindormException
     */
    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor familyAttributes)
            throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableName
     * @param familyAttributes
     * @throws LindormException
     */
    @Deprecated
    void modifyFamilyAttributes(String tableName, ColumnFamilyDescriptor familyAttributes, int timeout)
            throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableName
     * @param familyAttributes
     * @throws LindormException
     */
    @Deprecated
    void modifyFamilyAttributesAsync(String tableName, ColumnFamilyDescriptor familyAttributes)
            throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableDescriptor
     * @throws LindormException
     */
    @Deprecated
    void modifyTableAttributes(LindormTableDescriptor tableDescriptor) throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableDescriptor
     * @throws LindormException
     */
    @Deprecated
    void modifyTableAttributes(LindormTableDescriptor tableDescriptor, int timeout) throws LindormException;

    /**
     * Add or modify an cf's attribute
     *
     * @param tableDescriptor
     * @throws LindormException
     */
    @Deprecated
    void modifyTableAttributesAsync(LindormTableDescriptor tableDescriptor) throws LindormException;

    /**
     * add or modify column info
     *
     * @param tableName
     * @param column
     * @throws LindormException
     */
    void addOrModifyWildCardColumnMapping(String tableName, ColumnSchema column) throws LindormException;

    /**
     * add or modify column info
     *
     * @param tableName
     * @param column
     * @throws LindormException
     */
    void addOrModifyColumnMapping(String tableName, ColumnSchema column) throws LindormException;

    /**
     * add or modify column info
     *
     * @param tableName
     * @param column
     * @throws LindormException
     */
    void addOrModifyColumnMapping(String tableName, ColumnSchema column, int timeout) throws LindormException;

    /**
     * add or modify column info asynchronous
     *
     * @param tableName
     * @param column
     * @throws LindormException
     */
    void addOrModifyColumnMappingAsync(String tableName, ColumnSchema column) throws LindormException;

    /**
     * @param tableName
     * @param columnList
     * @throws LindormException
     */
    void addOrModifyColumnMapping(String tableName, List<ColumnSchema> columnList) throws LindormException;

    /**
     * @param tableName
     * @param columnList
     * @param timeout
     * @throws LindormException
     */
    void addOrModifyColumnMapping(String tableName, List<ColumnSchema> columnList, int timeout) throws LindormException;

    /**
     * @param tableName
     * @param columnList
     * @throws LindormException
     */
    void addOrModifyColumnMappingAsync(String tableName, List<ColumnSchema> columnList, boolean async) throws LindormException;

    /**
     * @param tableName
     * @param key
     * @throws LindormException
     */
    void deleteColumnMapping(String tableName, ColumnKey key) throws LindormException;

    /**
     * @param tableName
     * @param key
     * @param timeout
     * @throws LindormException
     */
    void deleteColumnMapping(String tableName, ColumnKey key, int timeout) throws LindormException;

    /**
     * @param tableName
     * @param key
     * @throws LindormException
     */
    void deleteColumnMappingAsync(String tableName, ColumnKey key) throws LindormException;

    /**
     * delete column
     *
     * @param tableName
     * @param deleteKey
     * @throws LindormException
     */
    void deleteColumnMapping(String tableName, List<ColumnKey> deleteKey) throws LindormException;

    /**
     * delete column
     *
     * @param tableName
     * @param deleteKey
     * @param timeout
     * @throws LindormException
     */
    void deleteColumnMapping(String tableName, List<ColumnKey> deleteKey, int timeout) throws LindormException;

    /**
     * delete column
     *
     * @param tableName
     * @param deleteKey
     * @throws LindormException
     */
    void deleteColumnMappingAsync(String tableName, List<ColumnKey> deleteKey) throws LindormException;

    /**
     * @param tableName
     * @return
     * @throws LindormException
     */
    boolean isCreateSuccess(String tableName) throws LindormException;

    /**
     * @param tableName
     * @return
     * @throws LindormException
     */
    boolean isTruncateSuccess(String tableName) throws LindormException;

    boolean isOnlineSuccess(String tableName) throws LindormException;

    boolean isOfflineSuccess(String tableName) throws LindormException;

    boolean isModifySuccess(String tableName) throws LindormException;

    boolean isTableOffline(String tableName) throws LindormException;

    boolean isTableOnline(String tableName) throws LindormException;

    TableState getTableState(String tableName) throws LindormException;

    void setAutoFlush(String tableName, boolean autoFlush);

    void setAutoFlush(String tableName, boolean autoFlush, boolean clearBufferOnFail);

    void setWriteBufferSize(String tableName, int writeBufferSize);

    boolean getClearBufferOnFailure(String tableName);

    boolean getAutoFlush(String tableName);

    int getWriteBufferSize(String tableName);

    void flushCommits(String tableName) throws LindormException;

    /**
     * Gets the starting row key for every region in the currently open table.
     * <p>
     * This is mainly useful for the MapReduce integration.
     *
     * @return Array of region starting row keys
     * @throws IOException if a remote or network exception occurs
     * @deprecated Do not use this method. It is a leaking implementation detail.
     */
    @Deprecated
    byte[][] getStartKeys(String tableName) throws IOException;

    /**
     * Gets the starting row key for every region in the currently open table.
     * <p>
     * This is mainly useful for the MapReduce integration.
     *
     * @return Array of region starting row keys
     * @throws IOException if a remote or network exception occurs
     */
    byte[][] getStartKeys(String tableName, boolean forceRefresh) throws IOException;

    /**
     * Gets the ending row key for every region in the currently open table.
     * <p>
     * This is mainly useful for the MapReduce integration.
     *
     * @return Array of region ending row keys
     * @throws IOException if a remote or network exception occurs
     * @deprecated This is a leaking implementation detail.
     */
    @Deprecated
    byte[][] getEndKeys(String tableName) throws IOException;

    /**
     * Gets the ending row key for every region in the currently open table.
     * <p>
     * This is mainly useful for the MapReduce integration.
     *
     * @return Array of region ending row keys
     * @throws IOException if a remote or network exception occurs
     */
    byte[][] getEndKeys(String tableName, boolean forceRefresh) throws IOException;

    /**
     * Gets the starting and ending row keys for every region in the currently open table.
     * <p>
     * This is mainly useful for the MapReduce integration.
     *
     * @return Pair of arrays of region starting and ending row keys
     * @throws LindormException if a remote or network exception occurs
     * @deprecated This is a leaking implementation detail.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    Pair<byte[][], byte[][]> getStartEndKeys(String tableName) throws LindormException;

    /**
     * Gets the starting and ending row keys for every region in the currently open table.
     * <p>
     * This is mainly useful for the MapReduce integration.
     *
     * @return Pair of arrays of region starting and ending row keys
     * @throws LindormException if a remote or network exception occurs
     */
    Pair<byte[][], byte[][]> getStartEndKeys(String tableName, boolean forceRefresh) throws LindormException;

    void addFamily(String tableName, ColumnFamilyDescriptor family) throws LindormException;

    void addFamily(String tableName, ColumnFamilyDescriptor family, int timeout) throws LindormException;

    void addFamilyAsync(String tableName, ColumnFamilyDescriptor family) throws LindormException;

    void deleteFamily(String tableName, String family) throws LindormException;

    void deleteFamily(String tableName, String family, int timeout) throws LindormException;

    void deleteFamilyAsync(String tableName, String family) throws LindormException;

    /**
     * add an external index to the table
     *
     * @param tableName     table name
     * @param indexName     index name
     * @param indexType     index type
     * @param builderType   row formatter type for building index
     * @param mappings      which column will build index and the column type
     * @throws IOException
     */
    void addExternalIndex(String tableName, String indexName,
                          ExternalIndexType indexType,
                          ExternalIndexRowFormatterType builderType,
                          List<ExternalIndexField> mappings) throws IOException;

    void addExternalIndex(String tableName, String indexName,
                          ExternalIndexType indexType,
                          ExternalIndexRowFormatterType builderType,
                          ExternalIndexField... mappings) throws IOException;

    /**
     * alter an exist external index
     *
     * @param tableName
     * @param indexConfig the new configuration of external index
     * @throws IOException
     */
    void alterExternalIndex(String tableName, ExternalIndexConfig indexConfig) throws IOException;

    /**
     * add an external index with the given configuration
     *
     * @param tableName table name
     * @param indexConfig the configuration of external index
     * @param mappings which column will build index and the column type
     * @throws IOException
     */
    void addExternalIndex(String tableName, ExternalIndexConfig indexConfig, List<ExternalIndexField> mappings) throws IOException;

    void addExternalIndex(String tableName, ExternalIndexConfig indexConfig, ExternalIndexField... mappings) throws IOException;

    /**
     * add columns to the external index of the table
     *
     * @param tableName
     * @param mappings  which column will build index and the column type
     * @throws IOException
     */
    void addExternalIndex(String tableName, List<ExternalIndexField> mappings) throws IOException;

    void addExternalIndex(String tableName, ExternalIndexField... mappings) throws IOException;

    /**
     * alter an exist external index
     *
     * @param tableName
     * @param indexConfig the new configuration of external index
     * @throws IOException
     */
    void alterExternalIndex(String tableName, String indexConfig) throws IOException;

    /**
     * describe an exist external index and return the config of external index.
     *
     * @param tableName
     * @return
     * @throws IOException
     */
    String describeExternalIndex(String tableName) throws IOException;

    /**
     * remove external indexes of the table.
     *
     * @param tableName
     * @param indexNames
     * @throws IOException
     */
    void removeExternalIndex(String tableName, List<String> indexNames) throws IOException;

    void removeExternalIndex(String tableName, String... indexNames) throws IOException;

    void buildExternalIndex(String tableName) throws IOException;

    void cancelBuildExternalIndex(String tableName) throws IOException;

    /**
     * set user identity for security verification
     *
     * @param user
     * @throws LindormException
     */
    void doAsUser(String user) throws LindormException;

    /**
     * register handler for listening table meta restoration events
     *
     * @param handler
     * @throws LindormException
     */
    void registerTableMetaChangedEventHandler(TableMetaChangeEventHandler handler) throws LindormException;

    /**
     * get user identity that this connection is based on
     *
     * @return
     * @throws LindormException
     */
    String getDoAsUser() throws LindormException;

    void checkOpen() throws LindormException;

    //==============================================================================
    // Entity manipulations
    //==============================================================================

    /**
     * Create a new entity with specified descriptor.
     *
     * @param descriptor the descriptor of the entity.
     */
    void createEntity(final LindormEntityDescriptor descriptor) throws LindormException;

    /**
     * Create a new entity with specified descriptor.
     *
     * @param descriptor the descriptor of the entity.
     * @param options    the options for creating entity
     */
    void createEntity(final LindormEntityDescriptor descriptor, final CreateEntityOptions options) throws LindormException;

    /**
     * Get the entity by namespace and entity name.
     *
     * @param namespace  the namespace.
     * @param entityName the entity name.
     * @return descriptor of the entity specified by namespace and entity name.
     */
    LindormEntityDescriptor describeEntity(final String namespace, final String entityName) throws LindormException;

    /**
     * List entities by namespace.
     *
     * @param namespace the namespace of entities.
     * @return entities belong to the specified namespace.
     */
    LindormEntities listEntities(final String namespace) throws LindormException;

    /**
     * Activate the specified entity.
     *
     * @param namespace  the namespace.
     * @param entityName the name of the entity to activate.
     */
    void activateEntity(final String namespace, final String entityName) throws LindormException;

    /**
     * Activate the specified entity.
     *
     * @param namespace  the namespace.
     * @param entityName the name of the entity to activate.
     */
    void activateEntity(final String namespace, final String entityName, final int timeout) throws LindormException;

    /**
     * Activate the specified entity.
     *
     * @param namespace  the namespace.
     * @param entityName the name of the entity to activate.
     * @param option     the activate entity option.
     */
    void activateEntity(final String namespace, final String entityName,
                        final ActivateEntityOption option) throws LindormException;

    /**
     * Activate the specified entity.
     *
     * @param namespace  the namespace.
     * @param entityName the name of the entity to activate.
     * @param option     the activate entity option.
     */
    void activateEntity(final String namespace, final String entityName,
                        final ActivateEntityOption option, final int timeout) throws LindormException;

    /**
     * Let entity online.
     *
     * @param namespace  the name space.
     * @param entityName the name of the entity to online.
     * @throws LindormException
     */
    void onlineEntity(final String namespace, final String entityName) throws LindormException;

    /**
     * @param namespace  the name space.
     * @param entityName the name of the entity to online.
     * @param timeout    time to wait.
     * @throws LindormException
     */
    void onlineEntity(final String namespace, final String entityName, final int timeout) throws LindormException;

    /**
     * Let entity offline.
     *
     * @param namespace  the name space of the entity to offline.
     * @param entityName the name of the entity to offline.
     */
    void offlineEntity(final String namespace, final String entityName) throws LindormException;

    /**
     * Let entity offline.
     *
     * @param namespace  the name space of the entity to offline.
     * @param entityName the name of the entity to offline.
     * @param timeout    The maximum time to wait.
     */
    void offlineEntity(String namespace, String entityName, int timeout) throws LindormException;

    /**
     * Delete the specified entity.
     *
     * @param namespace  the namespace of the entity to delete.
     * @param entityName the name of the entity to delete.
     * @throws LindormException
     */
    void deleteEntity(String namespace, String entityName) throws LindormException;

    /**
     * Let entity archive.
     *
     * @param namespace  the name space.
     * @param entityName the name of the entity to archive.
     * @throws LindormException
     */
    void archiveEntity(String namespace, String entityName) throws LindormException;

    /**
     * @param namespace  the name space.
     * @param entityName the name of the entity to archive.
     * @param timeout    time to wait.
     * @throws LindormException
     */
    void archiveEntity(String namespace, String entityName, int timeout) throws LindormException;

    /**
     * Let entity release from archive.
     *
     * @param namespace  the name space.
     * @param entityName the name of the entity to release.
     * @throws LindormException
     */
    void reuseEntity(String namespace, String entityName) throws LindormException;

    /**
     * @param namespace  the name space.
     * @param entityName the name of the entity to release.
     * @param timeout    time to wait.
     * @throws LindormException
     */
    void reuseEntity(String namespace, String entityName, int timeout) throws LindormException;

    /**
     * @param namespace       namespace  the name space.
     * @param entityName      the entity name to create snapshot for.
     * @param snapshotName    the name of the snapshot.
     * @param snapshotCatalog target dir for backup.
     * @throws LindormException
     */
    void snapshotAsync(String namespace, String entityName, String snapshotName, String snapshotCatalog) throws LindormException;

    /**
     * @param descriptor
     * @throws LindormException
     */
    void snapshotAsync(String entityName, LindormSnapshotDescriptor descriptor) throws LindormException;

    /**
     * @param descriptor
     * @throws LindormException
     */
    void snapshot(String entityName, LindormSnapshotDescriptor descriptor) throws LindormException;

    /**
     * Create a snapshot for an entity.
     *
     * @param namespace       namespace  the name space.
     * @param entityName      the entity name to create snapshot for.
     * @param snapshotName    the name of the snapshot.
     * @param snapshotCatalog target dir for backup.
     * @throws LindormException
     */
    void snapshot(String namespace, String entityName, String snapshotName, String snapshotCatalog) throws LindormException;

    /**
     * Check if the snapshot is done.
     */
    boolean isSnapshotDone(String namespace, String snapshotName, String snapshotCatalog,
                           String entityName) throws IOException;

    /**
     * Lists descriptors of snapshots of the specified entity which match the specified regex.
     */
    List<LindormSnapshotDescriptor> listTableSnapshots(String namespace, String entityName, String regex) throws IOException;

    /**
     * Deletes existing snapshot.
     */
    void deleteSnapshot(String namespace, String snapshotName) throws IOException;

    /**
     * Deletes existing snapshots of the entity which match the specified regex.
     */
    void deleteTableSnapshots(String namespace, String entityName, String regex) throws IOException;

    /**
     * Restore the specified snapshot.
     *
     * @param namespace    the name space of snapshot.
     * @param snapshotName the name of snapshot.
     */
    void restoreSnapshot(String namespace, String snapshotName) throws IOException;

    /**
     * Clone the specified snapshot into the target namespace and entity.
     */
    void cloneSnapshot(String namespace, String snapshotName, String targetNamespace, String targetEntityName) throws IOException;


}
