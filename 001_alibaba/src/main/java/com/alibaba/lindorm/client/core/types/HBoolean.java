/*
 * Describes a one-byte boolean column type. It encodes Boolean values to bytes, decodes bytes back
 * to Boolean, converts values of other client types to Boolean, and reports which types it can be
 * cast to. Both encoding and decoding throw for descending sort order. Type checks compare against
 * the singleton INSTANCE fields by identity, so callers must pass those singletons and not other
 * instances.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class HBoolean extends LDataType<Boolean> {

    /**
     * Sole instance, since the constructor is private. The identity checks in this class and in
     * others depend on it.
     */
    public static final HBoolean INSTANCE = new HBoolean();

    private HBoolean() {
        super(DataType.HBOOLEAN, Boolean.class);
    }

    @Override
    public int getByteSize() {
        return 1;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Every other target, including the numeric types, is reported as not castable.
        return targetType == INSTANCE || targetType == LBoolean.INSTANCE || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value,
                          SortOrder sortOrder) throws IllegalDataException {
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot encode value with descending order to HBoolean, value = " + value);
        }
        // The value must be a Boolean; any other object fails the cast before it is encoded.
        return ((Boolean) value).booleanValue() ? Bytes.toBytes(true) : Bytes.toBytes(false);
    }

    @Override
    public Object toObject(Object value,
                           LDataType actualType) throws IllegalDataException {
        // Null and values already held as a boolean type are returned unchanged, with no check.
        if (value == null || actualType == this || actualType == LBoolean.INSTANCE) {
            return value;
        }
        // Binary input is decoded with the byte-array overload below, using the default order.
        if (actualType == LVarbinary.INSTANCE) {
            return toObject((byte[]) value);
        }
        if (actualType == LString.INSTANCE) {
            String v = (String) value;
            // The match ignores case, so "TRUE" or "False" are accepted. "1" or "yes" fall through
            // to the exception below.
            if (v.equalsIgnoreCase("true")) {
                return true;
            }
            if (v.equalsIgnoreCase("false")) {
                return false;
            }
            throw new IllegalDataException("String value '" + v + "' cannot be converted to boolean type.");
        }
        throw new IllegalDataException(actualType.clientType, value, clientType);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value,
                           int offset,
                           int length,
                           SortOrder sortOrder) throws IllegalDataException {
        // An absent or empty slice decodes to null, not to false.
        if (value == null || length == 0) {
            return null;
        }
        // The length check runs before the order check, so an oversized slice fails on length even
        // in descending order.
        if (length > 1) {
            throw new IllegalDataException("Boolean type must contain only one byte, actual=" + Bytes.toStringBinary(value));
        }
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot encode value with descending order to HBoolean, value bytes = " + Bytes.toStringBinary(value));
        }
        // Any non-zero byte at offset decodes to true, so a stored 0x02 reads back as TRUE. Only
        // zero is false.
        return value[offset] == (byte) 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    @Override
    public byte[] getNullValue() {
        // The null placeholder is the encoding of false, so its bytes alone cannot tell it apart
        // from a stored false.
        return Bytes.toBytes(Boolean.FALSE.booleanValue());
    }

    @Override
    public Boolean randomData(DataGenerator dataGenerator) {
        return dataGenerator.getRandom().nextBoolean();
    }
}
