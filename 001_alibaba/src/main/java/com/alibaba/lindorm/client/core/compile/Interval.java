/*
 * Models a contiguous range of byte-array keys whose ends may each be open, inclusive or
 * exclusive. The four-argument create is the single normalising entry point: it turns empty bounds
 * into the shared UNBOUND array, returns the shared EMPTY_RANGE for null, inverted or hollow
 * ranges, and returns EVERYTHING_RANGE when both ends are open. Instance intersect and union only
 * pick new bounds and then pass them back through create, so every result stays normalised. The
 * static list versions combine every pair, sort with COMPARATOR, and sweep neighbours.
 * Unboundedness and the two special ranges are recognised by reference identity, so those shared
 * instances must be kept.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.ComparisonChain;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An interval represents a non-overlapping contiguous sequence of byte array
 * values. Depending on the factory method used to create an interval, either
 * the {@link #getLower()} or {@link #getUpper()} bound may be unbound. An
 * interval may be empty or the entire interval (initially representing all byte
 * array values, but later combined through intersection and/or union with other
 * intervals)
 * 
 */
public class Interval {
    /**
     * Stored exactly as passed, with no copy; when there is no lower limit this holds the UNBOUND
     * reference itself.
     */
    private final byte[] lower;
    private final boolean lowerInclusive;
    private final byte[] upper;
    private final boolean upperInclusive;
    /**
     * Computed once in the constructor: true only when both ends are bound, both are inclusive and
     * their bytes compare equal.
     */
    private final boolean isSingleValue;

    /**
     * Cached hash; 0 means "not computed yet", so an interval whose real hash is 0 recomputes it
     * on every call.
     */
    protected int hashCode = 0;

    /**
     * isLowerUnbound and isUpperUnbound test this exact reference, so another empty array only
     * counts as unbound after create has swapped it for this one.
     */
    public static final byte[] UNBOUND = Bytes.EMPTY_BYTE_ARRAY;
    /**
     * Used as both ends of EMPTY_RANGE with exclusive bounds, so that range can contain no key.
     */
    private static final byte[] DEGENERATE_KEY = new byte[] { 0x01 };
    /**
     * Built with the constructor because create returns this same instance when both bounds are
     * empty; identity checks in intersect and union depend on that.
     */
    public static final Interval EVERYTHING_RANGE = new Interval(UNBOUND,
            false, UNBOUND, false);
    /**
     * Also built with the constructor, because create returns this constant for every empty case
     * and so cannot produce it.
     */
    public static final Interval EMPTY_RANGE = new Interval(DEGENERATE_KEY,
            false, DEGENERATE_KEY, false);

    /**
     * Orders intervals by their lower bound (unbound first), then by their
     * upper bound (unbound last).
     */
    public static final Comparator<Interval> COMPARATOR = new Comparator<Interval>() {
        @Override
        public int compare(Interval o1, Interval o2) {
            // Booleans compare false before true. Swapping o1 and o2 on the lower side puts
            // unbound lowers first and, for equal lower bytes, inclusive before exclusive. On the
            // upper side unbound uppers go last and exclusive comes before inclusive; for example
            // [a - b) sorts before [a - b].
            return ComparisonChain.start()
                    .compare(o2.isLowerUnbound(), o1.isLowerUnbound())
                    .compare(o1.getLower(), o2.getLower(), Bytes.BYTES_COMPARATOR)
                    .compare(o2.isLowerInclusive(), o1.isLowerInclusive())
                    .compare(o1.isUpperUnbound(), o2.isUpperUnbound())
                    .compare(o1.getUpper(), o2.getUpper(), Bytes.BYTES_COMPARATOR)
                    .compare(o1.isUpperInclusive(), o2.isUpperInclusive())
                    .result();
        }
    };

    /**
     * Construct an interval that represents a single byte array value
     * @param point the single byte array value
     */
    public static Interval create(byte[] point) {
        // Gives [p - p]. A null point yields EMPTY_RANGE and an empty point yields
        // EVERYTHING_RANGE, since both ends become unbound.
        return create(point, true, point, true);
    }

