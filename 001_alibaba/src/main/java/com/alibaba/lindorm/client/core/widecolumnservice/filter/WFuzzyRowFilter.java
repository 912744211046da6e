/*
 * Holds a list of fuzzy key pairs and serializes them as a VInt pair count followed by each pair's
 * key bytes and meta bytes as length-prefixed arrays, read back in the same order. toString lists
 * at most DEFAULT_MAX_COLS pairs.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filters rows by fuzzy keys. Each entry pairs the key bytes with the
 * meta bytes that mark which positions are fixed and which may be anything.
 */
public class WFuzzyRowFilter extends WFilter {
    /**
     * In each Pair the key bytes come first and the meta bytes second; the constructor stores the
     * given list itself, not a copy.
     */
    private List<Pair<byte[], byte[]>> fuzzyKeysData;

    public WFuzzyRowFilter() {
    }

    public WFuzzyRowFilter(List<Pair<byte[], byte[]>> fuzzyKeysData) {
        this.fuzzyKeysData = fuzzyKeysData;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);

        WritableUtils.writeVInt(out, fuzzyKeysData.size());
        for (Pair<byte[], byte[]> fuzzyData : fuzzyKeysData) {
            Bytes.writeByteArray(out, fuzzyData.getFirst());
            Bytes.writeByteArray(out, fuzzyData.getSecond());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // The count is a VInt, matching how writeTo wrote the size.
        int count = WritableUtils.readVInt(in);
        // A negative count would leave the loop unrun and quietly give an empty list, so it is
        // rejected as corrupt input instead.
        if (count < 0) {
            throw new IOException("Invalid fuzzy key count " + count);
        }
        // A fresh list is built on each read, so pairs from any earlier state are dropped.
        this.fuzzyKeysData = new ArrayList<Pair<byte[], byte[]>>();
        for (int i = 0; i < count; ++i) {
            byte[] keyBytes = Bytes.readByteArray(in);
            byte[] keyMeta = Bytes.readByteArray(in);
            this.fuzzyKeysData.add(new Pair<byte[], byte[]>(keyBytes, keyMeta));
        }
    }

    public List<Pair<byte[], byte[]>> getFuzzyKeysData() {
        return this.fuzzyKeysData;
    }

    @Override
    public WFilter.Type getType() {
        return WFilter.Type.WFuzzyRowFilter;
    }

    @Override
    public String toString() {
        if (fuzzyKeysData == null) {
            return getClass().getSimpleName() + " null";
        }

        return toString(DEFAULT_MAX_COLS);
    }

    private String toString(int maxFuzzyKeyData) {
        int count = 0;
        StringBuilder ret = new StringBuilder();
        for (Pair<byte[], byte[]> entry : fuzzyKeysData) {
            // With 7 pairs and a cap of 5, the sixth step raises count to 6, steps it back to 5
            // and stops, so the header reads 5/7.
            if (++count > maxFuzzyKeyData) {
                count--;
                break;
            }
            ret.append("[" + Bytes.toStringBinary(entry.getFirst()) + "," + Bytes.toStringBinary(entry.getSecond()) + "]");
            // A separator follows only when another pair will be printed: for 3 pairs, commas
            // follow the first and second only.
            if (count < maxFuzzyKeyData && count < fuzzyKeysData.size()) {
                ret.append(",");
            }
        }
        // Marks that pairs were left out, e.g. 5 of 7 shown ends the list with "...", while 3 of 3
        // adds nothing.
        if (count < fuzzyKeysData.size()) {
            ret.append("...");
        }
        return getClass().getSimpleName() + " (" + count + "/" + fuzzyKeysData.size() + "): [" + ret.toString() + "]";
    }
}
