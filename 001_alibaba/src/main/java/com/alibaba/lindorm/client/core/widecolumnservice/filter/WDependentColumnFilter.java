package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A filter for adding inter-column timestamp matching
 * Only cells with a correspondingly timestamped entry in
 * the target column will be retained
 */
public class WDependentColumnFilter extends WCompareFilter {
    /** Reference column**/
    protected byte[] columnFamily;
    /** filter in this column **/
    protected byte[] columnQualifier;
    /** filter behave how to handler rest of columns**/
    protected boolean dropDependentColumn;

    /**
     * Should only be used for writable
     */
    public WDependentColumnFilter()
    {
    }

    /**
     * Build a dependent column filter with value checking
     * dependent column varies will be compared using the supplied
     * compareOp and comparator, for usage of which
     * refer to {@link WCompareFilter}
     *
     * @param family dependent column family
     * @param qualifier dependent column qualifier
     * @param dropDependentColumn whether the column should be discarded after
     * @param valueCompareOp comparison op
     * @param valueComparator comparator
     */
    public WDependentColumnFilter(final byte[] family, final byte[] qualifier,
            final boolean dropDependentColumn, final CompareOp valueCompareOp,
            final WByteArrayComparable valueComparator) {
        // set filter behave as filter in super class.
        super(valueCompareOp, valueComparator);
        this.columnFamily = family;
        this.columnQualifier = qualifier;
        this.dropDependentColumn = dropDependentColumn;
    }

    /**
     * Constructor for WDependentColumn filter
     * keyValues are matched if they match
     * the target column and have the same timestamp as the target column and
     * if the current filter's compareFilter return true.
     * @param family name of target column family
     * @param qualifier name of column qualifier
     */
    public WDependentColumnFilter(final byte[] family, final byte[] qualifier) {
        this(family, qualifier, false);
    }

    /**
     * Constructor for WDependentColumn filter
     * keyValues are matched if they match
     * the target column and have the same timestamp as the target column and
     * if the current filter's compareFilter return true.
     *
     * @param family name of column family
     * @param qualifier name of column qualifier
     * @param dropDependentColumn whether the column should be discarded after
     */
    public WDependentColumnFilter(final byte[] family, final byte[] qualifier, final boolean dropDependentColumn) {
        // Without value checking the operator is NO_OP and the comparator is null, so only the
        // family, qualifier and drop flag carry meaning.
        this(family, qualifier, dropDependentColumn, CompareOp.NO_OP, null);
    }

    /** Get familyName **/
    public byte[] getFamily() {
        return this.columnFamily;
    }

    /** Get columnQualifier **/
    public byte[] getQualifier() {
        return this.columnQualifier;
    }

    /** Get whether need remove dependent column.**/
    public boolean dropDependentColumn() {
        return this.dropDependentColumn;
    }

    /**
     * Returns the same flag as dropDependentColumn(). It is kept as a getter-style name.
     */
    public boolean getDropDependentColumn() {
        return this.dropDependentColumn;
    }

    @Override
    public void readFrom(final DataInput in) throws IOException {
        // Must mirror writeTo: the compare fields from the superclass, then family, qualifier and
        // drop flag.
        super.readFrom(in);
        this.columnFamily = Bytes.readByteArray(in);
        // An empty array read back becomes null. Empty and null are therefore the same after
        // decoding, and callers of getFamily must expect null.
        if (this.columnFamily.length == 0) {
            this.columnFamily = null;
        }

        this.columnQualifier = Bytes.readByteArray(in);
        // Same rule as the family: an empty qualifier decodes as null.
        if (this.columnQualifier.length == 0) {
            this.columnQualifier = null;
        }

        this.dropDependentColumn = in.readBoolean();
    }

    @Override
    public void writeTo(final DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, this.columnFamily);
        Bytes.writeByteArray(out, this.columnQualifier);
        out.writeBoolean(this.dropDependentColumn);
    }

    @Override
    public WFilter.Type getType() {
        return Type.WDependentColumnFilter;
    }

    @Override
    public String toString() {
        // The comparator is null-checked because the two- and three-argument constructors leave it
        // null. With NO_OP the output reads like "WDependentColumnFilter (f:q(retain))".
        return (getClass().getSimpleName() + " ("
                + Bytes.toStringBinary(this.columnFamily) + ":"
                + Bytes.toStringBinary(this.columnQualifier)
                + (this.dropDependentColumn ? "(discarded)" : "(retain)") + getReadableOperator(this.compareOp) + (this.comparator == null ? "" : Bytes
                    .toStringBinary(this.comparator.getValue())) + ")");
    }
}
