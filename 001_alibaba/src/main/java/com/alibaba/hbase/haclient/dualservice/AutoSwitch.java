/*
 * Decides for each request whether a dual-cluster call takes the default path or the switched
 * (standby) path, using result counters picked by the configured switch level. Callers pass each
 * finished DualContext to update, which routes it to a connection, table or key counter. Before a
 * call they ask getExecuteStrategy, which moves the counter into switch status when its limit is
 * reached. It moves back only after autoSwitchInterval ms have passed since the last switch. When
 * autoswitch is disabled, update does nothing and getExecuteStrategy always returns DEFAULT.
 */
package com.alibaba.hbase.haclient.dualservice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;

/**
 * Auto switch
 */
public class AutoSwitch{
    private static final Log LOG = LogFactory.getLog(AutoSwitch.class);
    private boolean autoSwitchEnable;
    /**
     * The default Long.MAX_VALUE means the switch-back test in getExecuteStrategy can never pass,
     * because now minus switchTime cannot exceed Long.MAX_VALUE. So once switched, the strategy
     * stays SWITCH.
     */
    private long autoSwitchInterval;// in ms
    private Configuration conf;
    private SwitchLevel switchLevel;
    private ExecuteCounter executeCounter;
    /**
     * Only created at KEY level and null otherwise, which is why close checks it.
     */
    private ExecuteCounter tableCounter;
    /**
     * Gates needKeyInfo; it is set back to true whenever a counter switches back.
     */
    private volatile boolean locateAvaliable = true;
    /**
     * One timestamp shared by every table or key the counter tracks, so a switch on one key
     * restarts the interval for all of them.
     */
    private long switchTime = 0;

    public enum SwitchLevel {
        CONNECTION("CONNECTION"),
        TABLE("TABLE"),
        KEY("KEY");
        private final String value;

        SwitchLevel(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    public enum ExecuteStrategy {
        DEFAULT, SWITCH;
    }

    public AutoSwitch(Configuration conf) {
        this.conf = conf;
        this.autoSwitchEnable = conf.getBoolean("hbase.autoswitch.enable", false);
        // valueOf needs the exact constant name (CONNECTION, TABLE or KEY); any other configured
        // string throws IllegalArgumentException.
        this.switchLevel = SwitchLevel.valueOf(conf.get("hbase.autoswitch.switch.level",
            SwitchLevel.CONNECTION.toString()));
        initExecuteCounter(switchLevel);
        autoSwitchInterval = conf.getLong("autoswitch.interval", Long.MAX_VALUE);
    }

    private void initExecuteCounter(SwitchLevel switchLevel) {
        // Branches on the field, not the parameter, so reset rebuilds counters for whatever level
        // is currently set.
        switch (this.switchLevel) {
            case KEY:
                // KEY level needs both counters: contexts with an action type go to KeyCounter,
                // and the rest fall back to TableCounter.
                this.executeCounter = new KeyCounter(this.conf);
                this.tableCounter = new TableCounter(this.conf);
                break;
            case TABLE:
                this.executeCounter = new TableCounter(this.conf);
                break;
            case CONNECTION:
                this.executeCounter = new ConnectionCounter(this.conf);
                break;
        }
    }


    private <T> ExecuteCounter getExecuteCounter(DualContext<T> dualContext) {
        if (switchLevel == SwitchLevel.KEY) {
            // The six-argument DualContext constructor sets an action type; the three-argument one
            // leaves it null, which routes that context to the table counter.
            if (dualContext.getActionType() != null) {
                return executeCounter;
            } else {
                return tableCounter;
            }
        } else {
            return executeCounter;
        }
    }

    /**
     * add result to switch counter
     *
     * @param dualContext
     * @param <T>
     */
    public <T> void update(DualContext<T> dualContext) {
        if (!autoSwitchEnable) {
            return;
        }
        ExecuteCounter counter = getExecuteCounter(dualContext);
        counter.update(dualContext);
    }

    /**
     * get current executeStrategy
     *
     * @param dualContext
     * @param <T>
     * @return
     */
    public synchronized <T> ExecuteStrategy getExecuteStrategy(DualContext<T> dualContext) {
        // Synchronized so that checking and flipping switch status and switchTime happens
        // atomically between concurrent callers. update is not synchronized and leaves locking to
        // the counter.
        if (!autoSwitchEnable) {
            return ExecuteStrategy.DEFAULT;
        }
        ExecuteCounter counter = getExecuteCounter(dualContext);
        // Under the limit, the counter's current status is reported unchanged. At the limit while
        // not switched, it switches and stamps switchTime. At the limit while switched, it
        // switches back only after the interval. Example: with interval 60000 and a switch at
        // t=1000, a limit hit at t=50000 returns SWITCH, and at t=61001 returns DEFAULT.
        if (!counter.reachLimit(dualContext)) {
            if (counter.isSwitchStatus(dualContext)) {
                return ExecuteStrategy.SWITCH;
            }
            return ExecuteStrategy.DEFAULT;
        } else {
            if (!counter.isSwitchStatus(dualContext)) {
                switchTime = System.currentTimeMillis();
                counter.setSwitchStatus(dualContext, true);
                LOG.debug(
                    TableName.valueOf(dualContext.getTableName()).getNameAsString() + " " +
                        "active error count reach limit, switch to standby");
                return ExecuteStrategy.SWITCH;
            } else {
                if ((System.currentTimeMillis() - switchTime) > autoSwitchInterval) {
                    counter.setSwitchStatus(dualContext, false);
                    LOG.debug(
                        TableName.valueOf(dualContext.getTableName()).getNameAsString() + " " +
                            "old active success count reach limit, switch back to old active");
                    // Switching back re-enables key location, so needKeyInfo can return true again
                    // at KEY level.
                    locateAvaliable = true;
                    return ExecuteStrategy.DEFAULT;
                } else {
                    return ExecuteStrategy.SWITCH;
                }
            }
        }
    }

    /**
     * get autoSwitchEnable
     *
     * @return
     */
    public boolean isAutoSwitchEnable() {
        return autoSwitchEnable;
    }

    /**
     * set autoSwitchEnable
     *
     * @param autoSwitchEnable
     */
    public void setAutoSwitchEnable(boolean autoSwitchEnable) {
        this.autoSwitchEnable = autoSwitchEnable;
    }

    /**
     * get swtich level
     *
     * @return
     */
    public SwitchLevel getSwitchLevel() {
        return switchLevel;
    }

    /**
     * set switch level
     *
     * @param switchLevel
     */
    public void setSwitchLevel(SwitchLevel switchLevel) {
        this.switchLevel = switchLevel;
    }


    /**
     * do we need key info
     *
     * @return
     */
    public boolean needKeyInfo() {
        return locateAvaliable && switchLevel == SwitchLevel.KEY;

    }

    /**
     * reset the switch counter
     */
    public void reset() {
        // Each counter owns a scheduled executor, so the old ones are shut down before new
        // counters replace them; otherwise their refresh tasks would keep running.
        close();
        initExecuteCounter(this.switchLevel);
    }

    /**
     * stop the counters' background refresh
     */
    public void close() {
        executeCounter.close();
        if (tableCounter != null) {
            tableCounter.close();
        }
    }

    /**
     * set locate available
     *
     * @param locateAvaliable
     */
    public void setLocateAvaliable(boolean locateAvaliable) {
        this.locateAvaliable = locateAvaliable;
    }
}
