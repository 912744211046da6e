/*
 * Encodes 16-bit short values as fixed two-byte fields and converts other client values into
 * shorts. Conversion goes through LLong first and then range-checks the long, so any value LLong
 * accepts is allowed as long as it fits in a short. Byte encoding and decoding delegate to
 * DataTypeUtils with the requested sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LShort extends LWholeNumberType<Short> {

    public static final LShort INSTANCE = new LShort();

    private LShort() {
        super(DataType.SHORT, Short.class);
    }

    @Override
    public int getByteSize() {
        return 2;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // do not cast short to boolean
        if (targetType instanceof LWholeNumberType &&
                DataTypeUtils.equalsAny(targetType, LShort.INSTANCE, LInteger.INSTANCE, LLong.INSTANCE)) {
            return true;
        }

        // Every real-number type is accepted as a cast target, in addition to the short, integer
        // and long whole-number types.
        if (targetType instanceof LRealNumberType) {
            return true;
        }
        if (targetType == LJson.INSTANCE || targetType == LObject.INSTANCE) {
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
        DataTypeUtils.encodeShort(((Number) value).shortValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }

        long v;
        try {
            // Conversion errors from LLong are rethrown with the short type named, so callers see
            // the target type they asked for.
            v = (Long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // Out-of-range values are rejected rather than wrapped: 40000 exceeds 32767, so it throws
        // instead of becoming a negative short.
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return (short) v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Fewer than two bytes is an error, raised before any decoding is tried.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeShort(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_SHORT_ARRAY;
    }

    @Override
    public Short randomData(DataGenerator dataGenerator) {
        // The cast keeps only the low 16 bits of a non-negative int, so results can cover the full
        // short range, negatives included.
        return (short) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }
}