    /**
     * Constructs an interval that represents a range from some lower value to
     * some upper value. Lower inclusive and upper exclusive. Callers should
     * supply {@link #UNBOUND} or empty array if {@link #isLowerUnbound()} or
     * {@link #isUpperUnbound()} are to be true, respectively.
     * 
     * @param lower lower byte array value or {@link #UNBOUND} or empty array if
     *            the {@link #isLowerUnbound()} is to be true
     * @param upper upper byte array value or {@link #UNBOUND} or empty array if
     *            the {@link #isUpperUnbound()} is to be true
     */
    public static Interval create(byte[] lower, byte[] upper) {
        // Half-open [lower - upper): inclusive below, exclusive above.
        return create(lower, true, upper, false);
    }

    /**
     * Factory method to construct an interval with knowledge of whether the
     * lower and/or upper are inclusive (included in the range). Callers
     * should supply {@link #UNBOUND} or an empty array if {@link #isLowerUnbound()} or
     * {@link #isUpperUnbound()} are to be true, respectively.
     * 
     * @param lower         lower byte array value or {@link #UNBOUND} if
     *            the {@link #isLowerUnbound()} is to be true
     * @param lowerInclusive true if the lower bound is inclusive
     * @param upper         upper byte array value or {@link #UNBOUND} if
     *            the {@link #isUpperUnbound()} is to be true
     * @param upperInclusive true if the upper bound is inclusive
     */
    public static Interval create(byte[] lower, boolean lowerInclusive,
            byte[] upper, boolean upperInclusive) {
        // A null bound gives the empty range rather than an exception.
        if (lower == null || upper == null) {
            return EMPTY_RANGE;
        }
        boolean unboundLower = false;
        boolean unboundUpper = false;
        // An open end is forced to exclusive, so every unbound form prints and compares the same
        // way in toString, equals and hashCode.
        if (lower.length == 0) {
            lower = UNBOUND;
            unboundLower = true;
            lowerInclusive = false;
        }
        if (upper.length == 0) {
            upper = UNBOUND;
            unboundUpper = true;
            upperInclusive = false;
        }
        if (unboundLower && unboundUpper) {
            return EVERYTHING_RANGE;
        }
        // Unless both sides are unbound, we need to see if we'll end up
        // with an empty interval
        if (!unboundLower && !unboundUpper) {
            // Example: lower "b" and upper "a" give cmp > 0, so the result is empty. With ("a",
            // true, "a", false) cmp is 0 and one end is exclusive, so the result is also empty;
            // only [a - a] survives, as a single value.
            int cmp = Bytes.compareTo(lower, upper);
            if (cmp > 0) { // lower > upper
                return EMPTY_RANGE;
            }
            if (cmp == 0 && (!lowerInclusive || !upperInclusive)) { // lower ==
                                                                    // upper
                return EMPTY_RANGE;
            }
        }
        // At this point each bound is either UNBOUND or non-empty, and when both are bound lower
        // is no greater than upper.
        return new Interval(lower, lowerInclusive, upper, upperInclusive);
    }

    /**
     * Interval constructor
     * @param lower
     *            lower bound boundary
     * @param lowerInclusive
     *            true if lower boundary is inclusive
     * @param upper
     *            upper bound boundary
     * @param upperInclusive
     *            true if upper boundary is inclusive
     */
    protected Interval(byte[] lower, boolean lowerInclusive, byte[] upper,
            boolean upperInclusive) {
        // No normalisation happens here: callers must pass the UNBOUND reference itself for an
        // open end, or the unbound checks will miss it.
        this.lower = lower;
        this.lowerInclusive = lowerInclusive;
        this.upper = upper;
        this.upperInclusive = upperInclusive;
        // Uses reference identity, matching isLowerUnbound and isUpperUnbound.
        boolean isNotUnBound = lower != UNBOUND && upper != UNBOUND;
        boolean isInclusive = lowerInclusive && upperInclusive;
        isSingleValue = isNotUnBound && isInclusive
                && Bytes.compareTo(lower, upper) == 0;
    }

