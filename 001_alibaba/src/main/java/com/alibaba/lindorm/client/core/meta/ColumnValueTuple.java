/*
 * Wraps a Row and returns the value of a given LColumn either as bytes or as a plain object, with
 * separate accessors for primary-key and non-primary-key columns. Every accessor first checks, by
 * family and column name, that the row holds a value, and throws IllegalDataException if it does
 * not.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalDataException;

public class ColumnValueTuple {

    private Row row;

    public ColumnValueTuple(Row r) {
        this.row = r;
    }

    // LColumn in metadata describes all columns in an Entity, but not the current
    // index; LColumnValues belong to current index.
    public byte[] getPkValueBytes(LColumn column) throws IllegalDataException {
        checkColumnValueExists(column);
        ColumnValue cv = row.getColumnValue(column.getColumnName());
        return LDataType.toBytes(column, cv);
    }

    public Object getPkValueObject(LColumn column) throws IllegalDataException {
        checkColumnValueExists(column);
        return row.getColumnValue(column.getColumnName()).getValueObject();
    }

    public byte[] getNonPkValueBytes(LColumn column) throws IllegalDataException {
        checkColumnValueExists(column);
        ColumnValue cv = row.getColumnValue(column.getFamilyName(), column.getColumnName());

        byte[] valueBytes = LDataType.toBytes(column, cv);
        // A null conversion result becomes the shared empty array, so non-pk callers never receive
        // null; the pk accessor returns the conversion result unchanged.
        if (valueBytes == null) {
            return Bytes.EMPTY_BYTE_ARRAY;
        }
        return valueBytes;
    }

    public Object getNonPkValueObject(LColumn column) throws IllegalDataException {
        checkColumnValueExists(column);
        // Looked up by both family and column name, the same way as the existence check.
        return row.getColumnValue(column.getFamilyName(), column.getColumnName()).getValueObject();
    }

    private void checkColumnValueExists(LColumn column) throws IllegalDataException {
        if (row.getColumnValue(column.getFamilyName(), column.getColumnName()) == null) {
            throw new IllegalDataException("Not found value of column: " + column);
        }
    }
}
