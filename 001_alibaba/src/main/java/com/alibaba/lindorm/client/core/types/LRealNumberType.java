/*
 * Abstract base that groups number types; it adds nothing beyond LNumericType, and other types
 * test for it with instanceof.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

public abstract class LRealNumberType<T> extends LNumericType<T> {

    protected LRealNumberType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }

}
