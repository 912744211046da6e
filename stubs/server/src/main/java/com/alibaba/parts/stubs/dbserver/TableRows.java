package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.PrimaryKeyValueAccessor;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.CollectionOperation;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

/**
 * The rows of a table with a primary key, kept as the table's cells: the row key is the primary key
 * as the client's SchemaUtils encodes it, each non-key column is a cell in its family (the default
 * family for a column declared without one) holding the column's stored encoding, and every write
 * also puts the empty cell "_0" in the default family, so a row whose non-key columns are all null
 * still exists. Key values are read back from the row key.
 */
class TableRows {
    static final byte[] MARKER_QUALIFIER = Bytes.toBytes(SchemaUtils.DEFAULT_COLUMN_NAME);

    final StoredTable table;
    final TableMeta meta;
    final List<LColumn> pkColumns;
    private final PrimaryKeyValueAccessor accessor;
    /** the dynamic columns named so far, one instance per key */
    private final Map<ColumnKey, LColumn> dynamicColumns = new HashMap<ColumnKey, LColumn>();

    TableRows(StoredTable table) throws IOException {
        this.table = table;
        this.meta = table.meta;
        this.pkColumns = meta.getPkColumns();
        if (pkColumns.isEmpty()) {
            throw new IllegalRequestException("Table " + table.fullName() + " has no primary key");
        }
        boolean storeNull = false;
        for (LColumn pk : pkColumns) {
            storeNull |= pk.isStoreNull();
        }
        this.accessor = new PrimaryKeyValueAccessor(DataCodec.DEFAULT_CODEC, pkColumns, storeNull);
    }

    /**
     * the column a key names; a key column or a non-key column of the meta, or, in a table with
     * dynamic columns (a wide-column table), a VARBINARY column of an existing family
     */
    LColumn column(ColumnKey key) throws ColumnNotFoundException {
        LColumn column = columnNoThrow(key);
        if (column == null) {
            throw new ColumnNotFoundException(key, table.namespace, table.name());
        }
        return column;
    }

    private LColumn columnNoThrow(ColumnKey key) {
        LColumn column = meta.resolveColumnNoThrow(key);
        if (column != null || key == null || key.getQualifier() == null || !key.hasFamily()
            || !meta.getTableAttributes().isDynamicColumnsEnabled() || table.family(key.getFamily()) == null) {
            return column;
        }
        column = dynamicColumns.get(key);
        if (column == null) {
            column = new LColumn(new ColumnSchema(key.getFamily(), key.getQualifier(), DataType.VARBINARY),
                meta.getAllColumns().size() + dynamicColumns.size());
            dynamicColumns.put(key, column);
        }
        return column;
    }

    /** the column a stored cell holds (as {@link #read} decodes it); null when none does */
    LColumn cellColumn(byte[] family, byte[] qualifier) {
        return columnNoThrow(new ColumnKey(family, qualifier));
    }

    /** the non-key column a key names, for a write */
    LColumn nonPkColumn(ColumnKey key) throws IOException {
        LColumn column = column(key);
        if (column.isPrimaryKey()) {
            throw new IllegalRequestException("Primary key column " + key + " of " + table.fullName()
                                              + " can't be changed");
        }
        return column;
    }

    /** the row key of a row that holds every key column */
    byte[] rowKey(Row row) throws IOException {
        List<ColumnValue> values = new ArrayList<ColumnValue>(pkColumns.size());
        for (LColumn pk : pkColumns) {
            ColumnValue value = row.getColumnValue(pk.getColumnName());
            if (value == null) {
                throw new IllegalRequestException("Primary key column " + Bytes.toString(pk.getColumnName())
                                                  + " is missing in row " + row + " of " + table.fullName());
            }
            values.add(value);
        }
        return SchemaUtils.columnValuesToRowKey(values, pkColumns);
    }

    static byte[] family(LColumn column) {
        byte[] family = column.getFamilyName();
        return family == null || family.length == 0 ? SchemaUtils.DEFAULT_FAMILY_NAME_BYTES : family;
    }

    boolean exists(byte[] key) {
        return table.rows.containsKey(key);
    }

    /** the keys from start (inclusive, null for the first) in key order */
    List<byte[]> keysFrom(byte[] start) {
        NavigableMap<byte[], ?> rows = start == null ? table.rows : table.rows.tailMap(start, true);
        return new ArrayList<byte[]>(rows.keySet());
    }

    /** the row of a key with the versions written in [minTs, maxTs); null when the row doesn't exist */
    TableRow read(byte[] key, long minTs, long maxTs) throws IOException {
        if (!exists(key)) {
            return null;
        }
        PrimaryKeyValueAccessor.ParsedPKValueAccessor parsed = accessor.parseRowKey(key);
        ImmutableBytesPtr ptr = new ImmutableBytesPtr();
        List<Object> pkValues = new ArrayList<Object>(pkColumns.size());
        for (int i = 0; i < pkColumns.size(); i++) {
            parsed.getPKValue(i, ptr);
            pkValues.add(LDataType.toObject(pkColumns.get(i), ptr.get(), ptr.getOffset(), ptr.getLength()));
        }
        TableRow row = new TableRow(key, pkValues);
        for (StoredTable.Cell cell : table.cells(key)) {
            LColumn column = columnNoThrow(new ColumnKey(cell.family, cell.qualifier));
            if (column == null || column.isPrimaryKey() || cell.ts < minTs || cell.ts >= maxTs) {
                continue;
            }
            List<Version> versions = row.columns.get(column);
            if (versions == null) {
                versions = new ArrayList<Version>();
                row.columns.put(column, versions);
            }
            versions.add(new Version(cell.ts, LDataType.toObject(column, cell.value)));
        }
        return row;
    }

