/*
 * Filter holding a column prefix as a byte array, written after the base filter fields and printed
 * in Bytes' binary-safe string form.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WColumnPrefixFilter extends WFilter {
    /**
     * Null after the nullary constructor until readFrom sets it.
     */
    protected byte [] prefix = null;

    public WColumnPrefixFilter() {
        super();
    }

    public WColumnPrefixFilter(final byte [] prefix) {
        this.prefix = prefix;
    }

    public byte[] getPrefix() {
        return prefix;
    }

    @Override
    public void writeTo(final DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.prefix);
    }

    @Override
    public void readFrom(final DataInput in) throws IOException {
        super.readFrom(in);
        // Reading must follow the write order: base fields, then the prefix.
        this.prefix = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WColumnPrefixFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + Bytes.toStringBinary(this.prefix);
    }
}
