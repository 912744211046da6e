/*
 * Eight-byte unsigned double type built on LDouble. Conversion and cast rules come from LDouble,
 * with an extra check that refuses negative values, and the byte form uses the DataTypeUtils
 * unsigned-double helpers in the given sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LUnsignedDouble extends LRealNumberType<Double> {

    public static final LUnsignedDouble INSTANCE = new LUnsignedDouble();

    private LUnsignedDouble() {
        super(DataType.UNSIGNED_DOUBLE, Double.class);
    }

    @Override
    public int getByteSize() {
        return 8;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Any target that LDouble may be cast to is allowed for the unsigned form too.
        return LDouble.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // Any Number is accepted through doubleValue, so an Integer 3 encodes as 3.0.
        DataTypeUtils.encodeUnsignedDouble(((Number)object).doubleValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        // LDouble converts the source value first, and then values below zero are refused, e.g.
        // -0.5.
        double v = (Double) LDouble.INSTANCE.toObject(object, actualType);
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_DOUBLE type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The slice must hold all eight bytes before decoding.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeUnsignedDouble(b, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_DOUBLE_ARRAY;
    }

    @Override
    public Double randomData(DataGenerator dataGenerator) {
        Double ret = LDouble.INSTANCE.randomData(dataGenerator);
        // Negative random values are mirrored to their magnitude, e.g. -2.5 becomes 2.5.
        if (ret < 0) {
            ret = Math.abs(ret);
        }
        return ret;
    }
}
