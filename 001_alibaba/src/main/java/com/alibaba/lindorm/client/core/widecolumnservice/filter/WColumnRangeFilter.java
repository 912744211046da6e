/*
 * Filter describing a column range by a minimum and a maximum column, each with its own inclusive
 * flag, and either bound may be null. writeTo records each bound as a null marker, its bytes and
 * its inclusive flag, and readFrom reads those six items back in the same order. toString uses
 * brackets for included ends and parentheses for excluded ones.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WColumnRangeFilter extends WFilter {
    protected byte[] minColumn = null;
    /**
     * With the defaults the lower bound is included and the upper excluded.
     */
    protected boolean minColumnInclusive = true;
    protected byte[] maxColumn = null;
    protected boolean maxColumnInclusive = false;

    /** Nullary constructor for Writable, do not use */
    public WColumnRangeFilter() {
        super();
    }

    public WColumnRangeFilter(byte[] minColumn, boolean minColumnInclusive, byte[] maxColumn, boolean maxColumnInclusive) {
        this.minColumn = minColumn;
        this.minColumnInclusive = minColumnInclusive;
        this.maxColumn = maxColumn;
        this.maxColumnInclusive = maxColumnInclusive;
    }

    public boolean isMinColumnInclusive() {
        return minColumnInclusive;
    }

    public boolean isMaxColumnInclusive() {
        return maxColumnInclusive;
    }

    public byte[] getMinColumn() {
        return minColumn;
    }

    /**
     * Returns the same value as isMinColumnInclusive.
     */
    public boolean getMinColumnInclusive() {
        return minColumnInclusive;
    }

    public byte[] getMaxColumn() {
        return maxColumn;
    }

    /**
     * Returns the same value as isMaxColumnInclusive.
     */
    public boolean getMaxColumnInclusive() {
        return maxColumnInclusive;
    }

    @Override
    public void writeTo(final DataOutput out) throws IOException {
        super.writeTo(out);
        // The null marker goes first so readFrom can tell a null bound from an empty one.
        out.writeBoolean(this.minColumn == null);
        Bytes.writeByteArray(out, this.minColumn);
        out.writeBoolean(this.minColumnInclusive);
        out.writeBoolean(this.maxColumn == null);
        Bytes.writeByteArray(out, this.maxColumn);
        out.writeBoolean(this.maxColumnInclusive);
    }

    @Override
    public void readFrom(final DataInput in) throws IOException {
        super.readFrom(in);
        // The bytes are always read to move past them in the stream, then replaced by null when
        // the marker says the bound was null.
        boolean isMinColumnNull = in.readBoolean();
        this.minColumn = Bytes.readByteArray(in);
        if (isMinColumnNull) {
            this.minColumn = null;
        }

        this.minColumnInclusive = in.readBoolean();

        boolean isMaxColumnNull = in.readBoolean();
        this.maxColumn = Bytes.readByteArray(in);
        if (isMaxColumnNull) {
            this.maxColumn = null;
        }

        this.maxColumnInclusive = in.readBoolean();
    }

    @Override
    public Type getType() {
        return Type.WColumnRangeFilter;
    }

    @Override
    public String toString() {
        // Example: bounds a and c with flags true and false print as [a, c).
        return this.getClass().getSimpleName() + " "
                + (this.minColumnInclusive ? "[" : "(") + Bytes.toStringBinary(this.minColumn)
                + ", " + Bytes.toStringBinary(this.maxColumn)
                + (this.maxColumnInclusive ? "]" : ")");
    }
}
