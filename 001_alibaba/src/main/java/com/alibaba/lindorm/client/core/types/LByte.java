/*
 * Defines the singleton 1-byte signed integer type. Bytes are encoded through DataTypeUtils with
 * the sign bit flipped, so unsigned byte order follows numeric order; DESC inverts the byte.
 * Values of other client types are converted through LLong and then range-checked, as LShort and
 * LInteger do.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LByte extends LWholeNumberType<Byte> {

    public static final LByte INSTANCE = new LByte();

    private LByte() {
        super(DataType.BYTE, Byte.class);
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
        // Widening to any signed whole-number type and to every real-number type is allowed.
        if (targetType instanceof LWholeNumberType && DataTypeUtils.equalsAny(targetType, INSTANCE,
                LShort.INSTANCE, LInteger.INSTANCE, LLong.INSTANCE)) {
            return true;
        }
        if (targetType instanceof LRealNumberType) {
            return true;
        }
        return targetType == LJson.INSTANCE || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        DataTypeUtils.encodeByte(((Number) value).byteValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        long v;
        try {
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return (byte) v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeByte(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_BYTE_ARRAY;
    }

    @Override
    public Byte randomData(DataGenerator dataGenerator) {
        // The cast keeps the low 8 bits, so negative bytes appear too.
        return (byte) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }
}
