/*
 * Tracks per-table call results for switching a table between an active and a standby side, keyed
 * by the table's normalized name string. update feeds a per-table ResultCounter only when the
 * context's strategy matches the table's current switch flag. reachLimit then tests active-failure
 * thresholds while unswitched, or the standby-success threshold while switched. setSwitchStatus
 * stores the flag and clears that table's counts, so each side is judged from zero. A single
 * scheduled thread periodically recomputes every counter's active error percentage under the same
 * monitor the synchronized methods use, and close stops that thread.
 */
package com.alibaba.hbase.haclient.dualservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;

public class TableCounter implements ExecuteCounter {

    private static final Log LOG = LogFactory.getLog(TableCounter.class);

    /**
     * Counters are created lazily by update, so a table with no counted result has no entry here.
     */
    private ConcurrentHashMap<String, ResultCounter> tableCounters;
    /**
     * Per-table flag where true means the standby side is in use; isSwitchStatus inserts false on
     * first lookup.
     */
    private ConcurrentHashMap<String, Boolean> tableSwitchStatus;
    private Configuration conf;

    private int activeFailLimit;
    private float activeFailLimitPercentage;
    private int standbySuccessLimit;

    /**
     * Single thread for the periodic percentage refresh, shut down by close.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    public TableCounter(final Configuration conf) {
        this.conf = conf;
        tableCounters = new ConcurrentHashMap<>();
        tableSwitchStatus = new ConcurrentHashMap<>();

        // All three limits are compared with strict greater-than in reachLimit, so with the
        // default of 25 the 26th counted active failure triggers a switch.
        this.activeFailLimit = this.conf.getInt(
                "table.autoswitch.active.fail.limit",
                25);
        this.activeFailLimitPercentage = this.conf.getFloat(
                "table.autoswitch.active.fail.limit.percentage",
                0.1F);
        this.standbySuccessLimit = this.conf.getInt(
                "table.autoswitch.standby.success.limit",
                3);

        // Milliseconds between percentage refreshes; the first refresh runs one full period after
        // construction.
        long period = conf.getLong("hbase.autoswitch.counter.clear.interval",
                10000L);
        scheduledExecutorService.scheduleAtFixedRate(
                new Thread("table-counter") {
                    @Override
                    public void run() {
                        // Locks the outer TableCounter, not this task, so a refresh never
                        // interleaves with update, reachLimit or reset.
                        synchronized (TableCounter.this) {
                            for (Map.Entry<String, ResultCounter> entry : tableCounters.entrySet()) {
                                entry.getValue().updateActiveErrorPercentage();
                            }
                        }
                    }
                }, period, period,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized <T> void update(DualContext<T> dualContext) {
        // Counts only results from the side now in use: a DEFAULT-strategy context is dropped
        // while the table is switched, and a SWITCH-strategy context is dropped while it is not.
        boolean isSwitch = isSwitchStatus(dualContext);
        if (dualContext.getExecuteStrategy() == AutoSwitch.ExecuteStrategy.DEFAULT && isSwitch) {
            return;
        }

        if (dualContext.getExecuteStrategy() == AutoSwitch.ExecuteStrategy.SWITCH && !isSwitch) {
            return;
        }

        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();

        if (tableCounters.containsKey(tableNameAsString)) {
            tableCounters.get(tableNameAsString).increment(dualContext);
        } else {
            // A table's first counted result creates its counter and counts that result at once.
            ResultCounter newCounter = new ResultCounter(ResultCounter.CountStrategy.PERCENTAGE);
            newCounter.increment(dualContext);
            tableCounters.put(tableNameAsString, newCounter);
        }
    }

    /**
     * true means that database use standby
     */
    @Override
    public synchronized <T> boolean isSwitchStatus(DualContext<T> dualContext) {

        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();

        if (tableSwitchStatus.containsKey(tableNameAsString)) {
            return tableSwitchStatus.get(tableNameAsString);
        }

        // Recording false here means a never-seen table starts on the active side.
        tableSwitchStatus.put(tableNameAsString, false);
        return false;
    }

    @Override
    public synchronized <T> void setSwitchStatus(DualContext<T> dualContext, boolean switchStatus) {
        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();
        // The flag is stored before the counts are cleared, so the next reachLimit judges the new
        // side from zero.
        tableSwitchStatus.put(tableNameAsString, switchStatus);

        // clear count when set switch flag
        reset(dualContext);
    }

    /**
     * check if get true, do auto switch
     */
    @Override
    public synchronized <T> boolean reachLimit(DualContext<T> dualContext) {

        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();
        ResultCounter resultCounter = null;

        resultCounter = tableCounters.get(tableNameAsString);
        if (resultCounter != null) {
            boolean result;
            // With defaults, an unswitched table hits the limit after 26 active failures or a
            // failure share above 0.1; a switched table hits it after 4 standby successes.
            if (!isSwitchStatus(dualContext)) {
                result = resultCounter.getActiveFailCount() > activeFailLimit ||
                        resultCounter.getActiveFailPercentage() > activeFailLimitPercentage;
            } else {
                result = resultCounter.getStandbySuccessCount() > standbySuccessLimit;
            }
            if (result) {
                LOG.debug("Reach limit active fail count=" + activeFailLimit +
                        ", active fail count percentage=" + resultCounter.getActiveFailPercentage() +
                        ", standby success count=" + resultCounter.getStandbySuccessCount() +
                        ", total fail count=" + resultCounter.getTotalActiveFailCount());
            }
            return result;
        } else {
            // Without a counter, nothing has been counted for this table, so no switch is
            // signalled.
            return false;
        }
    }

    @Override
    public synchronized <T> void reset(DualContext<T> dualContext) {

        String tableNameAsString = TableName.valueOf(dualContext.getTableName()).getNameAsString();

        if (tableCounters.containsKey(tableNameAsString)) {
            // The percentage is recomputed last so that it reflects the cleared counts rather than
            // waiting for the next scheduled refresh.
            tableCounters.get(tableNameAsString).totalAndActiveCountClear();
            tableCounters.get(tableNameAsString).activeCountClear();
            tableCounters.get(tableNameAsString).standbyCountClear();
            tableCounters.get(tableNameAsString).updateActiveErrorPercentage();
        }
    }

    @Override
    public void close() {
        // Stops the scheduled refresh; after this, active error percentages are no longer
        // recomputed on a timer.
        scheduledExecutorService.shutdownNow();
    }
}
