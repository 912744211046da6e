/*
 * Holds an array of column-name prefixes for a filter and writes it as a variable-length count
 * followed by each prefix array. readFrom allocates a new array of the read length and fills it in
 * the same order. toString shows at most five prefixes in a binary-safe form.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WMultipleColumnPrefixFilter extends WFilter {

    private final static int MAX_LOG_PREFIXES = 5;

    private byte[][] prefixes;

    public WMultipleColumnPrefixFilter() {
    }

    public WMultipleColumnPrefixFilter(byte[][] prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // prefixes must be non-null here. The count uses a variable-length int, and readFrom must
        // read it the same way.
        WritableUtils.writeVInt(out, prefixes.length);
        for (byte[] element : prefixes) {
            Bytes.writeByteArray(out, element);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int length = WritableUtils.readVInt(in);
        prefixes = new byte[length][];
        for (int i = 0; i < length; i++) {
            prefixes[i] = Bytes.readByteArray(in);
        }
    }

    public byte[][] getPrefixes() {
        return prefixes;
    }

    @Override
    public Type getType() {
        return Type.WMultipleColumnPrefixFilter;
    }

    @Override
    public String toString() {
        return toString(MAX_LOG_PREFIXES);
    }

    /**
     * With 7 prefixes and maxPrefixes 5, the first five are joined by ", " and the header reads
     * 5/7. With 3 prefixes, all are shown and it reads 3/3. A maxPrefixes of 0 gives an empty list
     * and a header of 0/n.
     */
    protected String toString(int maxPrefixes) {
        StringBuilder prefixes = new StringBuilder();
        int count = 0;
        for (byte[] ba : this.prefixes) {
            if (count >= maxPrefixes) {
                break;
            }
            ++count;
            prefixes.append(Bytes.toStringBinary(ba));
            if (count < this.prefixes.length && count < maxPrefixes) {
                prefixes.append(", ");
            }
        }

        return String.format("%s (%d/%d): [%s]", getClass().getSimpleName(), count, this.prefixes.length, prefixes.toString());
    }

}
