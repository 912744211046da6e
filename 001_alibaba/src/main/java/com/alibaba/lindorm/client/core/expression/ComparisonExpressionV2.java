/*
 * Represents a comparison against one entry of a map column, such as m[k] = v. It keeps the map
 * key next to the inherited column, operator and value, and checks both against the map's key and
 * value types when it is built. It can rewrite itself into a plain comparison on the single cell
 * whose qualifier is the column's collection prefix followed by the encoded key. writeTo and
 * readFrom share one wire layout that must stay in step: column key, operator ordinal, collection
 * type bytes, key bytes, value bytes only for operators that carry a value, then a flag and
 * optional column metadata.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.MapType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 扩展的比较表达式 例如 a = 某个值
 */
public class ComparisonExpressionV2 extends ComparisonExpression {

    /**
     * Map key being compared. A null key stands for no key: the sugar transfer turns it into the
     * bare collection prefix, and the wire format writes it as an empty byte array.
     */
    protected Object          key;
    /**
     * Type instance built from the schema collection type. It stays null after the no-arg
     * constructor until readFrom sets it.
     */
    protected LCollectionType collectionType;

    /**
     * No-arg form used before readFrom fills every field.
     */
    public ComparisonExpressionV2() {
    }

    public ComparisonExpressionV2(byte[] columnName, ConditionFactory.CompareOp op, Object key, Object value,
                                  CollectionDataType type) throws LindormException {
        this(null, columnName, op, key, value, type);
    }

    public ComparisonExpressionV2(byte[] familyName, byte[] columnName, ConditionFactory.CompareOp op, Object key,
                                  Object value, CollectionDataType type) throws LindormException {
        super(familyName, columnName, op, value);
        // Only map types pass this check; any other collection type is rejected before a type
        // instance is built.
        if (!(type instanceof MapType)) {
            throw new IllegalDataException("only map collection type is supported now");
        }
        this.key = key;
        this.collectionType = (LCollectionType) LDataTypeFactory.INSTANCE.getTypeInstance(type);
        // Records the collection's type enum in the inherited type field.
        this.type = type.getDataTypeEnum();

        // Validation runs last because it needs key, value and collectionType all set.
        checkType();
    }

    /**
     * Checks the key against the map key type first and the value against the map value type
     * second, rewrapping each failure so the message says which side failed. A request that is
     * wrong on both sides reports only the key.
     */
    private void checkType() throws IllegalDataException {
        try {
            collectionType.getKeyType().validate(key);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("key type missmatch. " + e.getMessage());
        }
        try {
            collectionType.getValueType().validate(value);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("value type missmatch. " + e.getMessage());
        }
    }

    public Object getKey() {
        return key;
    }

    public LCollectionType getCollectionType() {
        return collectionType;
    }

