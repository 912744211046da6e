/*
 * Describes a table snapshot by its table name, snapshot name, idc, snapshot type and creation
 * time. writeTo writes the parent's versioned attributes first and then these fields in a fixed
 * order, and readFrom reads them back in the same order. equals and hashCode use only the table
 * name, snapshot name and idc. So two descriptors that differ only in type or createdTime are
 * equal.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Describe the descriptor of Lindorm snapshot.
 */
public class LindormSnapshotDescriptor extends VersionedObjectWithAttributes {
    public enum SnapshotType {
        DISABLED,
        FLUSH,
        SKIPFLUSH;

        /**
         * Matches the exact, case-sensitive names. Any other input, including null or "flush",
         * returns FLUSH, so readFrom never fails on an unknown type name.
         */
        public static SnapshotType fromName(String name) {
            if ("FLUSH".equals(name)) {
                return FLUSH;
            }
            if ("DISABLED".equals(name)) {
                return DISABLED;
            }
            if ("SKIPFLUSH".equals(name)) {
                return SKIPFLUSH;
            }

            // Use FLUSH as default.
            return FLUSH;
        }
    }

    private String       tableName;
    private String       snapshotName;
    /**
     * Neither constructor sets this, so it stays 0 until setCreatedTime or readFrom assigns it.
     */
    private long         createdTime;
    private String       idc;
    private SnapshotType type;

    public LindormSnapshotDescriptor() {
    }

    public LindormSnapshotDescriptor(String tableName, String snapshotName, String idc, SnapshotType type) {
        this.tableName = tableName;
        this.snapshotName = snapshotName;
        this.idc = idc;
        this.type = type;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSnapshotName() {
        return this.snapshotName;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    public String getIdc() {
        return this.idc;
    }

    public SnapshotType getType() {
        return this.type;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public String toString() {
        return "[Table: " + tableName + ", " + "snapshot:" + snapshotName + ", idc:" + idc + ",type:" + type
               + ",createdTime:" + createdTime + "]";
    }

    /**
     * Covers the same names and idc that equals compares.
     */
    @Override
    public int hashCode() {
        // Adds each non-null field's hash times 31. Because every field gets the same factor,
        // swapping the table and snapshot names gives the same hash. Fields that equals treats as
        // equal give equal hashes.
        int r = 0;
        r += tableName == null ? 0 : tableName.hashCode() * 31;
        r += snapshotName == null ? 0 : snapshotName.hashCode() * 31;
        r += idc == null ? 0 : idc.hashCode() * 31;
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LindormSnapshotDescriptor)) {
            return false;
        }
        LindormSnapshotDescriptor p = (LindormSnapshotDescriptor) o;
        if (!this.tableName.equals(p.tableName)) {
            return false;
        }
        if (!this.snapshotName.equals(p.snapshotName)) {
            return false;
        }
        // The idc is compared null-safely, so two descriptors with null idc match on this field.
        return idc == null ? p.idc == null : idc.equals(p.idc);
    }

    private void setupAttributes() throws IOException {
    }

    private void initFromAttributes() throws IOException {
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // setupAttributes runs before the parent's attributes are written, and initFromAttributes
        // runs only after every field is read.
        setupAttributes();
        super.writeTo(out);

        // The order here must match readFrom exactly: tableName, snapshotName, idc, createdTime as
        // a variable-length long, then the type name. The type must be set before writing because
        // its name() is written.
        WritableUtils.writeString(out, tableName);
        WritableUtils.writeString(out, snapshotName);
        WritableUtils.writeString(out, idc);
        WritableUtils.writeVLong(out, createdTime);
        WritableUtils.writeString(out, type.name());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        this.tableName = WritableUtils.readString(in);
        this.snapshotName = WritableUtils.readString(in);
        this.idc = WritableUtils.readString(in);
        this.createdTime = WritableUtils.readVLong(in);

        // The type travels as its name and comes back through fromName, so a name this enum lacks
        // is read as FLUSH.
        String type = WritableUtils.readString(in);
        this.type = SnapshotType.fromName(type);

        initFromAttributes();
    }
}
