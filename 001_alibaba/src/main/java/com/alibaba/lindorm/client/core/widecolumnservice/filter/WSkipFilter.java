package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Skips a whole row when the wrapped filter rejects any of its cells.
 */
public class WSkipFilter extends WFilter {
    private WFilter filter;

    public WSkipFilter() {
        super();
    }

    public WSkipFilter(WFilter filter) {
        this.filter = filter;
    }

    public WFilter getFilter() {
        return filter;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The wrapped filter goes with its own type code, so WFilter.read can rebuild it.
        WFilter.write(out, this.filter);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.filter = WFilter.read(in);
    }

    @Override
    public Type getType() {
        return Type.WSkipFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.filter;
    }
}
