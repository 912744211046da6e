/*
 * Describes a read of one row and carries it between client and server as bytes. Builder calls
 * fill a family map in which a null column set stands for the whole family. writeTo puts the wire
 * fields after those of the superclass, and readFrom takes them back in the same order, so the two
 * must change together. The copy constructor makes its deep copy by running one through the other,
 * then copies the timeouts and merge flag by hand, since neither is on the wire. WScan extends
 * this class and reuses its nullable-bytes helpers and familiesToString.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Read of one row: the families and columns wanted (a family mapped to null means the whole
 * family), a time range, the number of versions and an optional filter. The timeouts and the
 * hot/cold merge flag stay on the client.
 */
public class WGet extends VersionedObjectWithAttributes implements OpTimeout {
    protected byte[] rowKey = null;
    protected int maxVersions = 1;
    protected boolean cacheBlocks = true;
    protected WFilter filter = null;
    protected WTimeRange timeRange = new WTimeRange();
    /**
     * Keyed through Bytes.BYTES_COMPARATOR, so a TreeMap lookup matches families by that
     * comparator rather than by array identity. The value is the set of wanted qualifiers, or null
     * for every column.
     */
    protected Map<byte[], NavigableSet<byte[]>> familyMap = new TreeMap<byte[], NavigableSet<byte[]>>(
        Bytes.BYTES_COMPARATOR);

    // -1 means the service default applies.
    int operationTimeout = -1;
    int glitchTimeout = -1;
    int rpcTimeout = -1;
    /**
     * Not written by writeTo, so it survives a copy only through the copy constructor.
     */
    private boolean hotColdAutoMerge = false;

    public WGet() {
    }

    public WGet(byte[] rowKey) {
        this.rowKey = rowKey;
    }

    /**
     * Deep copy: the wire fields go through writeTo and readFrom, the client-only fields are copied.
     */
    public WGet(WGet get) throws IOException {
        // readFrom is an overridable call, so for a subclass such as WScan its own readFrom runs
        // here, before the subclass constructor body. copyFrom must come before the lines below
        // because it rewrites only the wire fields.
        copyFrom(get);
        this.operationTimeout = get.operationTimeout;
        this.glitchTimeout = get.glitchTimeout;
        this.rpcTimeout = get.rpcTimeout;
        this.hotColdAutoMerge = get.hotColdAutoMerge;
    }

