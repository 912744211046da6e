package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.tableservice.index.LSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.BuildIndexJobStatus;
import com.alibaba.lindorm.client.schema.IndexBuildingProgress;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The table service's secondary index DDL and builds; a table's indexes are also put into its meta.
 * Every select scans the table (see {@link TableHandler}), so an index is answered by the same scan
 * and is usable as soon as it is created.
 */
public class IndexHandler {
    private final Store store;
    /** the secondary indexes of each table, by name, in creation order */
    private final Map<StoredTable, Map<String, LSecondaryIndexDescriptor>> indexes =
        new WeakHashMap<StoredTable, Map<String, LSecondaryIndexDescriptor>>();

    /** "ns.table.index" to the progress of the index's last build */
    private final Map<String, IndexBuildingProgress> builds = new HashMap<String, IndexBuildingProgress>();

    IndexHandler(Store store) {
        this.store = store;
    }

    // ----- secondary indexes -----

    private Map<String, LSecondaryIndexDescriptor> indexesOf(StoredTable table) {
        Map<String, LSecondaryIndexDescriptor> byName = indexes.get(table);
        if (byName == null) {
            byName = new LinkedHashMap<String, LSecondaryIndexDescriptor>();
            indexes.put(table, byName);
        }
        return byName;
    }

    private LSecondaryIndexDescriptor index(String namespace, String tableName, String indexName) throws IOException {
        LSecondaryIndexDescriptor index = indexesOf(store.table(namespace, tableName)).get(indexName);
        if (index == null) {
            throw new DoNotRetryIOException("Index " + indexName + " of " + Store.ns(namespace) + "." + tableName
                                            + " does not exist");
        }
        return index;
    }

    private static LSecondaryIndexDescriptor withState(String namespace, LSecondaryIndexDescriptor index, IndexState state) {
        LindormSecondaryIndexDescriptor descriptor = index.toLindormSecondaryIndexDescriptor();
        descriptor.setIndexState(state);
        return new LSecondaryIndexDescriptor(namespace, descriptor);
    }

    /**
     * A secondary index on columns of the table; the stand-in has nothing to build, so it is ACTIVE
     * at once.
     */
    public void createIndex(String namespace, LSecondaryIndexDescriptor index, byte[][] splitKeys) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, index.getDataTableName());
            TableRows rows = new TableRows(table);
            LindormSecondaryIndexDescriptor descriptor = index.toLindormSecondaryIndexDescriptor();
            if (descriptor.getIndexedColumns() == null || descriptor.getIndexedColumns().isEmpty()) {
                throw new IllegalRequestException("Index " + index.getIndexName() + " has no indexed column");
            }
            for (IndexedColumnSchema column : descriptor.getIndexedColumns()) {
                rows.column(column.getColumnKey());
            }
            Map<String, LSecondaryIndexDescriptor> byName = indexesOf(table);
            if (byName.containsKey(index.getIndexName())) {
                throw new IllegalRequestException("Index " + index.getIndexName() + " of " + table.fullName()
                                                  + " already exists");
            }
            byName.put(index.getIndexName(), withState(Store.ns(namespace), index, IndexState.ACTIVE));
            publishIndexes(table);
        }
    }

    public void alterIndexState(String namespace, String tableName, String indexName, IndexState state) throws IOException {
        synchronized (store) {
            LSecondaryIndexDescriptor index = index(namespace, tableName, indexName);
            indexesOf(store.table(namespace, tableName)).put(indexName, withState(Store.ns(namespace), index, state));
            publishIndexes(store.table(namespace, tableName));
        }
    }

    public void deleteIndex(String namespace, String tableName, String indexName) throws IOException {
        synchronized (store) {
            index(namespace, tableName, indexName);
            indexesOf(store.table(namespace, tableName)).remove(indexName);
            builds.remove(store.table(namespace, tableName).fullName() + "." + indexName);
            publishIndexes(store.table(namespace, tableName));
        }
    }

    /**
     * Puts the table's secondary indexes (with their states) into its meta, one version up, so that
     * describing the table shows them; the meta's own attributes and type are kept.
     */
    private void publishIndexes(StoredTable table) throws IOException {
        LindormTableDescriptor descriptor = TableMeta.buildLindormTableDescriptor(table.meta);
        List<LindormIndexDescriptor> list = new ArrayList<LindormIndexDescriptor>();
        for (LSecondaryIndexDescriptor index : indexesOf(table).values()) {
            list.add((LindormIndexDescriptor) index.toLindormSecondaryIndexDescriptor());
        }
        descriptor.setIndexes(list.isEmpty() ? null : list);
        TableMeta meta = new TableMeta(table.namespace, descriptor);
        meta.setType(table.meta.getType());
        for (Map.Entry<String, byte[]> e : table.meta.getAttributesMap().entrySet()) {
            meta.setAttribute(e.getKey(), e.getValue());
        }
        meta.setMetaVersion(table.meta.getMetaVersion() + 1);
        table.meta = meta;
    }

    /**
     * Building an index: the stand-in's indexes are answered by scanning the table, so there is
     * nothing to build; the job has succeeded over every row of the table when the call returns.
     */
    public void buildIndex(String namespace, String tableName, String indexName, String extraIndexDepositDir)
                                                                                                    throws IOException {
        synchronized (store) {
            index(namespace, tableName, indexName);
            StoredTable table = store.table(namespace, tableName);
            builds.put(table.fullName() + "." + indexName,
                new IndexBuildingProgress(BuildIndexJobStatus.SUCCEEDED, 1, 1, table.rows.size()));
        }
    }

    /** SUCCEEDED after a build, NOT_STARTED before any */
    public IndexBuildingProgress getBuildIndexProgress(String namespace, String tableName, String indexName)
                                                                                                    throws IOException {
        synchronized (store) {
            index(namespace, tableName, indexName);
            IndexBuildingProgress progress = builds.get(store.table(namespace, tableName).fullName() + "." + indexName);
            return progress == null ? new IndexBuildingProgress(BuildIndexJobStatus.NOT_STARTED) : progress;
        }
    }

    public IndexList listIndexes(String namespace, String tableName) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            IndexList list = new IndexList();
            list.setNamespace(Store.ns(namespace));
            list.setTableName(tableName);
            for (LSecondaryIndexDescriptor index : indexesOf(table).values()) {
                list.addSecondaryIndexDescriptor(index);
            }
            return list;
        }
    }
}
