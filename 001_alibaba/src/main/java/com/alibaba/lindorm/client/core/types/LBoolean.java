/*
 * Single-byte boolean type: false is stored as 0 and true as 1, so false sorts first; DESC
 * inverts the byte. Any other stored byte decodes as true. Strings "true" and "false" (any case)
 * convert, as they do for HBoolean.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LBoolean extends LDataType<Boolean> {

    /**
     * Cast and conversion checks compare types with ==, so all code must use this one instance.
     */
    public static final LBoolean INSTANCE = new LBoolean();

    private LBoolean() {
        super(DataType.BOOLEAN, Boolean.class);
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
        // Only itself, LJson and LObject qualify; numeric types cannot take a boolean.
        return targetType == INSTANCE || targetType == LJson.INSTANCE || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // The value must be a Boolean; a null value fails when unboxed with a
        // NullPointerException.
        byte b = ((Boolean) value).booleanValue() ? DataTypeUtils.TRUE_BYTE : DataTypeUtils.FALSE_BYTE;
        if (sortOrder == SortOrder.DESC) {
            b = DataTypeUtils.invert(b);
        }
        return new byte[] { b };
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // Null, LBoolean and HBoolean values are already Boolean objects, so they are returned
        // unchanged.
        if (value == null || actualType == INSTANCE || actualType == HBoolean.INSTANCE) {
            return value;
        }
        // A string converts only if it matches exactly, ignoring case: "TRUE" gives true, while
        // "yes" or "1" throws.
        if (actualType == LString.INSTANCE) {
            String v = (String) value;
            if (v.equalsIgnoreCase("true")) {
                return true;
            }
            if (v.equalsIgnoreCase("false")) {
                return false;
            }
            throw new IllegalDataException("String value '" + v + "' cannot be converted to boolean type.");
        }
        // Any other source type, such as a number, is rejected.
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // At least one byte is required; any bytes past the first are ignored.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        // Under DESC the byte is inverted back first, so an inverted FALSE_BYTE compares equal to
        // FALSE_BYTE again.
        byte b = sortOrder == SortOrder.DESC ? DataTypeUtils.invert(value[offset]) : value[offset];
        return b == DataTypeUtils.FALSE_BYTE ? Boolean.FALSE : Boolean.TRUE;
    }

    @Override
    public byte[] getNullValue() {
        // The null placeholder is the encoded false byte.
        return DataTypeUtils.FALSE_BYTES;
    }

    @Override
    public Boolean randomData(DataGenerator dataGenerator) {
        return dataGenerator.getRandom().nextBoolean();
    }
}
