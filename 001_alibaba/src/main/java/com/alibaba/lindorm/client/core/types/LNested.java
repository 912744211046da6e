/*
 * Singleton NESTED data type that extends the string type and inherits its behavior.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

public class LNested extends LString {

    public static final LNested INSTANCE = new LNested();

    private LNested() {
        super(DataType.NESTED);
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Casting succeeds only for this instance or the string type's instance, compared by
        // reference.
        return (targetType == INSTANCE || targetType == LString.INSTANCE);
    }
}
