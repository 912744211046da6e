/*
 * Key range of a signed number stored as raw HBase bytes (HShort, HInteger, HLong, HFloat,
 * HDouble). In unsigned byte order the negative numbers (sign bit set) sort after the positive
 * ones, so one numeric range is kept as two byte ranges: the positive part and the negative part.
 * As a plain Interval it shows the byte-order hull of the two parts, so a single value reads as
 * that value and an all-empty range equals Interval.EMPTY_RANGE; contains, intersect and equals
 * work on the two parts. The numeric bound the parts came from is kept as the data bound.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;

public class HBaseNumericInterval extends Interval {

    private static final byte[] EMPTY_KEY = new byte[] { 0x01 };

    public static final HBaseNumericInterval EVERYTHING_RANGE =
            new HBaseNumericInterval(Interval.EVERYTHING_RANGE, Interval.EVERYTHING_RANGE);

    public static final HBaseNumericInterval EMPTY_RANGE =
            new HBaseNumericInterval(Interval.EMPTY_RANGE, Interval.EMPTY_RANGE);

    private final Interval positiveInterval;
    private final Interval negativeInterval;
    private Interval dataBound = Interval.EVERYTHING_RANGE;

    private HBaseNumericInterval(Interval positiveInterval, Interval negativeInterval) {
        this(positiveInterval, negativeInterval, hull(positiveInterval, negativeInterval));
    }

    private HBaseNumericInterval(Interval positiveInterval, Interval negativeInterval, Interval hull) {
        super(hull.getLower(), hull.isLowerInclusive(), hull.getUpper(), hull.isUpperInclusive());
        this.positiveInterval = positiveInterval;
        this.negativeInterval = negativeInterval;
    }

    /**
     * The smallest byte range holding both parts; the positive part comes first in byte order.
     */
    private static Interval hull(Interval positive, Interval negative) {
        boolean positiveEmpty = positive.equals(Interval.EMPTY_RANGE);
        boolean negativeEmpty = negative.equals(Interval.EMPTY_RANGE);
        if (positiveEmpty && negativeEmpty) {
            return new Interval(EMPTY_KEY, false, EMPTY_KEY, false);
        }
        if (positiveEmpty) {
            return negative;
        }
        if (negativeEmpty) {
            return positive;
        }
        return new Interval(positive.getLower(), positive.isLowerInclusive(), negative.getUpper(),
                negative.isUpperInclusive());
    }

    /**
     * A new interval from (positive part, negative part); its data bound is set by the caller.
     */
    public static HBaseNumericInterval create(Pair<Interval, Interval> parts) {
        return new HBaseNumericInterval(parts.getFirst(), parts.getSecond());
    }

    public Interval getPositiveInterval() {
        return positiveInterval;
    }

    public Interval getNegativeInterval() {
        return negativeInterval;
    }

    /**
     * The numeric range as written in the condition, bounds in the column's raw bytes.
     */
    public Interval getDataBound() {
        return dataBound;
    }

    public void setDataBound(byte[] lower, boolean lowerInclusive, byte[] upper, boolean upperInclusive) {
        this.dataBound = Interval.create(lower, lowerInclusive, upper, upperInclusive);
    }

    @Override
    public boolean contains(byte[] point) {
        return positiveInterval.contains(point) || negativeInterval.contains(point);
    }

    /**
     * Intersects part by part: with another HBaseNumericInterval positive with positive and
     * negative with negative, with a plain interval each part with it.
     */
    @Override
    public Interval intersect(Interval other, LColumn column) throws LindormException {
        if (other == Interval.EVERYTHING_RANGE || other == EVERYTHING_RANGE) {
            return this;
        }
        if (this == EVERYTHING_RANGE) {
            return other;
        }
        Interval positive;
        Interval negative;
        Interval bound = dataBound;
        if (other instanceof HBaseNumericInterval) {
            HBaseNumericInterval that = (HBaseNumericInterval) other;
            positive = positiveInterval.intersect(that.positiveInterval, column);
            negative = negativeInterval.intersect(that.negativeInterval, column);
            bound = dataBound.intersect(that.dataBound, column);
        } else {
            positive = positiveInterval.intersect(other, column);
            negative = negativeInterval.intersect(other, column);
        }
        if (positive.equals(Interval.EMPTY_RANGE) && negative.equals(Interval.EMPTY_RANGE)) {
            return EMPTY_RANGE;
        }
        HBaseNumericInterval result = new HBaseNumericInterval(positive, negative);
        result.dataBound = bound;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof HBaseNumericInterval) {
            HBaseNumericInterval other = (HBaseNumericInterval) obj;
            return positiveInterval.equals(other.positiveInterval) && negativeInterval.equals(other.negativeInterval);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return positiveInterval.hashCode() * 31 + negativeInterval.hashCode();
    }

    @Override
    public String toString() {
        return "positive: " + positiveInterval + ", negative: " + negativeInterval;
    }
}
