/*
 * Tracks the count, sum, min and max of recorded long values in atomics and keeps an exponentially
 * decaying sample for percentiles. It reports these as a JSON object keyed by the histogram name
 * plus a fixed suffix. snapshot reports every figure and resets everything, while
 * snapshotWithCountAndOps reports only the rate and count and keeps the sample. Both compute ops
 * per second over the time since the previous snapshot of either kind.
 */
package com.alibaba.hbase.haclient.dualservice;

import com.google.gson.JsonObject;
import com.yammer.metrics.stats.ExponentiallyDecayingSample;
import com.yammer.metrics.stats.Sample;
import com.yammer.metrics.stats.Snapshot;

import java.util.concurrent.atomic.AtomicLong;

public class DualHistogram{
    public static final String NUM_OPS_METRIC_NAME = "_num_ops";
    public static final String MIN_METRIC_NAME = "_min";
    public static final String MAX_METRIC_NAME = "_max";
    public static final String SUM_METRIC_NAME = "_sum";
    public static final String MEAN_METRIC_NAME = "_mean";
    public static final String MEDIAN_METRIC_NAME = "_median";
    public static final String SEVENTY_FIFTH_PERCENTILE_METRIC_NAME
            = "_75th_percentile";
    public static final String NINETY_FIFTH_PERCENTILE_METRIC_NAME
            = "_95th_percentile";
    public static final String NINETY_NINETH_PERCENTILE_METRIC_NAME
            = "_99th_percentile";
    public static final String NINETY_NINETH_NINETH_PERCENTILE_METRIC_NAME
            = "_999th_percentile";

    /**
     * Reservoir size and decay factor for the yammer ExponentiallyDecayingSample, which weights
     * recent values more heavily than older ones.
     */
    private static final int DEFAULT_SAMPLE_SIZE = 2046;
    private static final double DEFAULT_ALPHA = 0.015;

    /**
     * Set at construction and advanced at each snapshot. Ops per second are computed over the
     * time since then.
     */
    protected long lastUpdate = System.currentTimeMillis();

    protected final String name;
    protected final String desc;
    protected final Sample sample;
    private final AtomicLong min;
    private final AtomicLong max;
    private final AtomicLong sum;
    private final AtomicLong count;


    public DualHistogram(String name, String description) {
        this.name = name;
        this.desc = description;
        this.sample = new ExponentiallyDecayingSample(DEFAULT_SAMPLE_SIZE, DEFAULT_ALPHA);
        this.count = new AtomicLong();
        // min starts at Long.MAX_VALUE and max at Long.MIN_VALUE so that the first add replaces
        // both. The getters return 0 while count is 0, so these starting values are never
        // reported.
        this.min = new AtomicLong(Long.MAX_VALUE);
        this.max = new AtomicLong(Long.MIN_VALUE);
        this.sum = new AtomicLong();
    }

    public void clear() {
        this.sample.clear();
        this.count.set(0);
        this.max.set(Long.MIN_VALUE);
        this.min.set(Long.MAX_VALUE);
        this.sum.set(0);
    }

    /**
     * Resets the counters but keeps the sample, so its percentiles keep spanning earlier periods.
     */
    public void clearWithOutSample() {
        this.count.set(0);
        this.max.set(Long.MIN_VALUE);
        this.min.set(Long.MAX_VALUE);
        this.sum.set(0);
    }

    public void add(final long val) {
        this.count.incrementAndGet();
        this.sample.update(val);
        setMax(val);
        setMin(val);
        // count and sum are updated separately, so a concurrent reader may
        // see them briefly out of step.
        this.sum.getAndAdd(val);
    }

    /**
     * Counts one event and adds val to the sum without touching the sample, min or max.
     * DualMetrics always passes 1, so there sum equals count.
     */
    public void addCountAndSum(final int val) {
        this.count.incrementAndGet();
        this.sum.getAndAdd(val);
    }

    /**
     * Compare-and-set loop that ends once the stored max is at least the candidate or the swap
     * succeeds. It retries if another thread changed max in between.
     */
    private void setMax(final long potentialMax) {
        boolean done = false;
        while (!done) {
            final long currentMax = this.max.get();
            done = currentMax >= potentialMax
                    || max.compareAndSet(currentMax, potentialMax);
        }
    }

    /**
     * Same loop as setMax with the comparison reversed.
     */
    private void setMin(final long potentialMin) {
        boolean done = false;
        while (!done) {
            final long currentMin = this.min.get();
            done = currentMin <= potentialMin
                    || min.compareAndSet(currentMin, potentialMin);
        }
    }

    public long getCount() {
        return this.count.get();
    }

    public long getSum() {
        if (this.getCount() > 0) {
            return this.sum.get();
        }
        return 0;
    }

    public long getMax() {
        if (count.get() > 0) {
            return max.get();
        }
        return 0;
    }

    public long getMin() {
        if (this.count.get() > 0) {
            return this.min.get();
        }
        return 0;
    }

    public double getMean() {
        final long cCount = this.count.get();
        if (cCount > 0) {
            return (double) this.sum.get() / (double) cCount;
        }
        return 0.0;
    }

    public JsonObject snapshot() {
        JsonObject result = new JsonObject();
        final Snapshot s = this.sample.getSnapshot();
        long now = System.currentTimeMillis();
        // Whole seconds since the last snapshot. For example, 2500 ms gives 2, and anything under
        // 1000 ms gives 0, which is raised to 1 so the rate never divides by zero. A count of 300
        // over 2 s reports 150.0.
        long diff = (now - lastUpdate)/1000;
        lastUpdate = now;
        if (diff == 0)
            diff = 1;

        result.addProperty(name + NUM_OPS_METRIC_NAME, this.getCount()*1.0 / diff);
        result.addProperty(name + MIN_METRIC_NAME, this.getMin());
        result.addProperty(name + MAX_METRIC_NAME, this.getMax());
        result.addProperty(name + SUM_METRIC_NAME, this.getSum());
        result.addProperty(name + MEAN_METRIC_NAME, this.getMean());
        result.addProperty(name + MEDIAN_METRIC_NAME, s.getMedian());
        result.addProperty(name + SEVENTY_FIFTH_PERCENTILE_METRIC_NAME, s.get75thPercentile());
        result.addProperty(name + NINETY_FIFTH_PERCENTILE_METRIC_NAME, s.get95thPercentile());
        result.addProperty(name + NINETY_NINETH_PERCENTILE_METRIC_NAME, s.get99thPercentile());
        result.addProperty(name + NINETY_NINETH_NINETH_PERCENTILE_METRIC_NAME, s.get999thPercentile());
        // The sample snapshot is taken first, then everything is reset, so each snapshot covers
        // only values added since the previous one.
        this.clear();
        return result;
    }

    //no percentile
    public JsonObject snapshotWithCountAndOps() {
        JsonObject result = new JsonObject();
        long now = System.currentTimeMillis();
        long diff = (now - lastUpdate)/1000;
        lastUpdate = now;
        if (diff == 0)
            diff = 1;

        result.addProperty(name + NUM_OPS_METRIC_NAME, this.getCount()*1.0 / diff);
        // This _sum key holds the count, not the sum of values.
        result.addProperty(name + SUM_METRIC_NAME, this.getCount());
        this.clearWithOutSample();
        return result;
    }

}
