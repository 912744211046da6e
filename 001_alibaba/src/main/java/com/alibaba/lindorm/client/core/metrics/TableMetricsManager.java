/*
 * Owns the TableMetrics of every table the client touches and drives their periodic snapshots.
 * Operation callbacks create a table's TableMetrics on first use and forward the result. A daemon
 * thread started by the constructor wakes every period milliseconds, or when triggerNow is called,
 * to snapshot all tables and prune old snapshots. Settings are re-read by onConfigChange, and
 * close stops the thread.
 */
package com.alibaba.lindorm.client.core.metrics;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.ConfigObserver;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.meta.TableKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableMetricsManager implements ConfigObserver {
    private static final Log LOG = LogFactory
            .getLog(TableMetricsManager.class.getName());

    /**
     * Operation types tracked for each table; results for other types reach TableMetrics but are
     * not recorded.
     */
    public static final List<OperationType> RWTYPES = Collections
            .unmodifiableList(new ArrayList<OperationType>(Arrays.asList(
                    OperationType.UPSERT, OperationType.SELECT,
                    OperationType.DELETE, OperationType.WPUT,
                    OperationType.WGET, OperationType.WSCAN,
                    OperationType.WINCREMENT, OperationType.WAPPEND,
                    OperationType.WDELETE, OperationType.WEXIST)));

    private boolean metricsEnabled;
    private LindormClientConfig config;
    private long period;
    private long expireTime;
    private boolean printMetrics;
    private boolean closed = false;
    private MetricsBackgroundThread backgroundThread;
    private ConcurrentHashMap<TableKey, TableMetrics> tableMetricsMap = new ConcurrentHashMap<TableKey, TableMetrics>();

    public TableMetricsManager(LindormClientConfig config) {
        onConfigChange(config);

        backgroundThread = new MetricsBackgroundThread();
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Only checks for existing metrics and never creates them, unlike getTableMetrics.
     */
    public boolean hasTableMetrics(String namespace, String table) {
        if (namespace == null || table == null)
            return false;

        TableKey tableKey = new TableKey(namespace, table);
        return tableMetricsMap.containsKey(tableKey);
    }

    public TableMetrics getTableMetrics(String namespace, String table) {
        if (namespace == null || table == null)
            return null;

        TableKey tableKey = new TableKey(namespace, table);
        TableMetrics tableMetrics = tableMetricsMap.get(tableKey);
        // When two threads miss at once, putIfAbsent keeps whichever instance was stored first and
        // the other thread adopts it, so both end up with the single stored entry.
        if (tableMetrics == null) {
            tableMetrics = new TableMetrics(namespace, table, RWTYPES);
            TableMetrics oldTableMetrics = tableMetricsMap.putIfAbsent(
                    tableKey, tableMetrics);
            if (oldTableMetrics != null) {
                tableMetrics = oldTableMetrics;
            }
        }

        return tableMetrics;
    }

    public void onOperationSuccess(String namespace, String table,
            OperationType type, long took, int rowCount) {
        // When metrics are disabled, nothing is recorded and no table entry is created; tables
        // recorded earlier are still snapshotted by the background thread.
        if (!metricsEnabled)
            return;

        TableMetrics tableMetrics = getTableMetrics(namespace, table);
        if (tableMetrics == null)
            return;

        tableMetrics.onSuccess(type, took, rowCount);
    }

    public void onOperationError(String namespace, String table,
            OperationType type, Throwable t) {
        if (!metricsEnabled)
            return;

        TableMetrics tableMetrics = getTableMetrics(namespace, table);
        if (tableMetrics == null)
            return;

        tableMetrics.onError(type, t);
    }

    @Override
    public void onConfigChange(LindormClientConfig config) {
        this.config = config;
        // The background thread reads period and expireTime on every pass, so new values take
        // effect at its next wake-up.
        metricsEnabled = config.getBoolean("lindorm.client.metrics.enabled", true);
        period = config.getLong("lindorm.client.metrics.period", LindormClientConstants.CLIENT_METRICS_PERIOD_DEFAULT);
        printMetrics = config.getBoolean("lindorm.client.metrics.print.enabled", false);
        expireTime = config.getLong("lindorm.client.metrics.expire.time", LindormClientConstants.CLIENT_METRICS_EXPIRE_TIME_DEFAULT);
    }

    /**
     * Setting closed ends the loop after the current pass, and the interrupt breaks a pending wait
     * so the thread exits without sitting out a full period.
     */
    public void close() {
        closed = true;
        if (backgroundThread != null) {
            backgroundThread.interrupt();
        }
    }

    public MetricsBackgroundThread getBackgroundThread() {
        return backgroundThread;
    }

    public class MetricsBackgroundThread extends Thread {
        private Object lock = new Object();

        public MetricsBackgroundThread() {
            setName("MetricsBackgroundThread");
        }

        @Override
        public void run() {
            while (!closed) {
                try {
                    synchronized (lock) {
                        // Waits period milliseconds or until triggerNow notifies; a period of 0
                        // waits until notified. Any wake-up runs a full snapshot pass.
                        lock.wait(period);
                    }

                    long now = System.currentTimeMillis();
                    // Snapshots that ended before this cutoff are pruned; with expireTime 600000
                    // at now 1000000, the cutoff is 400000.
                    long timeToExpire = now - expireTime;
                    for (Map.Entry<TableKey, TableMetrics> entry : tableMetricsMap.entrySet()) {
                        TableMetrics tableMetrics = entry.getValue();
                        tableMetrics.snapshot(now, timeToExpire, printMetrics);
                    }
                } catch (Throwable t) {
                    // Interruption, as sent by close, ends the thread; any other failure is logged
                    // and the loop carries on with the next period.
                    if (t instanceof InterruptedException) {
                        LOG.info("MetricsBackgroundThread exits since InterruptedException");
                        return;
                    }
                    LOG.error("Error happened when snapshot metrics", t);
                }
            }

            LOG.info("MetricsBackgroundThread exits");
        }

        /**
         * Wakes the background thread so a snapshot pass runs now instead of at the end of the
         * period.
         */
        public void triggerNow() {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

    }
}
