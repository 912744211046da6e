package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Base of the objects that cross the wire with an attribute map. The format is one version byte
 * followed by the attributes as Attributes.writeAttributes writes them; subclasses write super
 * first and then their own fields, and may read getVersion() to decide which fields follow.
 */
public class VersionedObjectWithAttributes extends Attributes implements LindormObject {

    /**
     * The version read by readFrom; until then the version this class writes by default.
     */
    private byte version = 0;

    public VersionedObjectWithAttributes() {
    }

    public byte getVersion() {
        return version;
    }

    /**
     * The version byte writeTo puts on the wire. Subclasses raise it when they write newer fields.
     */
    protected byte getSupportedVersion() {
        return version;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(getSupportedVersion());
        writeAttributes(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        this.version = in.readByte();
        readAttributes(in);
    }

    /**
     * Rough wire size of the attributes: key and value lengths plus a few bytes of length
     * prefixes per entry.
     */
    public int getAttrEstimatedSize() {
        int size = 1;
        synchronized (this.attributes) {
            for (Map.Entry<String, byte[]> entry : this.attributes.entrySet()) {
                size += entry.getKey().length() + 2;
                size += (entry.getValue() == null ? 0 : entry.getValue().length) + 4;
            }
        }
        return size;
    }
}
