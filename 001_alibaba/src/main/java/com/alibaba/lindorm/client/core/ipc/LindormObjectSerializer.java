package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The default {@link Serializer}: every value goes through {@link LindormRawObject}, so it carries
 * its own type and deserialize needs none.
 */
public class LindormObjectSerializer implements Serializer {

    public LindormObjectSerializer() {
    }

    @Override
    public Object deserialize(DataInput in) throws IOException {
        return LindormRawObject.readObject(in);
    }

    @Override
    public void serialize(DataOutput out, Object value, Class declaredClass) throws IOException {
        LindormRawObject.writeObject(out, value, declaredClass);
    }
}
