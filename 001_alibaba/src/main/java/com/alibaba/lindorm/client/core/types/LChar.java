/*
 * Fixed-length string type. Values are stored like LString's (UTF-8, DESC inverted), and
 * LDataType pads them to the column's max length with spaces (inverted under DESC); decoding
 * drops the trailing spaces again, so a padded value reads back as written.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.Arrays;

public class LChar extends LDataType<String> {

    public static final LChar INSTANCE = new LChar();

    /**
     * A space is one byte in UTF-8, so padding adds exactly one byte per missing position.
     */
    private static final byte SPACE_BYTE = (byte) ' ';

    private LChar() {
        super(DataType.CHAR, String.class);
    }

    @Override
    public int getByteSize() {
        // The width comes from the column, so callers must use the per-value overload.
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object v) {
        String str = (String) v;
        // Counts the String's chars; null counts as 0.
        return (str == null ? 0 : str.length());
    }

    @Override
    public boolean isFixedWidth() {
        // The width comes from the column's declared length, not from the type.
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Any target LString accepts is accepted here, plus LChar itself.
        return targetType == INSTANCE || LString.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // Encoding is identical to LString's; padding to the column length is a separate step done
        // in pad.
        return LString.INSTANCE.toBytes(value, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Only string-valued sources pass through; all other types throw.
        if (actualType == INSTANCE || actualType == LString.INSTANCE || actualType == HString.INSTANCE
                || actualType == LJson.INSTANCE) {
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
        // The pad byte is chosen by sort order so that inverted DESC padding is still recognised.
        byte pad = sortOrder == SortOrder.DESC ? DataTypeUtils.invert(SPACE_BYTE) : SPACE_BYTE;
        // Trims from the end: "ab" padded to 4 bytes reads back with length 4 reduced to 2. A
        // value that itself ends in spaces also loses those spaces.
        while (length > 0 && value[offset + length - 1] == pad) {
            length--;
        }
        // LString decodes what remains, undoing the DESC inversion.
        return LString.INSTANCE.toObject(value, offset, length, sortOrder);
    }

    @Override
    public byte[] pad(byte[] value, int maxLength, SortOrder sortOrder) {
        // Values already at or over maxLength are returned as the same array, without truncation.
        if (value.length >= maxLength) {
            return value;
        }
        byte[] ret = new byte[maxLength];
        System.arraycopy(value, 0, ret, 0, value.length);
        // For example, "ab" with maxLength 5 gets three trailing spaces, or three inverted spaces
        // under DESC.
        Arrays.fill(ret, value.length, maxLength,
                sortOrder == SortOrder.DESC ? DataTypeUtils.invert(SPACE_BYTE) : SPACE_BYTE);
        return ret;
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_STRING_ARRAY;
    }

    @Override
    public String randomData(DataGenerator dataGenerator) {
        return LString.INSTANCE.randomData(dataGenerator);
    }
}
