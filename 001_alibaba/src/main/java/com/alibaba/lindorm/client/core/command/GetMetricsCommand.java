/*
 * Reports client-side metrics for one table over a time window, as text returned in a GETMETRIC
 * result. The window is either the last recordTime milliseconds up to now, or the BEGIN and END
 * timestamps kept as attributes. For each requested operation type, run merges the table's
 * snapshots in that window into one summary built by TableMetrics.buildMetricsLog. writeTo and
 * readFrom carry the namespace, table, recordTime, maxErrorToKeep and operation types in the same
 * order.
 */
package com.alibaba.lindorm.client.core.command;

import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.metrics.OperationMetricsSnapshot;
import com.alibaba.lindorm.client.core.metrics.TableMetrics;
import com.alibaba.lindorm.client.core.metrics.TableMetricsManager;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Command to get metrics.
 *
 */
public class GetMetricsCommand extends Command {
    private static Type type = Type.GETMETRIC;

    /**
     * Attribute keys for the explicit window bounds; the values are longs stored with
     * Bytes.toBytes and read back with Bytes.toLong.
     */
    private static String BEGIN = "BEGIN";

    private static String END = "END";

    String namespace;

    String table;

    /**
     * Window length in milliseconds, counted back from the moment run starts; 0 means the BEGIN
     * and END attributes are used instead.
     */
    int recordTime;

    /**
     * Only written and read back; run does not use it.
     */
    int maxErrorToKeep;

    List<OperationType> operationTypes;

    public GetMetricsCommand() {
    }

    public GetMetricsCommand(String namespace, String table,
            List<OperationType> operationTypes, int recordTime) {
        this.namespace = namespace;
        this.table = table;
        this.operationTypes = operationTypes;
        this.recordTime = recordTime;
    }

    public GetMetricsCommand(String namespace, String table,
            List<OperationType> operationTypes, long begin, long end) {
        this.namespace = namespace;
        this.table = table;
        this.operationTypes = operationTypes;
        this.recordTime = 0;
        // recordTime is set to 0 so that run keeps these bounds instead of replacing them.
        this.setAttribute(BEGIN, Bytes.toBytes(begin));
        this.setAttribute(END, Bytes.toBytes(end));
    }

    public long getTimeBegin() {
        // Without the attribute the bound is 0, which prints as the epoch in the report header.
        if (this.hasAttribute(BEGIN)) {
            return Bytes.toLong(this.getAttribute(BEGIN));
        } else {
            return 0;
        }
    }

    public long getTimeEnd() {
        if (this.hasAttribute(END)) {
            return Bytes.toLong(this.getAttribute(END));
        } else {
            return 0;
        }
    }

    public GetMetricsCommand(String namespace, String table, int recordTime) {
        // Uses TableMetricsManager.RWTYPES as the operation types.
        this(namespace, table, TableMetricsManager.RWTYPES, recordTime);
    }

