/*
 * Builds intervals over raw eight-byte longs from single comparisons and checks that intersecting
 * them keeps exactly the values both conditions allow across the sign boundary, and gives the
 * shared empty range when the conditions can't both hold.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.types.HLong;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A numeric range on raw HBase longs spans two byte ranges (negatives sort after positives);
 * intersecting two conditions must keep exactly the values both allow.
 */
public class HBaseNumericIntervalTest {

    /**
     * The utility returns a pair; only its first element, the interval, is used here.
     */
    private static HBaseNumericInterval slot(long value, CompareOp op) throws Exception {
        return HBaseNumericTypeColumnSlotUtil.createHBaseNumericalTypeInterval(HLong.INSTANCE, Bytes.toBytes(value), op)
                .getFirst();
    }

    @Test
    public void intersectionKeepsValuesOfBothSigns() throws Exception {
        // The range -5 < v < 10 holds both negative and positive values, and every value from -8
        // to 12 is checked against it.
        Interval range = slot(-5L, CompareOp.GREATER).intersect(slot(10L, CompareOp.LESS), null);
        assertTrue(range instanceof HBaseNumericInterval);
        for (long v = -8; v <= 12; v++) {
            assertEquals("value " + v, v > -5 && v < 10, range.contains(Bytes.toBytes(v)));
        }
    }

    @Test
    public void disjointConditionsGiveEmptyRange() throws Exception {
        // No value is below -5 and at least 3, so the shared EMPTY_RANGE instance is expected.
        Interval range = slot(-5L, CompareOp.LESS).intersect(slot(3L, CompareOp.GREATER_OR_EQUAL), null);
        assertSame(HBaseNumericInterval.EMPTY_RANGE, range);
        assertTrue(range.isEmpty());
        // An equality gives a non-empty interval holding one value.
        assertFalse(slot(3L, CompareOp.EQUAL).isEmpty());
        assertTrue(slot(3L, CompareOp.EQUAL).isSingleValue());
    }
}
