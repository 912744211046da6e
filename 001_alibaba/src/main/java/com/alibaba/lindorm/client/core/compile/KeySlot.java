/*
 * Holds the intervals allowed for one primary-key column, together with the expressions that
 * produced them. intersect and union combine two slots at the same key position through the list
 * operations on Interval, merging their expression sets. tryCreateSpan joins a full run of
 * single-value slots into one span slot. That slot has no column, and its single point key is the
 * slots' values concatenated in order.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.Set;

public class KeySlot {

    /**
     * Taken from the column's position; a span slot, which has no column, uses 0.
     */
    private int pkPosition;
    private boolean isSpan;

    private LColumn column;
    private Set<Expression> expressions;

    private List<Interval> ranges;

    public KeySlot(LColumn column, List<Interval> ranges,
            Set<Expression> expressions) {
        // Every slot must carry at least one interval, as the list operations on Interval assume.
        assert ranges != null;
        assert !ranges.isEmpty();
        this.column = column;
        if (column != null) {
            this.pkPosition = column.getPosition();
            this.isSpan = false;
        } else {
            this.pkPosition = 0;
            this.isSpan = true;
        }
        this.ranges = ranges;
        this.expressions = expressions;
    }

    public KeySlot(Interval range, Set<Expression> expressions) {
        // Builds a span slot: no column, position 0, and a single interval.
        this(null, CollectionUtils.newArrayList(range), expressions);
    }

    public LColumn getColumn() {
        return column;
    }

    public int getPkPosition() {
        return pkPosition;
    }

    public boolean isSpan() {
        return isSpan;
    }

    public Set<Expression> getExpressions() {
        return expressions;
    }

    public List<Interval> getIntervals() {
        return this.ranges;
    }

    public static KeySlot intersect(KeySlot ks1, KeySlot ks2)
            throws LindormException {
        // Both slots must share the key position and must not be spans; ks1.column is then handed
        // to Interval.intersect for the salt check.
        assert ks1.pkPosition == ks2.pkPosition;
        assert ks1.isSpan == ks2.isSpan;
        assert !ks1.isSpan;

        List<Interval> results = Interval.intersect(ks1.getIntervals(),
                ks2.getIntervals(), ks1.column);
        // The expression set of ks1 is extended in place and shared with the result, so ks1 itself
        // also gains ks2's expressions.
        Set<Expression> expressions = ks1.getExpressions();
        expressions.addAll(ks2.expressions);
        return new KeySlot(ks1.getColumn(), results, expressions);
    }

    public static KeySlot union(KeySlot ks1, KeySlot ks2)
            throws LindormException {
        assert ks1.pkPosition == ks2.pkPosition;
        assert ks1.isSpan == ks2.isSpan;

        // Interval.union may throw for a salted column through its overlap checks.
        List<Interval> results = Interval.union(ks1.getIntervals(),
                ks2.getIntervals(), ks1.column);
        Set<Expression> expressions = ks1.getExpressions();
        expressions.addAll(ks2.expressions);
        return new KeySlot(ks1.getColumn(), results, expressions);
    }

    public static KeySlot tryCreateSpan(KeySlot[] slots) {
        // Counting stops at the first null slot. Any null, or any slot that is not exactly one
        // single-value interval, makes the counts fail the check below, and null is returned.
        int numberOfValidSlots = 0;
        boolean allSingleValueInterval = true;
        for (KeySlot ks : slots) {
            if (ks == null) {
                break;
            }
            numberOfValidSlots++;
            List<Interval> itvls = ks.getIntervals();
            if (itvls == null || itvls.size() != 1
                    || !itvls.get(0).isSingleValue()) {
                allSingleValueInterval = false;
                break;
            }
        }

        KeySlot ret = null;
        if (numberOfValidSlots == slots.length && allSingleValueInterval) {
            Set<Expression> exprs = CollectionUtils
                    .newHashSetWithExpectedSize(slots.length);
            Interval[] toMerge = new Interval[slots.length];

            int keyLength = 0;
            for (int i = 0; i < slots.length; ++i) {
                KeySlot ks = slots[i];
                exprs.addAll(ks.getExpressions());
                Interval v = ks.getIntervals().get(0);
                toMerge[i] = v;
                // For a single value the lower bound equals the upper, so the lower bound alone
                // gives the value's bytes.
                keyLength += v.getLower().length;
            }

            // The values are joined in slot order with no separator. For example, values x and yz
            // become the point key xyz. A zero-length slots array passes the check, gives an empty
            // key, and Interval.create then returns EVERYTHING_RANGE.
            byte[] key = new byte[keyLength];
            int offset = 0;
            for (Interval itvl : toMerge) {
                System.arraycopy(itvl.getLower(), 0, key, offset, itvl
                        .getLower().length);
                offset += itvl.getLower().length;
            }

            ret = new KeySlot(Interval.create(key), exprs);
        }

        return ret;
    }
}
