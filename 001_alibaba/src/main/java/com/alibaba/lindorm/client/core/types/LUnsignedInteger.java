/*
 * Four-byte unsigned integer type whose conversion and cast rules are LInteger's, with an added rule
 * that values must not be negative. Encoding and decoding go through the DataTypeUtils
 * unsigned-int helpers in the given sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * A stateless singleton; every conversion of UNSIGNED_INTEGER values goes through INSTANCE, and
 * the int rules are borrowed from LInteger.INSTANCE rather than inherited.
 */
public class LUnsignedInteger extends LWholeNumberType<Integer> {

    public static final LUnsignedInteger INSTANCE = new LUnsignedInteger();

    private LUnsignedInteger() {
        super(DataType.UNSIGNED_INTEGER, Integer.class);
    }

    @Override
    public int getByteSize() {
        // Fixed at four bytes; toBytes sizes its buffer with it and the byte decode checks the
        // given length against it.
        return 4;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return LInteger.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // Any Number is accepted and narrowed by intValue, e.g. a Long of 4294967296 becomes 0; a
        // non-Number fails with ClassCastException, and this method makes no sign check of its
        // own.
        DataTypeUtils.encodeUnsignedInt(((Number) object).intValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        // LInteger first converts from the source type; only its int result is sign-checked, e.g.
        // -5 throws while 5 is returned as an Integer.
        int v = (Integer) LInteger.INSTANCE.toObject(object, actualType);
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_INTEGER type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The range must cover four bytes before decodeUnsignedInt reads from offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeUnsignedInt(b, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_INT_ARRAY;
    }

    @Override
    public Integer randomData(DataGenerator dataGenerator) {
        Integer ret = LInteger.INSTANCE.randomData(dataGenerator);
        // Negative values are shifted into range, e.g. -1 becomes 2147483647.
        if (ret < 0) {
            // Subtracting Integer.MIN_VALUE adds 2^31, mapping the whole negative range onto 0 to
            // 2147483647 without overflow, e.g. Integer.MIN_VALUE becomes 0.
            ret = ret - Integer.MIN_VALUE;
        }
        return ret;
    }
}
