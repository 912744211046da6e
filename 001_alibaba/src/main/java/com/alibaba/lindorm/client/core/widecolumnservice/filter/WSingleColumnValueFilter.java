/*
 * Holds a test of one column's value against a comparator and converts it to and from its wire
 * form. The constructors chain to the four-argument form, which sets family, qualifier, operator
 * and comparator. The two flags keep their field defaults unless the six-argument constructor or
 * the setters change them. writeTo and readFrom follow the same fixed order: base fields, family,
 * qualifier, operator name, comparator, then both flags. Subclasses inherit this layout unchanged.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Passes or drops whole rows by comparing the value of one column, given by family and qualifier,
 * with a comparator. Rows without the column pass unless filterIfMissing is set; only the latest
 * version is checked unless latestVersionOnly is cleared.
 */
public class WSingleColumnValueFilter extends WFilter {
    protected byte[] columnFamily;
    protected byte[] columnQualifier;
    protected WCompareFilter.CompareOp compareOp;
    protected WByteArrayComparable comparator;
    /**
     * With the default of false, rows that lack the column are kept.
     */
    protected boolean filterIfMissing = false;
    /**
     * Defaults to true, so only the newest version of the column is tested unless this is cleared.
     */
    protected boolean latestVersionOnly = true;

    /**
     * Default constructor, filters nothing. Required for RPC deserialization.
     */
    public WSingleColumnValueFilter() {
        super();
    }

    public WSingleColumnValueFilter(final byte[] family, final byte[] qualifier,
                                    final WCompareFilter.CompareOp compareOp, final byte[] value) {
        // A raw value is wrapped in a WBinaryComparator, so this form compares the bytes as given;
        // pass a comparator to the next constructor for any other kind of comparison.
        this(family, qualifier, compareOp, new WBinaryComparator(value));
    }

    public WSingleColumnValueFilter(final byte[] family, final byte[] qualifier,
                                    final WCompareFilter.CompareOp compareOp,
                                    final WByteArrayComparable comparator) {
        this.columnFamily = family;
        this.columnQualifier = qualifier;
        this.compareOp = compareOp;
        this.comparator = comparator;
    }

    public WSingleColumnValueFilter(final byte[] family, final byte[] qualifier,
                                    final WCompareFilter.CompareOp compareOp,
                                    final WByteArrayComparable comparator, final boolean filterIfMissing,
                                    final boolean latestVersionOnly) {
        // The flags are set after delegating, which replaces the defaults the four-argument form
        // leaves in place.
        this(family, qualifier, compareOp, comparator);
        this.filterIfMissing = filterIfMissing;
        this.latestVersionOnly = latestVersionOnly;
    }

    public WCompareFilter.CompareOp getOperator() {
        return compareOp;
    }

    public WByteArrayComparable getComparator() {
        return comparator;
    }

    public byte[] getFamily() {
        return columnFamily;
    }

    public byte[] getQualifier() {
        return columnQualifier;
    }

    public boolean getFilterIfMissing() {
        return filterIfMissing;
    }

    public void setFilterIfMissing(boolean filterIfMissing) {
        this.filterIfMissing = filterIfMissing;
    }

    public boolean getLatestVersionOnly() {
        return latestVersionOnly;
    }

    public void setLatestVersionOnly(boolean latestVersionOnly) {
        this.latestVersionOnly = latestVersionOnly;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.columnFamily);
        Bytes.writeByteArray(out, this.columnQualifier);
        // The operator travels by name, as in WCompareFilter.
        out.writeUTF(this.compareOp.name());
        // The comparator goes through WByteArrayComparable.write, the counterpart of the
        // WByteArrayComparable.read call in readFrom.
        WByteArrayComparable.write(out, this.comparator);
        out.writeBoolean(this.filterIfMissing);
        out.writeBoolean(this.latestVersionOnly);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnFamily = Bytes.readByteArray(in);
        this.columnQualifier = Bytes.readByteArray(in);
        // Enum.valueOf throws IllegalArgumentException on a name with no matching constant.
        this.compareOp = WCompareFilter.CompareOp.valueOf(in.readUTF());
        this.comparator = WByteArrayComparable.read(in);
        this.filterIfMissing = in.readBoolean();
        this.latestVersionOnly = in.readBoolean();
    }

    @Override
    public Type getType() {
        return Type.WSingleColumnValueFilter;
    }

    @Override
    public String toString() {
        // The comparator and operator must be non-null, since both are dereferenced here; the two
        // flags are not printed.
        return String.format("%s (%s, %s, %s, %s)", this.getClass().getSimpleName(),
                Bytes.toStringBinary(this.columnFamily), Bytes.toStringBinary(this.columnQualifier),
                this.compareOp.name(), Bytes.toStringBinary(this.comparator.getValue()));
    }
}
