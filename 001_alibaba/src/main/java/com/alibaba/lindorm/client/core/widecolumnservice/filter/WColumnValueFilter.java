/*
 * Filter that checks one column, given by family and qualifier, with a compare operator against a
 * comparator. The constructor rejects a null family, operator or comparator and turns a null
 * qualifier into an empty array. writeTo puts down family, qualifier, the operator's name and then
 * the comparator through the static WByteArrayComparable.write, and readFrom reads them back in
 * that order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Preconditions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WColumnValueFilter extends WFilter {
    private byte[] family;
    private byte[] qualifier;
    private WCompareFilter.CompareOp op;
    private WByteArrayComparable comparator;

    /** Nullary constructor for Writable, do not use */
    public WColumnValueFilter() {
        super();
    }

    /**
     * Constructor.
     * @param family the column family to check
     * @param qualifier the qualifier to check
     * @param op the compare operator
     * @param comparator the expected value to compare against
     */
    public WColumnValueFilter(byte[] family, byte[] qualifier, WCompareFilter.CompareOp op, WByteArrayComparable comparator) {
        this.family = Preconditions.checkNotNull(family,
                "family should not be null.");
        // A null qualifier becomes an empty array, so writeTo always has bytes to write.
        this.qualifier = qualifier == null ? new byte[0] : qualifier;
        this.op = Preconditions.checkNotNull(op, "CompareOperator should not be null");
        this.comparator = Preconditions.checkNotNull(comparator, "Comparator should not be null");

    }

    /**
     * @return operator
     */
    public WCompareFilter.CompareOp getCompareOperator() {
        return op;
    }

    /**
     * @return the comparator
     */
    public WByteArrayComparable getComparator() {
        return comparator;
    }

    /**
     * @return the family
     */
    public byte[] getFamily() {
        return family;
    }

    /**
     * @return the qualifier
     */
    public byte[] getQualifier() {
        return qualifier;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.family);
        Bytes.writeByteArray(out, this.qualifier);
        out.writeUTF(this.op.name());
        WByteArrayComparable.write(out, this.comparator);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.family = Bytes.readByteArray(in);
        // On reading, an empty family or qualifier comes back as null, so a filter built with a
        // null qualifier reads back with null rather than the empty array it held.
        if (this.family.length == 0) {
            this.family = null;
        }
        this.qualifier = Bytes.readByteArray(in);
        if (this.qualifier.length == 0) {
            this.qualifier = null;
        }
        // valueOf throws IllegalArgumentException when the stored operator name matches no
        // constant.
        this.op = WCompareFilter.CompareOp.valueOf(in.readUTF());
        // The comparator is rebuilt through the static read, which matches the static write used
        // in writeTo.
        this.comparator = WByteArrayComparable.read(in);

    }

    @Override
    public Type getType() {
        return Type.WColumnValueFilter;
    }

    @Override
    public String toString() {
        // Prints family:qualifier, then the readable form of the operator, then the comparator's
        // value bytes.
        return this.getClass().getSimpleName() + " (" + Bytes.toStringBinary(this.family)
                + ":" + Bytes.toStringBinary(this.qualifier)
                + WCompareFilter.getReadableOperator(this.op)
                + Bytes.toStringBinary(this.comparator.getValue()) + ")";
    }
}
