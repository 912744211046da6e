package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * The filter looks for the given columns in KeyValue. Once there is a match for
 * any one of the columns, the remaining KeyValues in the row are skipped.
 * <p>
 * This filter is used to query for the rows having KeyValue with constraints on
 * one or more of the columns, where the KeyValues on other columns are ignored.
 */
public class WFirstKeyValueMatchingQualifiersFilter extends WFilter {
    /**
     * A byte[] compares by identity. After readFrom this becomes a TreeSet ordered by content, so
     * equal qualifiers collapse into one entry. The constructor stores the given set as it is.
     */
    private Set<byte[]> qualifiers;

    /**
     * Default constructor, filters nothing. Required for RPC
     * deserialization.
     */
    public WFirstKeyValueMatchingQualifiersFilter() {
    }

    public WFirstKeyValueMatchingQualifiersFilter(Set<byte[]> qualifiers) {
        super();
        this.qualifiers = qualifiers;
    }

    /**
     * @return qualifiers
     */
    public Set<byte[]> getQualifiers() {
        return qualifiers;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Requires qualifiers to be non-null. Each array is written with its own length.
        out.writeInt(qualifiers.size());
        for (byte[] qualifier : qualifiers) {
            Bytes.writeByteArray(out, qualifier);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = in.readInt();
        // Duplicate qualifiers in the input leave fewer entries than the count read. A negative
        // count gives an empty set.
        qualifiers = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        for (int i = 0; i < size; i++) {
            qualifiers.add(Bytes.readByteArray(in));
        }
    }

    @Override
    public Type getType() {
        return Type.WFirstKeyValueMatchingQualifiersFilter;
    }

    @Override
    public String toString() {
        if (qualifiers == null) {
            return getClass().getSimpleName() + " null";
        }

        return toString(DEFAULT_MAX_COLS);
    }

    /**
     * A separator goes only between printed entries, so three qualifiers print as "(3/3): [a, b,
     * c]".
     */
    private String toString(int maxQualifiersSize) {
        StringBuilder ret=new StringBuilder();
        int count=0;
        for(byte[] entry:qualifiers) {
            if (count >= maxQualifiersSize) {
                break;
            }
            count++;
            ret.append(Bytes.toStringBinary(entry));
            if (count < qualifiers.size() && count < maxQualifiersSize) {
                ret.append(", ");
            }
        }
        return getClass().getSimpleName() + " ("+ count + "/" + qualifiers.size() + "): ["+ret.toString()+"]";
    }
}
