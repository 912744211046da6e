/*
 * A comparison of one column with a value, e.g. c1 >= 5 or c2 IS NULL. The value is either a Java
 * value of its own data type (built from a column name), or bytes already in the column's stored
 * encoding (built from column meta, as ColumnSlot does when it turns key ranges back into
 * conditions); evaluateRHS gives the stored-form bytes in both cases.
 *
 * Wire order after the Condition part: column key, op ordinal, an "encoded" flag, a has-value
 * flag and then either the raw encoded bytes or the value type's ordinal and transfer bytes, then
 * a 0/1 flag and the column meta.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LParam;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ComparisonExpression extends Condition {

    protected ColumnKey                  columnKey;
    protected ConditionFactory.CompareOp op;
    protected Object                     value;
    /**
     * Data type of value; null when value is null or its class has no data type.
     */
    protected DataType                   type;
    protected LColumn                    column;
    /**
     * True when value holds bytes in the column's stored encoding rather than a Java value.
     */
    protected boolean                    encoded;

    public ComparisonExpression() {
    }

    public ComparisonExpression(byte[] familyName, byte[] columnName, ConditionFactory.CompareOp op, Object value)
        throws LindormException {
        this.columnKey = new ColumnKey(familyName, columnName);
        this.op = op;
        this.value = value;
        if (value != null) {
            // a value of a class no data type takes can't be compared
            this.type = LDataTypeFactory.INSTANCE.getTypeByClass(value.getClass()).getClientType();
        }
    }

    /**
     * encodedValue must be in the column's stored encoding (a key range bound of a ColumnSlot),
     * or null.
     */
    public ComparisonExpression(LColumn column, ConditionFactory.CompareOp op, byte[] encodedValue) {
        this.column = column;
        this.columnKey = column.getColumnKey();
        this.op = op;
        this.value = encodedValue;
        this.encoded = true;
        this.type = column.getDataType().getClientType();
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public ConditionFactory.CompareOp getOp() {
        return op;
    }

    public Object getValue() {
        return value;
    }

    public LColumn getColumn() {
        return column;
    }

    public boolean isEncoded() {
        return encoded;
    }

    /**
     * The value in column's stored form: encoded bytes as they are, a Java value through
     * LDataType.toBytes with its own type (a null value gives the column's null encoding, or null
     * for a non-key column).
     */
    public byte[] evaluateRHS(LColumn column) throws IllegalDataException {
        if (encoded) {
            return (byte[]) value;
        }
        LDataType actualType = (value == null || type == null) ? column.getDataType()
                : LDataTypeFactory.INSTANCE.getTypeInstance(type);
        return LDataType.toBytes(column, value, actualType);
    }

    /**
     * A parameter marker value (LParam.Param with id i) takes params.get(i).
     */
    @Override
    public void resetParamValues(List<Object> params) throws LindormException {
        if (value instanceof LParam.Param) {
            this.value = params.get(LParam.getParamValue(value));
            this.encoded = false;
            LDataType valueType = value == null ? null : LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(value.getClass());
            this.type = valueType == null ? null : valueType.getClientType();
        }
    }

    /**
     * Evaluates the comparison on a row: the stored value of the (non-key) column is compared with
     * evaluateRHS in the column's byte order, or by value for HBase numeric types, whose bytes do
     * not sort numerically. A missing cell only satisfies IS NULL. Needs the column meta.
     */
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        if (column == null || column.isPrimaryKey()) {
            throw new LindormException("Comparison " + getBrief() + " can only be evaluated on a non-key column with meta");
        }
        ImmutableBytesPtr cell = new ImmutableBytesPtr();
        tuple.getKeyValue(columnKey.getFamily(), columnKey.getQualifier(), cell);
        boolean isNull = cell.get() == null || cell.getLength() == 0;
        byte[] rhs = evaluateRHS(column);
        boolean ret;
        if (ConditionFactory.CompareOp.isNullValueOp(op) && rhs == null) {
            ret = (op == ConditionFactory.CompareOp.IS) == isNull;
        } else if (isNull || rhs == null) {
            ret = false;
        } else {
            int cmp;
            if (DataTypeUtils.isHBaseNumericType(column.getDataType())) {
                Object lhsValue = LDataType.toObject(column, cell.copyBytes());
                Object rhsValue = LDataType.toObject(column, rhs);
                cmp = DataTypeUtils.compareHbaseNumericTypeValue(lhsValue, rhsValue, column.getDataType());
            } else {
                cmp = DataTypeUtils.compareValueBytes(cell.get(), cell.getOffset(), cell.getLength(), rhs, 0,
                        rhs.length, column.getSortOrder());
            }
            ret = matches(op, cmp);
        }
        result.set(ret ? DataTypeUtils.TRUE_BYTES : DataTypeUtils.FALSE_BYTES);
        return true;
    }

    static boolean matches(ConditionFactory.CompareOp op, int cmp) {
        switch (op) {
            case EQUAL:
            case IS:
                return cmp == 0;
            case NOT_EQUAL:
            case IS_NOT:
                return cmp != 0;
            case LESS:
                return cmp < 0;
            case LESS_OR_EQUAL:
                return cmp <= 0;
            case GREATER:
                return cmp > 0;
            case GREATER_OR_EQUAL:
                return cmp >= 0;
            default:
                throw new IllegalArgumentException("Unknown compare operation " + op);
        }
    }

    public void reset() {
    }

    public boolean needEvaluateWithAllKV() {
        return false;
    }

    public String toParseableString() {
        return toString();
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    /**
     * Column and operator, for messages.
     */
    public String getBrief() {
        return "(" + columnKey + " " + op + ")";
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        columnKey.writeTo(out);
        WritableUtils.writeVInt(out, op.ordinal());
        out.writeBoolean(encoded);
        out.writeBoolean(value != null);
        if (value != null) {
            if (encoded) {
                Bytes.writeByteArray(out, (byte[]) value);
            } else {
                if (type == null) {
                    throw new IllegalRequestException("Unsupported value type " + value.getClass().getName()
                            + " for " + getBrief());
                }
                WritableUtils.writeVInt(out, type.ordinal());
                Bytes.writeByteArray(out, LDataTypeFactory.INSTANCE.getTypeInstance(type).toTransferBytes(value));
            }
        }
        writeColumn(out, column);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnKey = new ColumnKey();
        columnKey.readFrom(in);
        this.op = ConditionFactory.CompareOp.values()[WritableUtils.readVInt(in)];
        this.encoded = in.readBoolean();
        this.value = null;
        this.type = null;
        if (in.readBoolean()) {
            if (encoded) {
                this.value = Bytes.readByteArray(in);
            } else {
                this.type = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(WritableUtils.readVInt(in));
                this.value = LDataTypeFactory.INSTANCE.getTypeInstance(type).fromTransferBytes(Bytes.readByteArray(in));
            }
        }
        this.column = readColumn(in);
        if (encoded && column != null) {
            this.type = column.getDataType().getClientType();
        }
    }

    @Override
    public String toString() {
        String valueStr;
        if (value == null) {
            valueStr = "null";
        } else if (encoded) {
            valueStr = Bytes.toStringBinary((byte[]) value);
        } else if (type != null) {
            valueStr = DataTypeUtils.valueToString(type, value);
        } else {
            valueStr = value.toString();
        }
        return "(" + columnKey + " " + op + " " + valueStr + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComparisonExpression that = (ComparisonExpression) o;
        if (columnKey != null ? !columnKey.equals(that.columnKey) : that.columnKey != null) {
            return false;
        }
        if (op != that.op || encoded != that.encoded) {
            return false;
        }
        if (value instanceof byte[] && that.value instanceof byte[]) {
            return Arrays.equals((byte[]) value, (byte[]) that.value);
        }
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = columnKey != null ? columnKey.hashCode() : 0;
        result = 31 * result + (op != null ? op.hashCode() : 0);
        result = 31 * result + (value instanceof byte[] ? Arrays.hashCode((byte[]) value)
                : (value != null ? value.hashCode() : 0));
        return result;
    }
}
