/*
 * Keeps server settings in insertion order and moves them through WritableUtils. A map that is
 * read back therefore lists the pairs in the order they were sent; for example {a=1} goes out as
 * VInt 1, then "a", then "1".
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server settings as key and value strings, in the order they were put. On the wire: VInt count,
 * then each key and value as strings.
 */
public class ConfigPairs implements LindormObject {
    /**
     * LinkedHashMap keeps the order of the first put; a later put of the same key changes only the
     * value.
     */
    private Map<String, String> pairs = new LinkedHashMap<String, String>();

    public ConfigPairs() {
    }

    public void put(String key, String value) {
        pairs.put(key, value);
    }

    public String get(String key) {
        return pairs.get(key);
    }

    /**
     * Returns the live map, so any change made through it is what writeTo sends.
     */
    public Map<String, String> getPairs() {
        return pairs;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, pairs.size());
        for (Map.Entry<String, String> entry : pairs.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            WritableUtils.writeString(out, entry.getValue());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        int n = WritableUtils.readVInt(in);
        // Reading replaces the whole map, so pairs put before are dropped.
        this.pairs = new LinkedHashMap<String, String>();
        for (int i = 0; i < n; i++) {
            String key = WritableUtils.readString(in);
            // Each value is read right after its key, in the order writeTo wrote them.
            pairs.put(key, WritableUtils.readString(in));
        }
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
