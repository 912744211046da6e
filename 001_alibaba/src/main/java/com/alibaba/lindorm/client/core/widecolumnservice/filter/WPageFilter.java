/*
 * Carries a single page size for a filter and writes it as a variable-length long after the
 * base-class fields. readFrom reads it back in the same order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WPageFilter extends WFilter {

    /**
     * Stays at Long.MAX_VALUE unless the size constructor or readFrom sets it.
     */
    protected long pageSize = Long.MAX_VALUE;

    public WPageFilter() {
        super();
    }

    public WPageFilter(long pageSize) {
        // Zero is accepted and negative sizes are rejected here. readFrom does not repeat the
        // check, so a value read from the stream is stored as is.
        Preconditions.checkArgument(pageSize >= 0, "must be positive %s", pageSize);
        this.pageSize = pageSize;
    }

    public long getPageSize() {
        return this.pageSize;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVLong(out, pageSize);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.pageSize = WritableUtils.readVLong(in);
    }

    @Override
    public Type getType() {
        return Type.WPageFilter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + this.pageSize;
    }
}
