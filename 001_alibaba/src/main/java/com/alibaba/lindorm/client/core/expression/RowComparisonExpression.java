/*
 * A comparison of a row of columns with a row of values in key order, e.g. (pk1, pk2) > (1, 'a'):
 * the first unequal pair decides. On the wire, after the Condition part: a vint column count, the
 * column keys, the op ordinal, then per value its type ordinal and transfer bytes.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RowComparisonExpression extends Condition {

    /**
     * columnKeys and values are parallel lists of the same length: the constructor rejects a size
     * mismatch, and readFrom reads one value per column using the single column count.
     */
    private List<ColumnKey>            columnKeys;
    private ConditionFactory.CompareOp op;
    private List<Object>               values;

    public RowComparisonExpression() {
    }

    public RowComparisonExpression(List<ColumnKey> columnKeys, ConditionFactory.CompareOp op, List<?> values)
            throws IllegalDataException {
        // Example: two columns with one value throws with "columns=2, values=1".
        if (columnKeys.size() != values.size()) {
            throw new IllegalDataException("Row comparison needs as many values as columns, columns="
                    + columnKeys.size() + ", values=" + values.size());
        }
        // Both lists are copied, so later changes to the caller's lists do not reach this
        // condition; the getters return these internal copies.
        this.columnKeys = new ArrayList<>(columnKeys);
        this.op = op;
        this.values = new ArrayList<Object>(values);
    }

    public List<ColumnKey> getColumnKeys() {
        return columnKeys;
    }

    public ConditionFactory.CompareOp getOp() {
        return op;
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, columnKeys.size());
        for (ColumnKey columnKey : columnKeys) {
            columnKey.writeTo(out);
        }
        // op is written by its enum ordinal, so reordering the CompareOp constants changes how
        // existing bytes are read.
        WritableUtils.writeVInt(out, op.ordinal());
        for (Object value : values) {
            // Each value's type is found from its Java class, so values must be non-null and of a
            // class the type factory knows, or writeTo throws. The client type ordinal written
            // next lets readFrom rebuild the value without knowing the column types.
            LDataType type = LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(value.getClass());
            if (type == null) {
                throw new IllegalDataException("Unsupported value type " + value.getClass().getName());
            }
            WritableUtils.writeVInt(out, type.getClientType().ordinal());
            Bytes.writeByteArray(out, type.toTransferBytes(value));
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // This one count sizes both lists; no separate value count is written.
        int size = WritableUtils.readVInt(in);
        this.columnKeys = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ColumnKey columnKey = new ColumnKey();
            columnKey.readFrom(in);
            columnKeys.add(columnKey);
        }
        // An ordinal outside the CompareOp range throws ArrayIndexOutOfBoundsException.
        this.op = ConditionFactory.CompareOp.values()[WritableUtils.readVInt(in)];
        this.values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Reverses writeTo: the ordinal picks the client DataType, and its type instance
            // decodes the transfer bytes that follow.
            DataType type = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(WritableUtils.readVInt(in));
            values.add(LDataTypeFactory.INSTANCE.getTypeInstance(type).fromTransferBytes(Bytes.readByteArray(in)));
        }
    }

    @Override
    public String toString() {
        return "(" + columnKeys + " " + op + " " + values + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RowComparisonExpression)) {
            return false;
        }
        RowComparisonExpression other = (RowComparisonExpression) o;
        // Compares op by identity and both lists element by element, so equality relies on
        // ColumnKey and the value classes implementing equals.
        return op == other.op && columnKeys.equals(other.columnKeys) && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        // Combines the parts as (columnKeys * 31 + op) * 31 + values, with a null op counted as 0.
        return (columnKeys.hashCode() * 31 + (op == null ? 0 : op.hashCode())) * 31 + values.hashCode();
    }
}
