/*
 * Counts the outcomes of dual requests for one range, so that callers can decide when to switch to
 * the standby cluster and when to switch back. increment reads each DualContext differently under
 * the DEFAULT and SWITCH execute strategies. Callers read the counts through the getters and clear
 * them with the ...Clear methods. Under PERCENTAGE, running totals also feed
 * updateActiveErrorPercentage, which turns them into a failure rate and restarts them.
 */
package com.alibaba.hbase.haclient.dualservice;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResultCounter {
    public enum CountStrategy {SUCCESSION, PERCENTAGE}

    private static final Log LOG = LogFactory.getLog(ResultCounter.class);

    // 切换前主集群失败次数
    private AtomicLong activeErrorCount;
    private AtomicLong activeTimeoutCount;
    // 切换中备集群成功次数
    private AtomicLong standbySuccessCount;

    // 用于百分比切换统计
    private AtomicLong totalRequestCount;
    private AtomicLong totalActiveErrorCount;
    private AtomicLong totalActiveTimeoutCount;

    // 该切换策略下的主集群失败率
    private volatile double activeFailPecentage;

    // 统计策略
    private CountStrategy strategy;

    /**
     * All counters start at zero; the strategy is fixed for the counter's life and only decides
     * whether the running totals are kept.
     */
    public ResultCounter(CountStrategy strategy) {
        this.activeErrorCount = new AtomicLong(0);
        this.activeTimeoutCount = new AtomicLong(0);
        this.standbySuccessCount = new AtomicLong(0);

        this.totalRequestCount = new AtomicLong(0);
        this.totalActiveErrorCount = new AtomicLong(0);
        this.totalActiveTimeoutCount = new AtomicLong(0);

        this.activeFailPecentage = 0;

        this.strategy = strategy;
    }

    /**
     * 针对成功访问标志触发策略中的success-count的情况
     * 只计算active cluster超时、错误访问并且standby cluster成功的情况
     * 其他情况success-count置为0
     */
    public <T> void increment(DualContext<T> dualContext) {
        if (strategy == CountStrategy.PERCENTAGE) {
            totalRequestCount.incrementAndGet();
        }

        // Under DEFAULT, a primary result clears the active failure counts, so getActiveFailCount
        // measures failures since the last primary result.
        if (dualContext.getExecuteStrategy() == AutoSwitch.ExecuteStrategy.DEFAULT) {
            // Default execute strategy
            if (dualContext.usePrimaryAsResult()) {
                activeCountClear();
                return;
            }

            if (dualContext.activeHasError()) {
                activeErrorCount.incrementAndGet();
                if (strategy == CountStrategy.PERCENTAGE) {
                    totalActiveErrorCount.incrementAndGet();
                }
            } else if (dualContext.useStandbyAsResult()) {
                // Active cluster timeout, but standby response success
                activeTimeoutCount.incrementAndGet();
                if (strategy == CountStrategy.PERCENTAGE) {
                    totalActiveTimeoutCount.incrementAndGet();
                }
                // The active cluster had no error, yet the standby result was used, which is
                // counted as an active timeout and as a standby success in the same step.
                standbySuccessCount.incrementAndGet();
            } else {
                // Active timeout and standby response fail, reset standby success count
                standbySuccessCount.set(0);
            }

        } else {
            // Switch execute strategy
            if (dualContext.useStandbyAsResult()) {
                // active response fail and standby response success, reset standby success count
                if (dualContext.activeHasError()) {
                    // Under SWITCH, the standby success count, which KeyCounter compares with its
                    // limit on a switched range, grows on each primary result. It drops to zero on
                    // a standby result with an active error, or when neither result is used; a
                    // standby result without an active error leaves it unchanged.
                    standbySuccessCount.set(0);
                }
            } else if (dualContext.usePrimaryAsResult()) {
                // active response success, standby response fail, increase active request success count
                standbySuccessCount.incrementAndGet();
            } else { // active response success, standby response success
                // reset standby success count
                standbySuccessCount.set(0);
            }
        }
    }

    /**
     * Sum of the error and timeout counts since the last clear.
     */
    public long getActiveFailCount() {
        return activeErrorCount.get() +activeTimeoutCount.get();
    }

    public long getTotalActiveFailCount() {
        return totalActiveErrorCount.get() + totalActiveTimeoutCount.get();
    }

    public long getStandbySuccessCount() {
        return standbySuccessCount.get();
    }

    /**
     * Grows only under PERCENTAGE.
     */
    public long totalRequestCount() {
        return totalRequestCount.get();
    }

    public void activeCountClear() {
        this.activeErrorCount.set(0);
        this.activeTimeoutCount.set(0);
    }

    public void totalActiveCountClear() {
        this.totalActiveErrorCount.set(0);
        this.totalActiveTimeoutCount.set(0);
    }

    public void totalAndActiveCountClear() {
        this.totalRequestCount.set(0);
        totalActiveCountClear();
    }

    public void standbyCountClear() {
        this.standbySuccessCount.set(0);
    }

    /**
     * A rate needs more than 100 requests: 150 requests with 30 active failures give 0.2, while
     * 100 or fewer give 0. The totals are cleared either way, so each call covers only the
     * requests since the previous call.
     */
    public void updateActiveErrorPercentage() {
        long errorCount = getTotalActiveFailCount();
        long total = totalRequestCount.get();

        if (total == 0 || total <= 100) {
            activeFailPecentage = 0;
        } else {
            activeFailPecentage = (double)errorCount / (double)total;
        }

        totalAndActiveCountClear();
    }

    /**
     * Value from the last updateActiveErrorPercentage call, and 0 before any call.
     */
    public double getActiveFailPercentage() {
        return activeFailPecentage;
    }
}
