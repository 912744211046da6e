package com.alibaba.lindorm.client.dml;

/**
 * How an aggregate query reads its rows. DEFAULT lets the server choose; the id travels on the
 * wire.
 */
public enum AggScanStrategy {
    DEFAULT(0),
    // scan the rows region by region and aggregate on each region server
    PARALLEL_SCAN(1),
    // scan the rows in key order and aggregate in one place
    SERIAL_SCAN(2);

    private final int id;

    AggScanStrategy(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static AggScanStrategy fromId(int id) {
        for (AggScanStrategy strategy : values()) {
            if (strategy.id == id) {
                return strategy;
            }
        }
        throw new IllegalArgumentException("Unknown agg scan strategy id: " + id);
    }
}