    TableRow read(byte[] key) throws IOException {
        return read(key, 0L, Long.MAX_VALUE);
    }

    /** writes a non-key value in its stored encoding; a null value removes the column */
    void put(byte[] key, LColumn column, long ts, Object value, LDataType actualType) throws IOException {
        byte[] bytes = value == null ? null : LDataType.toBytes(column, value, actualType);
        if (bytes == null) {
            NavigableMap<Long, byte[]> versions = table.versions(key, family(column), column.getColumnName(), false);
            if (versions != null) {
                versions.clear();
            }
        } else {
            table.putCell(key, family(column), column.getColumnName(), ts, bytes);
        }
        table.putCell(key, SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, MARKER_QUALIFIER, ts, new byte[0]);
        table.compact(key);
    }

    /**
     * Removes versions of a row: of the given non-key columns, or of every cell when columns is null;
     * all of them when ts is null, those up to ts when single is false, the one at ts when it is true.
     */
    boolean delete(byte[] key, List<LColumn> columns, Long ts, boolean single) {
        if (!exists(key)) {
            return false;
        }
        if (columns == null && ts == null) {
            table.rows.remove(key);
            return true;
        }
        List<NavigableMap<Long, byte[]>> targets = new ArrayList<NavigableMap<Long, byte[]>>();
        if (columns == null) {
            for (NavigableMap<byte[], NavigableMap<Long, byte[]>> quals : table.rows.get(key).values()) {
                targets.addAll(quals.values());
            }
        } else {
            for (LColumn column : columns) {
                NavigableMap<Long, byte[]> versions = table.versions(key, family(column), column.getColumnName(), false);
                if (versions != null) {
                    targets.add(versions);
                }
            }
        }
        for (NavigableMap<Long, byte[]> versions : targets) {
            if (ts == null) {
                versions.clear();
            } else if (single) {
                versions.remove(ts);
            } else {
                versions.tailMap(ts, true).clear();
            }
        }
        table.compact(key);
        return true;
    }

    /** a non-key value as the client reads it; a collection's value carries its type, as a whole value */
    static ColumnValue columnValue(ColumnKey key, LColumn column, Object value, long ts) throws IOException {
        LDataType type = column.getDataType();
        DataType clientType = type.getClientType();
        if (type instanceof LCollectionType && (clientType == DataType.MAP || clientType == DataType.SET
                                                || clientType == DataType.LIST)) {
            CollectionOperation whole = clientType == DataType.MAP ? CollectionOperation.MAP_VALUE
                : clientType == DataType.SET ? CollectionOperation.SET_VALUE : CollectionOperation.LIST_VALUE;
            return new ColumnValue(key, value, clientType, ts, (LCollectionType) type, whole);
        }
        return new ColumnValue(key, value, clientType, ts);
    }

    /** a value with the time it was written */
    static final class Version {
        final long ts;
        final Object value;

        Version(long ts, Object value) {
            this.ts = ts;
            this.value = value;
        }
    }

    /**
     * One row decoded: its key values in key order and its non-key columns (those with a value),
     * each with its versions newest first.
     */
    final class TableRow {
        final byte[] key;
        final List<Object> pkValues;
        final Map<LColumn, List<Version>> columns = new LinkedHashMap<LColumn, List<Version>>();

        TableRow(byte[] key, List<Object> pkValues) {
            this.key = key;
            this.pkValues = pkValues;
        }

        /** the newest value of a column; null when it has none */
        Object value(LColumn column) {
            if (column.isPrimaryKey()) {
                int i = pkColumns.indexOf(column);
                return i < 0 ? null : pkValues.get(i);
            }
            List<Version> versions = columns.get(column);
            return versions == null || versions.isEmpty() ? null : versions.get(0).value;
        }

        /**
         * The row as the client reads it: the given columns, or every key column and every non-key
         * column with a value when columns is null; up to maxVersions versions of a non-key column.
         */
        Row toRow(List<LColumn> selected, int maxVersions) throws IOException {
            Row row = new Row();
            List<LColumn> wanted = selected == null ? meta.getAllColumns() : selected;
            for (LColumn column : wanted) {
                ColumnKey key = new ColumnKey(column.getFamilyName(), column.getColumnName());
                if (column.isPrimaryKey()) {
                    row.add(new ColumnValue(key, value(column), column.getDataType().getClientType(),
                        Long.MAX_VALUE));
                    continue;
                }
                List<Version> versions = columns.get(column);
                if (versions == null) {
                    continue;
                }
                for (int i = 0; i < versions.size() && i < maxVersions; i++) {
                    Version v = versions.get(i);
                    row.add(columnValue(key, column, v.value, v.ts));
                }
            }
            return row;
        }
    }
}
