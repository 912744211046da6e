/*
 * Eight-byte unsigned integer type whose conversion and cast rules are LLong's, with an added rule
 * that values must not be negative. Encoding and decoding go through the DataTypeUtils
 * unsigned-long helpers in the given sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * A stateless singleton for UNSIGNED_LONG values; cast and object-conversion rules are borrowed
 * from LLong.INSTANCE.
 */
public class LUnsignedLong extends LWholeNumberType<Long> {

    public static final LUnsignedLong INSTANCE = new LUnsignedLong();

    private LUnsignedLong() {
        super(DataType.UNSIGNED_LONG, Long.class);
    }

    @Override
    public int getByteSize() {
        // Fixed at eight bytes; it sizes the toBytes buffer and is the length the byte decode
        // demands.
        return 8;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return LLong.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // Any Number is narrowed by longValue, e.g. a Double of 3.9 is encoded as 3; a non-Number
        // fails with ClassCastException, and no sign check is made here.
        DataTypeUtils.encodeUnsignedLong(((Number) object).longValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        // LLong converts from the source type first, then the long result is sign-checked, e.g. -1
        // throws IllegalDataException while 0 is returned.
        long v = (Long) LLong.INSTANCE.toObject(object, actualType);
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_LONG type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        // Decodes the whole array in the default sort order.
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // A range shorter than eight bytes fails here, before decodeUnsignedLong reads from
        // offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeUnsignedLong(b, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        // The shared eight-byte zero array serves as the null value.
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Long randomData(DataGenerator dataGenerator) {
        // LLong's random values are already non-negative.
        return LLong.INSTANCE.randomData(dataGenerator);
    }
}
