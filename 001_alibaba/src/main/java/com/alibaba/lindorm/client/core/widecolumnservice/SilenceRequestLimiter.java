/*
 * Token bucket that silences about a ratio of requests: onRequest adds tokens once every 256
 * requests, and shouldSilence consumes one token if any remain. Both counters change through
 * atomic field updaters for concurrent callers.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public class SilenceRequestLimiter {
    private final double ratio;
    private int maxBuffered;

    private int majorRatio;

    private int minorRatio;

    private volatile long token;

    private volatile long count;

    public static final int REGULAR = 1 << 8;

    public static final int REGULAR_MASK = (1 << 8) - 1;

    public static final int MAJOR_REGULAR = 1 << 16;

    public static final int MAJOR_REGULAR_MASK = (1 << 16) - 1;

    public static final int SHIFT = 8;

    private static final AtomicLongFieldUpdater<SilenceRequestLimiter> countUpdater =
        AtomicLongFieldUpdater.newUpdater(SilenceRequestLimiter.class, "count");
    private static final AtomicLongFieldUpdater<SilenceRequestLimiter> tokenUpdater =
        AtomicLongFieldUpdater.newUpdater(SilenceRequestLimiter.class, "token");

    public SilenceRequestLimiter(double ratio, int maxBuffered) {
        if (ratio < 0.0) {
            throw new IllegalArgumentException("SilenceRatio should be larger than 0");
        }
        if (maxBuffered <= 0) {
            throw new IllegalArgumentException("bufferedSilenceRequest should be larger than 0");
        }
        this.ratio = ratio;
        this.maxBuffered = maxBuffered;
        token = maxBuffered;
        // ratio times 65536 is a fixed-point value: majorRatio is whole tokens per refill,
        // minorRatio the fraction in 256ths. For ratio 0.01, 655 gives major 2 and minor 143,
        // about 2.56 tokens per 256 requests.
        majorRatio = ((int)(ratio * MAJOR_REGULAR)) >> 8;
        minorRatio = (int)(ratio * MAJOR_REGULAR) & 0x000000FF;
        majorRatio = normalize(majorRatio, 0, REGULAR);
        minorRatio = normalize(minorRatio, 0, REGULAR);
        // The cap is never below two full refills.
        this.maxBuffered = Math.max(majorRatio * 2, this.maxBuffered);
    }

    private int normalize(int num, int lowerBound, int upperBound) {
        return Math.max(Math.min(num, upperBound), lowerBound);
    }

    public void onRequest() {
        long num = countUpdater.incrementAndGet(this);
        // Refills only when the low 8 bits of the count roll over, once per 256 requests.
        if (0 == (num & REGULAR_MASK)) {
            int high = ((int)(num & MAJOR_REGULAR_MASK)) >>> 8;
            // Bit-reversing the 8-bit refill index maps 256 consecutive refills to distinct
            // values, so exactly minorRatio of them get one extra token, spread across the cycle.
            int reverseHigh = Integer.reverse(high) >>> 24;
            int inc = majorRatio + ((reverseHigh < minorRatio) ? 1 : 0);
            long current;
            do {
                current = token;
            } while (!tokenUpdater.compareAndSet(this, current, Math.min(current + inc, maxBuffered)));
        }
    }

    public boolean shouldSilence() {
        long current = 0;
        // Compare-and-set retry: returns true only if it took a token, false once none remain.
        while ((current = token) > 0) {
            if (tokenUpdater.compareAndSet(this, current, current - 1)) {
                return true;
            }
        }
        return false;
    }

    public double getRatio() {
        return ratio;
    }

    public int getMaxBuffered() {
        return maxBuffered;
    }
}
