/*
 * Append mutation: columns, optionally tagged, are added per family as WColumn values, and a
 * returnResults flag, true by default, is serialized after the parent's fields.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.dml.LTag;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class WAppend extends WMutation {
    private boolean returnResults = true;

    public boolean isReturnResults() {
        return returnResults;
    }

    public void setReturnResults(boolean returnResults) {
        this.returnResults = returnResults;
    }

    public WAppend() {
        super();
    }

    public WAppend(byte[] rowKey) {
        super(rowKey);
    }

    public WAppend(byte[] row, long ts) {
        super(row, ts);
    }

    public WAppend(byte[] row, long ts, long lockId) {
        super(row, ts, lockId);
    }

    public WAppend add(byte[] family, byte[] qualifier, byte[] value) {
        // Returns this so calls can be chained.
        addColumn(family, new WColumn(family, qualifier, value));
        return this;
    }

    public WAppend add(byte[] family, byte[] qualifier, byte[] value, List<LTag> tags) {
        WColumn wColumn = new WColumn(family, qualifier, value);
        wColumn.setTags(tags);
        addColumn(family, wColumn);
        return this;
    }

    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Written last, so readFrom must read it after the parent's fields, in this order.
        out.writeBoolean(returnResults);
    }

    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        returnResults = in.readBoolean();
    }

    public String toString() {
        // Caps output at 10 key-values with a 256-character initial buffer.
        return toStringWithLimitKVs(10, 256);
    }

    public String toStringWithLimitKVs(int maxKVToString, int capacity) {
        StringBuilder sb = new StringBuilder(capacity);
        // Puts the append's own flags before the parent's key-value text.
        sb.append("Append:").append("returnResults=").append(returnResults)
            .append("writeToWAL=").append(writeToWAL).append(super.toStringWithLimitKVs(maxKVToString, capacity));
        return sb.toString();
    }
}
