/*
 * Filter carrying one non-negative count, written as a variable-length int after the base filter
 * fields.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WColumnCountGetFilter extends WFilter {
    /**
     * Zero after the nullary constructor until readFrom sets it.
     */
    private int limit = 0;

    public WColumnCountGetFilter() {
        super();
    }

    public WColumnCountGetFilter(final int n) {
        // Zero is accepted; a negative n is rejected before the field is set.
        Preconditions.checkArgument(n >= 0, "limit be positive %s", n);
        this.limit = n;
    }

    public int getLimit() {
        return limit;
    }


    @Override
    public Type getType() {
        return Type.WColumnCountGetFilter;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, this.limit);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Reading must follow the write order: base fields, then the count.
        this.limit = WritableUtils.readVInt(in);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.limit;
    }
}
