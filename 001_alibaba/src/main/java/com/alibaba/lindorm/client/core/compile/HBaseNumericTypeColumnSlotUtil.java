/*
 * Turns one comparison on an HBase-encoded numeric column into byte-range form, and later
 * re-expresses that range for another column. These values are stored as big-endian bytes whose
 * first bit is the sign, so in byte order every non-negative value comes before every negative
 * one. Each ordering or equality comparison therefore becomes a pair of byte intervals, one per
 * sign half, plus a numeric data bound recorded through setDataBound. NOT_EQUAL and IS_NOT instead
 * yield the whole range with the value as an excluded point. generateNewIntervalAndExclusions
 * later takes such a split interval apart, flips the floating negative half, converts both halves
 * through CompilerUtils and merges them.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Static helpers only; the class holds no state of its own.
 */
public class HBaseNumericTypeColumnSlotUtil {
    /**
     * Ops that bound a range (see isClosedRange) go to the integral or floating builder, chosen by
     * the column's client type, and carry no exclusions. NOT_EQUAL and IS_NOT go to
     * createExclusions instead.
     */
    public static Pair<HBaseNumericInterval, SortedSet<ColumnSlot.Point>> createHBaseNumericalTypeInterval(LDataType dataType,
                                                                                                           byte[] value,
                                                                                                           CompareOp op) throws IllegalRequestException {
        // The assert only runs with assertions enabled; without them, an unsupported type still
        // reaches the IllegalRequestException branch below.
        assert (DataTypeUtils.isHBaseNumericType(dataType));

        if(isClosedRange(op)) {
            String symbol = null;
            if(value != null) {
                // Takes bit 7 of the most significant byte. The byte widens with sign extension,
                // then >>> 7 and & 1 leave that bit, so first bytes 0x80 to 0xFF give "1"
                // (negative) and 0x00 to 0x7F give "0". A null value leaves symbol null, which the
                // builders treat as a comparison against null.
                symbol = Integer.toHexString(value[0] >>> 7 & 1);
            }
            HBaseNumericInterval hBaseNumericInterval = null;
            // Short, int and long share the integral builder, float and double share the floating
            // one, and any other client type is rejected.
            if(dataType.getClientType() == DataType.HLONG ||
                    dataType.getClientType() == DataType.HSHORT ||
                    dataType.getClientType() == DataType.HINT) {
                hBaseNumericInterval = createIntegralNumericalInterval(dataType, symbol, value, op);
            } else if(dataType.getClientType() == DataType.HFLOAT ||
                    dataType.getClientType() == DataType.HDOUBLE) {
                hBaseNumericInterval = createFloatingNumericalInterval(dataType, symbol, value, op);
            } else {
                throw new IllegalRequestException("Not implement data type interval, current data type = " + dataType);
            }
            // A range comparison never produces excluded points, so the second element is null.
            return new Pair<HBaseNumericInterval, SortedSet<ColumnSlot.Point>>(hBaseNumericInterval, null);
        } else {
            return createExclusions(value, op);
        }
    }

