/*
 * Variable-width byte-array type. The stored form is the array itself, copied so the caller's
 * array is never shared; DESC inverts every byte, and decoding undoes the inversion into a new
 * array. Values of another bytes type pass through, and values of other types become their own
 * type's bytes, as LEncodedVarbinary does. LBinary and LBlob store their bytes the same way.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LVarbinary extends LDataType<byte[]> {

    public static final LVarbinary INSTANCE = new LVarbinary();

    private LVarbinary() {
        this(DataType.VARBINARY);
    }

    LVarbinary(DataType clientType) {
        super(clientType, byte[].class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is variable length");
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
        return targetType == INSTANCE || targetType == LBinary.INSTANCE || targetType == LBlob.INSTANCE
            || targetType == LEncodedVarbinary.INSTANCE || targetType == LObject.INSTANCE;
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
    public byte[] getNullValue() {
        return Bytes.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] randomData(DataGenerator dataGenerator) {
        // One to maxLength random bytes.
        byte[] ret = new byte[dataGenerator.getRandom().nextInt(Math.max(1, dataGenerator.getMaxLength())) + 1];
        dataGenerator.getRandom().nextBytes(ret);
        return ret;
    }
}
