/*
 * Holds a column name and a string of keys, and serializes them right after the superclass data.
 * It can also rebuild an instance from a byte array. Equality and hashing use only these two
 * strings and accept nulls, so attributes held by the superclass never affect them.
 */
package com.alibaba.lindorm.client.schema.searchindex;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SearchEnumPartition extends VersionedObjectWithAttributes {
    private String enumColName;
    private String enumKeys;

    public SearchEnumPartition() {
    }

    public SearchEnumPartition(String colName) {
        enumColName = colName;
    }

    public String getEnumColName() {
        return enumColName;
    }

    public String getEnumKeys() {
        return enumKeys;
    }

    public void setEnumKeys(String enumKeys) {
        this.enumKeys = enumKeys;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Superclass data is written first, then the column name and then the keys, and readFrom
        // must read them back in this same order.
        super.writeTo(out);
        WritableUtils.writeString(out, enumColName);
        WritableUtils.writeString(out, enumKeys);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.enumColName = WritableUtils.readString(in);
        this.enumKeys = WritableUtils.readString(in);
    }

    /**
     * Starts from an empty instance and lets WritableUtils.getWritable fill it from the bytes;
     * read failures surface as IOException.
     */
    public static SearchEnumPartition bytesToEnumPartition(byte[] bytes) throws IOException {
        SearchEnumPartition ep =new SearchEnumPartition();
        WritableUtils.getWritable(bytes, ep);
        return ep;
    }

    @Override
    public String toString() {
        String str = " SearchEnumPartition (" + enumColName + ") ";
        str += "with (enumKeys= " + enumKeys;
        return str + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(!(obj instanceof SearchEnumPartition))
            return false;

        SearchEnumPartition partition = (SearchEnumPartition)obj;

        return equals(this.enumColName, partition.getEnumColName())
                && equals(this.enumKeys, partition.getEnumKeys());
    }
    /**
     * This null-safe comparison treats two nulls as equal, and a null as unequal to any non-null
     * value.
     */
    private boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public int hashCode() {
        // Matches equals: a null field counts as 0, and the two fields are combined with
        // multiplier 31, so equal partitions share a hash.
        int result = enumColName != null ? enumColName.hashCode() : 0;
        result = 31 * result + (enumKeys != null ? enumKeys.hashCode() : 0);
        return result;
    }
}
