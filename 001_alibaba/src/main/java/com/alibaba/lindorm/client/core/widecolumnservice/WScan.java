package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Read of a row range [startRowKey, stopRowKey). It carries what a get carries plus the paging
 * state: caching (rows per call), batch (cells per row part), limit and offset in rows, the row to
 * resume from and the server's select context when the server keeps the position.
 */
public class WScan extends WGet {
    // No field initializers: the copy constructor fills the fields through readFrom while the
    // super constructor runs, and initializers would then overwrite them. The defaults are set in
    // the constructor below.
    private byte[] startRowKey;
    private byte[] stopRowKey;
    private int caching;
    private int batch;
    // -1 means no limit.
    private int limit;
    private int offset;
    private boolean reversed;
    private byte[] resumeRow;
    private LQueryResults.SelectContext selectContext;

    public WScan() {
        startRowKey = new byte[0];
        stopRowKey = new byte[0];
        caching = -1;
        batch = -1;
        limit = -1;
    }

    public WScan(byte[] startRowKey) {
        this();
        this.startRowKey = startRowKey;
    }

    public WScan(byte[] startRowKey, byte[] stopRowKey) {
        this();
        this.startRowKey = startRowKey;
        this.stopRowKey = stopRowKey;
    }

    /**
     * Deep copy through writeTo and readFrom; the client-only timeouts and merge flag are copied.
     */
    public WScan(WScan scan) throws IOException {
        super(scan);
    }

    public byte[] getStartRowKey() {
        return startRowKey;
    }

    public WScan setStartRowKey(byte[] startRowKey) {
        this.startRowKey = startRowKey;
        return this;
    }

    public byte[] getStopRowKey() {
        return stopRowKey;
    }

    public WScan setStopRowKey(byte[] stopRowKey) {
        this.stopRowKey = stopRowKey;
        return this;
    }

    public int getCaching() {
        return caching;
    }

    public void setCaching(int caching) {
        this.caching = caching;
    }

    public int getBatch() {
        return batch;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public byte[] getResumeRow() {
        return resumeRow;
    }

    public void setResumeRow(byte[] resumeRow) {
        this.resumeRow = resumeRow;
    }

    public LQueryResults.SelectContext getSelectContext() {
        return selectContext;
    }

    public void setSelectContext(LQueryResults.SelectContext selectContext) {
        this.selectContext = selectContext;
    }

    /**
     * The get fields come first, then the range, caching, batch, limit, offset, the reversed flag,
     * the resume row and the select context, each nullable one behind a presence flag.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        writeNullableBytes(out, startRowKey);
        writeNullableBytes(out, stopRowKey);
        WritableUtils.writeVInt(out, caching);
        WritableUtils.writeVInt(out, batch);
        WritableUtils.writeVInt(out, limit);
        WritableUtils.writeVInt(out, offset);
        out.writeBoolean(reversed);
        writeNullableBytes(out, resumeRow);
        out.writeBoolean(selectContext != null);
        if (selectContext != null) {
            selectContext.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        startRowKey = readNullableBytes(in);
        stopRowKey = readNullableBytes(in);
        caching = WritableUtils.readVInt(in);
        batch = WritableUtils.readVInt(in);
        limit = WritableUtils.readVInt(in);
        offset = WritableUtils.readVInt(in);
        reversed = in.readBoolean();
        resumeRow = readNullableBytes(in);
        if (in.readBoolean()) {
            selectContext = new LQueryResults.SelectContext();
            selectContext.readFrom(in);
        } else {
            selectContext = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("startRow=").append(Bytes.toStringBinary(startRowKey));
        sb.append(", stopRow=").append(Bytes.toStringBinary(stopRowKey));
        sb.append(", families=").append(familiesToString());
        sb.append(", maxVersions=").append(maxVersions);
        sb.append(", caching=").append(caching);
        sb.append(", limit=").append(limit);
        sb.append(", offset=").append(offset);
        if (reversed) {
            sb.append(", reversed");
        }
        if (filter != null) {
            sb.append(", filter=").append(filter);
        }
        return sb.toString();
    }
}
