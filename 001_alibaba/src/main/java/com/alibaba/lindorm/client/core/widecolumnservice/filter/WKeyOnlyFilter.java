package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A wFilter that will only return the key component of each KV (the value will
 * be rewritten as empty).
 * <p>
 * This filter can be used to grab all of the keys without having to also grab
 * the values.
 */
public class WKeyOnlyFilter extends WFilter {

    /**
     * False unless set by the constructor or by readFrom.
     */
    boolean lenAsVal;

    /**
     * Default constructor, filters nothing. Required for RPC
     * deserialization.
     */
    public WKeyOnlyFilter() {
        // By default the value is emptied rather than replaced by its length.
        this(false);
    }

    /**
     * Constructor which takes the lenAsVal flag.
     * @see #WKeyOnlyFilter()
     *
     * @param lenAsVal whether the value length is used as the value
     */
    public WKeyOnlyFilter(boolean lenAsVal) {
        this.lenAsVal = lenAsVal;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Adds a single boolean after the base fields. readFrom must read it at the same position.
        out.writeBoolean(this.lenAsVal);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.lenAsVal = in.readBoolean();
    }

    /** Whether the value length is used as the value. */
    public boolean isLenAsVal() {
        return this.lenAsVal;
    }

    @Override
    public WFilter.Type getType() {
        return WFilter.Type.WKeyOnlyFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " lenAsVal=" + lenAsVal;
    }
}