    /**
     * Get the lower bound boundary value. This value is only valid if
     * {@link #isLowerUnbound()} returns false and should otherwise be ignored.
     * @return lower bound boundary or empty array if
     *         {@link #isLowerUnbound()} is true
     */
    public byte[] getLower() {
        // Returns the stored array itself, so changing its contents changes this interval.
        return lower;
    }

    /**
     * Get the upper bound boundary value. This value is only valid if
     * {@link #isUpperUnbound()} returns false and should otherwise be ignored.
     * @return upper bound boundary or empty array if
     *         {@link #isUpperUnbound()} is true
     */
    public byte[] getUpper() {
        return upper;
    }

    /**
     * Returns true if lower bound is inclusive and false otherwise
     */
    public boolean isLowerInclusive() {
        return lowerInclusive;
    }

    /**
     * Returns true if upper bound is inclusive and false otherwise
     */
    public boolean isUpperInclusive() {
        return upperInclusive;
    }

    /**
     * Returns true if no lower bound exists and false otherwise
     */
    public boolean isLowerUnbound() {
        return lower == UNBOUND;
    }

    /**
     * Returns true if no upper bound exists and false otherwise
     */
    public boolean isUpperUnbound() {
        return upper == UNBOUND;
    }

    /**
     * Returns true if this interval is a single value and false otherwise
     */
    public boolean isSingleValue() {
        return isSingleValue;
    }

    /**
     * Get the single value for this interval
     * @return the single value
     */
    public byte[] getSingleValue() {
        // Returns the lower bound whatever the interval is; it only means a single value when
        // isSingleValue is true.
        return lower;
    }

    public boolean isEmpty() {
        // Compares by value through equals, whereas intersect, union and the list methods test
        // identity against the shared constant.
        return equals(EMPTY_RANGE);
    }

    /**
     * Returns an interval representing the intersection of two other intervals.
     * If the intervals do not overlap, an empty interval is returned.
     * @param other another non null interval
     */
    public Interval intersect(Interval other, LColumn column)
            throws LindormException {
        // These identity shortcuts work because create always hands back the shared constants for
        // empty and unbounded results.
        if (this == EMPTY_RANGE || other == EMPTY_RANGE) {
            return EMPTY_RANGE;
        }
        if (this == EVERYTHING_RANGE) {
            return other;
        }
        if (other == EVERYTHING_RANGE) {
            return this;
        }

        byte[] newLower;
        boolean newLowerInclusive;

        // The new lower bound is the larger of the two lowers. When the bytes are equal it is
        // inclusive only if both are; for example [a - c) and (a - d] give a lower bound of (a.
        if (this.isLowerUnbound()) {
            newLower = other.lower;
            newLowerInclusive = other.lowerInclusive;
        } else if (other.isLowerUnbound()) {
            newLower = this.lower;
            newLowerInclusive = this.lowerInclusive;
        } else {
            int cmp = Bytes.compareTo(this.lower, other.lower);
            if (cmp == 0) {
                newLower = this.lower;
                newLowerInclusive = this.lowerInclusive && other.lowerInclusive;
            } else if (cmp > 0) {
                newLower = this.lower;
                newLowerInclusive = this.lowerInclusive;
            } else { // this.lower < other.lower
                newLower = other.lower;
                newLowerInclusive = other.lowerInclusive;
            }
        }
        byte[] newUpper;
        boolean newUpperInclusive;
        // The new upper bound is the smaller of the two uppers. Continuing the example, c
        // exclusive beats d inclusive, so the result is (a - c).
        if (this.isUpperUnbound()) {
            newUpper = other.upper;
            newUpperInclusive = other.upperInclusive;
        } else if (other.isUpperUnbound()) {
            newUpper = this.upper;
            newUpperInclusive = this.upperInclusive;
        } else {
            int cmp = Bytes.compareTo(this.upper, other.upper);
            if (cmp == 0) {
                newUpper = this.upper;
                newUpperInclusive = this.upperInclusive && other.upperInclusive;
            } else if (cmp > 0) {
                newUpper = other.upper;
                newUpperInclusive = other.upperInclusive;
            } else { // this.upper < other.upper
                newUpper = this.upper;
                newUpperInclusive = this.upperInclusive;
            }
        }

        // Inverted bounds from disjoint inputs, such as lower d above upper c, collapse to
        // EMPTY_RANGE here.
        Interval result = create(newLower, newLowerInclusive, newUpper, newUpperInclusive);

        // For a column whose pk option is salt, any non-empty result whose two bounds differ in
        // bytes throws. This check runs after create, so an empty result does not throw.
        if (column != null
                && SchemaUtils.isSaltPkOption(column.getPkOption())
                && result != EMPTY_RANGE
                && !Bytes.equals(newLower, newUpper)) {
            throw new LindormException("Do not support scan for salted table");
        }

        return result;
    }