    /**
     * Integral values are two's complement, so numeric order holds inside each sign half and each
     * bound maps straight onto bytes; only the split across the sign changes. Example for HINT
     * LESS -5: value is FF FF FF FB and symbol is "1", giving negative [80 00 00 00, FF FF FF FB),
     * an empty positive half and data bound (unbounded, -5).
     */
    private static HBaseNumericInterval createIntegralNumericalInterval(LDataType dataType, String symbol, byte[] value, CompareOp op) {
        Pair<byte[], byte[]> boundValue = createBoundValue(dataType);
        byte[] minValue = boundValue.getFirst();
        byte[] maxValue = boundValue.getSecond();

        HBaseNumericInterval hBaseNumericInterval = null;
        Interval postiveInterval = null, negativeInterval = null;

        if(symbol != null && symbol.equals("1")) { //负数区间
            switch (op) {
                case EQUAL:
                case IS:
                    negativeInterval = Interval.create(value, true, value, true);
                    postiveInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    // The data bound records the comparison in numeric terms, separately from the
                    // byte halves; it uses only value or UNBOUND, never minValue or maxValue.
                    hBaseNumericInterval.setDataBound(value, true, value, true);
                    break;
                case LESS:
                    negativeInterval = Interval.create(minValue, true, value, false);
                    postiveInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, false);
                    break;
                case LESS_OR_EQUAL:
                    negativeInterval = Interval.create(minValue, true, value, true);
                    postiveInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, true);
                    break;
                case GREATER:
                    // Greater than a negative value takes the rest of the negative half up to the
                    // end of the byte space. It also takes the whole non-negative half, which
                    // starts at the beginning of the byte space and ends at maxValue.
                    negativeInterval = Interval.create(value, false, Interval.UNBOUND, false);
                    postiveInterval = Interval.create(Interval.UNBOUND, false, maxValue, true);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, false, Interval.UNBOUND, false);
                    break;
                case GREATER_OR_EQUAL:
                    negativeInterval = Interval.create(value, true, Interval.UNBOUND, false);
                    postiveInterval = Interval.create(Interval.UNBOUND, false, maxValue, true);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, true, Interval.UNBOUND, false);
                    break;
                default:
                    throw new RuntimeException("UnKnown compare operation used in hbase data type, current CompareOp = " + op);
            }
        } else if(symbol != null && symbol.equals("0")) { // 正数区间
            switch (op) {
                case EQUAL:
                case IS:
                    postiveInterval = Interval.create(value, true, value, true);
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, true, value, true);
                    break;
                case LESS:
                    // Less than a non-negative value takes the non-negative keys below it plus the
                    // entire negative half, from minValue to the end of the byte space.
                    postiveInterval = Interval.create(Interval.UNBOUND, false, value, false);
                    negativeInterval = Interval.create(minValue, true, Interval.UNBOUND, false);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, false);
                    break;
                case LESS_OR_EQUAL:
                    postiveInterval = Interval.create(Interval.UNBOUND, false, value, true);
                    negativeInterval = Interval.create(minValue, true, Interval.UNBOUND, false);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, true);
                    break;
                case GREATER:
                    postiveInterval = Interval.create(value, false, maxValue, true);
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, false, Interval.UNBOUND, false);
                    break;
                case GREATER_OR_EQUAL:
                    postiveInterval = Interval.create(value, true, maxValue, true);
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, true, Interval.UNBOUND, false);
                    break;
                default:
                    throw new RuntimeException("UnKnown compare operation used in hbase data type, current CompareOp = " + op);
            }
        } else {
            // The value is null here. Ordered comparisons match nothing, so both halves are empty.
            // IS null leaves the result null, so the caller receives a pair whose interval is
            // null.
            switch (op) {
                case EQUAL:
                case LESS:
                case LESS_OR_EQUAL:
                case GREATER:
                case GREATER_OR_EQUAL:
                    postiveInterval = Interval.EMPTY_RANGE;
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    break;
                case IS:
                    postiveInterval = null;
                    negativeInterval = null;
                    break;
                default:
                    throw new RuntimeException("UnKnown compare operation used in hbase data type, current CompareOp = " + op);
            }
        }

        return hBaseNumericInterval;
    }

    /**
     * Floating values share the sign-bit split, but inside the negative half a larger magnitude
     * has a larger bit pattern. Byte order there runs opposite to numeric order, so the
     * negative-half bounds are mirrored. Example for HDOUBLE GREATER -2.0 (C0 00..): negative
     * becomes [negativeZero, C0 00..), which holds -1.0 (BF F0..) and the rest up to negativeZero,
     * and the positive half is fully included.
     */
    private static HBaseNumericInterval createFloatingNumericalInterval(LDataType dataType, String symbol, byte[] value, CompareOp op) {
        Pair<byte[], byte[]> boundValue = createBoundValue(dataType);
        byte[] negativeZero = boundValue.getFirst();
        // These are the same byte patterns the integral builder uses as minimum and maximum. 0x80
        // followed by zero bytes is the first key with the sign bit set, so here it marks where
        // the negative half starts.
        byte[] positiveMaxValue = boundValue.getSecond();

        HBaseNumericInterval hBaseNumericInterval = null;
        Interval postiveInterval = null, negativeInterval = null;

        if(symbol != null && symbol.equals("1")) { //负数区间
            switch (op) {
                case EQUAL:
                case IS:
                    negativeInterval = HBaseNumericInterval.create(value, true, value, true);
                    postiveInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, true, value, true);
                    break;
                case LESS:
                    // Numerically smaller negatives sort after value in bytes, so LESS runs from
                    // value to the end of the byte space. The data bound still records the numeric
                    // (unbounded, value).
                    negativeInterval = Interval.create(value, false, Interval.UNBOUND, false);
                    postiveInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, false);
                    break;
                case LESS_OR_EQUAL:
                    negativeInterval = Interval.create(value, true, Interval.UNBOUND, false);
                    postiveInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, true);
                    break;
                case GREATER:
                    // Numbers between value and zero sort before value, from negativeZero up to
                    // it; every non-negative number also qualifies.
                    negativeInterval = Interval.create(negativeZero, true, value, false);
                    postiveInterval = Interval.create(Interval.UNBOUND, false, positiveMaxValue, true);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, false, Interval.UNBOUND, false);
                    break;
                case GREATER_OR_EQUAL:
                    negativeInterval = Interval.create(negativeZero, true, value, true);
                    postiveInterval = Interval.create(Interval.UNBOUND, false, positiveMaxValue, true);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, true, Interval.UNBOUND, false);
                    break;
                default:
                    throw new RuntimeException("UnKnown compare operation used in hbase data type, current CompareOp = " + op);
            }
        } else if(symbol != null && symbol.equals("0")) { // 正数区间
            switch (op) {
                case EQUAL:
                case IS:
                    postiveInterval = HBaseNumericInterval.create(value, true, value, true);
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, true, value, true);
                    break;
                case LESS:
                    postiveInterval = Interval.create(Interval.UNBOUND, false, value, false);
                    // A positive LESS also admits every negative number, so the whole negative
                    // half from negativeZero onward is included.
                    negativeInterval = Interval.create(negativeZero, true, Interval.UNBOUND, false);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, false);
                    break;
                case LESS_OR_EQUAL:
                    postiveInterval = Interval.create(Interval.UNBOUND, false, value, true);
                    negativeInterval = Interval.create(negativeZero, true, Interval.UNBOUND, false);
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(Interval.UNBOUND, false, value, true);
                    break;
                case GREATER:
                    postiveInterval = Interval.create(value, false, positiveMaxValue, true);
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, false, Interval.UNBOUND, false);
                    break;
                case GREATER_OR_EQUAL:
                    postiveInterval = Interval.create(value, true, positiveMaxValue, true);
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    hBaseNumericInterval.setDataBound(value, true, Interval.UNBOUND, false);
                    break;
                default:
                    throw new RuntimeException("UnKnown compare operation used in hbase data type, current CompareOp = " + op);
            }
        } else {
            // A null value is handled as in the integral builder: empty halves for comparisons, a
            // null result for IS.
            switch (op) {
                case EQUAL:
                case LESS:
                case LESS_OR_EQUAL:
                case GREATER:
                case GREATER_OR_EQUAL:
                    postiveInterval = Interval.EMPTY_RANGE;
                    negativeInterval = Interval.EMPTY_RANGE;
                    hBaseNumericInterval = HBaseNumericInterval.create(Pair.newPair(postiveInterval, negativeInterval));
                    break;
                case IS:
                    postiveInterval = null;
                    negativeInterval = null;
                    break;
                default:
                    throw new RuntimeException("UnKnown compare operation used in hbase data type, current CompareOp = " + op);
            }
        }

        return hBaseNumericInterval;
    }

    /**
     * Builds two arrays at the type's byte width: 0x80 followed by zero bytes, and 0x7F followed
     * by 0xFF bytes. These are the first key with the sign bit set and the last key without it.
     * For a 4-byte type that gives 80 00 00 00 and 7F FF FF FF, which for integral types are the
     * minimum and maximum values.
     */
    private static Pair<byte[], byte[]> createBoundValue(LDataType dataType) {
        int size = dataType.getByteSize();
        byte[] lower = new byte[size];
        byte[] upper = new byte[size];

        lower[0] = -128;
        upper[0] = 127;
        for(int i = 1; i < size; i++) {
            lower[i] = 0;
            upper[i] = -1;
        }

        return new Pair<byte[], byte[]>(lower, upper);
    }

    /**
     * Handles comparisons that rule out a single point. The interval is EVERYTHING_RANGE, with an
     * unbounded data bound on both ends, and the value becomes the one excluded point. IS_NOT null
     * excludes nothing, so exclusions stay null. Any other op is rejected with
     * IllegalRequestException.
     */
    private static Pair<HBaseNumericInterval, SortedSet<ColumnSlot.Point>> createExclusions(byte[] value, CompareOp op) throws IllegalRequestException {
        HBaseNumericInterval interval = null;
        SortedSet<ColumnSlot.Point> exclusions = null;
        switch (op) {
            case NOT_EQUAL:
                interval = HBaseNumericInterval.EVERYTHING_RANGE;
                interval.setDataBound(Interval.UNBOUND, false, Interval.UNBOUND, false);
                exclusions = new TreeSet<ColumnSlot.Point>();
                exclusions.add(new ColumnSlot.Point(value));
                break;
            case IS_NOT:
                interval = HBaseNumericInterval.EVERYTHING_RANGE;
                interval.setDataBound(Interval.UNBOUND, false, Interval.UNBOUND, false);
                if(value == null) {
                    exclusions = null;
                } else {
                    exclusions = new TreeSet<ColumnSlot.Point>();
                    exclusions.add(new ColumnSlot.Point(value));
                }
                break;
            default:
                throw new IllegalRequestException("UnKnown compare operation used in hbase data type, current CompareOp = " + op);
        }

        return Pair.newPair(interval, exclusions);
    }

    /**
     * True for the six ops that bound a range or match one value. Every other op, such as
     * NOT_EQUAL or IS_NOT, is routed to createExclusions.
     */
    private static boolean isClosedRange(CompareOp op) {
        return op == CompareOp.LESS || op == CompareOp.LESS_OR_EQUAL || op == CompareOp.EQUAL ||
                op == CompareOp.GREATER || op == CompareOp.GREATER_OR_EQUAL || op == CompareOp.IS;
    }

    // 按新列重新生成区间和排除点, 浮点负数区间需先翻转上下界
    public static Pair<Interval, SortedSet<ColumnSlot.Point>> generateNewIntervalAndExclusions(Interval oldInterval, SortedSet<ColumnSlot.Point> oldExclusions,
                                                                                               LColumn oldLColumn, LColumn newLColumn)  throws LindormException{
        assert (oldInterval instanceof HBaseNumericInterval);

        // An empty source range stays empty after conversion and carries no exclusions.
        if(oldInterval.equals(HBaseNumericInterval.EMPTY_RANGE)) {
            return new Pair<Interval, SortedSet<ColumnSlot.Point>>(Interval.EMPTY_RANGE, null);
        }

        Pair<Interval, SortedSet<ColumnSlot.Point>> lPositiveInfo;
        Pair<Interval, SortedSet<ColumnSlot.Point>> lNegativeInfo;
        Interval interval = null;
        SortedSet<ColumnSlot.Point> exclusions = null;

        HBaseNumericInterval hBaseNumericInterval = (HBaseNumericInterval) oldInterval;
        // Old exclusions travel only with the positive half. The negative half is converted with
        // null exclusions, so the exclusions returned come from the positive conversion alone.
        lPositiveInfo = CompilerUtils.generateNewIntervalAndExclusions(hBaseNumericInterval.getPositiveInterval(), oldExclusions, oldLColumn, newLColumn);

        DataType oldDataType = oldLColumn.getDataType().getClientType();

        if(oldDataType == DataType.HLONG ||
                oldDataType == DataType.HSHORT ||
                oldDataType == DataType.HINT) {
            // Integral negative bounds already run in numeric order, so they are converted
            // unchanged.
            lNegativeInfo = CompilerUtils.generateNewIntervalAndExclusions(hBaseNumericInterval.getNegativeInterval(), null, oldLColumn, newLColumn);
        } else if(oldDataType == DataType.HFLOAT ||
                oldDataType == DataType.HDOUBLE) {
            Interval hNegative = hBaseNumericInterval.getNegativeInterval();
            if (!hNegative.equals(Interval.EMPTY_RANGE)) {
                Pair<byte[], byte[]> boundValue = createBoundValue(oldLColumn.getDataType());
                Interval tmpNegative;
                // Swaps the bounds so the negative half reads in numeric order. A lower bound
                // equal to the first negative key (0x80 then zeros) reaches the top of the
                // negative numbers, so it becomes an unbounded upper end. Example: GREATER -2.0,
                // stored as [negativeZero, C0 00..), becomes (C0 00.., unbounded); LESS -2.0,
                // stored as (C0 00.., unbounded), becomes (unbounded, C0 00..).
                if (Bytes.equals(boundValue.getFirst(), hNegative.getLower())) {
                    tmpNegative = Interval.create(hNegative.getUpper(), hNegative.isUpperInclusive(), Interval.UNBOUND, false);
                } else {
                    tmpNegative = Interval.create(hNegative.getUpper(), hNegative.isUpperInclusive(), hNegative.getLower(), hNegative.isLowerInclusive());
                }
                lNegativeInfo = CompilerUtils.generateNewIntervalAndExclusions(tmpNegative, null, oldLColumn, newLColumn);
            } else {
                lNegativeInfo = CompilerUtils.generateNewIntervalAndExclusions(hNegative, null, oldLColumn, newLColumn);
            }
        } else {
            // Any other old client type is rejected.
            throw new IllegalRequestException("Not implement data type interval, current data type = " + oldDataType);
        }

        // When one converted half is empty, the other is used alone. Only when both halves are
        // non-empty are they combined, through intersect with the new column.
        if(lPositiveInfo.getFirst().equals(Interval.EMPTY_RANGE)) {
            interval = lNegativeInfo.getFirst();
        } else if(lNegativeInfo.getFirst().equals(Interval.EMPTY_RANGE)) {
            interval = lPositiveInfo.getFirst();
        } else {
            interval = lPositiveInfo.getFirst().intersect(lNegativeInfo.getFirst(), newLColumn);
        }

        exclusions = lPositiveInfo.getSecond();
        return new Pair<Interval, SortedSet<ColumnSlot.Point>>(interval, exclusions);
    }
}
