/*
 * Short-circuits by switching between shared singleton chains. start hands out ACTIVE, which runs
 * each comparison and stays ACTIVE on equality or moves to LESS or GREATER. Those two ignore every
 * later compare call and report their fixed -1 or 1 from result, while ACTIVE reports 0 when all
 * comparisons were equal. Since the chains carry no per-call state, a chain may be built from any
 * thread.
 */
package com.alibaba.lindorm.client.core.utils;

import java.util.Comparator;

/**
 * Compares two objects field by field: start() with a chain of compare calls, then result(). The
 * first comparison that is not equal decides, and the later ones are skipped.
 */
public abstract class ComparisonChain {

    /**
     * The private constructor limits subclasses to the nested ACTIVE and InactiveComparisonChain.
     */
    private ComparisonChain() {
    }

    public static ComparisonChain start() {
        return ACTIVE;
    }

    /**
     * false sorts before true.
     */
    public abstract ComparisonChain compare(boolean left, boolean right);

    public abstract <T> ComparisonChain compare(T left, T right, Comparator<T> comparator);

    public abstract int result();

    private static final ComparisonChain ACTIVE = new ComparisonChain() {
        @Override
        public ComparisonChain compare(boolean left, boolean right) {
            return classify(Boolean.compare(left, right));
        }

        @Override
        public <T> ComparisonChain compare(T left, T right, Comparator<T> comparator) {
            // Only the sign of the comparator's answer is kept, since result is always -1, 0 or 1.
            return classify(comparator.compare(left, right));
        }

        // For example, Boolean.compare(false, true) is negative, so the chain becomes LESS and
        // result returns -1 whatever is compared after it.
        ComparisonChain classify(int result) {
            return (result < 0) ? LESS : (result > 0) ? GREATER : ACTIVE;
        }

        @Override
        public int result() {
            return 0;
        }
    };

    private static final ComparisonChain LESS = new InactiveComparisonChain(-1);

    private static final ComparisonChain GREATER = new InactiveComparisonChain(1);

    private static final class InactiveComparisonChain extends ComparisonChain {
        final int result;

        InactiveComparisonChain(int result) {
            this.result = result;
        }

        @Override
        public ComparisonChain compare(boolean left, boolean right) {
            return this;
        }

        @Override
        public <T> ComparisonChain compare(T left, T right, Comparator<T> comparator) {
            return this;
        }

        @Override
        public int result() {
            return result;
        }
    }
}
