package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.TableCategory;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Table DDL and table meta: the calls of the client's BasicDDLService. The stand-in keeps the
 * TableMeta the client sent and hands it back on getTableMeta, and cuts the table into regions at
 * the split keys given on creation. Every operation finishes before its call returns, so the
 * progress the client polls is always "nothing left".
 */
public class DdlHandler {
    private final Store store;

    DdlHandler(Store store) {
        this.store = store;
    }

    public List<String> listTables(String namespace, TableCategory category) throws IOException {
        synchronized (store) {
            return store.tableNames(namespace);
        }
    }

    public TableMeta getTableMeta(String namespace, String tableName) throws IOException {
        synchronized (store) {
            return store.table(namespace, tableName).sentMeta();
        }
    }

    /** a table with one region, or one region more than split keys given */
    public void createTable(String namespace, TableMeta tableMeta, byte[][] splitKeys) throws IOException {
        synchronized (store) {
            if (tableMeta == null || tableMeta.getTableName() == null || tableMeta.getTableName().isEmpty()) {
                throw new IllegalRequestException("A table needs a name");
            }
            List<byte[]> keys = StoredTable.checkSplitKeys(splitKeys);
            store.addTable(namespace, tableMeta).resetRegions(keys);
        }
    }

    /**
     * A new empty table with the template's meta under the new name; with withSplit also its region
     * boundaries, thinned evenly to maxRegionNumber regions when that is above 0; with withIndex
     * also the index part of the meta (secondary indexes, now on the new table, index names and
     * ids, grid index and search index settings).
     */
    public void createTableLike(String namespace, String tableName, String templateTableName, boolean withSplit,
                                boolean withIndex, int maxRegionNumber) throws IOException {
        synchronized (store) {
            if (tableName == null || tableName.isEmpty()) {
                throw new IllegalRequestException("A table needs a name");
            }
            StoredTable template = store.table(namespace, templateTableName);
            TableMeta copy = SchemaUtils.tableMetaFromBytes(SchemaUtils.tableMetaToBytes(template.meta));
            LindormTableDescriptor descriptor = TableMeta.buildLindormTableDescriptor(copy);
            descriptor.setName(tableName);
            descriptor.setMetaVersion(0);
            if (withIndex) {
                if (descriptor.getIndexes() != null) {
                    for (LindormIndexDescriptor index : descriptor.getIndexes()) {
                        index.setDataTableName(tableName);
                    }
                }
            } else {
                descriptor.setIndexes(null);
                descriptor.setIndexNames(null);
                descriptor.setIndexIds(null);
                descriptor.setSilenceIndex(null);
                descriptor.setGridIndex(null);
                descriptor.setSearchIndexConfig(null);
            }
            TableMeta meta = new TableMeta(Store.ns(namespace), descriptor);
            meta.setType(copy.getType());
            List<byte[]> keys = new ArrayList<byte[]>();
            if (withSplit) {
                keys = template.splitKeys();
                if (maxRegionNumber > 0 && keys.size() + 1 > maxRegionNumber) {
                    List<byte[]> kept = new ArrayList<byte[]>();
                    for (int i = 1; i < maxRegionNumber; i++) {
                        kept.add(keys.get((int) ((long) i * (keys.size() + 1) / maxRegionNumber) - 1));
                    }
                    keys = kept;
                }
            }
            store.addTable(namespace, meta).resetRegions(keys);
        }
    }

    public void deleteTable(String namespace, String tableName) throws IOException {
        synchronized (store) {
            store.removeTable(namespace, tableName);
        }
    }