    /**
     * Return true if the two specified intervals intersect and false otherwise
     */
    public boolean isOverlapped(Interval other, LColumn column)
            throws LindormException {
        // Relies on intersect returning the shared EMPTY_RANGE instance. It can also propagate the
        // salted-table exception from intersect.
        if (this.intersect(other, column) == EMPTY_RANGE) {
            return false;
        }
        return true;
    }

    /**
     * Returns an interval spanning this interval and the other one. The
     * intervals are expected to overlap, which can be checked first with the
     * {@link #isOverlapped(Interval, LColumn)} method.
     * @param other the other interval to union
     */
    public Interval union(Interval other) {
        // Never checks for overlap: [a - b) and [c - d) give [a - d), which also covers the gap
        // between b and c.
        if (other == EMPTY_RANGE) {
            return this;
        }
        if (this == EMPTY_RANGE) {
            return other;
        }
        if (other == EVERYTHING_RANGE || this == EVERYTHING_RANGE) {
            return EVERYTHING_RANGE;
        }

        byte[] newLower;
        boolean newLowerInclusive;
        // Takes the smaller lower bound. If either side is open the result is open; for equal
        // bytes it is inclusive if either side is.
        if (this.isLowerUnbound() || other.isLowerUnbound()) {
            newLower = UNBOUND;
            newLowerInclusive = false;
        } else {
            int cmp = Bytes.compareTo(this.lower, other.lower);
            if (cmp < 0) {
                newLower = this.lower;
                newLowerInclusive = this.lowerInclusive;
            } else if (cmp > 0) {
                newLower = other.lower;
                newLowerInclusive = other.lowerInclusive;
            } else { // this.lower == other.lower
                newLower = this.lower;
                newLowerInclusive = this.lowerInclusive || other.lowerInclusive;
            }
        }
        byte[] newUpper;
        boolean newUpperInclusive;
        // Takes the larger upper bound, with the same open-side and inclusive rules as the lower
        // bound.
        if (this.isUpperUnbound() || other.isUpperUnbound()) {
            newUpper = UNBOUND;
            newUpperInclusive = false;
        } else {
            int cmp = Bytes.compareTo(this.upper, other.upper);
            if (cmp < 0) {
                newUpper = other.upper;
                newUpperInclusive = other.upperInclusive;
            } else if (cmp > 0) {
                newUpper = this.upper;
                newUpperInclusive = this.upperInclusive;
            } else { // this.upper == other.upper
                newUpper = this.upper;
                newUpperInclusive = this.upperInclusive || other.upperInclusive;
            }
        }
        return create(newLower, newLowerInclusive, newUpper, newUpperInclusive);
    }