    /**
     * Round-trips the source through a byte buffer, so the map, qualifier sets and time range of
     * this object are new ones and not the source's.
     */
    protected void copyFrom(WGet source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        source.writeTo(out);
        out.close();
        this.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    public byte[] getRowKey() {
        return rowKey;
    }

    /**
     * Reads every column of the family; replaces any columns asked for in it before.
     */
    public WGet addFamily(byte[] family) {
        // Removing first makes the given array the stored key. A put on an existing key would keep
        // the earlier key array and only reset its column set to null.
        familyMap.remove(family);
        familyMap.put(family, null);
        return this;
    }

    public WGet addColumn(byte[] family, byte[] qualifier) {
        NavigableSet<byte[]> set = familyMap.get(family);
        // A family that is absent, or was previously added whole, gets a new set here, so
        // addColumn after addFamily narrows that family to the listed columns. For example,
        // addFamily(f) then addColumn(f, q) leaves f mapped to [q].
        if (set == null) {
            set = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        }
        // A null qualifier is stored as an empty array, and the comparator-backed set keeps one
        // copy of equal qualifiers.
        if (qualifier == null) {
            qualifier = new byte[0];
        }
        set.add(qualifier);
        familyMap.put(family, set);
        return this;
    }

    /**
     * Returns the live map, so changes made through it alter this request.
     */
    public Map<byte[], NavigableSet<byte[]>> getFamilyMap() {
        return familyMap;
    }

    public boolean hasFamilies() {
        return !familyMap.isEmpty();
    }

    public int numFamilies() {
        return familyMap.size();
    }

    public void setTimeRange(long minStamp, long maxStamp) throws IOException {
        this.timeRange = new WTimeRange(minStamp, maxStamp);
    }

    public void setTimeStamp(long timestamp) throws IOException {
        // Builds the half-open range [timestamp, timestamp + 1), which holds just that timestamp.
        this.timeRange = new WTimeRange(timestamp, timestamp + 1);
    }

    public WTimeRange getTimeRange() {
        return timeRange;
    }

    public void setMaxVersions() {
        // Uses the largest int as the version count to ask for every version.
        this.maxVersions = Integer.MAX_VALUE;
    }

    public void setMaxVersions(int maxVersions) throws IOException {
        // Only this setter checks the value; readFrom takes whatever count the stream holds.
        if (maxVersions <= 0) {
            throw new IOException("maxVersions must be positive");
        }
        this.maxVersions = maxVersions;
    }

    public int getMaxVersions() {
        return maxVersions;
    }

    public void setFilter(WFilter filter) {
        this.filter = filter;
    }

    public WFilter getFilter() {
        return filter;
    }

    public void setCacheBlocks(boolean cacheBlocks) {
        this.cacheBlocks = cacheBlocks;
    }

    public boolean getCacheBlocks() {
        return cacheBlocks;
    }

    public boolean isHotColdAutoMerge() {
        return hotColdAutoMerge;
    }

    public void setHotColdAutoMerge(boolean hotColdAutoMerge) {
        this.hotColdAutoMerge = hotColdAutoMerge;
    }

    @Override
    public int getOperationTimeout() {
        return operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    @Override
    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    @Override
    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }

    @Override
    public int getRpcTimeout() {
        return rpcTimeout;
    }

    @Override
    public void setRpcTimeout(int rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
    }

    /**
     * Layout after the attributes: a presence flag and the row key, max versions, cache-blocks flag,
     * the time range, the filter with its type code, then the family map as a varint count and per
     * family its name and a varint qualifier count, where -1 stands for the whole family.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Field order here must match readFrom exactly, with the superclass's attributes first.
        super.writeTo(out);
        // The row key goes behind a presence flag because a WGet built with the no-argument
        // constructor has none.
        writeNullableBytes(out, rowKey);
        WritableUtils.writeVInt(out, maxVersions);
        out.writeBoolean(cacheBlocks);
        timeRange.writeTo(out);
        WFilter.write(out, filter);
        WritableUtils.writeVInt(out, familyMap.size());
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            Bytes.writeByteArray(out, entry.getKey());
            NavigableSet<byte[]> qualifiers = entry.getValue();
            // A null set, meaning the whole family, is written as count -1, and readFrom turns it
            // back into null. For example, {f1: null, f2: [a, b]} writes 2, then f1 and -1, then
            // f2, 2, a and b.
            if (qualifiers == null) {
                WritableUtils.writeVInt(out, -1);
            } else {
                WritableUtils.writeVInt(out, qualifiers.size());
                for (byte[] qualifier : qualifiers) {
                    Bytes.writeByteArray(out, qualifier);
                }
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // Reads in the same order writeTo writes, starting with the superclass's part.
        super.readFrom(in);
        rowKey = readNullableBytes(in);
        maxVersions = WritableUtils.readVInt(in);
        cacheBlocks = in.readBoolean();
        // A new WTimeRange is filled instead of the current one, so a range obtained earlier
        // through getTimeRange is left unchanged.
        timeRange = new WTimeRange();
        timeRange.readFrom(in);
        filter = WFilter.read(in);
        int familyCount = WritableUtils.readVInt(in);
        // Replaces the map, so families added before reading are dropped rather than merged.
        familyMap = new TreeMap<byte[], NavigableSet<byte[]>>(Bytes.BYTES_COMPARATOR);
        for (int i = 0; i < familyCount; i++) {
            byte[] family = Bytes.readByteArray(in);
            int qualifierCount = WritableUtils.readVInt(in);
            NavigableSet<byte[]> qualifiers = null;
            // Any negative count gives null, the whole family, while a count of 0 gives an empty
            // set.
            if (qualifierCount >= 0) {
                qualifiers = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
                for (int j = 0; j < qualifierCount; j++) {
                    qualifiers.add(Bytes.readByteArray(in));
                }
            }
            familyMap.put(family, qualifiers);
        }
    }

    /**
     * Writes one boolean, then the bytes only when present; readNullableBytes reads the same shape
     * and returns null when the flag is false. WScan uses both for its row keys.
     */
    static void writeNullableBytes(DataOutput out, byte[] bytes) throws IOException {
        out.writeBoolean(bytes != null);
        if (bytes != null) {
            Bytes.writeByteArray(out, bytes);
        }
    }

    static byte[] readNullableBytes(DataInput in) throws IOException {
        return in.readBoolean() ? Bytes.readByteArray(in) : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("row=").append(Bytes.toStringBinary(rowKey));
        sb.append(", families=").append(familiesToString());
        sb.append(", maxVersions=").append(maxVersions);
        sb.append(", timeRange=[").append(timeRange.getMin()).append(",").append(timeRange.getMax()).append(")");
        if (filter != null) {
            sb.append(", filter=").append(filter);
        }
        return sb.toString();
    }

    /**
     * Renders each family as name:ALL when its set is null and as name:[q1,q2] otherwise, for
     * example {f1:ALL, f2:[a,b]}. WScan's toString uses it too.
     */
    protected String familiesToString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(Bytes.toStringBinary(entry.getKey())).append(":");
            if (entry.getValue() == null) {
                sb.append("ALL");
            } else {
                sb.append("[");
                boolean firstQualifier = true;
                for (byte[] qualifier : entry.getValue()) {
                    if (!firstQualifier) {
                        sb.append(",");
                    }
                    firstQualifier = false;
                    sb.append(Bytes.toStringBinary(qualifier));
                }
                sb.append("]");
            }
        }
        return sb.append("}").toString();
    }
}
