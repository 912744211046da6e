/*
 * Keeps a sorted set of timestamps without duplicates for a cell filter. It serializes the set as
 * a count followed by each timestamp in ascending order. The TreeSet ordering supplies getMin's
 * first element and fixes the order of both the wire form and toString.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Passes only the cells whose timestamp is one of the given timestamps.
 */
public class WTimestampsFilter extends WFilter {
    private TreeSet<Long> timestamps = new TreeSet<Long>();

    public WTimestampsFilter() {
        super();
    }

    public WTimestampsFilter(List<Long> timestamps) {
        for (Long timestamp : timestamps) {
            // Each value must be at least zero, so zero itself is accepted. A null element fails
            // when it is unboxed for the comparison.
            Preconditions.checkArgument(timestamp >= 0, "must be positive %s", timestamp);
        }
        // Duplicates collapse and the order becomes ascending: [5, 3, 5] becomes {3, 5}.
        this.timestamps = new TreeSet<Long>(timestamps);
    }

    public List<Long> getTimestamps() {
        // Returns a copy, so callers cannot change the filter's set through the returned list.
        return new ArrayList<Long>(timestamps);
    }

    public long getMin() {
        // -1 stands for an empty set; sets built by the constructor hold no negative value that
        // could be confused with it.
        return timestamps.size() > 0 ? timestamps.first() : -1;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, timestamps.size());
        for (Long timestamp : timestamps) {
            WritableUtils.writeVLong(out, timestamp);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        // A fresh set replaces any timestamps held before the read.
        this.timestamps = new TreeSet<Long>();
        for (int i = 0; i < size; i++) {
            this.timestamps.add(WritableUtils.readVLong(in));
        }
    }

    @Override
    public Type getType() {
        return Type.WTimestampsFilter;
    }

    @Override
    public String toString() {
        return toString(DEFAULT_MAX_COLS);
    }

    protected String toString(int maxTimestamps) {
        StringBuilder tsList = new StringBuilder();
        int count = 0;
        for (Long ts : this.timestamps) {
            if (count >= maxTimestamps) {
                break;
            }
            ++count;
            tsList.append(ts.toString());
            // With the set {1, 2, 3} and maxTimestamps of 2, the result is "(2/3): [1, 2]" with no
            // trailing separator.
            if (count < this.timestamps.size() && count < maxTimestamps) {
                tsList.append(", ");
            }
        }
        return String.format("%s (%d/%d): [%s]", this.getClass().getSimpleName(),
                count, this.timestamps.size(), tsList.toString());
    }
}
