package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.tableservice.index.IndexList;
import com.alibaba.lindorm.client.core.tableservice.index.LGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.core.utils.ColumnarIndexClientUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.BuildIndexJobStatus;
import com.alibaba.lindorm.client.schema.IndexBuildingProgress;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormColumnarIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributeConstants;
import com.alibaba.lindorm.client.schema.LindormGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * The table service's index DDL: secondary indexes (their builds, attributes, covered columns),
 * search indexes (indexed columns, function calls, attributes such as TTL), the table's one grid
 * index and columnar indexes. An index name is unique on its table across all kinds. The
 * secondary indexes (names, ids and descriptors), the grid index and the columnar indexes are also
 * put into the table's meta. Every select scans the table (see {@link TableHandler}), so an index
 * is answered by the same scan and is usable as soon as it is created; nothing is left to build.
 */
public class IndexHandler {
    /** attributes a secondary index refuses, as its client descriptor does */
    private static final Set<String> NOT_FOR_INDEX = new HashSet<String>(Arrays.asList("MUTABILITY",
        LindormFamilyAttributeConstants.TTL, LindormFamilyAttributeConstants.MAX_VERSIONS,
        LindormFamilyAttributeConstants.MIN_VERSIONS, "TIME_TO_PURGE_DELETES"));

    private final Store store;
    private final Map<StoredTable, Indexes> indexes = new WeakHashMap<StoredTable, Indexes>();
    /** the last id given to a columnar index */
    private long columnarIds;

    /** the indexes of one table, each kind by name in creation order */
    private static final class Indexes {
        final Map<String, LSecondaryIndexDescriptor> secondary = new LinkedHashMap<String, LSecondaryIndexDescriptor>();
        /** the id of each secondary index in the table's meta */
        final Map<String, Byte> ids = new HashMap<String, Byte>();
        /** the progress of each secondary index's last build */
        final Map<String, IndexBuildingProgress> builds = new HashMap<String, IndexBuildingProgress>();
        final Map<String, LSearchIndexDescriptor> search = new LinkedHashMap<String, LSearchIndexDescriptor>();
        /** the attributes set on each search index */
        final Map<String, Map<String, String>> searchAttributes = new HashMap<String, Map<String, String>>();
        LGanosGridIndexDescriptor grid;
        final Map<String, LindormColumnarIndexDescriptor> columnar =
            new LinkedHashMap<String, LindormColumnarIndexDescriptor>();

        boolean has(String name) {
            return secondary.containsKey(name) || search.containsKey(name) || columnar.containsKey(name) || isGrid(name);
        }

        boolean isGrid(String name) {
            return grid != null && grid.getIndexName().equals(name);
        }
    }

    IndexHandler(Store store) {
        this.store = store;
    }

    private Indexes indexesOf(StoredTable table) throws IOException {
        Indexes of = indexes.get(table);
        if (of == null) {
            of = new Indexes();
            // a table made from another's meta (createTableLike, cloneSnapshot) has the secondary indexes it lists
            LindormTableDescriptor descriptor = TableMeta.buildLindormTableDescriptor(table.meta);
            for (LindormIndexDescriptor index : descriptor.getIndexes() == null
                ? Collections.<LindormIndexDescriptor>emptyList() : descriptor.getIndexes()) {
                of.secondary.put(index.getIndexName(), new LSecondaryIndexDescriptor(table.namespace, index));
            }
            if (descriptor.getIndexIds() != null) {
                for (Map.Entry<Byte, String> e : descriptor.getIndexIds().entrySet()) {
                    of.ids.put(e.getValue(), e.getKey());
                }
            }
            indexes.put(table, of);
        }
        return of;
    }

    private static DoNotRetryIOException notFound(StoredTable table, String indexName) {
        return new DoNotRetryIOException("Index " + indexName + " of " + table.fullName() + " does not exist");
    }

