/*
 * Describes hash partitioning of a search index by a column name and a partition count, serialized
 * after the superclass part as a string and then a variable-length int. equals and hashCode look
 * only at these two fields and do not consult any superclass state.
 */
package com.alibaba.lindorm.client.schema.searchindex;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Hash partitioning of a search index: documents are spread over partitionNum partitions by the
 * hash of one column.
 */
public class SearchHashPartition extends VersionedObjectWithAttributes {
    private String hashColName;
    private int partitionNum;

    /**
     * Used before readFrom, which fills the fields. Until then the column name is null and the
     * count is 0.
     */
    public SearchHashPartition() {
    }

    public SearchHashPartition(String colName, int partitionNum) {
        this.hashColName = colName;
        this.partitionNum = partitionNum;
    }

    public String getHashColName() {
        return hashColName;
    }

    public int getPartitionNum() {
        return partitionNum;
    }

    /**
     * Field order must match readFrom: the superclass part first, then column name and count.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, hashColName);
        WritableUtils.writeVInt(out, partitionNum);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.hashColName = WritableUtils.readString(in);
        this.partitionNum = WritableUtils.readVInt(in);
    }

    @Override
    public String toString() {
        return " SearchHashPartition (" + hashColName + ") with (partitionNum= " + partitionNum + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchHashPartition)) {
            return false;
        }
        SearchHashPartition partition = (SearchHashPartition) obj;
        // A null column name equals only another null name, and partition counts compare by value.
        return (hashColName == null ? partition.hashColName == null : hashColName.equals(partition.hashColName))
                && partitionNum == partition.partitionNum;
    }

    @Override
    public int hashCode() {
        // For example, name "id" with 4 partitions gives 31 * 3355 + 4 = 104009, so objects that
        // are equal share a hash, as equals requires.
        int result = hashColName != null ? hashColName.hashCode() : 0;
        return 31 * result + partitionNum;
    }
}
