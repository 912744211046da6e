/*
 * Holds one column range with an optional start and end key and an inclusive flag for each.
 * writeTo and readFrom use one fixed order: the start bound, then the end bound, each as a
 * presence flag, the key when present, then its inclusive flag, so readFrom must mirror writeTo
 * exactly.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.dml.ColumnKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A range of columns of one family; a null bound leaves the range open on that side.
 */
public class LColumnRange {
    private ColumnKey start;
    /**
     * By default the range is half-open: start included, end excluded.
     */
    private boolean startInclusive = true;
    private ColumnKey end;
    private boolean endInclusive = false;

    public LColumnRange() {
    }

    public LColumnRange(ColumnKey start, boolean startInclusive, ColumnKey end, boolean endInclusive) {
        this.start = start;
        this.startInclusive = startInclusive;
        this.end = end;
        this.endInclusive = endInclusive;
    }

    public ColumnKey getStart() {
        return start;
    }

    public boolean getStartInclusive() {
        return startInclusive;
    }

    public ColumnKey getEnd() {
        return end;
    }

    public boolean getEndInclusive() {
        return endInclusive;
    }

    /**
     * Per bound a presence flag, the key and its inclusive flag; start first.
     */
    public void writeTo(DataOutput out) throws IOException {
        writeBound(out, start, startInclusive);
        writeBound(out, end, endInclusive);
    }

    private static void writeBound(DataOutput out, ColumnKey key, boolean inclusive) throws IOException {
        // The presence flag lets readKey return null for an open bound without reading any key
        // bytes.
        out.writeBoolean(key != null);
        if (key != null) {
            key.writeTo(out);
        }
        // Written even when the key is absent, so each bound always ends with its inclusive flag.
        out.writeBoolean(inclusive);
    }

    public void readFrom(DataInput in) throws IOException {
        // Start key and flag first, then the end, the same order writeBound used.
        start = readKey(in);
        startInclusive = in.readBoolean();
        end = readKey(in);
        endInclusive = in.readBoolean();
    }

    private static ColumnKey readKey(DataInput in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        ColumnKey key = new ColumnKey();
        key.readFrom(in);
        return key;
    }

    @Override
    public String toString() {
        // Example: start a, no end and default flags print as "[a,...)".
        return (startInclusive ? "[" : "(") + (start == null ? "..." : start.toString()) + ","
               + (end == null ? "..." : end.toString()) + (endInclusive ? "]" : ")");
    }
}
