/*
 * Carries a row-key prefix for a scan filter. writeTo puts the base WFilter fields first and the
 * prefix after them, and readFrom reads them back in that order. The field stays null until a
 * constructor or readFrom sets it.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes only the rows whose key starts with the given prefix.
 */
public class WPrefixFilter extends WFilter {
    /**
     * Protected, so subclasses can read and set the prefix directly.
     */
    protected byte[] prefix = null;

    public WPrefixFilter() {
        super();
    }

    public WPrefixFilter(final byte[] prefix) {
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
        this.prefix = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WPrefixFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + Bytes.toStringBinary(this.prefix);
    }
}
