/*
 * Holds a row's column values in list order and answers name lookups by scanning that list.
 * setOrderedColumns replaces the list with a reordered one that follows the query's column list.
 * writeTo and readFrom carry only a varint count and the values, so the fake flag is not part of
 * the wire form and a row read back is never fake.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One table row as a list of column values: the primary key columns and the other columns alike.
 * A fake row carries no data; it only marks the end of a stream of rows.
 */
public class Row {
    /**
     * getColumnValues returns this list itself, so a caller who changes that list changes the row.
     */
    private List<ColumnValue> columnValues = new ArrayList<ColumnValue>();
    private final boolean fake;

    public Row() {
        this(false);
    }

    public Row(boolean fake) {
        this.fake = fake;
    }

    public Row(List<ColumnValue> columnValues) {
        this(false);
        // Copies the caller's list, so adding to or removing from it later does not change this
        // row; the values themselves are shared.
        this.columnValues = new ArrayList<ColumnValue>(columnValues);
    }

    public boolean isFake() {
        return fake;
    }

    public Row add(ColumnValue columnValue) {
        columnValues.add(columnValue);
        return this;
    }

    public Row add(String columnName, Object value) throws LindormException {
        return add(new ColumnValue(columnName, value));
    }

    public Row add(String familyName, String columnName, Object value) throws LindormException {
        return add(new ColumnValue(familyName, columnName, value));
    }

    public List<ColumnValue> getColumnValues() {
        return columnValues;
    }

    public int size() {
        return columnValues.size();
    }

    public boolean isEmpty() {
        return columnValues.isEmpty();
    }

    /**
     * The value whose full name (family and qualifier) or bare qualifier equals the given name.
     */
    public ColumnValue getColumnValue(byte[] columnName) {
        // The first pass matches full names only; if none matches, the second pass takes the first
        // value in list order whose qualifier equals the name, whatever its family.
        for (ColumnValue cv : columnValues) {
            if (Bytes.equals(cv.getColumnKey().getFullName(), columnName)) {
                return cv;
            }
        }
        for (ColumnValue cv : columnValues) {
            if (Bytes.equals(cv.getColumnKey().getQualifier(), columnName)) {
                return cv;
            }
        }
        return null;
    }

    public ColumnValue getColumnValue(String columnName) {
        return getColumnValue(Bytes.toBytes(columnName));
    }

    /**
     * The value of the column in the family; a null family matches the qualifier in any family.
     */
    public ColumnValue getColumnValue(byte[] familyName, byte[] columnName) {
        // With no family, the search falls back to the name lookup, which also tries full names
        // before bare qualifiers.
        if (familyName == null) {
            return getColumnValue(columnName);
        }
        for (ColumnValue cv : columnValues) {
            ColumnKey key = cv.getColumnKey();
            // A value without a family never matches when a family is asked for.
            if (Bytes.equals(key.getQualifier(), columnName) && key.getFamily() != null
                && Bytes.equals(key.getFamily(), familyName)) {
                return cv;
            }
        }
        return null;
    }

    public ColumnValue getColumnValue(String familyName, String columnName) {
        return getColumnValue(familyName == null ? null : Bytes.toBytes(familyName), Bytes.toBytes(columnName));
    }

    public ColumnValue getColumnValue(ColumnKey columnKey) {
        return getColumnValue(columnKey.getFamily(), columnKey.getQualifier());
    }

    /**
     * Puts the values in the order of the given columns, as the query asked for them; values of
     * columns not in the list keep their order after those.
     */
    public void setOrderedColumns(List<ColumnKey> orderedColumns) {
        // Nothing to reorder for a null or empty column list, or for fewer than two values.
        if (orderedColumns == null || orderedColumns.isEmpty() || columnValues.size() < 2) {
            return;
        }
        Map<ColumnKey, Integer> positions = new HashMap<ColumnKey, Integer>();
        for (int i = 0; i < orderedColumns.size(); i++) {
            ColumnKey key = orderedColumns.get(i);
            // Each key is rebuilt from family and qualifier, as the lookups below are, so both
            // sides are the same plain class. If a column is listed twice, put keeps the later
            // position.
            positions.put(new ColumnKey(key.getFamily(), key.getQualifier()), i);
        }
        List<ColumnValue> ordered = new ArrayList<ColumnValue>(columnValues.size());
        List<ColumnValue> rest = new ArrayList<ColumnValue>();
        ColumnValue[] slots = new ColumnValue[orderedColumns.size()];
        for (ColumnValue cv : columnValues) {
            ColumnKey key = cv.getColumnKey();
            Integer pos = positions.get(new ColumnKey(key.getFamily(), key.getQualifier()));
            if (pos == null) {
                // Falls back to a family-less entry, so a list that names only a qualifier still
                // places that column whatever its family.
                pos = positions.get(new ColumnKey(null, key.getQualifier()));
            }
            // Only the first value for a position fills its slot; later duplicates go to rest.
            // Example: the list is [b, a] and the values are [a, c, b]; the slots become [b, a]
            // and rest is [c], giving [b, a, c].
            if (pos != null && slots[pos] == null) {
                slots[pos] = cv;
            } else {
                rest.add(cv);
            }
        }
        for (ColumnValue cv : slots) {
            if (cv != null) {
                ordered.add(cv);
            }
        }
        ordered.addAll(rest);
        this.columnValues = ordered;
    }

    public int getEstimatedSize() {
        // Begins with 4 bytes for the row itself and adds each value's own estimate.
        int size = 4;
        for (ColumnValue cv : columnValues) {
            size += cv.getEstimatedSize();
        }
        return size;
    }

    /**
     * A varint count followed by each column value.
     */
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, columnValues.size());
        for (ColumnValue cv : columnValues) {
            cv.writeTo(out);
        }
    }

    public void readFrom(DataInput in) throws IOException {
        int size = WritableUtils.readVInt(in);
        // Replaces the current values rather than appending to them.
        columnValues = new ArrayList<ColumnValue>(size);
        for (int i = 0; i < size; i++) {
            ColumnValue cv = new ColumnValue();
            cv.readFrom(in);
            columnValues.add(cv);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Row)) {
            return false;
        }
        // Compares only the values, so a fake row equals an empty row that is not fake.
        return columnValues.equals(((Row) obj).columnValues);
    }

    @Override
    public int hashCode() {
        return columnValues.hashCode();
    }

    @Override
    public String toString() {
        return columnValues.toString();
    }
}
