package com.alibaba.hbase.haclient.dualservice;

/**
 * Tracks request outcomes to decide when to switch between the active and standby cluster and when
 * to switch back.
 */
public interface ExecuteCounter {
    String CLEAR_INTERVAL = "hbase.autoswitch.counter.clear.interval";
    /**
     * Default is 10 * 1000 ms, which is 10 seconds.
     */
    long DEFAULT_CLEAR_INTERVAL = 10 * 1000L;

    /**
     * Update request result count
     *
     * @param dualContext Request operation info
     */
    <T> void update(DualContext<T> dualContext);

    /**
     * Check whether need to switch to other cluster
     *
     * @param dualContext Request operation info
     */
    <T> boolean reachLimit(DualContext<T> dualContext);

    /**
     * Check whether the request is currently in switch status
     *
     * @param dualContext Request operation info
     */
    <T> boolean isSwitchStatus(DualContext<T> dualContext);

    <T> void setSwitchStatus(DualContext<T> dualContext, boolean switchStatus);

    /**
     * Clear count result
     *
     * @param dualContext Request operation info
     */
    <T> void reset(DualContext<T> dualContext);

    /**
     * Stops what the counter runs in the background; a counter that runs nothing has nothing to
     * stop.
     */
    default void close() {
    }
}
