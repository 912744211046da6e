/*
 * Byte-array type of a declared length. Values are stored like LVarbinary's (copied, DESC
 * inverted), and LDataType pads them to the column's max length with zero bytes (inverted under
 * DESC like the value). Decoding returns the padded bytes as stored.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.Arrays;

public class LBinary extends LDataType<byte[]> {

    public static final LBinary INSTANCE = new LBinary();

    private LBinary() {
        super(DataType.BINARY, byte[].class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("LBinary is variable length");
    }

    @Override
    public int getByteSize(Object obj) {
        return obj == null ? 0 : ((byte[]) obj).length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || targetType == LVarbinary.INSTANCE || targetType == LBlob.INSTANCE
            || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] v = (byte[]) value;
        if (sortOrder == SortOrder.DESC) {
            return DataTypeUtils.invert(v, 0, v.length);
        }
        return Bytes.copy(v);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null || DataTypeUtils.isBytesType(actualType.getClientType())) {
            return value;
        }
        return actualType.toBytes(value);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        if (sortOrder == SortOrder.DESC) {
            return DataTypeUtils.invert(value, offset, length);
        }
        return Bytes.copy(value, offset, length);
    }

    @Override
    public byte[] pad(byte[] value, int maxLength, SortOrder sortOrder) {
        if (value.length >= maxLength) {
            return value;
        }
        byte[] ret = new byte[maxLength];
        System.arraycopy(value, 0, ret, 0, value.length);
        if (sortOrder == SortOrder.DESC) {
            Arrays.fill(ret, value.length, maxLength, DataTypeUtils.invert((byte) 0));
        }
        return ret;
    }

    @Override
    public byte[] getNullValue() {
        return Bytes.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] randomData(DataGenerator dataGenerator) {
        return LVarbinary.INSTANCE.randomData(dataGenerator);
    }
}
