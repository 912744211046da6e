package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that crosses the wire: writeTo and readFrom must mirror each other exactly.
 * Implementations need a no-argument constructor, because readers build an empty instance by
 * reflection and then call readFrom.
 */
public interface LindormObject {

    void writeTo(DataOutput out) throws IOException;

    void readFrom(DataInput in) throws IOException;
}
