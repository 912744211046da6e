/*
 * Describes an index by a one-byte id, its name, its table and a delete time in milliseconds. The
 * fields are written in the order id, name, table, time, and readFrom reads them back in that same
 * order. equals compares all four fields after a hash short-circuit.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class SilenceIndex extends VersionedObjectWithAttributes {

    /**
     * Kept as a byte; on the wire it is written as a variable-length int and narrowed back with a
     * cast.
     */
    private byte indexID;
    private String indexName;
    private String tableName;
    private long delTime;

    public SilenceIndex() {
    }

    public SilenceIndex(byte indexID, String indexName, String tableName, long delTime) {
        this.indexID = indexID;
        this.indexName = indexName;
        this.tableName = tableName;
        this.delTime = delTime;
    }

    public byte getIndexID() {
        return indexID;
    }

    public String getIndexName() {
        return indexName;
    }

    public long getDelTime() {
        return delTime;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The byte widens to int with its sign, so an id of -1 goes out as -1 and the (byte) cast
        // in readFrom restores -1.
        WritableUtils.writeVInt(out, indexID);
        WritableUtils.writeString(out, indexName);
        WritableUtils.writeString(out, tableName);
        WritableUtils.writeVLong(out, delTime);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        indexID = (byte)WritableUtils.readVInt(in);
        indexName = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
        delTime = WritableUtils.readVLong(in);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SilenceIndex that = (SilenceIndex) o;

        // Unequal hashes prove the objects differ, so the field comparisons below are skipped.
        if (hashCode() != that.hashCode()) {
            return false;
        }

        if (indexID != that.indexID) return false;
        if (delTime != that.delTime) return false;
        if (indexName != null ? !indexName.equals(that.indexName) : that.indexName != null) return false;
        return tableName != null ? tableName.equals(that.tableName) : that.tableName == null;

    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + indexID;
        result = prime * result + ((indexName == null) ? 0 : indexName.hashCode());
        result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
        // Date.hashCode is (int)(t ^ (t >>> 32)), so this mixes both halves of the long time.
        result = prime * result + new Date(delTime).hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[SilenceIndex:, index id:" + indexID +
                ", index name:" + indexName +
                ", table name:" + tableName +
                ", delete time:" + new Date(delTime) +"]");

        return stringBuilder.toString();
    }
}
