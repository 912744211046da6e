/*
 * Describes time-range partitioning of a search index: a time column, a start time, an interval
 * and an optional expiry. writeTo sends the superclass part, then the column, the start time as a
 * variable-length long, the interval and the expiry, and readFrom reads them back in that order.
 * equals compares all four fields through a null-tolerant helper. hashCode mixes the same four
 * fields with the multiplier 31, so objects that are equal hash alike.
 */
package com.alibaba.lindorm.client.schema.searchindex;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Time-range partitioning of a search index: one partition per interval of a time column, from a
 * start time on, optionally dropped after an expiry. The interval and expiry are kept as the
 * text the user gave (for example "1DAY"), startTime as epoch milliseconds.
 */
public class SearchRangeTimePartition extends VersionedObjectWithAttributes {
    private String timeColName;
    private long startTime;
    private String interval;
    private String expireAfter;

    public SearchRangeTimePartition() {
    }

    public SearchRangeTimePartition(String colName, long startTime, String interval, String expireAfter) {
        this.timeColName = colName;
        this.startTime = startTime;
        this.interval = interval;
        this.expireAfter = expireAfter;
    }

    public String getTimeColName() {
        return timeColName;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getInterval() {
        return interval;
    }

    public String getExpireAfter() {
        return expireAfter;
    }

    /**
     * Field order must match readFrom: the superclass part first, then the four fields.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, timeColName);
        WritableUtils.writeVLong(out, startTime);
        WritableUtils.writeString(out, interval);
        WritableUtils.writeString(out, expireAfter);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.timeColName = WritableUtils.readString(in);
        this.startTime = WritableUtils.readVLong(in);
        this.interval = WritableUtils.readString(in);
        this.expireAfter = WritableUtils.readString(in);
    }

    @Override
    public String toString() {
        // expireAfter appears only when it is set, while a missing interval prints as null.
        return " SearchRangeTimePartition (" + timeColName + ") with (startTime= " + startTime
                + ", interval= " + interval + (expireAfter == null ? "" : ", expireAfter= " + expireAfter) + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchRangeTimePartition)) {
            return false;
        }
        SearchRangeTimePartition other = (SearchRangeTimePartition) obj;
        return equals(timeColName, other.timeColName) && startTime == other.startTime
                && equals(interval, other.interval) && equals(expireAfter, other.expireAfter);
    }

    /**
     * Private two-argument overload, separate from the Object override. It returns true when both
     * arguments are the same reference, including both null, or when a is non-null and equals b.
     */
    private boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public int hashCode() {
        int result = timeColName != null ? timeColName.hashCode() : 0;
        // Folds the 64-bit start time into 32 bits by XORing its high and low halves. For example,
        // 1 gives 1, and 2^32 also gives 1.
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (interval != null ? interval.hashCode() : 0);
        // A null expiry adds 0, which matches equals treating two null expiries as equal.
        result = 31 * result + (expireAfter != null ? expireAfter.hashCode() : 0);
        return result;
    }
}