    private void checkNewName(StoredTable table, String indexName) throws IOException {
        if (indexName == null || indexName.isEmpty()) {
            throw new IllegalRequestException("An index needs a name");
        }
        if (indexesOf(table).has(indexName)) {
            throw new IllegalRequestException("Index " + indexName + " of " + table.fullName() + " already exists");
        }
    }

    /** the index of that name among the table's indexes of one kind (secondary, columnar) */
    private static <T> T existing(Map<String, T> kind, StoredTable table, String indexName) throws IOException {
        T index = kind.get(indexName);
        if (index == null) {
            throw notFound(table, indexName);
        }
        return index;
    }

    /** the attributes set on the table's search index of that name */
    private Map<String, String> searchAttributes(StoredTable table, String indexName) throws IOException {
        Indexes of = indexesOf(table);
        if (!of.search.containsKey(indexName)) {
            throw new DoNotRetryIOException("Search index " + indexName + " of " + table.fullName() + " does not exist");
        }
        return of.searchAttributes.get(indexName);
    }

    /** the secondary index rebuilt from its client descriptor after a change, one meta version up */
    private static LSecondaryIndexDescriptor changed(String namespace, LindormSecondaryIndexDescriptor descriptor) {
        descriptor.setMetaVersion(descriptor.getMetaVersion() + 1);
        return new LSecondaryIndexDescriptor(namespace, descriptor);
    }