    public void truncateTable(String namespace, String tableName, boolean preserveSplits) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            if (table.state != TableState.TABLE_DISABLED) {
                throw new DoNotRetryIOException("Table " + table.fullName() + " must be disabled before it is truncated");
            }
            table.rows.clear();
            if (!preserveSplits) {
                table.resetRegions(new ArrayList<byte[]>());
            }
            table.state = TableState.TABLE_ENABLED;
        }
    }

    public void onlineTable(String namespace, String tableName) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            if (table.state == TableState.TABLE_ENABLED) {
                throw new DoNotRetryIOException("Table " + table.fullName() + " is already enabled");
            }
            table.state = TableState.TABLE_ENABLED;
        }
    }

    public void offlineTable(String namespace, String tableName, boolean disableReplication) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            if (table.state == TableState.TABLE_DISABLED) {
                throw new DoNotRetryIOException("Table " + table.fullName() + " is already disabled");
            }
            table.state = TableState.TABLE_DISABLED;
        }
    }

    /**
     * The client sends the table's whole rewritten meta; the stand-in takes it as the new meta, one
     * version up (so clients holding the old one get the new one with their next result), and keeps
     * the rows, less the cells of a deleted family.
     */
    public void modifyTable(String namespace, TableMeta tableMeta, ModifySchemaOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableMeta.getTableName());
            tableMeta.setMetaVersion(table.meta.getMetaVersion() + 1);
            table.meta = tableMeta;
            if (operation == ModifySchemaOperation.DELETE_FAMILY) {
                for (byte[] row : new ArrayList<byte[]>(table.rows.keySet())) {
                    table.rows.get(row).keySet().removeIf(family -> table.family(family) == null);
                    table.compact(row);
                }
            }
        }
    }

    public void addFamily(String namespace, String tableName, ColumnFamilyDescriptor family) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            if (table.family(family.getName()) != null) {
                throw new IllegalRequestException("Family " + family.getNameAsString() + " already exists in table "
                                                  + table.fullName());
            }
            LindormTableDescriptor descriptor = TableMeta.buildLindormTableDescriptor(table.meta);
            descriptor.addFamily(family);
            TableMeta meta = new TableMeta(table.namespace, descriptor);
            meta.setMetaVersion(table.meta.getMetaVersion() + 1);
            table.meta = meta;
        }
    }

    /**
     * Sets the named attributes (TTL, VERSIONS, COMPRESSION...) on each family given; the meta goes
     * one version up. Every family must exist before any is changed.
     */
    public void modifyFamilyAttributes(String namespace, String tableName, List<LindormFamilyAttributes> attributes)
                                                                                                    throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            LindormTableDescriptor descriptor = TableMeta.buildLindormTableDescriptor(table.meta);
            for (LindormFamilyAttributes family : attributes) {
                if (table.family(Bytes.toBytes(family.getFamilyName())) == null) {
                    throw new IllegalRequestException("Family " + family.getFamilyName() + " does not exist in table "
                                                      + table.fullName());
                }
            }
            for (LindormFamilyAttributes family : attributes) {
                ColumnFamilyDescriptor present = table.family(Bytes.toBytes(family.getFamilyName()));
                for (LindormAttribute attribute : family.getAttributes()) {
                    present.getFamilyAttributes().setAttribute(attribute.getName(), attribute.getValue());
                }
            }
            TableMeta meta = new TableMeta(table.namespace, descriptor);
            meta.setMetaVersion(table.meta.getMetaVersion() + 1);
            table.meta = meta;
        }
    }

    /**
     * Sets the attributes on the table's attributes (an attribute without a value is removed); the
     * meta goes one version up.
     */
    public void modifyTableAttributes(String namespace, String tableName, List<LindormAttribute> attributes)
                                                                                                    throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            TableMeta meta = SchemaUtils.tableMetaFromBytes(SchemaUtils.tableMetaToBytes(table.meta));
            for (LindormAttribute attribute : attributes) {
                if (attribute.getValue() == null) {
                    meta.getTableAttributes().removeAttribute(attribute.getName());
                } else {
                    meta.getTableAttributes().setAttribute(attribute.getName(), attribute.getValue());
                }
            }
            // read back once more, so the typed attribute getters see the new values
            meta = SchemaUtils.tableMetaFromBytes(SchemaUtils.tableMetaToBytes(meta));
            meta.setMetaVersion(table.meta.getMetaVersion() + 1);
            table.meta = meta;
        }
    }

    public TableState getTableState(String namespace, String tableName) throws IOException {
        synchronized (store) {
            StoredTable table = store.findTable(namespace, tableName);
            return table == null ? TableState.TABLE_NOT_EXIST : table.state;
        }
    }

    /**
     * (IDCs where the operation is still running, IDCs in all): the stand-in is one IDC and has
     * always finished.
     */
    public Pair<Integer, Integer> getTableOperationStatus(String namespace, String tableName, String operation)
                                                                                                    throws IOException {
        return new Pair<Integer, Integer>(0, 1);
    }
}
