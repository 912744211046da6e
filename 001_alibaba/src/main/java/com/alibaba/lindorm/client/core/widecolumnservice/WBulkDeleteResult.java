/*
 * Reply to a bulk delete giving how many rows and versions were removed, serialized as two
 * variable-length longs after the parent's fields.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WBulkDeleteResult extends VersionedObjectWithAttributes {

    public WBulkDeleteResult() {}

    public WBulkDeleteResult(long rowsDeleted, long versionsDeleted) {
        this.rowsDeleted = rowsDeleted;
        this.versionsDeleted = versionsDeleted;
    }

    private long rowsDeleted;

    /**
     * -1 means no version count was reported, which hasVersionsDeleted checks; the no-argument
     * constructor keeps this default, while the two-argument one replaces it.
     */
    private long versionsDeleted = -1L;

    public long getRowsDeleted() {
        return rowsDeleted;
    }

    public void setRowsDeleted(long rowsDeleted) {
        this.rowsDeleted = rowsDeleted;
    }

    public boolean hasVersionsDeleted() {
        return versionsDeleted >= 0L;
    }

    public long getVersionsDeleted() {
        return versionsDeleted;
    }

    public void setVersionsDeleted(long versionsDeleted) {
        this.versionsDeleted = versionsDeleted;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVLong(out, rowsDeleted);
        WritableUtils.writeVLong(out, versionsDeleted);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Reads the counts in the order writeTo wrote them, rows first.
        rowsDeleted = WritableUtils.readVLong(in);
        versionsDeleted = WritableUtils.readVLong(in);
    }
}