    // ----- secondary indexes -----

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
            checkNewName(table, index.getIndexName());
            Indexes of = indexesOf(table);
            descriptor.setIndexState(IndexState.ACTIVE);
            of.secondary.put(index.getIndexName(), new LSecondaryIndexDescriptor(Store.ns(namespace), descriptor));
            byte id = 1;
            while (of.ids.containsValue(id)) {
                id++;
            }
            of.ids.put(index.getIndexName(), id);
            publishIndexes(table);
        }
    }

    /** the state of a secondary, search or grid index */
    public void alterIndexState(String namespace, String tableName, String indexName, IndexState state) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            String ns = Store.ns(namespace);
            if (of.search.containsKey(indexName)) {
                LindormSearchIndexDescriptor descriptor = of.search.get(indexName).toLindormSearchIndexDescriptor();
                descriptor.setIndexState(state);
                of.search.put(indexName, new LSearchIndexDescriptor(ns, descriptor));
                return;
            }
            if (of.isGrid(indexName)) {
                LindormGanosGridIndexDescriptor descriptor = of.grid.createIndexDescriptor();
                descriptor.setIndexState(state);
                of.grid = new LGanosGridIndexDescriptor(ns, descriptor);
            } else {
                LindormSecondaryIndexDescriptor descriptor = existing(of.secondary, table, indexName)
                    .toLindormSecondaryIndexDescriptor();
                descriptor.setIndexState(state);
                of.secondary.put(indexName, new LSecondaryIndexDescriptor(ns, descriptor));
            }
            publishIndexes(table);
        }
    }

    /** drops a secondary, search or grid index (a columnar one goes with deleteColumnarIndex) */
    public void deleteIndex(String namespace, String tableName, String indexName) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            if (of.search.remove(indexName) != null) {
                of.searchAttributes.remove(indexName);
                return;
            }
            if (of.isGrid(indexName)) {
                of.grid = null;
            } else {
                existing(of.secondary, table, indexName);
                of.secondary.remove(indexName);
                of.ids.remove(indexName);
                of.builds.remove(indexName);
            }
            publishIndexes(table);
        }
    }

    /**
     * Sets the named attributes on a secondary index: family attributes (COMPRESSION, BLOCKSIZE...)
     * on its family attributes, the others on its table attributes; a null value removes one. The
     * attributes an index descriptor refuses (TTL, VERSIONS, MUTABILITY...) and unknown names are
     * refused.
     */
    public void modifyIndexAttributes(String namespace, String tableName, String indexName,
                                      List<LindormAttribute> attributes) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            LindormSecondaryIndexDescriptor descriptor = existing(of.secondary, table, indexName)
                .toLindormSecondaryIndexDescriptor();
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (LindormAttribute attribute : attributes) {
                values.put(attribute.getName(), attribute.getValue());
            }
            setAttributes(descriptor, values, true);
            of.secondary.put(indexName, changed(Store.ns(namespace), descriptor));
            publishIndexes(table);
        }
    }

    /**
     * The whole descriptor of a secondary index: the table and family attributes it carries are
     * set on the index of that name; the index's columns and state stay as they are.
     */
    public void modifyIndexAttributes(String namespace, LSecondaryIndexDescriptor index) throws IOException {
        synchronized (store) {
            LindormSecondaryIndexDescriptor sent = index.toLindormSecondaryIndexDescriptor();
            StoredTable table = store.table(namespace, index.getDataTableName());
            Indexes of = indexesOf(table);
            LindormSecondaryIndexDescriptor descriptor = existing(of.secondary, table, index.getIndexName())
                .toLindormSecondaryIndexDescriptor();
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (Map.Entry<String, byte[]> e : sent.getTableAttributes().getAttributesMap().entrySet()) {
                values.put(e.getKey(), Bytes.toString(e.getValue()));
            }
            for (Map.Entry<String, byte[]> e : sent.getFamilyAttributes().getAttributesMap().entrySet()) {
                values.put(e.getKey(), Bytes.toString(e.getValue()));
            }
            setAttributes(descriptor, values, false);
            of.secondary.put(index.getIndexName(), changed(Store.ns(namespace), descriptor));
            publishIndexes(table);
        }
    }

    private static void setAttributes(LindormSecondaryIndexDescriptor descriptor, Map<String, String> values,
                                      boolean checkNames) throws IOException {
        TableAttributes tableAttributes = new TableAttributes();
        copy(descriptor.getTableAttributes(), tableAttributes);
        FamilyAttributes familyAttributes = new FamilyAttributes();
        copy(descriptor.getFamilyAttributes(), familyAttributes);
        for (Map.Entry<String, String> e : values.entrySet()) {
            String name = e.getKey();
            boolean family = FamilyAttributes.isFamilyAttributes(name);
            if (NOT_FOR_INDEX.contains(name)
                || checkNames && !family && !TableAttributes.isTableAttributes(name)) {
                throw new IllegalRequestException("Attribute " + name + " can't be set on index "
                                                  + descriptor.getIndexName());
            }
            Attributes target = family ? familyAttributes : tableAttributes;
            if (e.getValue() == null) {
                target.removeAttribute(name);
            } else {
                target.setAttribute(name, e.getValue());
            }
        }
        descriptor.setTableAttributes(tableAttributes);
        descriptor.setFamilyAttributes(familyAttributes);
    }

    private static void copy(Attributes from, Attributes to) {
        for (Map.Entry<String, byte[]> e : from.getAttributesMap().entrySet()) {
            to.setAttribute(e.getKey(), e.getValue());
        }
    }

    /**
     * Building an index: the stand-in's indexes are answered by scanning the table, so there is
     * nothing to build; the job has succeeded over every row of the table when the call returns.
     */
    public void buildIndex(String namespace, String tableName, String indexName, String extraIndexDepositDir)
                                                                                                    throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            existing(of.secondary, table, indexName);
            of.builds.put(indexName,
                new IndexBuildingProgress(BuildIndexJobStatus.SUCCEEDED, 1, 1, table.rows.size()));
        }
    }

    /**
     * Cancels the index's build: the stand-in's builds end when they start, so the last build (or
     * none) is recorded as CANCELLED, keeping the work it had done; the index stays usable.
     */
    public void cancelBuildIndex(String namespace, String tableName, String indexName, String extraIndexDepositDir)
                                                                                                    throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            existing(of.secondary, table, indexName);
            Map<String, IndexBuildingProgress> builds = of.builds;
            IndexBuildingProgress last = builds.get(indexName);
            builds.put(indexName, last == null ? new IndexBuildingProgress(BuildIndexJobStatus.CANCELLED)
                : new IndexBuildingProgress(BuildIndexJobStatus.CANCELLED, last.getSubJobProcess().getFirst(),
                    last.getSubJobProcess().getSecond(), last.getTotalDoneRowCount()));
        }
    }

    /** the last build's progress; NOT_STARTED before any */
    public IndexBuildingProgress getBuildIndexProgress(String namespace, String tableName, String indexName)
                                                                                                    throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            existing(of.secondary, table, indexName);
            IndexBuildingProgress progress = of.builds.get(indexName);
            return progress == null ? new IndexBuildingProgress(BuildIndexJobStatus.NOT_STARTED) : progress;
        }
    }

    // ----- columns of an index -----

    /**
     * Columns for an index: a secondary index covers them (they must be columns of the table, not
     * indexed or covered yet); a search index indexes them.
     */
    public void addIndexColumns(String namespace, String tableName, String indexName, List<ColumnKey> columns)
                                                                                                    throws IOException {
        changeColumns(namespace, tableName, indexName, identifiers(columns), true);
    }

    /** removes covered columns of a secondary index, indexed columns of a search index */
    public void deleteIndexColumns(String namespace, String tableName, String indexName, List<ColumnKey> columns)
                                                                                                    throws IOException {
        changeColumns(namespace, tableName, indexName, identifiers(columns), false);
    }

    private static List<Expression> identifiers(List<ColumnKey> columns) {
        List<Expression> expressions = new ArrayList<Expression>();
        for (ColumnKey column : columns) {
            expressions.add(new Identifier(column));
        }
        return expressions;
    }

    /**
     * Expressions for an index, as the client encodes them: a vint count, then per expression its
     * ExpressionType code (vint) and its writeTo form. A column (identifier) is handled as by
     * addIndexColumns; a function call joins a search index's function calls.
     */
    public void addIndexColumnExpressions(String namespace, String tableName, String indexName, byte[] expressions)
                                                                                                    throws IOException {
        changeColumns(namespace, tableName, indexName, decode(expressions), true);
    }

    public void deleteIndexColumnExpressions(String namespace, String tableName, String indexName, byte[] expressions)
                                                                                                    throws IOException {
        changeColumns(namespace, tableName, indexName, decode(expressions), false);
    }

    private static List<Expression> decode(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int count = WritableUtils.readVInt(in);
        List<Expression> expressions = new ArrayList<Expression>(count);
        for (int i = 0; i < count; i++) {
            Expression e = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            if (e == null) {
                throw new IllegalRequestException("A null index column expression");
            }
            e.readFrom(in);
            expressions.add(e);
        }
        return expressions;
    }

    /** adds or removes the columns and function calls; every one is checked before any changes */
    private void changeColumns(String namespace, String tableName, String indexName, List<Expression> expressions,
                               boolean add) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            TableRows rows = new TableRows(table);
            String ns = Store.ns(namespace);
            if (expressions.isEmpty()) {
                throw new IllegalRequestException("No column given for index " + indexName);
            }
            if (of.search.containsKey(indexName)) {
                LindormSearchIndexDescriptor descriptor = of.search.get(indexName).toLindormSearchIndexDescriptor();
                List<ColumnKey> indexed = new ArrayList<ColumnKey>(descriptor.getIndexedColumns());
                Set<FunctionCall> functions = new HashSet<FunctionCall>(descriptor.getIndexFunctions());
                for (Expression e : expressions) {
                    if (e instanceof FunctionCall) {
                        FunctionCall function = (FunctionCall) e;
                        function.setCompiled(true);
                        if (add ? !functions.add(function) : !functions.remove(function)) {
                            throw new IllegalRequestException("Function " + function + (add ? " is already" : " is not")
                                                              + " in search index " + indexName);
                        }
                    } else {
                        change(indexed, column(e, indexName), add, rows, indexName);
                    }
                }
                if (indexed.isEmpty() && functions.isEmpty()) {
                    throw new IllegalRequestException("Search index " + indexName + " would index nothing");
                }
                descriptor.setIndexedColumns(indexed);
                descriptor.setIndexFunctions(functions);
                of.search.put(indexName, new LSearchIndexDescriptor(ns, descriptor));
                return;
            }
            LindormSecondaryIndexDescriptor descriptor = existing(of.secondary, table, indexName)
                .toLindormSecondaryIndexDescriptor();
            List<ColumnKey> covered = new ArrayList<ColumnKey>(descriptor.getCoveredColumns());
            for (Expression e : expressions) {
                LColumn column = rows.column(column(e, indexName));
                if (add) {
                    for (IndexedColumnSchema indexed : descriptor.getIndexedColumns()) {
                        if (rows.column(indexed.getColumnKey()) == column) {
                            throw new IllegalRequestException("Column " + e + " is indexed by " + indexName);
                        }
                    }
                }
                change(covered, column(e, indexName), add, rows, indexName);
            }
            descriptor.setCoveredColumns(covered);
            of.secondary.put(indexName, changed(ns, descriptor));
            publishIndexes(table);
        }
    }

    private static ColumnKey column(Expression e, String indexName) throws IOException {
        if (!(e instanceof Identifier)) {
            throw new IllegalRequestException("Index " + indexName + " takes columns, not " + e);
        }
        return ((Identifier) e).toColumnKey();
    }

    /** adds a column to the keys, or removes the key that names the same column */
    private static void change(List<ColumnKey> keys, ColumnKey key, boolean add, TableRows rows, String indexName)
                                                                                                    throws IOException {
        LColumn column = rows.column(key);
        int at = -1;
        for (int i = 0; i < keys.size(); i++) {
            ColumnKey k = keys.get(i);
            if (k != LindormSecondaryIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA
                && k != LindormSecondaryIndexDescriptor.COVERED_DYNAMIC_COLUMNS && rows.column(k) == column) {
                at = i;
            }
        }
        if (add && at >= 0 || !add && at < 0) {
            throw new IllegalRequestException("Column " + key + (add ? " is already" : " is not") + " in index "
                                              + indexName);
        }
        if (add) {
            keys.add(key);
        } else {
            keys.remove(at);
        }
    }

    // ----- search and grid indexes -----

    /** a search index on columns (and function calls) of the table; ACTIVE at once */
    public void createIndex(String namespace, LSearchIndexDescriptor index) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, index.getDataTableName());
            TableRows rows = new TableRows(table);
            if (index.getIndexedColumns().isEmpty() && index.getFunctionCalls().isEmpty()) {
                throw new IllegalRequestException("Search index " + index.getIndexName() + " has no indexed column");
            }
            for (ColumnKey column : index.getIndexedColumns()) {
                rows.column(column);
            }
            checkNewName(table, index.getIndexName());
            LindormSearchIndexDescriptor descriptor = index.toLindormSearchIndexDescriptor();
            descriptor.setIndexState(IndexState.ACTIVE);
            Indexes of = indexesOf(table);
            of.search.put(index.getIndexName(), new LSearchIndexDescriptor(Store.ns(namespace), descriptor));
            of.searchAttributes.put(index.getIndexName(), new TreeMap<String, String>());
        }
    }

    /** sets (a null value removes) attributes of a search index; TTL must be a positive number of seconds */
    public void modifySearchIndexAttributes(String namespace, String tableName, String indexName,
                                            List<LindormAttribute> attributes) throws IOException {
        synchronized (store) {
            Map<String, String> values = searchAttributes(store.table(namespace, tableName), indexName);
            for (LindormAttribute attribute : attributes) {
                if (LindormFamilyAttributeConstants.TTL.equals(attribute.getName()) && attribute.getValue() != null) {
                    ttl(attribute.getValue(), indexName);
                }
            }
            for (LindormAttribute attribute : attributes) {
                if (attribute.getValue() == null) {
                    values.remove(attribute.getName());
                } else {
                    values.put(attribute.getName(), attribute.getValue());
                }
            }
        }
    }

    private static int ttl(String value, String indexName) throws IOException {
        try {
            int ttl = Integer.parseInt(value.trim());
            if (ttl > 0) {
                return ttl;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new IllegalRequestException("TTL of search index " + indexName + " must be a positive number of seconds, not "
                                          + value);
    }

    /** the TTL (seconds) the search index's attributes set; forever (Integer.MAX_VALUE) when unset */
    public int getSearchIndexTtl(String namespace, String tableName, String indexName) throws IOException {
        synchronized (store) {
            String ttl = searchAttributes(store.table(namespace, tableName), indexName)
                .get(LindormFamilyAttributeConstants.TTL);
            return ttl == null ? LindormFamilyAttributeConstants.DEFAULT_TTL : ttl(ttl, indexName);
        }
    }

    /** the table's grid index on its geometry column; a table has one at most; ACTIVE at once */
    public void createGridIndex(String namespace, LGanosGridIndexDescriptor index) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, index.getDataTableName());
            LindormGanosGridIndexDescriptor descriptor = index.createIndexDescriptor();
            if (descriptor.getGeomColumn() == null) {
                throw new IllegalRequestException("Grid index " + index.getIndexName() + " has no geometry column");
            }
            new TableRows(table).column(descriptor.getGeomColumn());
            checkNewName(table, index.getIndexName());
            Indexes of = indexesOf(table);
            if (of.grid != null) {
                throw new IllegalRequestException("Table " + table.fullName() + " already has grid index "
                                                  + of.grid.getIndexName());
            }
            descriptor.setIndexState(IndexState.ACTIVE);
            of.grid = new LGanosGridIndexDescriptor(Store.ns(namespace), descriptor);
            publishIndexes(table);
        }
    }

    /** the table's secondary and search indexes and its grid index */
    public IndexList listIndexes(String namespace, String tableName) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            Indexes of = indexesOf(table);
            IndexList list = new IndexList();
            list.setNamespace(Store.ns(namespace));
            list.setTableName(tableName);
            for (LSecondaryIndexDescriptor index : of.secondary.values()) {
                list.addSecondaryIndexDescriptor(index);
            }
            for (LSearchIndexDescriptor index : of.search.values()) {
                list.addSearchIndexDescriptor(index);
            }
            list.setGanosGridIndexDescriptor(of.grid);
            return list;
        }
    }

    // ----- columnar indexes -----

    /**
     * A columnar index on columns of the table (key columns among them, partition keys of them);
     * it gets an id, the state ACTIVE and its update time.
     */
    public void createColumnarIndex(String namespace, LindormColumnarIndexDescriptor index) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, index.getDataTableName());
            TableRows rows = new TableRows(table);
            if (index.getIndexedColumns() == null || index.getIndexedColumns().isEmpty()) {
                throw new IllegalRequestException("Columnar index " + index.getIndexName() + " has no indexed column");
            }
            Set<LColumn> indexed = new HashSet<LColumn>();
            for (ColumnKey column : index.getIndexedColumns()) {
                indexed.add(rows.column(column));
            }
            for (ColumnKey column : index.getPrimaryKeys()) {
                if (!rows.column(column).isPrimaryKey()) {
                    throw new IllegalRequestException("Column " + column + " is not a primary key of " + table.fullName());
                }
            }
            for (ColumnKey column : index.getPartitionKeys()) {
                if (!indexed.contains(rows.column(column))) {
                    throw new IllegalRequestException("Partition key " + column + " is not indexed by "
                                                      + index.getIndexName());
                }
            }
            checkNewName(table, index.getIndexName());
            index.setNamespace(Store.ns(namespace));
            index.setAttribute(ColumnarIndexClientUtils.DESCRIPTOR_ATTR_INDEX_ID, String.valueOf(++columnarIds));
            index.setAttribute(ColumnarIndexClientUtils.DESCRIPTOR_ATTR_INDEX_STATE, IndexState.ACTIVE.name());
            index.setAttribute(ColumnarIndexClientUtils.DESCRIPTOR_ATTR_INDEX_UPDATE_TIME,
                String.valueOf(System.currentTimeMillis()));
            indexesOf(table).columnar.put(index.getIndexName(), index);
            publishIndexes(table);
        }
    }

    public LindormColumnarIndexDescriptor describeColumnarIndex(String namespace, String tableName, String indexName)
                                                                                                    throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            return existing(indexesOf(table).columnar, table, indexName);
        }
    }

    public void deleteColumnarIndex(String namespace, String tableName, String indexName) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            if (indexesOf(table).columnar.remove(indexName) == null) {
                throw notFound(table, indexName);
            }
            publishIndexes(table);
        }
    }

    // ----- the table's meta -----

    /**
     * Puts the table's indexes into its meta, one version up, so that describing the table shows
     * them: the secondary indexes (descriptors with their states, names and ids, which the meta's
     * IndexMeta carries), the grid index, and per columnar index an attribute LCE_INDEX_name in
     * the other attributes, holding its description. The meta's own attributes and type are kept.
     */
    private void publishIndexes(StoredTable table) throws IOException {
        Indexes of = indexesOf(table);
        LindormTableDescriptor descriptor = TableMeta.buildLindormTableDescriptor(table.meta);
        List<LindormIndexDescriptor> list = new ArrayList<LindormIndexDescriptor>();
        List<String> names = new ArrayList<String>();
        Map<Byte, String> ids = new HashMap<Byte, String>();
        for (LSecondaryIndexDescriptor index : of.secondary.values()) {
            list.add((LindormIndexDescriptor) index.toLindormSecondaryIndexDescriptor());
            names.add(index.getIndexName());
            ids.put(of.ids.get(index.getIndexName()), index.getIndexName());
        }
        descriptor.setIndexes(list.isEmpty() ? null : list);
        descriptor.setIndexNames(names);
        descriptor.setIndexIds(ids);
        descriptor.setGridIndex(of.grid == null ? null : of.grid.createIndexDescriptor());

        BytesKeyAttributes others = new BytesKeyAttributes();
        BytesKeyAttributes present = descriptor.getOtherAttributes();
        if (present != null) {
            for (Map.Entry<ImmutableBytesPtr, ImmutableBytesPtr> e : present.getAttributes().entrySet()) {
                if (!Bytes.toString(e.getKey().copyBytes())
                    .startsWith(ColumnarIndexClientUtils.TABLE_ATTR_COLUMNAR_INDEX_PREFIX)) {
                    others.set(e.getKey(), e.getValue());
                }
            }
        }
        for (LindormColumnarIndexDescriptor index : of.columnar.values()) {
            others.set(new ImmutableBytesPtr(Bytes.toBytes(ColumnarIndexClientUtils.TABLE_ATTR_COLUMNAR_INDEX_PREFIX
                                                           + index.getIndexName())),
                new ImmutableBytesPtr(Bytes.toBytes(index.toString())));
        }
        descriptor.setOtherAttributes(others);

        TableMeta meta = new TableMeta(table.namespace, descriptor);
        meta.setType(table.meta.getType());
        copy(table.meta, meta);
        meta.setMetaVersion(table.meta.getMetaVersion() + 1);
        table.meta = meta;
    }
}
