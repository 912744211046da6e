/*
 * Two-byte unsigned integer type whose conversion and cast rules are LShort's, with an added rule
 * that values must not be negative. Encoding and decoding go through the DataTypeUtils
 * unsigned-short helpers in the given sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * A stateless singleton for UNSIGNED_SHORT values; cast and object-conversion rules are borrowed
 * from LShort.INSTANCE.
 */
public class LUnsignedShort extends LWholeNumberType<Short> {

    public static final LUnsignedShort INSTANCE = new LUnsignedShort();

    private LUnsignedShort() {
        super(DataType.UNSIGNED_SHORT, Short.class);
    }

    @Override
    public int getByteSize() {
        // Fixed at two bytes, used for the toBytes buffer and for the length check on decode.
        return 2;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return LShort.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // shortValue keeps only the low 16 bits, e.g. an Integer of 40000 becomes -25536 and 65536
        // becomes 0; a non-Number fails with ClassCastException.
        DataTypeUtils.encodeUnsignedShort(((Number) object).shortValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        // LShort converts from the source type first; the short result is then sign-checked, so -1
        // throws and 7 is returned boxed as a Short.
        short v = (Short) LShort.INSTANCE.toObject(object, actualType);
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_SHORT type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The range must hold two bytes before decodeUnsignedShort reads at offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeUnsignedShort(b, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        // The shared two-byte zero array serves as the null value.
        return DataTypeUtils.ZERO_SHORT_ARRAY;
    }

    @Override
    public Short randomData(DataGenerator dataGenerator) {
        Short ret = LShort.INSTANCE.randomData(dataGenerator);
        // Negative values are shifted into range, e.g. -1 becomes 32767.
        if (ret < 0) {
            // The subtraction is done in int, so the cast back to short is required; it adds
            // 32768, e.g. Short.MIN_VALUE becomes 0 and -100 becomes 32668.
            ret = (short) (ret - Short.MIN_VALUE);
        }
        return ret;
    }
}
