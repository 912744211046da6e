/*
 * Filter carrying a column limit plus a start position, given either as a numeric offset or as a
 * column key. The limit and offset are written as variable-length ints after the base filter
 * fields. The column key is held only as an attribute under COLUMN_OFFSET_KEY and is read back
 * through getColumnOffset.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WColumnPaginationFilter extends WFilter {
    private int limit = 0;
    /**
     * -1 means no numeric offset was given; the column-key constructor leaves it at that value.
     */
    private int offset = -1;
    private static final String COLUMN_OFFSET_KEY = "COLUMN_OFFSET_KEY";

    public WColumnPaginationFilter() {
        super();
    }

    public WColumnPaginationFilter(final int limit, final int offset) {
        Preconditions.checkArgument(limit >= 0, "limit must be positive %s", limit);
        Preconditions.checkArgument(offset >= 0, "offset must be positive %s", offset);
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * Leaves offset at -1 and records the key as an attribute; a null key is rejected before
     * setAttribute runs.
     */
    public WColumnPaginationFilter(final int limit, byte[] columnOffset) {

        Preconditions.checkArgument(limit >= 0, "limit must be positive %s", limit);
        Preconditions.checkArgument(columnOffset != null, "columnOffset must be non-null %s", columnOffset);

        this.limit = limit;

        setAttribute(COLUMN_OFFSET_KEY, columnOffset);
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public byte[] getColumnOffset() {
        return getAttribute(COLUMN_OFFSET_KEY);
    }

    @Override
    public String toString() {
        // Prints only limit and offset, so a filter built with a column key shows an offset of -1.
        return String.format("%s (%d, %d)", this.getClass().getSimpleName(),
                this.limit, this.offset);
    }

    @Override
    public void writeTo(final DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, this.limit);
        // offset is written even when it is -1.
        WritableUtils.writeVInt(out, this.offset);
    }

    @Override
    public void readFrom(final DataInput in) throws IOException {
        super.readFrom(in);
        this.limit = WritableUtils.readVInt(in);
        this.offset = WritableUtils.readVInt(in);
    }

    @Override
    public Type getType() {
        return Type.WColumnPaginationFilter;
    }
}
