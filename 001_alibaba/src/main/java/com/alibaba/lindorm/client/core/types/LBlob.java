/*
 * Large byte-array type for non-key columns. Its bytes are kept as given, like LVarbinary's:
 * copied so the caller's array is never shared, with DESC inverting every byte.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

public class LBlob extends LVarbinary {

    public static final LBlob INSTANCE = new LBlob();

    private LBlob() {
        super(DataType.BLOB);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || targetType == LVarbinary.INSTANCE || targetType == LObject.INSTANCE;
    }
}
