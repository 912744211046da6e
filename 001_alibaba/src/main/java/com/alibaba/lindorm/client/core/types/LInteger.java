/*
 * Defines the singleton 4-byte int column type: Number values are encoded through DataTypeUtils
 * with a sort order, and values of other client types are converted by reusing the long conversion
 * and then range-checking the result.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LInteger extends LWholeNumberType<Integer> {

    public static final LInteger INSTANCE = new LInteger();

    private LInteger() {
        super(DataType.INT, Integer.class);
    }

    @Override
    public int getByteSize() {
        return 4;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Widening is allowed to int, long, accumulating long, every real-number type, JSON and
        // generic object; narrower whole-number types are refused.
        if (targetType instanceof LWholeNumberType
                && DataTypeUtils.equalsAny(targetType, INSTANCE, LLong.INSTANCE, LAccLong.INSTANCE)) {
            return true;
        } else if (targetType instanceof LRealNumberType) {
            return true;
        } else if (targetType == LJson.INSTANCE || targetType == LObject.INSTANCE) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // intValue truncates without a check, so a Long 4294967297 is stored as 1; range checking
        // happens only in toObject.
        DataTypeUtils.encodeInt(((Number) value).intValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        } else {
            long v = 0L;
            try {
                // Delegating to LLong covers every source type it converts; any failure there is
                // replaced by a generic type-mismatch error for this type.
                v = (Long) LLong.INSTANCE.toObject(value, actualType);
            } catch (IllegalDataException e) {
                throw new IllegalDataException(actualType.getClientType(), value, this.clientType);
            }
            // For example, 3000000000L from a long column is above 2147483647 and is refused,
            // while -2147483648 is accepted.
            if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
                throw new IllegalDataException(actualType.getClientType(), value, this.clientType);
            }
            return (int) v;
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The length is checked against the 4-byte width before decoding starts at offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), this.clientType);
        return DataTypeUtils.decodeInt(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_INT_ARRAY;
    }

    @Override
    public Integer randomData(DataGenerator dataGenerator) {
        // nextInt(MAX_VALUE) yields 0 to 2147483646, so after the random sign flip the range is
        // symmetric and Integer.MIN_VALUE never appears.
        int ret = dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
        if (dataGenerator.getRandom().nextBoolean()) {
            ret = -ret;
        }
        return ret;
    }
}
