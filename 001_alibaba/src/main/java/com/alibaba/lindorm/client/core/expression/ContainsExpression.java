/*
 * Base for conditions that test whether a collection column holds every element of a given set.
 * Subclasses choose the element type, how each element becomes target bytes, and how a stored cell
 * matches a target. Evaluation needs the full row: it keeps only cells whose qualifier starts with
 * the column's collection prefix, builds the target bytes once and caches them, and succeeds only
 * if every target matches at least one kept cell. writeTo and readFrom add the column key, the
 * collection type, the element set encoded as a set of the element type, and an optional column
 * after the parent's fields.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LSet;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.KeyValuePtr;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ContainsExpression extends Condition {
    protected ColumnKey        columnKey;
    /**
     * Raw elements as given by the caller; the schema-type constructor guarantees the set is
     * non-empty.
     */
    protected Set              values;
    protected LCollectionType  type;
    /**
     * Column metadata. The schema-type constructor leaves it null, but prefix filtering and the
     * subclasses' target building dereference it, so it must be set before evaluation, through the
     * LColumn constructor or readFrom.
     */
    protected LColumn          column;

    /**
     * Encoded targets from doEvaluateRHS, built on the first evaluation. The empty reset() does
     * not clear them.
     */
    private Set<byte[]>        rhs;

    public ContainsExpression() {
    }

    /**
     * Rejects null or empty sets, then validates every element. checkType runs after type is set
     * because the subclasses derive the element type from it.
     */
    public ContainsExpression(byte[] familyName, byte[] columnName, Set values, CollectionDataType type)
                                                                                                         throws LindormException {
        if (values == null || values.size() == 0) {
            throw new IllegalDataException("This expression with null or empty values is not supported.");
        }
        this.columnKey = new ColumnKey(familyName, columnName);
        this.values = values;
        this.type = (LCollectionType) LDataTypeFactory.INSTANCE.getTypeInstance(type);

        checkType();
    }

    /**
     * Takes the column key and collection type from the column metadata. This path does no
     * emptiness check and no element validation.
     */
    public ContainsExpression(LColumn column, Set values) {
        this.column = column;
        this.values = values;
        this.columnKey = column.getColumnKey();
        this.type = (LCollectionType) column.getDataType();
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public Set getValues() {
        return values;
    }

    public LCollectionType getType() {
        return type;
    }

    public LColumn getColumn() {
        return column;
    }

    @Override
    public void resetParamValues(List<Object> params) throws LindormException {
        throw new IllegalDataException("Not support resetParamValues() right now");
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        columnKey.writeTo(out);
        byte[] typeBytes = type.asBytes();
        byte[] valueBytes = new LSet(getLDataTypeOfValue()).toTransferBytes(values);
        Bytes.writeByteArray(out, typeBytes);
        Bytes.writeByteArray(out, valueBytes);

        if (column != null) {
            out.writeBoolean(true);
            column.writeTo(out);
        } else {
            out.writeBoolean(false);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnKey = new ColumnKey();
        columnKey.readFrom(in);

        byte[] typeBytes = Bytes.readByteArray(in);
        byte[] valueBytes = Bytes.readByteArray(in);
        // The type must be decoded before the values, because the element type used to decode them
        // comes from it.
        type = (LCollectionType) LDataType.fromBytes(typeBytes);
        values = (Set) new LSet(getLDataTypeOfValue()).fromTransferBytes(valueBytes);

        boolean hasColumn = in.readBoolean();
        if (hasColumn) {
            column = new LColumn();
            column.readFrom(in);
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Subclasses turn values into the exact byte strings that a matching cell must show.
     */
    protected abstract Set<byte[]> doEvaluateRHS() throws IllegalDataException;

    /**
     * Computed once per instance; every later call returns the same cached set.
     */
    protected Set<byte[]> evaluateRHS() throws IllegalDataException {
        if (rhs == null) {
            this.rhs = doEvaluateRHS();
        }
        return rhs;
    }

    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        if (tuple.hasAllKeyValues()) {
            List<KeyValuePtr> targetKVs = filterCollectionColumnKV(tuple.keyValues());
            boolean ret = containsAll(targetKVs, evaluateRHS());
            result.set(ret ? DataTypeUtils.TRUE_BYTES : DataTypeUtils.FALSE_BYTES);
            return true;
        }
        return false;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public boolean needEvaluateWithAllKV() {
        return true;
    }

    @Override
    public String toParseableString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(columnKey.getQualifierAsString());
        builder.append(String.format(" %s (", op()));

        Iterator iter = values.iterator();
        int i = 0;
        LDataType valueLDataType = getLDataTypeOfValue();
        while (iter.hasNext()) {
            // A separator goes before every element except the first.
            if (i != 0) {
                builder.append(", ");
            }

            if (valueLDataType instanceof LCollectionType) {
                builder.append(DataTypeUtils.valueToString(((LCollectionType) valueLDataType).getCollectionDataType(), iter.next()));
            } else {
                builder.append(DataTypeUtils.valueToString(valueLDataType.getClientType(), iter.next()));
            }
            ++i;
        }
        builder.append(")");
        builder.append(")");
        return builder.toString();
    }

    protected abstract String op();

    protected abstract LDataType getLDataTypeOfValue();

    /**
     * Stops at the first element that fails validation and puts that element in front of the
     * message.
     */
    private void checkType() throws IllegalDataException {
        for (Object o : values) {
            try {
                getLDataTypeOfValue().validate(o);
            } catch (IllegalDataException e) {
                throw new IllegalDataException(o + " type missmatch. " + e.getMessage());
            }
        }
    }

    /**
     * All-of test: each target must match at least one cell. For example, targets {a, b} against
     * cells that match only a give false at b. An empty target set gives true.
     */
    protected boolean containsAll(List<KeyValuePtr> kvs, Set<byte[]> values) {
        for (byte[] bytes : values) {
            boolean contain = false;
            for (KeyValuePtr ptr : kvs) {
                if (isMatch(ptr, bytes)) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                return false;
            }
        }

        return true;
    }

    protected abstract boolean isMatch(KeyValuePtr ptr, byte[] bytes);

    /**
     * Keeps only the cells whose qualifier begins with the column's collection prefix, which are
     * the cells stored for this collection column.
     */
    protected List<KeyValuePtr> filterCollectionColumnKV(KeyValuePtr[] ptrs) {
        List<KeyValuePtr> result = new ArrayList<KeyValuePtr>();
        byte[] prefix = column.getCollectionColumnPrefix();
        for (KeyValuePtr ptr : ptrs) {
            if (Bytes.startsWith(ptr.getBytes(), ptr.getQualifierOffset(), ptr.getQualifierLength(), prefix, 0,
                    prefix.length)) {
                result.add(ptr);
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        ContainsExpression that = (ContainsExpression) o;

        if (columnKey != null ? !columnKey.equals(that.columnKey) : that.columnKey != null) {
            return false;
        }
        if (values != null ? !values.equals(that.values) : that.values != null) {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        return column != null ? column.equals(that.column) : that.column == null;

    }

    @Override
    public int hashCode() {
        int result = columnKey != null ? columnKey.hashCode() : 0;
        result = 31 * result + (values != null ? values.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (column != null ? column.hashCode() : 0);
        return result;
    }
}