    public GetMetricsCommand(String namespace, String table, long begin, long end) {
        this(namespace, table, TableMetricsManager.RWTYPES, begin, end);
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getTable() {
        return this.table;
    }

    public int getRecordTime() {
        return this.recordTime;
    }

    public List<OperationType> getOperationTypes() {
        return this.operationTypes;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public CommandResult run(LConnection lConnection) {
        try {
            long startTime = getTimeBegin();
            long endTime = getTimeEnd();
            String result = null;
            // recordTime takes precedence over the attributes; for example, 60000 at now = T gives
            // the window [T - 60000, T].
            if (this.recordTime > 0) {
                endTime = System.currentTimeMillis();
                startTime = endTime - this.recordTime;
            }
            TableMetricsManager tableMetricsManager = lConnection.getTableMetricsManager();
            // A table with no metrics yields a one-line message rather than an error.
            if (tableMetricsManager.hasTableMetrics(this.namespace, this.table)) {
                TableMetrics tableMetrics = tableMetricsManager.getTableMetrics(
                    this.namespace, this.table);
                StringBuilder sb = new StringBuilder(1024);
                sb.append("Namespace: ").append(this.namespace)
                    .append(" Table: ").append(this.table)
                    .append("\n Begin:").append(new Date(startTime))
                    .append(" End:").append(new Date(endTime))
                    .append("\n");
                for (OperationType type : this.operationTypes) {
                    List<OperationMetricsSnapshot> snapshots = tableMetrics
                        .getSnapshotInRange(type, startTime, endTime);
                    // Types with no snapshots in the window get a note and are skipped, so the
                    // aggregation below always has at least one snapshot and start never stays at
                    // Long.MAX_VALUE.
                    if (snapshots == null || snapshots.size() == 0) {
                        sb.append("No ops for operation Type: ").append(type).append("\n");
                        continue;
                    }

                    sb.append("[Operation Type: ").append(type).append("]\n");
                    // Start begins at Long.MAX_VALUE and end at 0, so the first snapshot sets both
                    // and later ones only widen the range; snapshots [100, 200] and [150, 300]
                    // give start 100 and end 300.
                    long start = Long.MAX_VALUE;
                    long end = 0;
                    long totalRowCount = 0;
                    long successOps = 0;
                    long errorOps = 0;
                    long sumTime = 0;
                    long maxTime = 0;
                    long rt0 = 0;
                    long rt1 = 0;
                    long rt5 = 0;
                    long rt10 = 0;
                    long rt50 = 0;
                    long rt100 = 0;
                    long rt500 = 0;
                    long rt1000 = 0;
                    long rt1001 = 0;
                    for (OperationMetricsSnapshot snapshot : snapshots) {
                        if (snapshot.getStartTime() < start) {
                            start = snapshot.getStartTime();
                        }
                        if (snapshot.getEndTime() > end) {
                            end = snapshot.getEndTime();
                        }
                        totalRowCount += snapshot.getTotalRowCount();
                        // Counts and total time are summed across snapshots, while maxTime keeps
                        // the single largest value seen.
                        successOps += snapshot.getSuccessOps();
                        errorOps += snapshot.getErrorOps();
                        sumTime += snapshot.getSumTime();
                        if (snapshot.getMaxTime() > maxTime) {
                            maxTime = snapshot.getMaxTime();
                        }
                        // Each latency bucket count is summed bucket by bucket across the
                        // snapshots.
                        rt0 += snapshot.getRt0();
                        rt1 += snapshot.getRt1();
                        rt5 += snapshot.getRt5();
                        rt10 += snapshot.getRt10();
                        rt50 += snapshot.getRt50();
                        rt100 += snapshot.getRt100();
                        rt500 += snapshot.getRt500();
                        rt1000 += snapshot.getRt1000();
                        rt1001 += snapshot.getRt1001();
                    }

                    sb.append(
                        TableMetrics.buildMetricsLog(start, end, totalRowCount, successOps,
                            errorOps, sumTime, maxTime, rt0, rt1, rt5, rt10, rt50, rt100,
                            rt500, rt1000, rt1001));
                }

                result = sb.toString();
            } else {
                result = "No metrics found for namespace= " + this.namespace
                    + ", table= " + this.table;
            }

            return new CommandResult(result, type, this.commandID);
        } catch (Throwable t) {
            return new CommandResult("Error happend when executing" + t.getMessage(),
                    type, this.commandID);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, this.namespace);
        WritableUtils.writeString(out, this.table);
        WritableUtils.writeVInt(out, this.recordTime);
        WritableUtils.writeVInt(out, this.maxErrorToKeep);
        // operationTypes must be non-null here; each type is written as its toString form.
        WritableUtils.writeVInt(out, this.operationTypes.size());
        for (OperationType type : this.operationTypes) {
            WritableUtils.writeString(out, type.toString());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.namespace = WritableUtils.readString(in);
        this.table = WritableUtils.readString(in);
        this.recordTime = WritableUtils.readVInt(in);
        this.maxErrorToKeep = WritableUtils.readVInt(in);
        this.operationTypes = new ArrayList<OperationType>();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            // Enum.valueOf needs the exact constant name, so only types whose toString returns
            // their name read back; any other string throws IllegalArgumentException.
            OperationType type = Enum.valueOf(OperationType.class,
                WritableUtils.readString(in));
            this.operationTypes.add(type);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("namespace= ").append(this.namespace);
        builder.append(", table= ").append(this.table);
        builder.append(", ops= ").append(this.operationTypes);
        builder.append(", recordTime= ").append(this.recordTime);
        builder.append(", timeBegin= ").append(getTimeBegin());
        builder.append(", timeEnd= ").append(getTimeEnd());
        return builder.toString();
    }
}
