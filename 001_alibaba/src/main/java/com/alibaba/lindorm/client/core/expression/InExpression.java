/*
 * A test whether a column's value is one of a list, e.g. c1 IN (1, 2, 3). The values share one
 * data type, taken from the first of them. On the wire, after the Condition part: column key,
 * value type ordinal, vint count, each value's transfer bytes, then a 0/1 flag and the column
 * meta.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LParam;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * All values are encoded with one shared type; the optional column meta is set through setColumn
 * and written after the values.
 */
public class InExpression extends Condition {

    protected ColumnKey    columnKey;
    protected List<Object> values;
    /**
     * Taken from the first value's class and used to encode every value, so the other values must
     * be ones its toTransferBytes accepts.
     */
    protected LDataType    type;
    protected LColumn      column;

    public InExpression() {
    }

    public InExpression(byte[] familyName, byte[] columnName, List<?> values) throws IllegalDataException {
        // A value is needed because the type comes from the first element.
        if (values == null || values.isEmpty()) {
            throw new IllegalDataException("IN needs at least one value");
        }
        this.columnKey = new ColumnKey(familyName, columnName);
        // Copied, so binding in resetParamValues replaces entries in this list and not in the
        // caller's.
        this.values = new ArrayList<Object>(values);
        // Yields null for a class with no known type, which becomes IllegalDataException; e.g. a
        // list of Integers takes the type for Integer.class.
        this.type = LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(values.get(0).getClass());
        if (type == null) {
            throw new IllegalDataException("Unsupported value type " + values.get(0).getClass().getName());
        }
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public List<Object> getValues() {
        return values;
    }

    public LDataType getLDataType() {
        return type;
    }

    public LColumn getColumn() {
        return column;
    }

    public void setColumn(LColumn column) {
        this.column = column;
    }

    /**
     * Parameter markers (LParam.Param with id i) among the values take params.get(i).
     */
    @Override
    public void resetParamValues(List<Object> params) throws LindormException {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) instanceof LParam.Param) {
                // The marker's id indexes params: a marker with id 2 takes params.get(2).
                values.set(i, params.get(LParam.getParamValue(values.get(i))));
                // The type is derived again from each bound value, so the last bound marker sets
                // it; e.g. [1, ?] with a Long bound ends with Long's type.
                type = LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(values.get(i).getClass());
            }
        }
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    /**
     * Used by toString; a subclass can override it to print another operator.
     */
    protected String op() {
        return "in";
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        columnKey.writeTo(out);
        // The type travels as its client type ordinal; readFrom maps it back through
        // getClientTypeByOrdinal and getTypeInstance.
        WritableUtils.writeVInt(out, type.getClientType().ordinal());
        WritableUtils.writeVInt(out, values.size());
        for (Object value : values) {
            // Each value is converted by the shared type; readFrom reverses this with
            // fromTransferBytes in the same order.
            Bytes.writeByteArray(out, type.toTransferBytes(value));
        }
        writeColumn(out, column);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnKey = new ColumnKey();
        columnKey.readFrom(in);
        this.type = LDataTypeFactory.INSTANCE.getTypeInstance(
                LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(WritableUtils.readVInt(in)));
        int size = WritableUtils.readVInt(in);
        this.values = new ArrayList<Object>(size);
        for (int i = 0; i < size; i++) {
            values.add(type.fromTransferBytes(Bytes.readByteArray(in)));
        }
        this.column = readColumn(in);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("(");
        builder.append(columnKey).append(" ").append(op()).append(" (");
        for (int i = 0; i < values.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            // Byte arrays print through Bytes.toStringBinary, so equal contents print the same
            // text, which equals and hashCode rely on.
            builder.append(values.get(i) instanceof byte[] ? Bytes.toStringBinary((byte[]) values.get(i))
                                                           : String.valueOf(values.get(i)));
        }
        return builder.append("))").toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InExpression other = (InExpression) o;
        // Needs the exact same class, then compares the printed form, so Integer 1 and Long 1 both
        // printing "1" count as equal values.
        return (columnKey == null ? other.columnKey == null : columnKey.equals(other.columnKey))
                && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + toString().hashCode();
    }
}
