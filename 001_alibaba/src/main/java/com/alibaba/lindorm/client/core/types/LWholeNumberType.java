/*
 * Abstract base that groups the integral types (byte, short, int, long and their unsigned and
 * HBase forms). It adds nothing beyond LNumericType; cast rules test for it with instanceof, and it
 * is kept apart from LRealNumberType so that a whole number is never taken for a real number.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

public abstract class LWholeNumberType<T> extends LNumericType<T> {

    protected LWholeNumberType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }
}
