/*
 * Carries a value returned for one region together with that region's name, written after the
 * parent's fields. The value goes through a Serializer whose class is looked up in a
 * LindormClientConfig under "lindorm.rpc.serializer.class". A new Serializer instance is built on
 * every write and every read, so both ends must resolve to the same serializer class. A null value
 * is still written, with LindormObject as its declared class.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.ipc.Serializer;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ReflectionUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WExecResult extends VersionedObjectWithAttributes {
    private byte[]            regionName;
    private Object            value;
    private LindormClientConfig config = new LindormClientConfig();

    public WExecResult(){
        super();
    }

    public WExecResult(Object value){
        // Uses the shared empty byte array as the region name.
        this(LindormClientConstants.EMPTY_BYTE_ARRAY, value);
    }

    public WExecResult(byte[] region, Object value){
        this.regionName = region;
        this.value = value;
    }

    public byte[] getRegionName() {
        return regionName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        Serializer serializer = getSerializer();
        super.writeTo(out);
        Bytes.writeByteArray(out, regionName);
        // The declared class is taken from the value itself, or LindormObject when the value is
        // null.
        serializer.serialize(out, value, value != null ? value.getClass() : LindormObject.class);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        Serializer serializer = getSerializer();
        super.readFrom(in);
        regionName = Bytes.readByteArray(in);
        value = serializer.deserialize(in);
    }

    /**
     * Resolves the configured class, falling back on the given defaults, and instantiates it by
     * reflection on every call.
     */
    private Serializer getSerializer() {
        Class<?> serializerClass = config.getClass(
            "lindorm.rpc.serializer.class",
            "com.alibaba.lindorm.server.client.WritableSerializer",
            LindormClientConstants.RPC_SERIALIZER_CLASS_DEFAULT);
        return (Serializer) ReflectionUtils.newInstance(serializerClass);
    }
}
