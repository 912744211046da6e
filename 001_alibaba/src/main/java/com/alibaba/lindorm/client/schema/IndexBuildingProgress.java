/*
 * Carries the progress of an index build job: a status, done and total sub-job counts, a done row
 * count and an optional error text. writeTo puts the error and row count into the base object's
 * attributes before the base serializer runs, then appends the status id and both counts as
 * variable-length ints. readFrom reads everything back in the same order and then recovers the two
 * attribute values.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IndexBuildingProgress extends VersionedObjectWithAttributes {

    private BuildIndexJobStatus status;
    private int doneSubJobsNum = 0;
    private int totalSubJobsNum = 0;
    private long totalDoneRowCount = 0;
    private String err;

    private static final String ERR_INFO = "ERR_INFO";
    private static final String DONE_ROW_COUNT = "DONE_ROW_COUNT";


    //for writable
    public IndexBuildingProgress() {
    }

    public IndexBuildingProgress(BuildIndexJobStatus status) {
        this.status = status;
    }

    public IndexBuildingProgress(BuildIndexJobStatus status, int doneSubJobs, int totalSubJobs) {
        this.status = status;
        this.doneSubJobsNum = doneSubJobs;
        this.totalSubJobsNum = totalSubJobs;
    }

    public IndexBuildingProgress(BuildIndexJobStatus status, int doneSubJobs, int totalSubJobs, long totalDoneRawsCount) {
        this.status = status;
        this.doneSubJobsNum = doneSubJobs;
        this.totalSubJobsNum = totalSubJobs;
        this.totalDoneRowCount = totalDoneRawsCount;
    }

    public IndexBuildingProgress(BuildIndexJobStatus status, String err) {
        this.status = status;
        this.err = err;
    }

    public BuildIndexJobStatus getStatus() {
        return status;
    }

    /**
     * The pair is ordered done first and total second. For example, 3 of 10 finished gives (3,
     * 10).
     */
    public Pair<Integer, Integer> getSubJobProcess() {
        return new Pair<>(doneSubJobsNum, totalSubJobsNum);
    }

    public String getErrInfo() {
        return err;
    }

    public long getTotalDoneRowCount() {
        return totalDoneRowCount;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Error text is attached only when it is non-empty. For a job without an error, readFrom
        // finds no ERR_INFO attribute and err stays null.
        if (!StringUtils.isNullOrEmpty(err)) {
            setAttribute(ERR_INFO, Bytes.toBytes(err));
        }
        // The row count is always attached, even when it is zero, so a reader always receives it.
        setAttribute(DONE_ROW_COUNT, Bytes.toBytes(totalDoneRowCount));

        // The attributes are set before the base object is written, so they go out with it.
        super.writeTo(out);
        // The order here (status id, total, done) must match readFrom exactly. status must be set
        // before writing, because its id is read here.
        WritableUtils.writeVInt(out, status.getId());
        WritableUtils.writeVInt(out, totalSubJobsNum);
        WritableUtils.writeVInt(out, doneSubJobsNum);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // The base data, including the attributes, is read first, so the attribute lookups below
        // can see what the writer stored.
        super.readFrom(in);
        status = BuildIndexJobStatus.fromId(WritableUtils.readVInt(in));
        totalSubJobsNum = WritableUtils.readVInt(in);
        doneSubJobsNum = WritableUtils.readVInt(in);
        byte[] errBytes = getAttribute(ERR_INFO);
        // When the attribute is absent, err keeps its existing value, which is null for a new
        // object.
        if (errBytes != null) {
            err = Bytes.toString(errBytes);
        }

        byte[] rowCountBytes = getAttribute(DONE_ROW_COUNT);
        // When the attribute is absent, the count keeps its current value, which is 0 for an
        // object built with the no-argument constructor.
        if (rowCountBytes != null) {
            totalDoneRowCount = Bytes.toLong(rowCountBytes);
        }
    }

    @Override
    public String toString() {
        return "BuildIndexJob current status = " + status
                + ", total subJobs number = " + totalSubJobsNum
                + ", already done subJobs number = " + doneSubJobsNum
                + (err == null ? "" : ", err = " + err)
                + ", total done row count = " + totalDoneRowCount;
    }
}
