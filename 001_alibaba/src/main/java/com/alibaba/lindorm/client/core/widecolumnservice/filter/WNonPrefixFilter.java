/*
 * Carries one byte prefix for a filter and writes it as a single byte array after the base-class
 * fields. readFrom reads it back from the same position. toString shows the prefix in a
 * binary-safe form.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WNonPrefixFilter extends WFilter {

    /**
     * Null until the constructor or readFrom sets it. Subclasses can read and replace it directly.
     */
    protected byte[] prefix = null;

    public WNonPrefixFilter(byte[] prefix) {
        this.prefix = prefix;
    }

    public WNonPrefixFilter() {
        super();
    }

    public byte[] getPrefix() {
        return prefix;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.prefix);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.prefix = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WNonPrefixFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + Bytes.toStringBinary(this.prefix);
    }
}
