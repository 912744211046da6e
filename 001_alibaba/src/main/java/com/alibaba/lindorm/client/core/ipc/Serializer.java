/*
 * Converts objects to and from DataInput and DataOutput streams; RpcClient builds the configured
 * implementation by reflection.
 */
package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Serializer {
    public Object deserialize(DataInput in) throws IOException;

    public void serialize(DataOutput out, Object value, Class declaredClass) throws IOException;
}
