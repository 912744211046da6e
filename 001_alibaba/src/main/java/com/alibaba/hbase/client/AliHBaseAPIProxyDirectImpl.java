/*
 * Adapts HBase client admin and table calls onto Lindorm's wide-column, table, admin and system
 * services, all obtained from the factory. Table-level admin calls look up the service for the
 * given table's namespace on each call. Row-level calls reuse the wideColumnService and bare table
 * name fixed in the constructor from myTableName; these are get, put, delete, scan, batch,
 * conditional mutations and external indexes. Most methods convert HBase objects to Lindorm W*
 * objects through ElementConvertor, call the service, convert the answer back, and pass
 * IOExceptions through toHBaseIOException. Maintenance and snapshot calls repeat their request for
 * each IDC the connection reports, batches are split by action type and reassembled by position,
 * and index creation blocks until the new index is active.
 */
package com.alibaba.hbase.client;

import com.alibaba.hbase.exception.BatchExceptions;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.LindormTableInfo;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.EmptyResult;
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
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableInfoOptions;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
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
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.protobuf.generated.AggregateProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseAPIProxyDirectImpl implements AliHBaseAPIProxy {

    private static final Logger LOG = LoggerFactory.getLogger(AliHBaseAPIProxyDirectImpl.class);
    /**
     * Read in the constructor from hbase.hbaseue.phoenix.enabled, default false. When true,
     * createTable moves "SYSTEM."-prefixed tables into the SYSTEM namespace and gives
     * SYSTEM-namespace tables strong consistency.
     */
    private boolean inPhoenixOnLindorm = false;
    /**
     * Starts true and is cleared at most once, the first time a batch append or batch increment
     * fails with a NoSuchMethodException message. After that, every batch append or increment on
     * this instance goes straight to one call per action.
     */
    private boolean isSupportBatchAppendIncrement = true;

    protected AliHBaseDirectImplFactory factory;
    /**
     * May be null. In that case wideColumnService and tableNameWithoutNamespace stay null, so only
     * the methods that take their own TableName or namespace can work on such an instance.
     */
    protected TableName myTableName;
    /**
     * Used by Scanner when a Scan carries no positive caching value. It is capped at 1000 in the
     * constructor.
     */
    protected int defaultScannerCaching;
    /**
     * The service for myTableName's namespace, fixed at construction. Every row-level call on this
     * instance goes through it, together with tableNameWithoutNamespace.
     */
    protected WideColumnService wideColumnService;
    protected String tableNameWithoutNamespace;
    /**
     * From hbase.client.merge.enabled, default true. When false, mergeRegions returns without
     * sending anything.
     */
    private boolean isMergeEnabled = false;

    public AliHBaseAPIProxyDirectImpl(AliHBaseDirectImplFactory factory, TableName tn) throws IOException {
        this.factory = factory;
        this.myTableName = tn;
        // Only the upper bound is enforced. For example, a configured 5000 becomes 1000 and 200
        // stays 200. A configured zero or negative value is kept as is, and Scanner would then
        // apply that same value to scans with no caching.
        this.defaultScannerCaching = factory.getConf().getInt("hbase.client.scanner.caching", 1000);
        if (this.defaultScannerCaching > 1000) {
            this.defaultScannerCaching = 1000;
        }

        if (myTableName != null) {
            // The namespace service is resolved once here. Changing the factory's services later
            // does not affect this instance's row-level calls.
            this.wideColumnService = factory.getWideColumnService(myTableName.getNamespaceAsString());
            tableNameWithoutNamespace = myTableName.getQualifierAsString();
        }

        this.isMergeEnabled = factory.getConf().getBoolean("hbase.client.merge.enabled", true);
        this.inPhoenixOnLindorm = factory.getConf().getBoolean("hbase.hbaseue.phoenix.enabled", false);
    }

    /**
     * Returns the factory's table service for the namespace without any error conversion.
     */
    public TableService getTableService(String namesapce) throws IOException {
        return factory.getTableServiceService(namesapce);
    }

    @Override
    public boolean tableExists(TableName tableName) throws IOException {
        try {
            // Any state other than TABLE_NOT_EXIST counts as existing, including tables that are
            // offline.
            return !TableState.TABLE_NOT_EXIST.equals(factory.getWideColumnService(tableName.getNamespaceAsString())
                            .getTableState(tableName.getQualifierAsString()));
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public List<TableDescriptor> listTableDescriptors() throws IOException {
        try {
            // Costs one listing request plus, for each table, the two server calls made by
            // getDescriptor. A failure on any single table aborts the whole listing.
            TableName[] tableNames = listTableNames();
            List<TableDescriptor> tableDescriptors = new ArrayList<>();
            for (TableName tableName : tableNames) {
                TableDescriptor tableDescriptor = getDescriptor(tableName);
                tableDescriptors.add(tableDescriptor);
            }
            return tableDescriptors;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public TableName[] listTableNames() throws IOException {
        try {
            // An empty prefix matches every table name, so this lists tables across all
            // namespaces. Each returned name is parsed into namespace and qualifier by
            // toHBaseTableName.
            List<String> tables = factory.getAdminService().listTableNamesByPrefix("");
            TableName[] tableNames = new TableName[tables.size()];
            for (int i = 0; i < tables.size(); i++) {
                tableNames[i] = ElementConvertor.toHBaseTableName(tables.get(i));
            }
            return tableNames;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public HTableDescriptor getDescriptor(TableName tableName) throws IOException {
        try {
            // Two server calls are made. The schema comes from describeTable, and the size comes
            // from getLindormTableInfo with store-file sizes requested.
            LindormTableDescriptor lindormTableDescriptor = factory.getWideColumnService(tableName.getNamespaceAsString())
                    .describeTable(tableName.getQualifierAsString());

            LindormTableInfoOptions tableInfoOptions = new LindormTableInfoOptions(tableName.getNamespaceAsString(), tableName.getQualifierAsString());
            tableInfoOptions.setTableSizeOption(LindormTableInfoOptions.TableSizeOption.GET_STORE_FILE_SIZE);
            LindormTableInfo lindormTableInfo = factory.getSystemService().getLindormTableInfo(tableInfoOptions);

            HTableDescriptor hTableDescriptor = ElementConvertor.toHbaseTableDescriptor(tableName.getNamespaceAsString(), lindormTableDescriptor);
            // The size is added as a decimal string under the key TABLE_SIZE on top of what
            // toHbaseTableDescriptor produced. It is a snapshot taken at call time.
            return hTableDescriptor.setValue("TABLE_SIZE", String.valueOf(lindormTableInfo.getTableSize()));
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public TableName[] listTableNamesByNamespace(String name) throws IOException {
        try {
            // The service returns bare names, so each one is paired with the requested namespace.
            // For example, namespace "ns" and table "t1" give ns:t1.
            List<String> tables = factory.getWideColumnService(name).listTables();
            TableName[] tableNames = new TableName[tables.size()];
            for (int i = 0; i < tables.size(); i++) {
                tableNames[i] = TableName.valueOf(name, tables.get(i));
            }
            return tableNames;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public List<TableDescriptor> listTableDescriptorsByNamespace(byte[] name) throws IOException {
        try {
            // The namespace bytes are decoded with Bytes.toString before listing. As with
            // listTableDescriptors, each table then costs two more server calls.
            TableName[] tableNames = listTableNamesByNamespace(Bytes.toString(name));
            List<TableDescriptor> descriptors = new ArrayList<>();
            for (TableName tableName : tableNames) {
                descriptors.add(getDescriptor(tableName));
            }
            return descriptors;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException {
        try {
            LindormTableDescriptor lindormTableDescriptor = ElementConvertor.toLindormTableDescripter(desc, false);
            String namespace = desc.getTableName().getNamespaceAsString();

            // For example, qualifier "SYSTEM.CATALOG" is created as table "CATALOG" in namespace
            // "SYSTEM" with Strong consistency. A table already in a namespace named system, in
            // any letter case, also gets Strong consistency. Other tables are unchanged, and
            // nothing here runs when Phoenix mode is off.
            if (inPhoenixOnLindorm) {
                String tableName = desc.getTableName().getQualifierAsString();
                if (tableName.startsWith("SYSTEM.")) {
                    tableName = tableName.substring("SYSTEM.".length());
                    namespace = "SYSTEM";
                    lindormTableDescriptor.setName(tableName);
                }

                if (namespace.equalsIgnoreCase("SYSTEM")) {
                    lindormTableDescriptor.setConsistencyType(TableAttributes.ConsistencyType.Strong);
                }
            }

            // Uses the possibly rewritten namespace, so the Phoenix rename above decides which
            // namespace's service creates the table.
            factory.getWideColumnService(namespace).createTable(lindormTableDescriptor, splitKeys);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void deleteTable(TableName tableName) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .deleteTable(tableName.getQualifierAsString());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void truncateTable(TableName tableName, boolean preserveSplits) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .truncateTable(tableName.getQualifierAsString(), preserveSplits);
        } catch (IOException e) {
            // fall back to truncateTable without preserveSplits when the server lacks that method
            if (!e.getMessage().contains("NoSuchMethodException")) {
                throw ElementConvertor.toHBaseIOException(e);
            }

            try {
                // The retry calls the single-argument truncateTable, and the preserveSplits flag
                // is not passed. If the retry also fails, its error replaces the first one.
                factory.getWideColumnService(tableName.getNamespaceAsString()).truncateTable(tableName.getQualifierAsString());
            } catch (IOException e1) {
                throw ElementConvertor.toHBaseIOException(e1);
            }
        }
    }

    @Override
    public void enableTable(TableName tableName) throws IOException {
        try {
            // Enabling maps to onlineTable and disabling, below, to offlineTable on the table's
            // namespace service.
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .onlineTable(tableName.getQualifierAsString());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void disableTable(TableName tableName) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .offlineTable(tableName.getQualifierAsString());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public boolean isTableEnabled(TableName tableName) throws IOException {
        try {
            // isTableEnabled and isTableDisabled are separate server queries, one per state,
            // rather than one derived from the other.
            return factory.getWideColumnService(tableName.getNamespaceAsString())
                    .isTableOnline(tableName.getQualifierAsString());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public boolean isTableDisabled(TableName tableName) throws IOException {
        try {
            return factory.getWideColumnService(tableName.getNamespaceAsString())
                    .isTableOffline(tableName.getQualifierAsString());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public boolean isTableAvailable(TableName tableName) throws IOException {
        try {
            // Availability is reported exactly as the online state. No per-region check is made.
            return isTableEnabled(tableName);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void addColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException {
        try {
            // The family is converted by toLindormcolumnFamilyDescriptor. deleteColumnFamily below
            // sends only the family name, decoded with Bytes.toString.
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .addFamily(tableName.getQualifierAsString(), ElementConvertor.toLindormcolumnFamilyDescriptor(columnFamily, false));
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void deleteColumnFamily(TableName tableName, byte[] columnFamily) throws IOException {
        try {
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .deleteFamily(tableName.getQualifierAsString(), Bytes.toString(columnFamily));
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void modifyColumnFamily(TableName tableName, ColumnFamilyDescriptor columnFamily) throws IOException {
        try {
            // Family changes travel as a list of attribute entries built from the descriptor,
            // rather than as a full family replacement.
            List<LindormFamilyAttributes> lindormFamilyAttributes =
                    ElementConvertor.toLindormFamilyAttributes(columnFamily, false);
            factory.getWideColumnService(tableName.getNamespaceAsString())
                    .modifyFamilyAttributes(tableName.getQualifierAsString(), lindormFamilyAttributes);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void modifyTable(TableDescriptor td) throws IOException {
        try {
            // Routing flag read from the descriptor with Bytes.toBoolean. When the key is absent,
            // the change goes to the wide-column service.
            byte[] isTableServiceBytes = td.getValue(AliHBaseConstants.TABLESERVICE_ATTRIBUTES_KEY_BYTES);
            boolean isTableService = false;

            if (isTableServiceBytes != null) {
                isTableService = Bytes.toBoolean(isTableServiceBytes);
            }

            LindormTableDescriptor lindormTableDescriptor = ElementConvertor.toLindormTableDescripter(td, false);

            // The same converted descriptor goes to whichever service the flag selects. Only the
            // target service differs between the two branches.
            if (isTableService) {
                factory.getTableServiceService(td.getTableName().getNamespaceAsString())
                        .modifyTableAttributes(lindormTableDescriptor);
            } else {
                factory.getWideColumnService(td.getTableName().getNamespaceAsString())
                        .modifyTableAttributes(lindormTableDescriptor);
            }
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void deleteNamespace(String name) throws IOException {
        try {
            factory.getAdminService().removeNamespace(name);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public NamespaceDescriptor getNamespaceDescriptor(String name) throws NamespaceNotFoundException, IOException {
        try {
            // Existence is checked by listing every namespace and testing membership.
            // NamespaceNotFoundException is an IOException in HBase, so it also passes through
            // toHBaseIOException below. The returned descriptor carries only the name.
            if (!factory.getAdminService().listNamespaces().contains(name)) {
                throw new NamespaceNotFoundException(name + " is not found");
            }
            return NamespaceDescriptor.create(name).build();
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
        try {
            // Descriptors are built from names alone, and no namespace properties are fetched.
            List<String> namespaces = factory.getAdminService().listNamespaces();
            NamespaceDescriptor[] namespaceDescriptors = new NamespaceDescriptor[namespaces.size()];
            for (int i = 0; i < namespaces.size(); i++) {
                namespaceDescriptors[i] = NamespaceDescriptor.create(namespaces.get(i)).build();
            }
            return namespaceDescriptors;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void createNamespace(NamespaceDescriptor descriptor) throws IOException {
        try {
            // Only the descriptor's name is sent. Any configuration entries on the descriptor are
            // not passed on.
            factory.getAdminService().createNamespace(descriptor.getName());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void flushRegion(String regionName) {
        try {
            // Maintenance calls run once per IDC from getAllIDC, in list order. A failure in one
            // IDC stops the loop and leaves the earlier IDCs already processed. Any Throwable is
            // wrapped in an unchecked IllegalArgumentException, since these methods declare no
            // IOException.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().flush(regionName, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void compactRegion(String regionName) {
        try {
            // Same per-IDC loop and wrapping as flushRegion, calling compact for the region.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().compact(regionName, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }    }

    @Override
    public void majorCompactRegion(String regionName) {
        try {
            // Same per-IDC loop and wrapping as flushRegion, calling majorCompact for the region.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().majorCompact(regionName, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }    }

    @Override
    public void flushTable(TableName tableName) {
        // Table-level variants pass the full name from toLindormTableFullName where the region
        // variants pass a region name. They otherwise follow the same per-IDC loop and wrapping.
        String table = ElementConvertor.toLindormTableFullName(tableName);
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().flush(table, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void compactTable(TableName tableName) {
        // Same as flushTable, calling compact with the full table name.
        String table = ElementConvertor.toLindormTableFullName(tableName);
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().compact(table, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }    }

    @Override
    public void majorCompactTable(TableName tableName) {
        // Same as flushTable, calling majorCompact with the full table name.
        String table = ElementConvertor.toLindormTableFullName(tableName);
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().majorCompact(table, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }    }

    @Override
    public void split(String tableNameOrRegionName, byte[] splitPoint) {
        try {
            // The same split point is sent to each IDC. The single string argument is passed
            // through unchanged, whether it holds a table name or a region name.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().splitTableOrRegion(tableNameOrRegionName, splitPoint, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void mergeRegions(String tableNameA, String shortNameA, String shortNameB) {
        // With merging disabled the call returns silently, so callers get no signal that nothing
        // was sent.
        if (!isMergeEnabled) {
            return;
        }

        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                factory.getSystemService().mergeRegions(tableNameA, shortNameA, shortNameB, idc);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    @Override
    public void snapshot(SnapshotDescription snapshot) throws IOException {
        try {
            // A separate snapshot descriptor is built for each IDC from the same
            // SnapshotDescription. The snapshot is requested in each IDC through the table's
            // namespace service.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                LindormSnapshotDescriptor lindormSnapshotDescriptor = ElementConvertor.toLindormSnapshotDescriptor(snapshot, idc);
                factory.getWideColumnService(snapshot.getTableName().getNamespaceAsString())
                        .snapshot(snapshot.getTableName().getQualifierAsString(), lindormSnapshotDescriptor);
            }
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void snapshotAsync(SnapshotDescription snapshot) throws IOException {
        try {
            // Issues the per-IDC requests and returns without waiting. Completion is checked
            // through isSnapshotFinished.
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                LindormSnapshotDescriptor lindormSnapshotDescriptor = ElementConvertor.toLindormSnapshotDescriptor(snapshot, idc);
                factory.getWideColumnService(snapshot.getTableName().getNamespaceAsString())
                        .snapshotAsync(snapshot.getTableName().getNamespaceAsString(), lindormSnapshotDescriptor);
            }
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public boolean isSnapshotFinished(SnapshotDescription snapshot) throws IOException {
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                TableName tableName = snapshot.getTableName();
                // Finished only when every IDC reports done. It returns false at the first
                // unfinished IDC without asking the rest, and returns true when the IDC list is
                // empty.
                boolean finished = factory.getWideColumnService(tableName.getNamespaceAsString()).isSnapshotDone(tableName.getNamespaceAsString(), snapshot.getName(), idc, tableName.getQualifierAsString());
                if (!finished) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public List<SnapshotDescription> listSnapshots() throws IOException {
        try {
            // snapshots are listed from the first IDC only
            List<LindormSnapshotDescriptor> snapshotDescriptors = factory.getSystemService().listAllSnapshots(
                    factory.getSystemService().getLConnection().getAllIDC().get(0));
            // An empty IDC list makes the get(0) call throw IndexOutOfBoundsException. That is not
            // an IOException, so it is not converted.
            List<SnapshotDescription> result = new ArrayList<>(snapshotDescriptors.size());
            for (LindormSnapshotDescriptor descriptor : snapshotDescriptors) {
                result.add(ElementConvertor.toHBaseSnapshotDescription(descriptor));
            }
            return result;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void deleteSnapshot(String snapshotName) throws IOException {
        try {
            for (String idc : factory.getSystemService().getLConnection().getAllIDC()) {
                // Each pass sends the same request, using namespace "default" for both the service
                // lookup and the call.
                factory.getWideColumnService("default").deleteSnapshot("default", snapshotName);
            }
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    /**
     * Builds a location for this table's key range. Every location gets the same server name,
     * localhost with port 0 and start code 0, so only the keys carry data from the server.
     */
    private HRegionLocation createFakeRegionLocation(byte[] startKey, byte[] endKey) {
        HRegionInfo regionInfo = new HRegionInfo(this.myTableName, startKey, endKey);
        return new HRegionLocation(regionInfo, ServerName.valueOf("localhost", 0, 0));
    }

    @Override
    public HRegionLocation getRegionLocation(byte[] row) throws IOException {
        try {
            // Only the first IDC is asked. The region found for the row supplies the start and end
            // keys of the returned location.
            String idcName = factory.getSystemService().getLConnection().getAllIDC().get(0);
            LDRegionLocation ldRegionLocation = factory.getSystemService().getZoneTableRegionLocation(idcName,
                    this.myTableName.getNamespaceAsString(), this.myTableName.getQualifierAsString(), row, false);
            return createFakeRegionLocation(ldRegionLocation.getRegionInfo().getStartKey(),
                    ldRegionLocation.getRegionInfo().getEndKey());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public List<HRegionLocation> getAllRegionLocations() throws IOException {
        try {
            List<HRegionLocation> fakeRegionLocations = new ArrayList<>();

            // Each region's start key is the previous region's end key, starting from the empty
            // row. For example, end keys [b, d, empty] give ranges [empty,b), [b,d) and [d,empty).
            // The start keys from getStartEndKeys are not read.
            byte[] preStartKey = HConstants.EMPTY_START_ROW;
            byte[][] endKeys = getStartEndKeys().getSecond();
            for (int i = 0; i < endKeys.length; i++) {
                byte[] endKey = endKeys[i];
                fakeRegionLocations.add(createFakeRegionLocation(preStartKey, endKey));
                preStartKey = endKey;
            }

            return fakeRegionLocations;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public org.apache.hadoop.hbase.util.Pair<byte[][], byte[][]> getStartEndKeys() throws IOException {
        try {
            // Uses the instance's own table. The arrays are moved from the Lindorm Pair into
            // HBase's Pair as they are.
            com.alibaba.lindorm.client.core.utils.Pair<byte[][], byte[][]> pair = this.wideColumnService
                    .getStartEndKeys(this.tableNameWithoutNamespace);
            return new org.apache.hadoop.hbase.util.Pair<>(pair.getFirst(), pair.getSecond());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public boolean exists(Get get) throws IOException {
        try {
            // One server-side existence check with the converted Get. No row data is returned.
            WGet wGet = ElementConvertor.toLindormGet(get);
            return this.wideColumnService.exists(this.tableNameWithoutNamespace, wGet);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public boolean[] exists(List<Get> gets) throws IOException {
        try {
            // Unlike exists(Get), this fetches rows through get(List) and treats a result whose
            // row is null as missing. The output array keeps the order of gets.
            Result[] results = get(gets);
            boolean[] existResult = new boolean[results.length];
            for (int i = 0; i < results.length; i++) {
                existResult[i] = results[i].getRow() != null;
            }
            return existResult;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void batch(final List<? extends Row> actions, final Object[] results) throws IOException {
        // Each Row becomes its Lindorm counterpart at the same index, so tactions.get(i) matches
        // actions.get(i). An unsupported type, such as RowMutations, throws before any request is
        // sent.
        List<Object> tactions = new ArrayList<>(actions.size());
        for (Row action : actions) {
            if (action instanceof Get) {
                tactions.add(ElementConvertor.toLindormGet((Get) action));
            } else if (action instanceof Put) {
                tactions.add(ElementConvertor.toLindormPut((Put) action));
            } else if (action instanceof Delete) {
                tactions.add(ElementConvertor.toLindormDelete((Delete) action));
            } else if (action instanceof Append) {
                tactions.add(ElementConvertor.toLindormAppend((Append) action));
            } else if (action instanceof Increment) {
                tactions.add(ElementConvertor.toLindormIncrement((Increment) action));
            } else {
                throw new UnsupportedOperationException("Unsupported type " + action.getClass().getName()
                        + " in batch operation.");
            }
        }

        Object[] hbaseResults = null;
        BatchExceptions batchExceptions = new BatchExceptions();
        try {
            // The private batch records per-group failures as Throwable entries in its result
            // array instead of throwing. The loop below therefore sees them as slot values.
            hbaseResults = this.batch(tactions);
        } catch (Throwable e) {
            for (int i = 0; i < hbaseResults.length; i++) {
                if (results != null) {
                    if (hbaseResults[i] == null) {
                        results[i] = null;
                    } else if (hbaseResults[i] instanceof WResult) {
                        if (actions.get(i) instanceof Get) {
                            results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i],
                                    ((Get) actions.get(i)).isCheckExistenceOnly());
                        } else {
                            results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i]);
                        }
                    } else if (hbaseResults[i] instanceof Result) {
                        results[i] = hbaseResults[i];
                    } else if (hbaseResults[i] instanceof Throwable) {
                        results[i] = hbaseResults[i];
                        batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
                    } else {
                        throw new IOException("Not unsupported result type " + hbaseResults[i]);
                    }
                } else {
                    if (hbaseResults[i] != null && hbaseResults[i] instanceof Throwable) {
                        batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
                    }
                }
            }

            if (batchExceptions.hasErrors()) {
                throw batchExceptions.makeException();
            } else {
                throw e;
            }
        }

        // Each slot is mapped as follows. Null stays null. A WResult is converted, honouring
        // existence-only for Gets. A Result, which puts and deletes produce, is kept. A Throwable
        // is both stored and collected. Any other type aborts with an IOException.
        for (int i = 0; i < hbaseResults.length; i++) {
            if (results != null) {
                if (hbaseResults[i] == null) {
                    results[i] = null;
                } else if (hbaseResults[i] instanceof WResult) {
                    if (actions.get(i) instanceof Get) {
                        results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i],
                                ((Get) actions.get(i)).isCheckExistenceOnly());
                    } else {
                        results[i] = ElementConvertor.toHBaseResult((WResult) hbaseResults[i]);
                    }
                } else if (hbaseResults[i] instanceof Result) {
                    results[i] = hbaseResults[i];
                } else if (hbaseResults[i] instanceof Throwable) {
                    results[i] = hbaseResults[i];
                    batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
                } else {
                    throw new IOException("Not unsupported result type " + hbaseResults[i]);
                }
            } else {
                // With a null results array, only the failures are collected and successful values
                // are dropped.
                if (hbaseResults[i] != null && hbaseResults[i] instanceof Throwable) {
                    batchExceptions.add((Throwable) hbaseResults[i], actions.get(i), null);
                }
            }
        }

        // Failures are reported together after all slots are filled, so a caller catching the
        // exception still has the successful results in its array.
        if (batchExceptions.hasErrors()) {
            throw batchExceptions.makeException();
        }
    }

    /**
     * Checks whether the error means batch append/increment is unsupported by the server,
     * and if so turns off isSupportBatchAppendIncrement for later calls.
     */
    private boolean isNotSupportAppendCrementError(Throwable t) {
        // Detection relies on the message text only. Once it matches,
        // isSupportBatchAppendIncrement stays false for the rest of this instance's life.
        if (t.getMessage().contains("NoSuchMethodException")) {
            isSupportBatchAppendIncrement = false;
            return true;
        }

        return false;
    }

    /**
     * Falls back to one append per action when the server does not support batch append.
     */
    private WResult[] doBatchAppend(List<WAppend> appendActions) throws IOException {
        // The batch call is tried first. An unsupported-method error falls through to per-action
        // calls, while any other IOException propagates unchanged.
        if (isSupportBatchAppendIncrement) {
            try {
                return this.wideColumnService.batchAppend(this.tableNameWithoutNamespace, appendActions);
            } catch (IOException ioE) {
                boolean notSupported = isNotSupportAppendCrementError(ioE);
                if (!notSupported) {
                    throw ioE;
                }
            }

        }

        // One append per call, in list order. An error stops the loop and propagates, after the
        // earlier appends have already returned.
        WResult[] results = new WResult[appendActions.size()];
        for (int i = 0; i < appendActions.size(); i ++) {
            results[i] = this.wideColumnService.append(this.tableNameWithoutNamespace, appendActions.get(i));
        }
        return results;
    }

    /**
     * Falls back to one increment per action when the server does not support batch increment.
     */
    private WResult[] doBatchIncrement(List<WIncrement> incActions) throws IOException {
        // Same switch as doBatchAppend, sharing the one support flag. An unsupported batch append
        // therefore also skips batch increment afterwards, and the reverse holds too.
        if (isSupportBatchAppendIncrement) {
            try {
                return this.wideColumnService.batchIncrement(this.tableNameWithoutNamespace, incActions);
            } catch (IOException ioE) {
                boolean notSupported = isNotSupportAppendCrementError(ioE);
                if (!notSupported) {
                    throw ioE;
                }
            }
        }

        // One increment per call, in list order. An error stops the loop and propagates after the
        // earlier increments have returned.
        WResult[] results = new WResult[incActions.size()];
        for (int i = 0; i < incActions.size(); i ++) {
            results[i] = this.wideColumnService.increment(this.tableNameWithoutNamespace, incActions.get(i));
        }
        return results;
    }

    /**
     * Sorts actions into one list per type, each with a parallel list of original positions. It
     * sends one request per non-empty group, then writes each outcome back at its original
     * position in finalResults.
     */
    private Object[] batch(final List<Object> actions) throws IOException {
        Object[] finalResults = new Object[actions.size()];

        List<WGet> getActions = new ArrayList<>();
        List<Integer> getActionsIndex = new ArrayList<>();

        List<WPut> putActions = new ArrayList<>();
        List<Integer> putActionsIndex = new ArrayList<>();

        List<WDelete> delActions = new ArrayList<>();
        List<Integer> delActionsIndex = new ArrayList<>();

        List<WAppend> appendActions = new ArrayList<>();
        List<Integer> appendActionsIndex = new ArrayList<>();

        List<WIncrement> incActions = new ArrayList<>();
        List<Integer> incActionsIndex = new ArrayList<>();
        // For example, [Put p0, Get g1, Put p2] gives putActions [p0, p2] with putActionsIndex [0,
        // 2], and getActions [g1] with getActionsIndex [1].
        for (int i = 0; i < actions.size(); i++) {
            Object a = actions.get(i);
            if (a instanceof WGet) {
                getActions.add((WGet) a);
                getActionsIndex.add(i);
            } else if (a instanceof WPut) {
                putActions.add((WPut) a);
                putActionsIndex.add(i);
            } else if (a instanceof WDelete) {
                delActions.add((WDelete) a);
                delActionsIndex.add(i);
            } else if (a instanceof WAppend) {
                appendActions.add((WAppend) a);
                appendActionsIndex.add(i);
            } else if (a instanceof WIncrement) {
                incActions.add((WIncrement) a);
                incActionsIndex.add(i);
            } else {
                throw new UnsupportedOperationException("Not supported action "
                        + a.getClass().getName());
            }
        }

        // Groups run in a fixed order: get, put, delete, append, increment. Input order is not
        // followed, so a Get listed after a Put of the same row is executed before that Put.
        if (!getActions.isEmpty()) {
            try {
                WResult[] getResult = this.wideColumnService.batchGet(this.tableNameWithoutNamespace, getActions);
                for (int i = 0; i < getActions.size(); i++) {
                    int index = getActionsIndex.get(i);
                    finalResults[index] = getResult[i];
                }
            } catch (Throwable e) {
                // A failed group writes the same exception into every slot of that group. Later
                // groups still run.
                for (Integer index : getActionsIndex) {
                    finalResults[index] = e;
                }
            }
        }

        if (!putActions.isEmpty()) {
            Object[] putResults = new Object[putActions.size()];
            try {
                // batchPut fills putResults position by position. EmptyResult is mapped to an
                // empty Result so that callers see success.
                this.wideColumnService.batchPut(this.tableNameWithoutNamespace, putActions, putResults);
                int resultIndex = 0;
                for (Integer index : putActionsIndex) {
                    if (putResults[resultIndex] instanceof EmptyResult) {
                        finalResults[index] = new Result();
                    } else {
                        finalResults[index] = putResults[resultIndex];
                    }
                    resultIndex ++;
                }
            } catch (Throwable e) {
                int resultIndex = 0;
                for (Integer index : putActionsIndex) {
                    // After a failure, slots that batchPut left null take the exception, while
                    // filled slots keep their own outcome. Puts that completed are therefore not
                    // reported as failed.
                    if (putResults[resultIndex] == null) {
                        finalResults[index] = e;
                    } else if (putResults[resultIndex] instanceof EmptyResult) {
                        finalResults[index] = new Result();
                    } else {
                        finalResults[index] = putResults[resultIndex];
                    }
                    resultIndex ++;
                }
            }
        }

        if (!delActions.isEmpty()) {
            try {
                // batchDelete returns no per-item outcome. On success every delete slot gets an
                // empty Result, and on failure every slot gets the exception.
                this.wideColumnService.batchDelete(this.tableNameWithoutNamespace, delActions);
                for (Integer index : delActionsIndex) {
                    finalResults[index] = new Result();
                }
            } catch (Throwable e) {
                for (Integer index : delActionsIndex) {
                    finalResults[index] = e;
                }
            }
        }

        if (!appendActions.isEmpty()) {
            try {
                // Goes through doBatchAppend so that the per-action fallback also applies inside
                // batches.
                WResult[] appendResults = doBatchAppend(appendActions);
                for (int i = 0; i < appendActions.size(); i++) {
                    int index = appendActionsIndex.get(i);
                    finalResults[index] = appendResults[i];
                }
            } catch (Throwable e) {
                for (Integer index : appendActionsIndex) {
                    finalResults[index] = e;
                }
            }
        }

        if (!incActions.isEmpty()) {
            try {
                // Goes through doBatchIncrement, with the same fallback and the same shared
                // support flag as appends.
                WResult[] incResults = doBatchIncrement(incActions);
                for (int i = 0; i < incActions.size(); i++) {
                    int index = incActionsIndex.get(i);
                    finalResults[index] = incResults[i];
                }
            } catch (Throwable e) {
                for (Integer index : incActionsIndex) {
                    finalResults[index] = e;
                }
            }
        }

        return finalResults;
    }

    @Override
    public Result get(Get get) throws IOException {
        try {
            WResult result = this.wideColumnService.get(this.tableNameWithoutNamespace, ElementConvertor.toLindormGet(get));
            // isCheckExistenceOnly is passed on so that the converter can shape results for
            // existence-only Gets.
            return ElementConvertor.toHBaseResult(result, get.isCheckExistenceOnly());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public Result[] get(List<Get> gets) throws IOException {
        try {
            WResult[] results = this.wideColumnService.batchGet(this.tableNameWithoutNamespace, ElementConvertor.toLindormGets(gets));

            // A null response is replaced by an empty array, so toHBaseResults always receives a
            // non-null array along with the original gets.
            if (results == null) {
                return ElementConvertor.toHBaseResults(new WResult[0], gets);
            }

            return ElementConvertor.toHBaseResults(results, gets);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    /**
     * Wraps one WScanner opened at construction. next() and every iterator read from that same
     * WScanner and share the returned counter, so mixing them advances one stream against one
     * limit.
     */
    private class Scanner implements ResultScanner {

        private final WScanner wScanner;

        protected Result lastResult = null;

        protected final Queue<Result> cache = new ArrayDeque<Result>();

        /**
         * Taken from Scan.getLimit(). Only a positive value limits the scan; for example, a limit
         * of 2 stops after the second row. Zero or a negative value means no limit.
         */
        private int limit = -1;
        private int returned = 0;

        public Scanner(Scan scan) throws IOException {
            try {
                if (scan.getCaching() <= 0) {
                    // Mutates the caller's Scan before conversion. Non-positive caching becomes
                    // defaultScannerCaching, and caching 1 on a reversed scan becomes 2. All other
                    // values pass through unchanged.
                    scan.setCaching(defaultScannerCaching);
                } else if (scan.getCaching() == 1 && scan.isReversed()){
                    // a caching of 1 is raised to 2 for reversed scans
                    scan.setCaching(scan.getCaching() + 1);
                }
                WScan wScan = ElementConvertor.toLindormScan(scan);
                this.limit = scan.getLimit();
                // The server scanner opens here, so a rejected scan fails when getScanner is
                // called rather than on the first next().
                this.wScanner = wideColumnService.getScanner(tableNameWithoutNamespace, wScan);
            } catch (IOException e) {
                throw ElementConvertor.toHBaseIOException(e);
            }
        }

        @Override
        public Iterator<Result> iterator() {
            return new Iterator<Result>() {
                // Each call to iterator() creates a new wrapper over wScanner.iterator(), but the
                // limit count is shared with every other reader.
                private Iterator<WResult> it = wScanner.iterator();

                @Override
                public boolean hasNext() {
                    // Stops at the limit even if the server still has rows.
                    if (isLimitReached()) {
                        return false;
                    }
                    return it.hasNext();
                }

                @Override
                public Result next() {
                    if (isLimitReached()) {
                        // Once the limit is reached, next() returns null rather than throwing
                        // NoSuchElementException.
                        return null;
                    }

                    WResult wResult = it.next();
                    if (wResult == null) {
                        return null;
                    }
                    // Counted only for non-null rows, so null entries do not use up the limit.
                    returned++;
                    return ElementConvertor.toHBaseResult(wResult);
                }
            };
        }

        // Reached the limit of the number of rows returned
        private boolean isLimitReached() {
            // With limit 3, the check returns true once returned reaches 3. With limit -1 or 0, it
            // is always false.
            if (limit > 0 && returned >= limit) {
                return true;
            }
            return false;
        }

        @Override
        public Result next() throws IOException {
            try {
                if (isLimitReached()) {
                    return null;
                }

                // A null from the WScanner ends the scan. returned is not incremented for it.
                WResult r = wScanner.next();
                if (r == null) {
                    return null;
                }

                returned++;
                return ElementConvertor.toHBaseResult(r);
            } catch (IOException e) {
                throw ElementConvertor.toHBaseIOException(e);
            }
        }

        @Override
        public void close() {
        }

        public boolean renewLease() {
            // Lease renewal is rejected with an unchecked exception.
            throw new RuntimeException("renewLease() not supported");
        }

        public ScanMetrics getScanMetrics() {
            // Returns a new, empty ScanMetrics on each call. No counts are gathered.
            return new ScanMetrics();
        }

    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
        // Construction opens the server scanner before this method returns.
        return new Scanner(scan);
    }

    @Override
    public void put(Put put) throws IOException {
        try {
            WPut wPut = ElementConvertor.toLindormPut(put);
            this.wideColumnService.put(this.tableNameWithoutNamespace, wPut);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void put(List<Put> puts) throws IOException {
        try {
            List<WPut> wPuts = ElementConvertor.toLindormPuts(puts);
            // All puts go in one batchPut request, and no per-put outcome is returned to the
            // caller.
            this.wideColumnService.batchPut(this.tableNameWithoutNamespace, wPuts);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void delete(Delete delete) throws IOException {
        try {
            WDelete wDelete = ElementConvertor.toLindormDelete(delete);
            this.wideColumnService.delete(this.tableNameWithoutNamespace, wDelete);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void delete(List<Delete> deletes) throws IOException {
        try {
            List<WDelete> wDeletes = ElementConvertor.toLindormDeleteList(deletes);
            // All deletes go in one batchDelete request, and no per-delete outcome is returned to
            // the caller.
            this.wideColumnService.batchDelete(this.tableNameWithoutNamespace, wDeletes);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    /**
     * Collects a check on one cell (row, family, qualifier, operator and value) and sends it
     * together with the mutation in a single conditional call. The qualifier stays null unless
     * qualifier() is called.
     */
    private class CheckAndMutateBuilderImpl implements Table.CheckAndMutateBuilder {
        private final byte[] row;
        private final byte[] family;
        private byte[] qualifier;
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
            // Time-bounded checks are rejected outright.
            throw new UnsupportedOperationException("timeRange not supported");
        }

        @Override
        public Table.CheckAndMutateBuilder ifNotExists() {
            // A "not exists" condition is expressed as EQUAL against a null value.
            op = CompareOperator.EQUAL;
            value = null;
            return this;
        }

        @Override
        public Table.CheckAndMutateBuilder ifMatches(CompareOperator compareOp, byte[] value) {
            this.op = compareOp;
            this.value = value;
            return this;
        }

        private void preCheck() {
            // Only the operator is required. A missing qualifier or a null value is passed on as
            // is.
            if (op == null) {
                throw new RuntimeException("condition is null. You need to specify the condition by"
                        + " calling ifNotExists/ifEquals/ifMatches before executing the request");
            }
        }

        @Override
        public boolean thenPut(Put put) throws IOException {
            try {
                preCheck();
                WPut wPut = ElementConvertor.toLindormPut(put);
                WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(this.op);
                // Returns the service's boolean answer for the conditional put. The condition
                // arguments are passed as collected by the builder.
                return AliHBaseAPIProxyDirectImpl.this.wideColumnService.checkAndPut(AliHBaseAPIProxyDirectImpl.this.tableNameWithoutNamespace,
                        this.row, this.family, this.qualifier, wOp, this.value, wPut);
            } catch (IOException e) {
                throw ElementConvertor.toHBaseIOException(e);
            }
        }

        @Override
        public boolean thenDelete(Delete delete) throws IOException {
            try {
                preCheck();
                WDelete wDelete = ElementConvertor.toLindormDelete(delete);
                WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(this.op);
                // Same as thenPut, sending a conditional delete instead.
                return AliHBaseAPIProxyDirectImpl.this.wideColumnService.checkAndDelete(AliHBaseAPIProxyDirectImpl.this.tableNameWithoutNamespace,
                        this.row, this.family, this.qualifier, wOp, this.value, wDelete);
            } catch (IOException e) {
                throw ElementConvertor.toHBaseIOException(e);
            }
        }

        @Override
        public boolean thenMutate(RowMutations rowMutations) throws IOException {
            try {
                preCheck();
                WRowMutations wRowMutations = ElementConvertor.toLindormWRowMutation(rowMutations);
                WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(this.op);
                // Same as thenPut, sending the converted row mutations as one conditional call.
                return AliHBaseAPIProxyDirectImpl.this.wideColumnService.checkAndMutate(AliHBaseAPIProxyDirectImpl.this.tableNameWithoutNamespace,
                        this.row, this.family, this.qualifier, wOp, this.value, wRowMutations);
            } catch (IOException e) {
                throw ElementConvertor.toHBaseIOException(e);
            }
        }
    }

    @Override
    public Table.CheckAndMutateBuilder checkAndMutate(byte[] row, byte[] family) {
        // Creates a new builder on each call, so conditions are never shared between requests.
        return new CheckAndMutateBuilderImpl(row, family);
    }

    @Override
    public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value, Put put) throws IOException {
        try {
            WPut wPut = ElementConvertor.toLindormPut(put);
            WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(op);
            // Direct form of the builder. The condition arguments come from the caller, and no
            // null-operator check is made here.
            return this.wideColumnService.checkAndPut(this.tableNameWithoutNamespace, row, family, qualifier, wOp, value, wPut);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOperator op, byte[] value, Delete delete) throws IOException {
        try {
            WDelete wDelete = ElementConvertor.toLindormDelete(delete);
            WCompareFilter.CompareOp wOp = ElementConvertor.toLindormCompareOp(op);
            return this.wideColumnService.checkAndDelete(this.tableNameWithoutNamespace, row, family, qualifier, wOp, value, wDelete);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void mutateRow(RowMutations rm) throws IOException {
        try {
            List<Put> puts = new ArrayList<>();
            List<Delete> deletes = new ArrayList<>();
            // Only Put and Delete are accepted. Any other mutation type throws before anything is
            // sent.
            for (Mutation mutation : rm.getMutations()) {
                if (mutation instanceof Put) {
                    puts.add((Put) mutation);
                } else if (mutation instanceof Delete){
                    deletes.add((Delete) mutation);
                } else {
                    throw new IOException("mutateRow not supported, use "
                            + "put(List<Put> puts), get(List<Get> gets) or delete(List<Delete> deletes) respectively");
                }
            }

            // Deletes are sent before puts as two separate batch requests. If the puts fail, the
            // deletes stay applied.
            if (!deletes.isEmpty()) {
                delete(deletes);
            }

            if (!puts.isEmpty()) {
                put(puts);
            }
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public Result append(final Append append) throws IOException {
        try {
            WAppend wAppend = ElementConvertor.toLindormAppend(append);
            WResult wResult = this.wideColumnService.append(this.tableNameWithoutNamespace, wAppend);
            // The returned WResult is converted using the single-argument converter, without an
            // existence-only flag.
            return ElementConvertor.toHBaseResult(wResult);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public Result increment(Increment increment) throws IOException {
        try {
            WIncrement wIncrement = ElementConvertor.toLindormIncrement(increment);
            WResult wResult = this.wideColumnService.increment(this.tableNameWithoutNamespace, wIncrement);
            return ElementConvertor.toHBaseResult(wResult);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public CoprocessorRpcChannel coprocessorService(byte[] row) {
        // Row-scoped coprocessor channels are not supported.
        throw new UnsupportedOperationException("coprocessorService not supported");
    }

    @Override
    public <T extends Service, R> Map<byte[], R> coprocessorService(final Class<T> service, byte[] startKey,
                                                                    byte[] endKey, final Batch.Call<T, R> callable) throws ServiceException, Throwable {
        // The result-map form is not supported for any service.
        throw new UnsupportedOperationException("coprocessorService " + service + " not supported");
    }

    @Override
    public <T extends Service, R> void coprocessorService(final Class<T> service, byte[] startKey, byte[] endKey,
                                                          final Batch.Call<T, R> callable, final Batch.Callback<R> callback) throws ServiceException, Throwable {
        // only AggregateService is supported, served through the table service
        if (service != AggregateProtos.AggregateService.class) {
            throw new UnsupportedOperationException("coprocessorService " + service + " not supported");
        }

        // The callable runs once for the whole table, against an AggregateService implementation
        // backed by the namespace's table service. startKey and endKey are not used. The cast is
        // unchecked and relies on the service check above.
        R result = callable.call((T) new AliHBaseUEAggregateService(factory.getTableServiceService(this.myTableName.getNamespaceAsString()),
                this.tableNameWithoutNamespace));
        if (callback != null) {
            // The result is delivered once, with null region and row, because it is not split by
            // region.
            callback.update(null, null, result);
        }
    }

    @Override
    public void addExternalIndex(ExternalIndexConfig config, List<ExternalIndexField> fields) throws IOException {
        try {
            // External index calls target this instance's table through wideColumnService, with
            // failures converted by toHBaseIOException.
            this.wideColumnService.addExternalIndex(this.tableNameWithoutNamespace, config, fields);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void alterExternalIndex(ExternalIndexConfig config) throws IOException {
        try {
            this.wideColumnService.alterExternalIndex(this.tableNameWithoutNamespace, config);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void removeExternalIndex(List<String> fields) throws IOException {
        try {
            this.wideColumnService.removeExternalIndex(this.tableNameWithoutNamespace, fields);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void buildExternalIndex() throws IOException {
        try {
            this.wideColumnService.buildExternalIndex(this.tableNameWithoutNamespace);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void cancelBuildExternalIndex() throws IOException {
        try {
            this.wideColumnService.cancelBuildExternalIndex(this.tableNameWithoutNamespace);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
    }

    // index method
    @Override
    public List<AliHBaseIndexDescriptor> describeIndex(TableName dataTableName) throws IOException {
        try {
            // The index list is read from the data table's description. A null or empty list
            // yields Collections.emptyList(), which is immutable, so callers must not add to it.
            LindormTableDescriptor desc = factory.getWideColumnService(dataTableName.getNamespaceAsString())
                    .describeTable(dataTableName.getQualifierAsString());
            List<LindormIndexDescriptor> indexDescriptors = desc.getIndexes();
            List<AliHBaseIndexDescriptor> ret = Collections.emptyList();
            if (indexDescriptors != null && !indexDescriptors.isEmpty()) {
                ret = new ArrayList<>(indexDescriptors.size());
                for (LindormIndexDescriptor lid : indexDescriptors) {
                    ret.add(ElementConvertor.toAliHBaseIndexDescriptor(dataTableName.getNamespaceAsString(), lid));
                }
            }
            return ret;
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor) throws IOException {
        try {
            LindormIndexDescriptor lid = ElementConvertor.toLindormIndexDescriptor(indexDescriptor);
            TableName tableName = indexDescriptor.getDataTable();
            // Creation is followed by buildIndexSync. This call returns only once the index is
            // ACTIVE and the modification is reported done, or else it fails during that wait.
            factory.getTableServiceService(tableName.getNamespaceAsString()).createIndex(lid);
            buildIndexSync(indexDescriptor.getIndexName(), indexDescriptor.getDataTable());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, byte[][] splitKeys) throws IOException {
        try {
            LindormIndexDescriptor lid = ElementConvertor.toLindormIndexDescriptor(indexDescriptor);
            TableName tableName = indexDescriptor.getDataTable();
            // Same flow as the single-argument createIndex, with explicit split keys passed to the
            // service.
            factory.getTableServiceService(tableName.getNamespaceAsString()).createIndex(lid, splitKeys);
            buildIndexSync(indexDescriptor.getIndexName(), indexDescriptor.getDataTable());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void createIndex(AliHBaseIndexDescriptor indexDescriptor, final byte[] startKey, final byte[] endKey, final int numRegions) throws IOException {
        try {
            LindormIndexDescriptor lid = ElementConvertor.toLindormIndexDescriptor(indexDescriptor);
            TableName tableName = indexDescriptor.getDataTable();
            // Same flow, with the index regions described by a key range and a region count.
            factory.getTableServiceService(tableName.getNamespaceAsString()).createIndex(lid, startKey, endKey, numRegions);
            buildIndexSync(indexDescriptor.getIndexName(), indexDescriptor.getDataTable());
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void deleteIndex(String indexName, TableName dataTable) throws IOException {
        try {
            // Deletion is requested without waiting for it to complete.
            factory.getTableServiceService(dataTable.getNamespaceAsString())
            .deleteIndex(dataTable.getQualifierAsString(), indexName);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void offlineIndex(String indexName, TableName dataTable) throws IOException {
        try {
            // Offlining sets the index state to DISABLED through alterIndexState. The index
            // definition is kept.
            factory.getTableServiceService(dataTable.getNamespaceAsString())
            .alterIndexState(dataTable.getQualifierAsString(), indexName, IndexState.DISABLED);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void registerBDSCluster(String hbaseSourceName, String bdsClusterkey, String hbaseConnectionString, String username, String password) throws IOException {
        // The register and unregister calls go straight to the system service without
        // toHBaseIOException, so their errors reach the caller unconverted.
        factory.getSystemService().registerBDSCluster(hbaseSourceName, bdsClusterkey, hbaseConnectionString, username, password);
    }

    @Override
    public void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException {
        factory.getSystemService().registerSolrCluster(solrSourceName, solrConnectionStr);
    }

    @Override
    public void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password) throws IOException {
        factory.getSystemService().registerESCluster(esSourceName, esConnectionStr, userName, password);
    }

    @Override
    public void unregisterSolrCluster(boolean force) throws IOException {
        factory.getSystemService().unregisterSolrCluster(force);
    }

    @Override
    public void unregisterESCluster(boolean force) throws IOException {
        factory.getSystemService().unregisterESCluster(force);
    }

    @Override
    public void unregisterBDSCluster(boolean force) throws IOException {
        factory.getSystemService().unregisterBDSCluster(force);
    }

    private void buildIndexSync(String indexName, TableName dataTable) throws IOException {
        try {
            // Starts the build without waiting, passing null as the last argument, then blocks in
            // blockingAndWaitIndexAvailable.
            factory.getTableServiceService(dataTable.getNamespaceAsString())
            .buildIndexAsync(dataTable.getQualifierAsString(), indexName, null);
            blockingAndWaitIndexAvailable(indexName, dataTable);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public void alterExternalIndex(String json) throws IOException {
        try {
            this.wideColumnService.alterExternalIndex(this.tableNameWithoutNamespace, json);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    @Override
    public String describeExternalIndex() throws IOException {
        try {
            return this.wideColumnService.describeExternalIndex(this.tableNameWithoutNamespace);
        } catch (IOException e) {
            throw ElementConvertor.toHBaseIOException(e);
        }
    }

    private void blockingAndWaitIndexAvailable(String indexName, TableName dataTable) throws IOException {
        // The deadline is the start time plus Integer.MAX_VALUE ms, which is 2147483647 ms or
        // about 24.9 days. In practice the wait ends on success, interruption or a server error.
        long startTime = System.currentTimeMillis();
        long blockTimeInMs = Integer.MAX_VALUE;
        long deadline = startTime + blockTimeInMs;

        long remaining = deadline - System.currentTimeMillis();
        long pauseTime = 1000;
        int loop = 0;

        IndexState expectedIndexState = IndexState.ACTIVE;
        IndexState currIndexState = null;

        while (remaining >= 0) {
            // The wait has two phases. It polls getIndexState until the state equals ACTIVE, then
            // polls isModifySuccess each round until it returns true. Once ACTIVE, the state is
            // not read again, and the first modify check comes only after a sleep.
            if (currIndexState != expectedIndexState) {
                currIndexState = factory.getTableServiceService(dataTable.getNamespaceAsString())
                        .getIndexState(dataTable.getQualifierAsString(), indexName);
            } else {
                boolean done = factory.getTableServiceService(dataTable.getNamespaceAsString())
                        .isModifySuccess(dataTable.getQualifierAsString());
                if (done) {
                    return;
                }
            }

            loop++;
            long sleepTime = pauseTime;
            // The pause is 1000 ms for the first 60 rounds, about one minute, then 10000 ms per
            // round. For example, round 61 sleeps 10 s.
            if (loop > 60) {
                sleepTime = pauseTime * 10;
            }

            try {
                Thread.sleep( sleepTime);
            } catch (InterruptedException e) {
                throw new IOException("Failed to wait index state of "
                        + indexName + " to:" + expectedIndexState + ", current index state is:" + currIndexState, e);
            }
            remaining = deadline - System.currentTimeMillis();
        }
        // Reached only when the deadline passes without the index becoming ready.
        throw new IOException("Timed out waiting index state of " + indexName + " to:"
                + expectedIndexState + ", current index state is:" + currIndexState);
    }
}
