/*
 * Accumulating double type: a double column that accumulate operations add to. It reuses LDouble's
 * eight-byte encoding and conversions under the ACC_DOUBLE data type.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

public class LAccDouble extends LDouble {

    public static final LAccDouble INSTANCE = new LAccDouble();

    private LAccDouble() {
        super(DataType.ACC_DOUBLE);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || super.isCastableTo(targetType);
    }
}
