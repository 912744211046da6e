/*
 * Request to delete what a WScan selects at ROW, FAMILY, COLUMN or VERSION granularity, with an
 * optional row, timestamp and row batch size. writeTo and readFrom carry the scan, delete type,
 * row, timestamp and batch size in one fixed order; the three timeout fields live only on the
 * object and are not part of that serialized form.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.ipc.LindormRawObject;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WBulkDelete extends VersionedObjectWithAttributes implements OpTimeout {

    public WBulkDelete() {}

    public WBulkDelete(WScan wScan) {
        this.wScan = wScan;
    }

    public WBulkDelete(WScan wScan, DeleteType deleteType) {
        this.wScan = wScan;
        this.deleteType = deleteType;
    }

    public enum DeleteType {
        ROW,
        FAMILY,
        COLUMN,
        VERSION
    }

    private WScan wScan;

    /**
     * Rows are deleted whole unless another type is set.
     */
    private DeleteType deleteType = DeleteType.ROW;

    private byte[] row;

    /**
     * Negative means no timestamp was given; hasTimestamp tests this.
     */
    private long timestamp = -1L;

    private int rowBatchSize;

    private int operationTimeout = -1;

    private int glitchTimeout = -1;

    private int rpcTimeout = -1;

    /**
     * Writes the same field as setRow, so the two overwrite each other.
     */
    public void setRouteKey(byte[] routeKey) {
        this.row = routeKey;
    }
    public WScan getScan() {
        return wScan;
    }

    public void setScan(WScan wScan) {
        this.wScan = wScan;
    }

    public DeleteType getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(DeleteType deleteType) {
        this.deleteType = deleteType;
    }

    public byte[] getRow() {
        return row;
    }

    public void setRow(byte[] row) {
        this.row = row;
    }

    public boolean hasTimestamp() {
        return timestamp >= 0L;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRowBatchSize() {
        return rowBatchSize;
    }

    public void setRowBatchSize(int rowBatchSize) {
        this.rowBatchSize = rowBatchSize;
    }

    @Override
    public int getOperationTimeout() {
        return this.operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    @Override
    public int getGlitchTimeout() {
        return this.glitchTimeout;
    }

    @Override
    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }

    @Override
    public int getRpcTimeout() {
        return this.rpcTimeout;
    }

    @Override
    public void setRpcTimeout(int rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The scan is written together with its class; readFrom reads it back passing no class.
        LindormRawObject.writeObject(out, wScan, WScan.class);
        // Stored by enum name, so renaming a constant breaks reading earlier data, and
        // DeleteType.valueOf throws on an unknown name.
        WritableUtils.writeString(out, deleteType.name());
        Bytes.writeByteArray(out, row);
        // Variable-length encodings; the default -1 timestamp is written as a negative value.
        WritableUtils.writeVLong(out, timestamp);
        WritableUtils.writeVInt(out, rowBatchSize);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        wScan = (WScan)LindormRawObject.readObject(in, null);
        // Must read fields in exactly the order writeTo wrote them.
        deleteType = DeleteType.valueOf(WritableUtils.readString(in));
        row = Bytes.readByteArray(in);
        timestamp = WritableUtils.readVLong(in);
        rowBatchSize = WritableUtils.readVInt(in);
    }
}