    /**
     * Turns the map-entry comparison into an ordinary comparison on one cell, e.g. prefix P and
     * key bytes K give qualifier PK. The returned column copy takes that qualifier and the map's
     * value type, so the value is then treated as a scalar of that type.
     */
    public Pair<ComparisonExpression, LColumn> doSyntaxSugarTransfer(LColumn column) throws LindormException {
        byte[] prefix = column.getCollectionColumnPrefix();
        byte[] qualifier;
        // A null key gives the prefix alone as the qualifier.
        if (key == null) {
            qualifier = prefix;
        } else {
            qualifier = Bytes.add(prefix, collectionType.getKeyType().toBytes(key));
        }
        ComparisonExpression expression = new ComparisonExpression(column.getFamilyName(), qualifier, op, value);
        LColumn mock = column.deepCopy(new ColumnKey(column.getFamilyName(), qualifier), collectionType.getValueType());
        return Pair.newPair(expression, mock);
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // Without a collection type, for example on an instance not yet filled by readFrom, the
        // parent's format is used.
        if (this.collectionType == null) {
            return super.toString();
        }

        // Produces (qualifier[key] op value), with the operator in its readable form.
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(columnKey.getQualifierAsString());
        String keyStr;
        // Nested collection types are rendered through their collection data type, and scalar
        // types through their client type; the value side below follows the same rule.
        if (collectionType.getKeyType() instanceof LCollectionType) {
            keyStr = DataTypeUtils.valueToString(((LCollectionType) collectionType.getKeyType()).getCollectionDataType(), key);
        } else {
            keyStr = DataTypeUtils.valueToString(collectionType.getKeyType().getClientType(), key);
        }
        String valueStr;
        if (collectionType.getValueType() instanceof LCollectionType) {
            valueStr = DataTypeUtils.valueToString(((LCollectionType) collectionType.getValueType()).getCollectionDataType(), value);
        } else {
            valueStr = DataTypeUtils.valueToString(collectionType.getValueType().getClientType(), value);
        }
        builder.append(String.format("[%s]", keyStr));
        builder.append(String.format(" %s ", SchemaUtils.getReadableOperator(op)));
        builder.append(valueStr);
        builder.append(")");
        return builder.toString();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        columnKey.writeTo(out);
        // The operator is stored as its enum ordinal, so reordering the CompareOp constants
        // changes the encoding.
        WritableUtils.writeVInt(out, op.ordinal());
        byte[] typeBytes = collectionType.asBytes();
        Bytes.writeByteArray(out, typeBytes);
        // readFrom turns an empty key array back into null.
        byte[] keyBytes = key == null ? Bytes.EMPTY_BYTE_ARRAY : collectionType.getKeyType().toTransferBytes(key);
        Bytes.writeByteArray(out, keyBytes);
        // Operators that take no value write no value bytes, and readFrom skips reading them for
        // the same operators.
        if (!ConditionFactory.CompareOp.isNullValueOp(op)) {
            byte[] valueBytes = collectionType.getValueType().toTransferBytes(value);
            // Encoded values longer than 2097152 bytes are rejected before they are written; the
            // fields before them are already in the output by then.
            if (valueBytes.length > 2097152) {
                throw new IllegalRequestException("Right operand for " + getBrief() + " is too big, max length is "
                                                  + 2097152 + ", but has " + valueBytes.length);
            }
            Bytes.writeByteArray(out, valueBytes);
        }

        // A varint flag of 1 or 0 tells readFrom whether column metadata follows.
        if (column != null) {
            WritableUtils.writeVInt(out, 1);
            column.writeTo(out);
        } else {
            WritableUtils.writeVInt(out, 0);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        this.columnKey = new ColumnKey();
        columnKey.readFrom(in);
        this.op = ConditionFactory.CompareOp.values()[WritableUtils.readVInt(in)];
        byte[] typeBytes = Bytes.readByteArray(in);
        this.collectionType = (LCollectionType) LDataType.fromBytes(typeBytes);
        // Here type is set from getClientType, while the constructor sets it from the schema
        // type's enum.
        this.type = collectionType.getClientType();
        byte[] keyBytes = Bytes.readByteArray(in);
        this.key = (keyBytes.length == 0) ? null : collectionType.getKeyType().fromTransferBytes(keyBytes);

        // For operators that take no value, value is left as it was.
        if (!ConditionFactory.CompareOp.isNullValueOp(op)) {
            byte[] valueBytes = Bytes.readByteArray(in);
            value = collectionType.getValueType().fromTransferBytes(valueBytes);
        }

        int hasColumnMeta = WritableUtils.readVInt(in);
        if (hasColumnMeta != 0) {
            column = new LColumn();
            column.readFrom(in);
        }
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

        ComparisonExpressionV2 that = (ComparisonExpressionV2) o;

        if (key != null ? !key.equals(that.key) : that.key != null) {
            return false;
        }
        return collectionType != null ? collectionType.equals(that.collectionType) : that.collectionType == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (collectionType != null ? collectionType.hashCode() : 0);
        return result;
    }
}
