/*
 * Four-byte unsigned float type built on LFloat. Conversion and cast rules come from LFloat, with
 * an extra check that refuses negative values, and the byte form uses the DataTypeUtils
 * unsigned-float helpers in the given sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Stored as four bytes through the DataTypeUtils unsigned-float helpers; value conversion
 * delegates to LFloat and then rejects negatives.
 */
public class LUnsignedFloat extends LRealNumberType<Float> {

    /**
     * Types are compared with ==, so this singleton must be the only instance.
     */
    public static final LUnsignedFloat INSTANCE = new LUnsignedFloat();

    private LUnsignedFloat() {
        super(DataType.UNSIGNED_FLOAT, Float.class);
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
        // Cast targets are exactly LFloat's; this type does not add or remove any.
        return LFloat.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // The value must be a Number; a Double is narrowed by floatValue, which can round it.
        DataTypeUtils.encodeUnsignedFloat(((Number) object).floatValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        // LFloat handles source-type conversion and throws for types it cannot convert.
        float v = (Float) LFloat.INSTANCE.toObject(object, actualType);
        // For example, -1.5 is rejected here, but -0.0f passes because it does not compare less
        // than 0.
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_FLOAT type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // At least four bytes are required from offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeUnsignedFloat(b, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        // The null placeholder is the same zero-float array that DataTypeUtils supplies for
        // floats.
        return DataTypeUtils.ZERO_FLOAT_ARRAY;
    }

    @Override
    public Float randomData(DataGenerator dataGenerator) {
        // LFloat's random values lie in [0, 1), so they are already non-negative.
        return LFloat.INSTANCE.randomData(dataGenerator);
    }
}
