/*
 * Keeps one table's metrics, split by operation type: each type has an OperationMetrics for live
 * counting and a queue of past OperationMetricsSnapshot objects. Recording calls are routed by
 * type. Each snapshot call drains every OperationMetrics, appends the result to that type's queue,
 * prunes entries older than the cutoff and can log a summary. getSnapshotInRange reads the queues
 * for a time window, and buildMetricsLog turns a snapshot into a readable report.
 */
package com.alibaba.lindorm.client.core.metrics;

import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableMetrics {
    private static final Log LOG = LogFactory
            .getLog(TableMetrics.class.getName());
    private String namespace;
    private String table;
    /**
     * Both maps are written only in the constructor and get identical key sets, so every type
     * found in opMetricsMap also has a queue in snapshotMap.
     */
    private Map<OperationType, OperationMetrics> opMetricsMap = new HashMap<OperationType, OperationMetrics>();
    /**
     * Each queue holds snapshots in the order they were taken, oldest first, which the pruning
     * loop relies on.
     */
    private Map<OperationType, ConcurrentLinkedQueue<OperationMetricsSnapshot>> snapshotMap = new HashMap<OperationType, ConcurrentLinkedQueue<OperationMetricsSnapshot>>();

    public TableMetrics(String namespace, String table, List<OperationType> operationTypes) {
        for (OperationType type : operationTypes) {
            OperationMetrics operationMetrics = new OperationMetrics();
            opMetricsMap.put(type, operationMetrics);
            snapshotMap.put(type, new ConcurrentLinkedQueue<OperationMetricsSnapshot>()); 
        }
        this.namespace = namespace;
        this.table = table;
    }

    /**
     * Types not passed to the constructor are ignored without error, here and in onError.
     */
    public void onSuccess(OperationType type, long timeTook, int row) {
        OperationMetrics metrics = opMetricsMap.get(type);
        if (metrics == null) {
            return;
        }
        metrics.onSuccess(timeTook, row);
    }

    public void onError(OperationType type, Throwable t) {
        OperationMetrics metrics = opMetricsMap.get(type);
        if (metrics == null) {
            return;
        }
        metrics.onError(t);
    }

    /**
     * Snapshots whose endTime is before timeToExpire are removed from the head of each queue; when
     * printLog is true, the summaries of all types that produced a snapshot are gathered into one
     * log entry.
     */
    public void snapshot(long now, long timeToExpire, boolean printLog) {
        StringBuilder sb = null;
        if (printLog) {
            sb = new StringBuilder(1024);
            sb.append("Metrics: namespace: ").append(namespace).append(" table: ").append(table).append("\n");
        }
        
        for (Map.Entry<OperationType, OperationMetrics> entry : opMetricsMap.entrySet()) {
            OperationType type = entry.getKey();
            OperationMetrics metrics = entry.getValue();
            OperationMetricsSnapshot snapshot = metrics.snapshot(now);
            ConcurrentLinkedQueue<OperationMetricsSnapshot> snapshots = snapshotMap.get(type);
            // A null snapshot means the interval had no rows and no errors, so nothing is queued
            // or logged for that type.
            if (snapshots != null && snapshot != null) {
                snapshots.add(snapshot);
                if (sb != null) {
                    sb.append("[Operation Type: ").append(type).append("]\n");
                    sb.append(TableMetrics.buildMetricsLog(snapshot));
                }
            }

            // Pruning runs only when a new snapshot was added and stops at the first entry still
            // inside the window; with a cutoff of 400000, entries ending at 350000 and 390000 are
            // removed, while one ending at 410000 stays along with everything after it.
            if (snapshot != null) {
                Iterator<OperationMetricsSnapshot> iter = snapshots.iterator();
                while (iter.hasNext()) {
                    OperationMetricsSnapshot oldSnapshot = iter.next();
                    if (oldSnapshot.getEndTime() >= timeToExpire) {
                        break;
                    }

                    iter.remove();
                }
            }
        }
        
        if (sb != null) {
            LOG.info(sb.toString());
        }
    }

    /**
     * Returns each queued snapshot of the type whose interval overlaps [begin, end], or an empty
     * list for an unknown type. The tests match a snapshot inside the range, containing it,
     * containing begin or containing end; a snapshot from 1000 to 2000 matches begin 1500 and end
     * 3000 through the third test.
     */
    public List<OperationMetricsSnapshot> getSnapshotInRange(OperationType type, long begin, long end) {
        List<OperationMetricsSnapshot> ret = new ArrayList<OperationMetricsSnapshot>();
        ConcurrentLinkedQueue<OperationMetricsSnapshot> snapshots = snapshotMap.get(type);
        if (snapshots == null) {
            return ret;
        }

        Iterator<OperationMetricsSnapshot> iter = snapshots.iterator();
        while (iter.hasNext()) {
            OperationMetricsSnapshot snapshot = iter.next();
            if (snapshot.getStartTime() >= begin && snapshot.getEndTime() < end
                    || begin >= snapshot.getStartTime() && end <= snapshot.getEndTime() // include
                    || begin >= snapshot.getStartTime() && begin <= snapshot.getEndTime()
                    || end >= snapshot.getStartTime() && end <= snapshot.getEndTime()) {
                ret.add(snapshot);
            }
        }
        return ret;
    }
    
    public static String buildMetricsLog(OperationMetricsSnapshot snapshot) {
        return buildMetricsLog(snapshot.getStartTime(), snapshot.getEndTime(), snapshot.getTotalRowCount(),
                snapshot.getSuccessOps(), snapshot.getErrorOps(), snapshot.getSumTime(), snapshot.getMaxTime(), snapshot.getRt0(),
                snapshot.getRt1(), snapshot.getRt5(), snapshot.getRt10(), snapshot.getRt50(), snapshot.getRt100(),
                snapshot.getRt500(), snapshot.getRt1000(), snapshot.getRt1001());
    }

    /**
     * Formats one interval as a multi-line report, or a single fixed line when there were no rows.
     * Integer arithmetic over milliseconds: start 0, end 60000, 1200 rows, 100 successes and
     * sumTime 500 print 60s, 20/s, 12 rows per request and an average of 5ms.
     */
    public static String buildMetricsLog(long startTime, long endTime, long totalRowCount, long successOps,
            long errorOps, long sumTime, long maxTime, long rt0, long rt1, long rt5, long rt10, long rt50,
            long rt100, long rt500, long rt1000, long rt1001) {
        if (totalRowCount > 0) {
            long timeSpend = endTime - startTime;
            StringBuilder sb = new StringBuilder(512);
            sb.append("Time Interval: ").append(timeSpend / 1000).append("s\n");
            sb.append("Total Rows: ").append(totalRowCount).append(" TPS/QPS: ")
                    .append(totalRowCount * 1000 / timeSpend).append("/s\n");
            sb.append("Total Requests: ").append(successOps + errorOps).append(" Success: ")
                    .append(successOps).append(" RowsPerRequest: ").append(totalRowCount / successOps)
                    .append("\n");
            sb.append("AVG RT: ").append(sumTime / successOps).append("ms")
                    .append(" MAX RT: ").append(maxTime).append("ms\n");
            // Each bucket shows its count as a truncated percentage of successful operations, so 1
            // of 3 prints 33%.
            sb.append(" RT <= 0: ").append(rt0 * 100 / successOps).append("% ")
                    .append(rt0).append("/").append(successOps).append("\n");
            sb.append(" RT (0,1]: ").append(rt1 * 100 / successOps).append("% ")
                    .append(rt1).append("/").append(successOps).append("\n");
            sb.append(" RT (1,5]: ").append(rt5 * 100 / successOps).append("% ")
                    .append(rt5).append("/").append(successOps).append("\n");
            sb.append(" RT (5,10]: ").append(rt10 * 100 / successOps).append("% ")
                    .append(rt10).append("/").append(successOps).append("\n");
            sb.append(" RT (10,50]: ").append(rt50 * 100 / successOps).append("% ")
                    .append(rt50).append("/").append(successOps).append("\n");
            sb.append(" RT (50,100]: ").append(rt100 * 100 / successOps).append("% ")
                    .append(rt100).append("/").append(successOps).append("\n");
            sb.append(" RT (100,500]: ").append(rt500 * 100 / successOps).append("% ")
                    .append(rt500).append("/").append(successOps).append("\n");
            sb.append(" RT (500,1000]: ").append(rt1000 * 100 / successOps).append("% ")
                    .append(rt1000).append("/").append(successOps).append("\n");
            sb.append(" RT > 1000: ").append(rt1001 * 100 / successOps).append("% ")
                    .append(rt1001).append("/").append(successOps).append("\n\n");
            return sb.toString();
        } else {
            return "No ops\n";
        }
    }
}
