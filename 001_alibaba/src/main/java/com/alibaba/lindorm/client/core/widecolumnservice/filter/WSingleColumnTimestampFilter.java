/*
 * Describes a row test on one column's timestamp and converts it to and from its wire form. The
 * constructor sets the family, qualifier, operator and timestamp; filterIfMissing comes from its
 * setter. writeTo emits the base WFilter fields, then family, qualifier, operator name, timestamp
 * and flag, and readFrom consumes them in exactly that order, so the two methods must change
 * together. The no-argument constructor exists for readFrom and leaves every field unset.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes or drops whole rows by comparing the timestamp of one column, given by family and
 * qualifier, with a timestamp. Rows without the column pass unless filterIfMissing is set.
 */
public class WSingleColumnTimestampFilter extends WFilter {
    private byte[] columnFamily;
    private byte[] columnQualifier;
    private WCompareFilter.CompareOp compareOp;
    private long timestamp;
    /**
     * Defaults to false, so a row lacking the column is kept unless setFilterIfMissing(true) is
     * called.
     */
    private boolean filterIfMissing = false;

    public WSingleColumnTimestampFilter() {
        super();
    }

    public WSingleColumnTimestampFilter(byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                        long timestamp) {
        this.columnFamily = family;
        this.columnQualifier = qualifier;
        this.compareOp = compareOp;
        this.timestamp = timestamp;
    }

    public byte[] getFamily() {
        return columnFamily;
    }

    public byte[] getQualifier() {
        return columnQualifier;
    }

    public WCompareFilter.CompareOp getOperator() {
        return compareOp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean getFilterIfMissing() {
        return filterIfMissing;
    }

    public void setFilterIfMissing(boolean filterIfMissing) {
        this.filterIfMissing = filterIfMissing;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.columnFamily);
        Bytes.writeByteArray(out, this.columnQualifier);
        // The operator must be set before writeTo, since its name is read here. Sending the name
        // rather than the ordinal keeps the format independent of the order of the enum constants.
        out.writeUTF(this.compareOp.name());
        WritableUtils.writeVLong(out, this.timestamp);
        out.writeBoolean(this.filterIfMissing);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnFamily = Bytes.readByteArray(in);
        this.columnQualifier = Bytes.readByteArray(in);
        // A name that matches no CompareOp constant makes valueOf throw IllegalArgumentException.
        this.compareOp = WCompareFilter.CompareOp.valueOf(in.readUTF());
        this.timestamp = WritableUtils.readVLong(in);
        this.filterIfMissing = in.readBoolean();
    }

    @Override
    public Type getType() {
        return Type.WSingleColumnTimestampFilter;
    }

    @Override
    public String toString() {
        // filterIfMissing does not appear in this text.
        return String.format("%s (%s, %s, %s, %d)", this.getClass().getSimpleName(),
                Bytes.toStringBinary(this.columnFamily), Bytes.toStringBinary(this.columnQualifier),
                this.compareOp.name(), this.timestamp);
    }
}
