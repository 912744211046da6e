/*
 * Maps JSON column values between their client form, a Java String, and stored bytes. Values are
 * encoded as the bytes of the string. Descending sort order inverts those bytes on write, and on
 * read they are inverted back into a fresh copy, so the same text round-trips under either order.
 * Conversion accepts only JSON or STRING inputs, and random data generation is not supported.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LJson extends LDataType<Object> {

    public static final LJson INSTANCE = new LJson();

    private LJson() {
        super(DataType.JSON, Object.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException(
                "Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // The size is the string's character count, and a null value counts as zero.
        String value = (String) obj;
        return value == null ? 0 : value.length();
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE
                || targetType == LString.INSTANCE
                || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // For DESC the encoded bytes are inverted in place before being returned, which reverses
        // their ordering under byte comparison.
        byte[] ret = Bytes.toBytes((String) value);
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(ret, 0, ret, 0, ret.length);
        }
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        Object ret;
        if (actualType == INSTANCE
                || actualType == LString.INSTANCE) {
            // JSON and STRING values pass through as the same object, with no parsing or checking
            // of the JSON text; any other source type is rejected.
            ret = value;
        } else {
            throw new IllegalDataException(actualType.getClientType(), value, this.clientType);
        }
        return ret;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        if (sortOrder == SortOrder.DESC) {
            // Inverting into a separate buffer leaves the caller's array unchanged; that array may
            // be a larger buffer addressed by offset.
            byte[] copy = new byte[length];
            DataTypeUtils.invert(value, offset, copy, 0, length);
            return Bytes.toString(copy);
        } else {
            return Bytes.toString(value, offset, length);
        }
    }

    @Override
    public Object randomData(DataGenerator dataGenerator) {
        throw new RuntimeException("Do not support randormData for Json Type");
    }
}
