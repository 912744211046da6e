/*
 * Keeps one ResultCounter of active and standby outcomes for the whole connection and answers
 * whether the connection-level switch limit is reached. AutoSwitch calls update after each
 * request, calls reachLimit and isSwitchStatus to pick a strategy, and calls setSwitchStatus to
 * flip it. Every flip clears all counts, so the next decision starts fresh. A single-thread
 * scheduler calls updateActiveErrorPercentage every hbase.autoswitch.counter.clear.interval ms
 * (default 10000), under the same monitor as the public methods. The context argument does not
 * affect status, because there is one status per connection.
 */
package com.alibaba.hbase.haclient.dualservice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * connection counter
 */
public class ConnectionCounter implements ExecuteCounter{
    private static final Log LOG = LogFactory.getLog(ConnectionCounter.class);
    private ResultCounter resultCounter;
    private boolean switchStatus = false;
    private Configuration conf;
    private int activeFailLimit;
    private float activeFailLimitPercentage;
    private int standbySuccessLimit;
    /**
     * One thread per counter; close shuts it down, and AutoSwitch.reset replaces closed counters
     * instead of reusing them.
     */
    private ScheduledExecutorService scheduledExecutorService
            = Executors.newScheduledThreadPool(1);

    public ConnectionCounter(Configuration conf) {
        this.conf = conf;
        resultCounter = new ResultCounter(ResultCounter.CountStrategy.PERCENTAGE);
        activeFailLimit = this.conf.getInt("connection.autoswitch.active.fail.limit", 50);
        activeFailLimitPercentage = this.conf.getFloat("connection.autoswitch.active.fail.limit.percentage", 0.1f);
        standbySuccessLimit = this.conf.getInt("connection.autoswitch.standby.success.limit", 5);
        long period = conf.getLong("hbase.autoswitch.counter.clear.interval", 10000);
        // The Thread object is used only as a Runnable here. The first run happens after one full
        // period, not at construction.
        scheduledExecutorService.scheduleAtFixedRate(new Thread("connection-counter") {
            @Override
            public void run() {
                // Locks the outer instance so the refresh cannot interleave with update,
                // reachLimit or reset.
                synchronized (ConnectionCounter.this) {
                    resultCounter.updateActiveErrorPercentage();
                }
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * add result to switch counter
     *
     * @param dualContext
     * @param <T>
     */
    @Override
    public synchronized <T> void update(DualContext<T> dualContext) {
        boolean isSwitch = isSwitchStatus(dualContext);
        // Results whose strategy no longer matches the current status are dropped, such as a
        // DEFAULT request finishing after the switch. This keeps them from counting against the
        // new side.
        if (dualContext.getExecuteStrategy() == AutoSwitch.ExecuteStrategy.DEFAULT && isSwitch) {
            return;
        } else if (dualContext.getExecuteStrategy() == AutoSwitch.ExecuteStrategy.SWITCH && !isSwitch) {
            return;
        } else {
            resultCounter.increment(dualContext);
        }
    }


    /**
     * get switch status
     *
     * @param dualContext
     * @param <T>
     * @return
     */
    @Override
    public synchronized <T> boolean isSwitchStatus(DualContext<T> dualContext) {
        return this.switchStatus;
    }

    /**
     * set switch status
     *
     * @param dualContext
     * @param switchStatus
     * @param <T>
     */
    @Override
    public synchronized <T> void setSwitchStatus(DualContext<T> dualContext, boolean switchStatus) {
        this.switchStatus = switchStatus;
        // Clearing here means that after switching to standby, the standby success count starts
        // from zero before it can exceed its limit.
        reset(dualContext);
    }

    /**
     * weather need to change executeStrategy
     *
     * @param dualContext
     * @param <T>
     * @return
     */
    @Override
    public synchronized <T> boolean reachLimit(DualContext<T> dualContext) {
        boolean result = false;
        // Comparisons are strict. With the default limit 50, the 51st active failure triggers, and
        // a percentage of exactly 0.1 does not. When switched, the default 5 means 6 standby
        // successes are needed to switch back.
        if (!switchStatus) {
            result = resultCounter.getActiveFailCount() > activeFailLimit
                    ||
                    resultCounter.getActiveFailPercentage() > activeFailLimitPercentage;
        } else {
            result = resultCounter.getStandbySuccessCount() > standbySuccessLimit;
        }
        if (result) {
            LOG.debug(
                    "Reach limit active fail count=" + activeFailLimit
                            + ", active fail count percentage=" + resultCounter.getActiveFailPercentage()
                            + ", standby success count=" + resultCounter.getStandbySuccessCount()
                            + ", total fail count=" + resultCounter.getTotalActiveFailCount());
        }
        return result;
    }

    /**
     * reset the result counter
     *
     * @param dualContext
     * @param <T>
     */
    @Override
    public synchronized <T> void reset(DualContext<T> dualContext) {
        this.resultCounter.totalAndActiveCountClear();
        this.resultCounter.activeCountClear();
        this.resultCounter.standbyCountClear();
        this.resultCounter.updateActiveErrorPercentage();
    }

    @Override
    public void close() {
        scheduledExecutorService.shutdownNow();
    }
}