    /**
     * Intersects every lhs interval with every rhs interval and keeps the non-empty results. These
     * are sorted and swept: a neighbour that overlaps the running interval replaces it with their
     * intersection, and a non-overlapping neighbour ends it.
     */
    public static List<Interval> intersect(List<Interval> lhs,
            List<Interval> rhs, LColumn column) throws LindormException {
        // Fast path: the returned list may hold just EMPTY_RANGE.
        if (lhs.size() == 1 && rhs.size() == 1) {
            return CollectionUtils.newArrayList(lhs.get(0).intersect(
                    rhs.get(0), column));
        }

        List<Interval> tmp = CollectionUtils.newArrayListWithCapacity(lhs
                .size());
        for (Interval i1 : lhs) {
            for (Interval i2 : rhs) {
                Interval i = i1.intersect(i2, column);
                // Identity test against the shared constant, which every empty result of intersect
                // is.
                if (i != EMPTY_RANGE) {
                    tmp.add(i);
                }

            }
        }
        // Callers never get an empty list: "nothing" is a one-element immutable list holding
        // EMPTY_RANGE.
        if (tmp.size() == 0) {
            return Collections.singletonList(EMPTY_RANGE);
        }

        // Sorting by COMPARATOR makes the sweep only need to compare adjacent intervals.
        Collections.sort(tmp, COMPARATOR);

        List<Interval> tmp2 = CollectionUtils.newArrayListWithCapacity(tmp
                .size());
        Interval i1 = tmp.get(0);
        for (int i = 1; i < tmp.size(); i++) {
            Interval i2 = i1.intersect(tmp.get(i), column);
            if (i2 == EMPTY_RANGE) {
                tmp2.add(i1);
                i1 = tmp.get(i);
            } else {
                i1 = i2;
            }
        }
        tmp2.add(i1);

        return tmp2;
    }

