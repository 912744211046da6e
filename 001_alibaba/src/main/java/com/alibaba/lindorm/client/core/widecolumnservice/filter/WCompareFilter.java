package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a generic filter to be used to filter by comparison.  It takes an
 * operator (equal, greater, not equal, etc) and a byte [] comparator.
 * <p>
 * To filter by row key, use {@link WRowFilter}.
 * <p>
 * To filter by column qualifier, use
 * {@link WQualifierFilter}.
 * <p>
 * To filter by value, use {@link WSingleColumnValueFilter}.
 * <p>
 * These filters can be wrapped with {@link WSkipFilter} and {@link WWhileMatchFilter}
 * to add more control.
 * <p>
 * Multiple filters can be combined using {@link WFilterList}.
 * <p>
 * If an already known filter type is wanted, consider using the sub-classes of
 * this class.
 */
public abstract class WCompareFilter extends WFilter {
    /** Comparison operators.  */
    public enum CompareOp {
        /** less than */
        LESS,
        /** less than or equal to */
        LESS_OR_EQUAL,
        /** equals */
        EQUAL,
        /** not equal */
        NOT_EQUAL,
        /** greater than or equal to */
        GREATER_OR_EQUAL,
        /** greater than */
        GREATER,
        /** no operation */
        NO_OP,
    }

    /**
     * Map containing all enum, mathematical operators and their
     * representation.
     */
    private static Map<CompareOp, String> mathmaticalSymbols = new HashMap<CompareOp, String>();
    /** readable string for operator **/
    static {
        mathmaticalSymbols.put(CompareOp.LESS, "<");
        mathmaticalSymbols.put(CompareOp.LESS_OR_EQUAL, "<=");
        mathmaticalSymbols.put(CompareOp.EQUAL, "=");
        mathmaticalSymbols.put(CompareOp.NOT_EQUAL, "!=");
        mathmaticalSymbols.put(CompareOp.GREATER_OR_EQUAL, ">=");
        mathmaticalSymbols.put(CompareOp.GREATER, ">");
        mathmaticalSymbols.put(CompareOp.NO_OP, "");
    }

    protected CompareOp compareOp;
    /** comparator instance **/
    protected WByteArrayComparable comparator;

    /** Default constructor, filters nothing. Required for RPC
     *  deserialization.
     */
    public WCompareFilter() {
    }

    /**
     * Constructor.
     * @param compareOp the compare op for row matching
     * @param comparator the comparator for row matching
     */
    public WCompareFilter(final CompareOp compareOp, final WByteArrayComparable comparator) {
        this.compareOp = compareOp;
        this.comparator = comparator;
    }

    /** Get operator **/
    public CompareOp getOperator() {
        return compareOp;
    }

    /** Get readable string of operator **/
    public static String getReadableOperator(CompareOp compareOp) {
        // NO_OP maps to an empty string, so it prints nothing between the parentheses. An operator
        // with no entry, including null, gives null.
        return mathmaticalSymbols.get(compareOp);
    }

    /** Get comparator **/
    public WByteArrayComparable getComparator() {
        return comparator;
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Fields are read in the order writeTo writes them: base fields, operator name,
        // comparator. The operator travels by enum name, so renaming a CompareOp constant stops
        // older data from decoding, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        compareOp = CompareOp.valueOf(WritableUtils.readString(in));
        comparator = WByteArrayComparable.read(in);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Writing the name rather than the ordinal lets CompareOp constants be reordered without
        // changing the wire form. compareOp must be set, or name() throws NullPointerException, so
        // a default-constructed instance needs readFrom first.
        WritableUtils.writeString(out, compareOp.name());
        WByteArrayComparable.write(out, comparator);
    }

    @Override
    public String toString() {
        // Needs a non-null comparator. Subclasses that allow a null comparator override this
        // method.
        return String.format("%s (%s%s)",
                getClass().getSimpleName(),
                WCompareFilter.getReadableOperator(compareOp),
                Bytes.toStringBinary(this.comparator.getValue()));
    }
}
