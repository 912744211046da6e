/*
 * Compiles conditions on the key columns of a small table into intervals over the stored key
 * bytes: ColumnSlot intersects the conditions on one column, KeySlot unites ranges as OR does, and
 * CompilerUtils derives the row key used for routing. Expected bounds are built with enc, so they
 * are in the same encoding as the compiled ranges.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.alibaba.lindorm.client.dml.ConditionFactory.and;
import static com.alibaba.lindorm.client.dml.ConditionFactory.compare;
import static com.alibaba.lindorm.client.dml.ConditionFactory.or;
import static com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp.EQUAL;
import static com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp.GREATER;
import static com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp.GREATER_OR_EQUAL;
import static com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp.LESS;
import static com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp.NOT_EQUAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Conditions on key columns (a STRING ASC, b INT DESC; c is not a key) compiled into key ranges
 * over the stored key bytes, as the routing of selects, deletes and upserts does.
 */
public class KeyRangeCompileTest {

    /**
     * One table meta is built once and shared by all tests.
     */
    private static final TableMeta META = meta();

    private static TableMeta meta() {
        LindormTableDescriptor desc = new LindormTableDescriptor("t");
        desc.addPkColumn(new PrimaryKeySchema("a", DataType.STRING, SortOrder.ASC));
        desc.addPkColumn(new PrimaryKeySchema("b", DataType.INT, SortOrder.DESC));
        desc.addNonPkcolumn(new ColumnSchema("f", "c", DataType.INT));
        // A failing TableMeta constructor is turned into an error, so a broken schema stops the
        // test class from loading.
        try {
            return new TableMeta("ns", desc);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Encodes a value as the column stores it, so for b the order of the bytes is reversed, which
     * the DESC checks below rely on.
     */
    private static byte[] enc(String column, Object value) throws Exception {
        LColumn c = META.resolveColumn(new ColumnKey(column));
        return LDataType.toBytes(c, value, c.getDataType());
    }

    private static ColumnSlot slot(Condition condition) throws Exception {
        // The cast holds only for single comparisons, not for and or or expressions.
        ComparisonExpression e = (ComparisonExpression) condition;
        return ColumnSlot.create(META.resolveColumn(e.getColumnKey()), e);
    }

    private static ColumnSlot in(String column, Object... values) throws Exception {
        return ColumnSlot.create(META.resolveColumn(new ColumnKey(column)),
            new InExpression(null, Bytes.toBytes(column), Arrays.asList(values)));
    }

    @Test
    public void keyConditionsGiveRangesInKeyBytes() throws Exception {
        // An equality gives a one-value interval whose lower bound is the encoded value.
        Interval point = slot(compare("a", EQUAL, "m")).getInterval();
        assertTrue(point.isSingleValue());
        assertArrayEquals(enc("a", "m"), point.getLower());

        // AND of a lower and an upper bound: [c, m) over the encoded values
        Interval range = slot(compare("a", GREATER_OR_EQUAL, "c")).intersect(slot(compare("a", LESS, "m"))).getInterval();
        assertEquals(Interval.create(enc("a", "c"), enc("a", "m")), range);
        // c and l fall inside; m is left out because the upper bound is exclusive; b and z are
        // outside.
        for (String v : new String[] { "b", "c", "l", "m", "z" }) {
            assertEquals(v, v.compareTo("c") >= 0 && v.compareTo("m") < 0, range.contains(enc("a", v)));
        }

        // on the DESC column the value's upper bound is the bytes' lower bound
        Interval desc = slot(compare("b", LESS, 5)).intersect(slot(compare("b", GREATER_OR_EQUAL, 2))).getInterval();
        // b < 5 and b >= 2 allow 2, 3 and 4; since larger values have smaller bytes, the byte
        // range runs from enc(5) exclusive to enc(2) inclusive.
        assertArrayEquals(enc("b", 5), desc.getLower());
        assertFalse(desc.isLowerInclusive());
        assertArrayEquals(enc("b", 2), desc.getUpper());
        assertTrue(desc.isUpperInclusive());
        // The checked values start at -1, so a negative value outside the range is covered too.
        for (int v = -1; v <= 7; v++) {
            assertEquals("b=" + v, v >= 2 && v < 5, desc.contains(enc("b", v)));
        }
    }

    @Test
    public void andNarrowsToNothingOrToInPoints() throws Exception {
        // Equal and not-equal on the same value leave nothing, and so do a > m and a < c.
        assertTrue(slot(compare("a", EQUAL, "m")).intersect(slot(compare("a", NOT_EQUAL, "m"))).isEmpty());
        assertTrue(slot(compare("a", GREATER, "m")).intersect(slot(compare("a", LESS, "c"))).isEmpty());
        // Of x, b and d, only b and d are below e; the first point is b, the smallest in byte
        // order, not x, which is listed first.
        ColumnSlot inPoints = in("a", "x", "b", "d").intersect(slot(compare("a", LESS, "e")));
        assertEquals(2, inPoints.getInPoints().size());
        assertArrayEquals(enc("a", "b"), inPoints.getInPoints().first().getValue());
        // one point left becomes an equality
        ColumnSlot one = inPoints.intersect(slot(compare("a", GREATER_OR_EQUAL, "c")));
        // With d as the only point left, no IN list remains and the interval is the single value
        // d.
        assertNull(one.getInPoints());
        assertEquals(Interval.create(enc("a", "d")), one.getInterval());
        // Two IN lists with no common value give an empty slot.
        assertTrue(in("a", "x").intersect(in("a", "y")).isEmpty());
        // every point excluded: nothing, not the null row
        ColumnSlot none = in("a", "x", "y").intersect(slot(compare("a", NOT_EQUAL, "x")).intersect(slot(compare("a", NOT_EQUAL, "y"))));
        assertTrue(none.isEmpty());
        assertFalse(none.isNullValue());
        // on a salted key only ranges are refused; two points that can't meet give nothing
        LindormTableDescriptor salted = new LindormTableDescriptor("s");
        salted.addPkColumn(new PrimaryKeySchema("s", DataType.INT, SortOrder.ASC, PrimaryKeyOption.HASHED));
        LColumn s = new TableMeta("ns", salted).resolveColumn(new ColumnKey("s"));
        // Two different equalities on the HASHED column can't both hold, so their intersection is
        // empty.
        assertTrue(ColumnSlot.create(s, (ComparisonExpression) compare("s", EQUAL, 1))
            .intersect(ColumnSlot.create(s, (ComparisonExpression) compare("s", EQUAL, 2))).isEmpty());
    }

    /**
     * Wraps one condition as a KeySlot: its column, its single interval and the condition as its
     * only source expression.
     */
    private static KeySlot keySlot(Condition condition) throws Exception {
        ColumnSlot s = slot(condition);
        return new KeySlot(s.getColumn(), Collections.singletonList(s.getInterval()),
            new HashSet<Expression>(Collections.singleton((Expression) condition)));
    }

    @Test
    public void orUnitesRangesOfAKeyColumn() throws Exception {
        KeySlot bd = KeySlot.intersect(keySlot(compare("a", GREATER_OR_EQUAL, "b")), keySlot(compare("a", LESS, "d")));
        KeySlot cf = KeySlot.intersect(keySlot(compare("a", GREATER_OR_EQUAL, "c")), keySlot(compare("a", LESS, "f")));
        KeySlot fh = KeySlot.intersect(keySlot(compare("a", GREATER_OR_EQUAL, "f")), keySlot(compare("a", LESS, "h")));
        // overlapping and touching ranges merge into one
        KeySlot merged = KeySlot.union(KeySlot.union(bd, cf), fh);
        assertEquals(Arrays.asList(Interval.create(enc("a", "b"), enc("a", "h"))), merged.getIntervals());
        // Six expressions: the two conditions behind each of the three slots are all kept.
        assertEquals(6, merged.getExpressions().size());
        // apart ranges stay apart, in key order
        List<Interval> apart = KeySlot.union(fh, keySlot(compare("a", LESS, "c"))).getIntervals();
        assertEquals(Arrays.asList(Interval.create(Interval.UNBOUND, enc("a", "c")),
            Interval.create(enc("a", "f"), enc("a", "h"))), apart);
        // ranges covering everything widen to the full range
        assertSame(Interval.EVERYTHING_RANGE, KeySlot.union(keySlot(compare("a", LESS, "d")),
            keySlot(compare("a", GREATER, "c"))).getIntervals().get(0));
    }

    @Test
    public void routingKeyComesOnlyFromAndedKeyConditions() throws Exception {
        // OR and conditions on other columns leave the full range: no routing key
        assertNull(CompilerUtils.getRowKeyForRouting(META, or(compare("a", EQUAL, "x"), compare("a", EQUAL, "y")), true));
        assertNull(CompilerUtils.getRowKeyForRouting(META, compare("c", EQUAL, 1), true));
        // The condition on the non-key column c is dropped from the AND, which leaves a = x; with
        // b unconstrained the routing key is only the encoded x.
        assertArrayEquals(enc("a", "x"), CompilerUtils.getRowKeyForRouting(META,
            and(compare("a", EQUAL, "x"), compare("c", EQUAL, 1)), true));
        // contradicting conditions select nothing
        assertNull(CompilerUtils.getRowKeyForRouting(META, and(compare("a", GREATER, "m"), compare("a", LESS, "c")), true));
        // an IN starts at its smallest value, only with the IN optimization
        Expression inAndB = and(new InExpression(null, Bytes.toBytes("a"), Arrays.asList("y", "x")), compare("b", EQUAL, 5));
        // IN (y, x) starts at x, the smaller value, and the key returned is the encoded x alone,
        // with nothing added for b = 5.
        assertArrayEquals(enc("a", "x"), CompilerUtils.getRowKeyForRouting(META, inAndB, true));
        // Without the IN optimization the IN gives no start key, so no routing key is found.
        assertNull(CompilerUtils.getRowKeyForRouting(META, inAndB, false));
    }
}
