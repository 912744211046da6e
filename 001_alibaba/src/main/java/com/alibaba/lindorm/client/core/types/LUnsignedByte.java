/*
 * One-byte unsigned integer type whose conversion and cast rules are LByte's, with an added rule
 * that values must not be negative. Encoding and decoding go through the DataTypeUtils
 * unsigned-byte helpers in the given sort order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LUnsignedByte extends LWholeNumberType<Byte> {

    public static final LUnsignedByte INSTANCE = new LUnsignedByte();

    private LUnsignedByte() {
        super(DataType.UNSIGNED_BYTE, Byte.class);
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
        return LByte.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // byteValue narrows, so a number outside the byte range wraps, e.g. 300 becomes 44.
        DataTypeUtils.encodeUnsignedByte(((Number)object).byteValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        // LByte does the type conversion; this step adds only the sign check, so -1 is rejected
        // while 0 to 127 pass.
        byte v = (Byte) LByte.INSTANCE.toObject(object, actualType);
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_BYTE type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // A slice shorter than one byte is rejected before the byte is read.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeUnsignedByte(b, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_BYTE_ARRAY;
    }

    @Override
    public Byte randomData(DataGenerator dataGenerator) {
        Byte ret = LByte.INSTANCE.randomData(dataGenerator);
        // Negative random bytes are shifted up by 128 into range, e.g. -5 becomes 123 and -128
        // becomes 0.
        if (ret < 0) {
            ret = (byte) (ret - Byte.MIN_VALUE);
        }
        return ret;
    }
}
