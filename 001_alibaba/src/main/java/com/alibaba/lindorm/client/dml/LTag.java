/*
 * Keeps a cell tag as a type byte plus raw value bytes and moves it to and from a binary stream.
 * writeTo puts the type byte first and then the value through Bytes.writeByteArray, and readFrom
 * reads them back in that same order, so the two must change together. Equality and hash use the
 * type and the value's contents.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A cell tag: a one-byte type and a value.
 */
public class LTag {
    private byte type;
    private byte[] value;

    public LTag() {
    }

    /**
     * The array is stored as given, not copied, so later changes to it show through getValue,
     * equals and hashCode.
     */
    public LTag(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public LTag(byte type, String value) {
        this(type, Bytes.toBytes(value));
    }

    public byte getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(type);
        Bytes.writeByteArray(out, value);
    }

    public void readFrom(DataInput in) throws IOException {
        type = in.readByte();
        value = Bytes.readByteArray(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LTag)) {
            return false;
        }
        LTag other = (LTag) obj;
        // Compares array contents, not references, so two tags built from equal strings are equal.
        return type == other.type && Bytes.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // A null value adds 0 to the hash.
        return type * 31 + (value == null ? 0 : Arrays.hashCode(value));
    }

    @Override
    public String toString() {
        return "[Tag type : " + type + ", value : " + Bytes.toStringBinary(value) + "]";
    }
}
