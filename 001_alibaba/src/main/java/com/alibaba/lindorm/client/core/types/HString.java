/*
 * Converts between Java String values and stored bytes for a string column that has no descending
 * form: both encoding and decoding throw IllegalDataException when asked for DESC instead of
 * inverting bytes. Object conversion lets through only values whose actual type is already a
 * string type. Random data and the null placeholder are borrowed from LString and DataTypeUtils,
 * and a value's size is taken from the String itself.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Variable-width string type stored as its plain UTF-8 bytes, the way HBase clients write
 * strings; like the other H types it only supports ascending sort order.
 */
public class HString extends LDataType<String> {

    /**
     * Cast and conversion checks compare types by identity, so this singleton must be the only
     * instance, which the private constructor enforces.
     */
    public static final HString INSTANCE = new HString();

    private HString() {
        super(DataType.HSTRING, String.class);
    }

    @Override
    public int getByteSize() {
        // Width depends on the value, so callers must use the per-value overload below.
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object v) {
        String str = (String) v;
        // Counts the String's chars; a null value counts as 0.
        return (str == null ? 0 : str.length());
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Casting is limited to string-valued targets and LObject; numeric targets are refused.
        return targetType == INSTANCE || targetType == LString.INSTANCE || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // Refusing DESC keeps the stored bytes identical to the plain string bytes.
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot encode value with descending order to HSTRING, value = " + value);
        }
        return Bytes.toBytes((String) value);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Only string-valued types pass through; their values are already strings.
        if (actualType == INSTANCE || actualType == LString.INSTANCE || actualType == LJson.INSTANCE) {
            return value;
        }
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HSTRING, value bytes = "
                    + Bytes.toStringBinary(value));
        }
        return Bytes.toString(value, offset, length);
    }

    @Override
    public byte[] getNullValue() {
        // The null placeholder is shared with LChar through DataTypeUtils.
        return DataTypeUtils.ZERO_STRING_ARRAY;
    }

    @Override
    public String randomData(DataGenerator dataGenerator) {
        return LString.INSTANCE.randomData(dataGenerator);
    }
}
