/*
 * Stores byte arrays as a variable-width type, encoded by DataTypeUtils.encodeEVarbinary and read
 * back by decodeEVarbinary, both honoring a sort order. validate rejects empty arrays, so absence
 * must be expressed as null. getByteSize(Object) reports the raw array length, or zero for null.
 * The transfer form skips encoding: outgoing arrays are returned as given, and incoming ranges are
 * the same array when they span it whole, otherwise Bytes.copy.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LEncodedVarbinary extends LDataType<byte[]> {

    public static final LEncodedVarbinary INSTANCE = new LEncodedVarbinary();

    private LEncodedVarbinary() {
        super(DataType.ENCODED_VARBINARY, byte[].class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("LEncodedVarbinary is variable length");
    }

    @Override
    public void validate(Object data) throws IllegalDataException {
        super.validate(data);
        byte[] bytes = (byte[]) data;
        if (bytes.length == 0) {
            throw new IllegalDataException("Must not use byte[0] for ENCODED_VARBINARY, please use null instead");
        }
    }

    @Override
    public int getByteSize(Object obj) {
        // Reports the unencoded length, so a three-byte value reports 3 whatever its encoded size.
        return obj == null ? 0 : ((byte[]) obj).length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Only binary-family targets are castable, so there is no cast to string or numeric types.
        return targetType == INSTANCE || targetType == LVarbinary.INSTANCE || targetType == LBinary.INSTANCE
            || targetType == LBlob.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] v = (byte[]) value;
        // The whole array is always encoded, starting at index 0.
        return DataTypeUtils.encodeEVarbinary(v, 0, v.length, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (actualType == INSTANCE) {
            return value;
        }
        // Values of other types are turned into bytes by that type's single-argument toBytes, so
        // the result is that type's storage encoding, not this type's.
        return actualType.toBytes(value);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) {
        return DataTypeUtils.decodeEVarbinary(value, offset, length, sortOrder);
    }

    @Override
    public byte[] getNullValue() throws IllegalDataException {
        // The null value is the encoding of a single zero byte, not of an empty array, which
        // validate would refuse.
        byte[] ret = new byte[] { 0 };
        return toBytes(ret);
    }

    @Override
    public byte[] randomData(DataGenerator dataGenerator) {
        return LBinary.INSTANCE.randomData(dataGenerator);
    }

    @Override
    public byte[] toTransferBytes(Object data) throws IllegalDataException {
        return (byte[]) data;
    }

    @Override
    public Object fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        // When the range spans the whole array, the input itself is returned, so the caller shares
        // it with the source buffer.
        if (offset == 0 && length == bytes.length) {
            return bytes;
        } else {
            return Bytes.copy(bytes, offset, length);
        }
    }
}
