/*
 * Marker base for numeric types that only forwards the client type and value class to LDataType.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.schema.DataType;

public abstract class LNumericType<T> extends LDataType<T> {

    protected LNumericType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }
}
