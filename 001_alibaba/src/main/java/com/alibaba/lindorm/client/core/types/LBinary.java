/*
 * Byte-array type of a declared length. Values are stored like LVarbinary's (copied, DESC
 * inverted), and LDataType pads them to the column's max length with zero bytes (inverted under
 * DESC like the value). Decoding returns the padded bytes as stored.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.Arrays;

public class LBinary extends LVarbinary {

    public static final LBinary INSTANCE = new LBinary();

    private LBinary() {
        super(DataType.BINARY);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || targetType == LVarbinary.INSTANCE || targetType == LBlob.INSTANCE
            || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] pad(byte[] value, int maxLength, SortOrder sortOrder) {
        if (value.length >= maxLength) {
            return value;
        }
        byte[] ret = new byte[maxLength];
        System.arraycopy(value, 0, ret, 0, value.length);
        if (sortOrder == SortOrder.DESC) {
            Arrays.fill(ret, value.length, maxLength, DataTypeUtils.invert((byte) 0));
        }
        return ret;
    }
}
