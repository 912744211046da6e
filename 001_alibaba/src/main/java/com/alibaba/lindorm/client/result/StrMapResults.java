/*
 * Serializes a list of string-to-string rows. writeTo emits the superclass part and a row count,
 * then for each row an entry count followed by its key-value pairs, and readFrom rebuilds the same
 * shape. Rows read back are LinkedHashMaps, so entry order follows the wire order. getResults
 * returns the live field, and readFrom replaces that list with a new one.
 */
package com.alibaba.lindorm.client.result;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of named string values, in the order the server gave them.
 */
public class StrMapResults extends VersionedObjectWithAttributes {

    /**
     * Starts empty, so writeTo on a fresh object sends a row count of zero.
     */
    private List<Map<String, String>> results = new ArrayList<Map<String, String>>();

    public StrMapResults() {
    }

    public List<Map<String, String>> getResults() {
        return results;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, results.size());
        for (Map<String, String> row : results) {
            WritableUtils.writeVInt(out, row.size());
            for (Map.Entry<String, String> entry : row.entrySet()) {
                WritableUtils.writeString(out, entry.getKey());
                WritableUtils.writeString(out, entry.getValue());
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int rows = WritableUtils.readVInt(in);
        this.results = new ArrayList<Map<String, String>>(rows);
        for (int i = 0; i < rows; i++) {
            int size = WritableUtils.readVInt(in);
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int j = 0; j < size; j++) {
                String key = WritableUtils.readString(in);
                // A repeated key within one row keeps the later value, so the rebuilt row may hold
                // fewer entries than the count that was read.
                row.put(key, WritableUtils.readString(in));
            }
            results.add(row);
        }
    }

    @Override
    public String toString() {
        return results.toString();
    }
}
