/*
 * Base for comparators that hold one byte array, written through Bytes after the fields of the
 * versioned base object. The static write and read helpers hand whole comparators to
 * LindormRawObject, and read casts the returned object, so a stream holding another type fails
 * with ClassCastException.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class WByteArrayComparable extends VersionedObjectWithAttributes {

    protected static final byte[] EMPTYBYTES = new byte[0];

    /**
     * Package-private, so subclasses in this package read it directly; it stays null after the
     * nullary constructor until readFrom fills it.
     */
    byte[] value;

    /** Nullary constructor for Writable, do not use */
    public WByteArrayComparable() {
        super();
    }

    /**
     * Constructor.
     * @param value the value to compare against
     */
    public WByteArrayComparable(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Must mirror writeTo: base fields first, then the array.
        value = Bytes.readByteArray(in);
    }

    public static void write(final DataOutput out, final WByteArrayComparable byteArrayComparable) throws IOException {
        LindormRawObject.writeObject(out, byteArrayComparable, WByteArrayComparable.class);
    }

    public static WByteArrayComparable read(final DataInput in) throws IOException {
        return (WByteArrayComparable)LindormRawObject.readObject(in);
    }
}
