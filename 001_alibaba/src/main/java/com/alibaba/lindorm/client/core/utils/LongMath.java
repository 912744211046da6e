package com.alibaba.lindorm.client.core.utils;

import java.math.RoundingMode;

/**
 * Long arithmetic that rounds as told and fails on overflow.
 */
public final class LongMath {

    private LongMath() {
    }

    /**
     * p / q rounded with the given mode; ArithmeticException when q is 0, or when the mode is
     * UNNECESSARY and q does not divide p.
     */
    public static long divide(long p, long q, RoundingMode mode) {
        long div = p / q; // throws if q == 0
        long rem = p - q * div; // equals p % q

        if (rem == 0) {
            return div;
        }

        // signum is 1 if p and q are both non-negative or both negative, and -1 otherwise
        int signum = 1 | (int) ((p ^ q) >> (Long.SIZE - 1));
        boolean increment;
        switch (mode) {
            case UNNECESSARY:
                throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
            case DOWN:
                increment = false;
                break;
            case UP:
                increment = true;
                break;
            case CEILING:
                increment = signum > 0;
                break;
            case FLOOR:
                increment = signum < 0;
                break;
            case HALF_EVEN:
            case HALF_DOWN:
            case HALF_UP:
                long absRem = Math.abs(rem);
                long cmpRemToHalfDivisor = absRem - (Math.abs(q) - absRem);
                if (cmpRemToHalfDivisor == 0) {
                    increment = (mode == RoundingMode.HALF_UP) || (mode == RoundingMode.HALF_EVEN && (div & 1) != 0);
                } else {
                    increment = cmpRemToHalfDivisor > 0;
                }
                break;
            default:
                throw new AssertionError();
        }
        return increment ? div + signum : div;
    }

    /**
     * a * b; ArithmeticException when the product does not fit a long.
     */
    public static long checkedMultiply(long a, long b) {
        return Math.multiplyExact(a, b);
    }
}
