/*
 * Accumulating long type: a long column that accumulate operations add to. It reuses LLong's
 * eight-byte encoding and conversions under the ACC_LONG data type.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

public class LAccLong extends LLong {

    public static final LAccLong INSTANCE = new LAccLong();

    private LAccLong() {
        super(DataType.ACC_LONG);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || super.isCastableTo(targetType);
    }
}
