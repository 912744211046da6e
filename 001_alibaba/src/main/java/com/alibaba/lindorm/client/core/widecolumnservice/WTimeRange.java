/*
 * Holds a timestamp range with an inclusive lower bound and an exclusive upper bound, and tests
 * timestamps against it. A cached allTime flag marks the full range [0, Long.MAX_VALUE), so the
 * test can return at once. The flag is never serialized: writeTo sends only the two bounds, and
 * readFrom recomputes the flag from them.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Time range [min, max) of cell timestamps; the default range covers every timestamp.
 */
public class WTimeRange {
    private long minStamp = 0L;
    private long maxStamp = Long.MAX_VALUE;
    private boolean allTime = true;

    public WTimeRange() {
    }

    /**
     * Negative bounds fail with IllegalArgumentException and a reversed pair fails with
     * IOException. Equal bounds pass and give an empty range: (5, 5) matches no timestamp.
     */
    public WTimeRange(long minStamp, long maxStamp) throws IOException {
        if (minStamp < 0 || maxStamp < 0) {
            throw new IllegalArgumentException("Timestamp cannot be negative. minStamp:" + minStamp
                                               + ", maxStamp:" + maxStamp);
        }
        if (maxStamp < minStamp) {
            throw new IOException("maxStamp is smaller than minStamp");
        }
        this.minStamp = minStamp;
        this.maxStamp = maxStamp;
        // Only the exact pair (0, Long.MAX_VALUE) counts as all time; (0, 100) leaves the flag
        // false.
        this.allTime = minStamp == 0L && maxStamp == Long.MAX_VALUE;
    }

    public long getMin() {
        return minStamp;
    }

    public long getMax() {
        return maxStamp;
    }

    public boolean isAllTime() {
        return allTime;
    }

    /**
     * True when the timestamp lies in [min, max).
     */
    public boolean withinTimeRange(long timestamp) {
        if (allTime) {
            return true;
        }
        // For the range [10, 20), 10 passes and 20 does not.
        return minStamp <= timestamp && timestamp < maxStamp;
    }

    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVLong(out, minStamp);
        WritableUtils.writeVLong(out, maxStamp);
    }

    public void readFrom(DataInput in) throws IOException {
        this.minStamp = WritableUtils.readVLong(in);
        this.maxStamp = WritableUtils.readVLong(in);
        this.allTime = minStamp == 0L && maxStamp == Long.MAX_VALUE;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WTimeRange)) {
            return false;
        }
        WTimeRange other = (WTimeRange) obj;
        // Only the bounds are compared, because allTime is derived from them.
        return minStamp == other.minStamp && maxStamp == other.maxStamp;
    }

    @Override
    public int hashCode() {
        return (int) (minStamp ^ (minStamp >>> 32)) * 31 + (int) (maxStamp ^ (maxStamp >>> 32));
    }

    @Override
    public String toString() {
        return "maxStamp=" + maxStamp + ", minStamp=" + minStamp;
    }
}
