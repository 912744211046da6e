/*
 * Adds amounts to counters in one row, built on WMutation's cell storage. Each amount becomes a
 * WColumn whose value is Bytes.toBytes of the long and whose timestamp is the increment's ts.
 * writeTo and readFrom append the time range and the returnResults flag after WMutation's fields,
 * in the same order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Adds amounts to counter columns of one row. Each amount travels as an 8-byte value cell; the
 * server returns the new values unless returnResults is cleared.
 */
public class WIncrement extends WMutation {
    private WTimeRange timeRange = new WTimeRange();
    private boolean returnResults = true;

    public WIncrement() {
        super();
    }

    public WIncrement(byte[] rowKey) {
        super(rowKey);
    }

    public WIncrement(byte[] rowKey, long ts) {
        super(rowKey, ts);
    }

    public WIncrement(byte[] rowKey, long ts, long lockId) {
        super(rowKey, ts, lockId);
    }

    public WIncrement addColumn(byte[] family, byte[] qualifier, long amount) {
        if (family == null) {
            throw new IllegalArgumentException("family cannot be null");
        }
        // The cell takes this.ts as it stands at the moment of this call.
        addColumn(family, new WColumn(family, qualifier, Bytes.toBytes(amount), this.ts));
        return this;
    }

    /**
     * The amount of each column of the family, in the order they were added.
     */
    public long getAmount(byte[] family, byte[] qualifier) {
        List<WColumn> columns = getColumnList(family);
        // Returns the first column of the family whose qualifier matches, so if a qualifier was
        // added twice the earlier amount wins. A missing family or qualifier yields 0, the same as
        // an explicit zero.
        if (columns != null) {
            for (WColumn column : columns) {
                if (column.isMatchingQualifier(qualifier)) {
                    return Bytes.toLong(column.getValue());
                }
            }
        }
        return 0L;
    }

    public WTimeRange getTimeRange() {
        return timeRange;
    }

    public WIncrement setTimeRange(long minStamp, long maxStamp) throws IOException {
        this.timeRange = new WTimeRange(minStamp, maxStamp);
        return this;
    }

    public boolean isReturnResults() {
        return returnResults;
    }

    public void setReturnResults(boolean returnResults) {
        this.returnResults = returnResults;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        timeRange.writeTo(out);
        out.writeBoolean(returnResults);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // A fresh range is filled, leaving any range the caller got earlier untouched.
        timeRange = new WTimeRange();
        timeRange.readFrom(in);
        returnResults = in.readBoolean();
    }

    @Override
    public String toStringWithLimitKVs(int maxKVToString, int capacity) {
        // Prefixes the row text with the operation name and the returnResults flag.
        return "Increment:returnResults=" + returnResults + super.toStringWithLimitKVs(maxKVToString, capacity);
    }
}