    /**
     * Concatenates both lists and drops EMPTY_RANGE entries; any EVERYTHING_RANGE ends the call at
     * once. The rest is sorted, overlapping neighbours are merged with union, and then a second
     * pass joins ranges that only touch at one key.
     */
    public static List<Interval> union(List<Interval> lhs, List<Interval> rhs,
            LColumn column) throws LindormException {
        // Combine lists so we have a single one to work with
        List<Interval> origin = CollectionUtils
                .newArrayListWithCapacity(lhs.size() + rhs.size());
        origin.addAll(lhs);
        origin.addAll(rhs);

        // Short circuit tests
        List<Interval> tmp = CollectionUtils.newArrayList();
        for (Interval i : origin) {
            if (i == EMPTY_RANGE)
                continue;
            if (i == EVERYTHING_RANGE)
                return CollectionUtils.newArrayList(EVERYTHING_RANGE);
            tmp.add(i);
        }

        // A single survivor is returned as is, in the new mutable list.
        if (tmp.size() == 1) {
            return tmp;
        }
        // An input made only of empty ranges gives an immutable singleton EMPTY_RANGE list.
        if (tmp.size() == 0) {
            return Collections.singletonList(EMPTY_RANGE);
        }

        // Sort the list
        Collections.sort(tmp, COMPARATOR);

        // Fill resulting list by iterating through input list and collapsing
        // intervals when possible.
        List<Interval> tmp2 = CollectionUtils.newArrayListWithCapacity(tmp
                .size());
        // Because the list is sorted by lower bound, a neighbour that overlaps the running
        // interval can be merged without leaving a gap. isOverlapped receives the column, so a
        // salted column may throw here.
        Interval i1 = tmp.get(0);
        for (int i = 1; i < tmp.size(); i++) {
            Interval i2 = tmp.get(i);
            if (i1.isOverlapped(i2, column)) {
                i1 = i1.union(i2);
            } else {
                tmp2.add(i1);
                i1 = i2;
            }
        }
        tmp2.add(i1);

        // Second pass: intervals that do not overlap but share a boundary key are merged.
        List<Interval> tmp3 = CollectionUtils
                .newArrayListWithCapacity(origin.size());
        i1 = tmp2.get(0);
        for (int i = 1; i < tmp2.size(); i++) {
            Interval i2 = tmp2.get(i);
            // After sorting and merging, only the first interval may have an open lower end and
            // only the last an open upper end.
            assert !i1.isUpperUnbound();
            assert !i2.isLowerUnbound();
            // We can optimize if lower inclusive bound of i2 == upper exclusive
            // bound of i1
            if (i1.isUpperInclusive() != i2.isLowerInclusive()
                    && Bytes.equals(i1.upper, i2.lower)) {
                i1 = Interval.create(i1.lower, i1.isLowerInclusive(),
                        i2.upper, i2.isUpperInclusive());
            } else {
                tmp3.add(i1);
                i1 = i2;
            }
        }
        tmp3.add(i1);

        return tmp3;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares. Arrays.hashCode works on contents, so
        // intervals that are equal by bytes hash alike.
        if (this.hashCode == 0) {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(lower);
            if (lower != null) {
                result = prime * result + (lowerInclusive ? 1231 : 1237);
            }
            result = prime * result + Arrays.hashCode(upper);
            if (upper != null) {
                result = prime * result + (upperInclusive ? 1231 : 1237);
            }
            this.hashCode = result;
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof Interval)) {
            return false;
        }
        Interval other = (Interval) obj;
        // Compares bound contents, not references, together with both inclusive flags.
        return Bytes.compareTo(lower, other.lower) == 0
                && lowerInclusive == other.lowerInclusive
                && Bytes.compareTo(upper, other.upper) == 0
                && upperInclusive == other.upperInclusive;
    }

    @Override
    public String toString() {
        // EMPTY_RANGE is recognised by identity and a single value prints bare. Other ranges print
        // in the form "[a - *)", with * for an open end.
        if (this == EMPTY_RANGE) {
            return "_NA_";
        }
        if (this.isSingleValue()) {
            return Bytes.toStringBinary(lower);
        }
        StringBuilder str = new StringBuilder();
        if (lowerInclusive) {
            str.append("[");
        } else {
            str.append("(");
        }

        if (this.isLowerUnbound()) {
            str.append("*");
        } else {
            str.append(Bytes.toStringBinary(lower));
        }

        str.append(" - ");

        if (this.isUpperUnbound()) {
            str.append("*");
        } else {
            str.append(Bytes.toStringBinary(upper));
        }

        if (upperInclusive) {
            str.append("]");
        } else {
            str.append(")");
        }

        return str.toString();
    }

    /**
     * Like toString(), but each bound is decoded into the column's value type through
     * LDataType.toObject.
     */
    public String toString(LColumn column) {
        if (this == EMPTY_RANGE) {
            return "_NA_";
        }
        if (this.isSingleValue()) {
            return Bytes.toStringBinary(lower);
        }
        StringBuilder str = new StringBuilder();
        try {
            if (this.isLowerInclusive()) {
                str.append("[");
            } else {
                str.append("(");
            }

            if (this.isLowerUnbound()) {
                str.append("*");
            } else {
                str.append(LDataType.toObject(column, this.getLower()));
            }

            str.append(" - ");

            if (this.isUpperUnbound()) {
                str.append("*");
            } else {
                str.append(LDataType.toObject(column, this.getUpper()));
            }

            if (this.isUpperInclusive()) {
                str.append("]");
            } else {
                str.append(")");
            }
        } catch (IllegalDataException e) {
        }

        return str.toString();
    }

    public boolean contains(byte[] point) {
        // An empty point is rejected before any bound comparison.
        if (Bytes.compareTo(point, Interval.UNBOUND) == 0) {
            // an empty point is never contained
            return false;
        }
        // Value comparisons, so intervals equal to the constants are handled even if they are not
        // the same instances.
        if (equals(Interval.EMPTY_RANGE)) {
            return false;
        }
        if (equals(Interval.EVERYTHING_RANGE)) {
            return true;
        }

        // Example: for [a - c), point a gives compareLower 0 with an inclusive lower end and is
        // inside; point c gives compareUpper 0 with an exclusive upper end and is outside. An open
        // end is detected by its empty bytes and always passes.
        int compareLower = Bytes.compareTo(this.lower, point);
        int compareUpper = Bytes.compareTo(point, this.upper);
        return ((Bytes.compareTo(this.lower, Interval.UNBOUND) == 0 || compareLower < 0 || (compareLower == 0 && this.lowerInclusive)) && (Bytes
                .compareTo(this.upper, Interval.UNBOUND) == 0
                || compareUpper < 0 || (compareUpper == 0 && this.upperInclusive)));

    }
}
