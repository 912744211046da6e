package com.alibaba.lindorm.client.core.metrics;

import java.util.Arrays;

/**
 * The values of a Sample at one moment, sorted, with quantiles over them.
 */
public class Snapshot {

    private final long[] values;

    public Snapshot(long[] values) {
        this.values = Arrays.copyOf(values, values.length);
        Arrays.sort(this.values);
    }

    /**
     * The value at the given quantile (0 to 1), interpolated between the two nearest values; 0
     * for an empty snapshot.
     */
    public double getValue(double quantile) {
        if (quantile < 0.0 || quantile > 1.0 || Double.isNaN(quantile)) {
            throw new IllegalArgumentException(quantile + " is not in [0..1]");
        }
        if (values.length == 0) {
            return 0.0;
        }
        final double pos = quantile * (values.length + 1);
        final int index = (int) pos;
        if (index < 1) {
            return values[0];
        }
        if (index >= values.length) {
            return values[values.length - 1];
        }
        final double lower = values[index - 1];
        final double upper = values[index];
        return lower + (pos - Math.floor(pos)) * (upper - lower);
    }

    public int size() {
        return values.length;
    }

    public long[] getValues() {
        return Arrays.copyOf(values, values.length);
    }
}
