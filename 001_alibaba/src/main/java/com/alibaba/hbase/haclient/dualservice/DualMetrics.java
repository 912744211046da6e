/*
 * Holds two histograms for one operation kind. One counts how often DualExecutor submitted the
 * second side, and the other records elapsed milliseconds whenever the standby result was used.
 * shapshot reports both under "execute" and "real" and resets them.
 */
package com.alibaba.hbase.haclient.dualservice;

import com.google.gson.JsonObject;

public class DualMetrics {

    private DualHistogram dualExecuteHistogram;
    private DualHistogram dualRealHistogram;

    private String name;

    public DualMetrics(String name) {
        this.name = name;
        dualExecuteHistogram = new DualHistogram("dualExecute", "dual service execute metrics");
        dualRealHistogram = new DualHistogram("dualReal", "dual service return standby result metrics");
    }

    public void addDualExecuteHistogram() {
        dualExecuteHistogram.addCountAndSum(1);
    }

    public void addDualRealHistogram(long val) {
        dualRealHistogram.add(val);
    }

    public JsonObject shapshot() {
        JsonObject result = new JsonObject();
        result.add("execute", dualExecuteHistogram.snapshotWithCountAndOps());
        result.add("real", dualRealHistogram.snapshot());
        return result;
    }

    public String getName() {
        return this.name;
    }
}
