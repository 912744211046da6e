/*
 * Holds two values compared by value. equals checks both positions, treating null as equal only to
 * null, and hashCode agrees with it so pairs work as map keys.
 */
package com.alibaba.lindorm.client.core.utils;

import java.io.Serializable;

/**
 * Two values of possibly different types.
 */
public class Pair<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected T1 first  = null;
    protected T2 second = null;

    public Pair(T1 a, T2 b) {
        this.first = a;
        this.second = b;
    }

    public static <T1, T2> Pair<T1, T2> newPair(T1 a, T2 b) {
        return new Pair<T1, T2>(a, b);
    }

    public T1 getFirst() {
        return first;
    }

    public T2 getSecond() {
        return second;
    }

    /**
     * Null-tolerant equality used by equals below; x's own equals decides when x is not null.
     */
    private static boolean equals(Object x, Object y) {
        return (x == null && y == null) || (x != null && x.equals(y));
    }

    @Override
    public boolean equals(Object other) {
        // Generic type arguments are not checked, so pairs with equal values are equal whatever
        // their declared types.
        return other instanceof Pair && equals(first, ((Pair<?, ?>) other).first)
               && equals(second, ((Pair<?, ?>) other).second);
    }

    @Override
    public int hashCode() {
        // The +1 and +2 separate the null cases, so (null, x) and (x, null) hash differently when
        // both are built from the same value x.
        if (first == null) {
            return (second == null) ? 0 : second.hashCode() + 1;
        } else if (second == null) {
            return first.hashCode() + 2;
        } else {
            return first.hashCode() * 17 + second.hashCode();
        }
    }

    @Override
    public String toString() {
        return "{" + getFirst() + "," + getSecond() + "}";
    }
}
