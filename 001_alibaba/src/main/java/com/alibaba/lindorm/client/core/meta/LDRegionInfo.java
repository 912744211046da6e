/*
 * Describes one region of a table: its id, names, owning table and the row-key interval it covers,
 * from startKey inclusive up to endKey exclusive. The contains methods test rows and key ranges
 * against that interval, and compareTo sorts regions by table, key range, id and offline state.
 * writeTo and readFrom carry the fields in a fixed order after the base-class attributes. The
 * hash-table flag is kept as a base-class attribute rather than in a field.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LDRegionInfo extends VersionedObjectWithAttributes implements
                                                              Comparable<LDRegionInfo> {

    /**
     * Stays -1 until the constructor, setter or readFrom supplies an id.
     */
    private long                     regionId         = -1;

    private byte[]                   regionName       = Bytes.EMPTY_BYTE_ARRAY;

    private byte[]                   tableName        = null;

    private String                   encodedName      = "";

    /**
     * Derived from encodedName only in readFrom. The constructor and setEncodedName never touch
     * it, so it can stay null.
     */
    private byte[]                   encodedNameAsBytes = null;

    /**
     * Printable form of regionName, filled in by readFrom or setRegionNameStr. toString prints it,
     * so a region built with the constructor prints an empty name.
     */
    private String                   regionNameStr    = "";

    private byte[]                   startKey         = Bytes.EMPTY_BYTE_ARRAY;
    /**
     * An empty endKey means the region has no upper bound: every contains method checks for it,
     * and so does compareTo's last-region rule.
     */
    private byte[]                   endKey           = Bytes.EMPTY_BYTE_ARRAY;

    private final static String      HASH_ATTRIBUTE_KEY = "HASHTABLE";
    private boolean                  offLine          = false;
    private boolean                  split            = false;
    /**
     * Stored rather than computed: hashCode() returns this value as given, so it is -1 unless the
     * constructor, setter or readFrom sets it.
     */
    private int                      hashCode         = -1;
    
    public LDRegionInfo() {

    }

    public LDRegionInfo(long regionId, byte[] regionName, byte[] tableName,
                        boolean isInHashTable, String encodedName, byte[] startKey,
                        byte[] endKey, boolean offLine, boolean split, int hashCode) {
        this.regionId = regionId;
        this.regionName = regionName;
        this.tableName = tableName;
        this.encodedName = encodedName;

        this.startKey = startKey;
        this.endKey = endKey;

        this.offLine = offLine;
        this.split = split;

        this.hashCode = hashCode;
        // Only a true flag is stored. When it is false no attribute is set, and isInHashTable
        // falls back to its default of false.
        if (isInHashTable) {
            setAttribute(HASH_ATTRIBUTE_KEY, Bytes.toBytes(true));
        }
    }

    public boolean isInHashTable() {
        // A missing attribute reads as false through the supplied default.
        byte[] val = getAttribute(HASH_ATTRIBUTE_KEY, Bytes.toBytes(false));
        return Bytes.toBoolean(val);
    }

    /**
     * Does region contain rows for range. Inclusive left end, non-inclusive
     * right end.
     * 
     * @param rangeStartKey
     *            The start key of the range
     * @param rangeEndKey
     *            The end key of the range
     * @return True if the range is within this region.
     */
    public boolean containsRange(byte[] rangeStartKey, byte[] rangeEndKey) {
        // Rejects a range whose start sorts after its end, before any bound check. Unlike
        // containsRegion, an empty rangeEndKey gets no special case here.
        if (Bytes.compareTo(rangeStartKey, rangeEndKey) > 0) {
            throw new IllegalArgumentException("Invalid range: "
                                               + Bytes.toStringBinary(rangeStartKey) + " > "
                                               + Bytes.toStringBinary(rangeEndKey));
        }
        boolean firstKeyInRange = Bytes.compareTo(rangeStartKey, startKey) >= 0;
        // Example for a region [b, d): the range [b, c] gives true. The range [b, d] gives false,
        // because its end must sort strictly before endKey, unless this region's endKey is empty.
        boolean lastKeyInRange = Bytes.compareTo(rangeEndKey, endKey) < 0
                                 || Bytes.equals(endKey, Bytes.EMPTY_BYTE_ARRAY);
        return firstKeyInRange && lastKeyInRange;
    }

    /**
     * Return true if the given region range is fully contained within this
     * region.
     * 
     * @param regionStartKey
     *            The start key of the region
     * @param regionEndKey
     *            The end key of the region
     * @return True if the region is fully within this region.
     */
    public boolean containsRegion(byte[] regionStartKey, byte[] regionEndKey) {
        // An empty regionEndKey marks the given region as open-ended, so the order check is
        // skipped for it.
        if (!Bytes.equals(regionEndKey, Bytes.EMPTY_BYTE_ARRAY)
            && Bytes.compareTo(regionStartKey, regionEndKey) > 0) {
            throw new IllegalArgumentException("Invalid range: "
                                               + Bytes.toStringBinary(regionStartKey) + " > "
                                               + Bytes.toStringBinary(regionEndKey));
        }
        boolean firstKeyInRange = Bytes.compareTo(regionStartKey, startKey) >= 0;
        boolean lastKeyInRange = false;
        // The given end may equal this end (<= rather than <). An open-ended given region fits
        // only when this region is also open-ended. Example: this [b, d) contains [b, d) but not
        // [c, empty).
        lastKeyInRange = (Bytes.compareTo(regionEndKey, endKey) <= 0 && !Bytes.equals(regionEndKey,
            Bytes.EMPTY_BYTE_ARRAY))
                         || Bytes.equals(endKey, Bytes.EMPTY_BYTE_ARRAY);
        return firstKeyInRange && lastKeyInRange;
    }

    /**
     * Return true if the given row falls in this region.
     */
    public boolean containsRow(byte[] row) {
        // Example for region [b, d): row c is inside and row d is not. With an empty endKey, every
        // row at or after b is inside.
        return Bytes.compareTo(row, startKey) >= 0
               && (Bytes.compareTo(row, endKey) < 0 || Bytes.equals(endKey, Bytes.EMPTY_BYTE_ARRAY));
    }

    @Override
    public String toString() {
        return "{NAME => '" + regionNameStr + "', STARTKEY => '"
               + Bytes.toStringBinary(startKey) + "', ENDKEY => '"
               + Bytes.toStringBinary(endKey) + "', ENCODED => " + getEncodedName() + ","
               + (isOffLine() ? " OFFLINE => true," : "") + (isSplit() ? " SPLIT => true," : "")
               + "}";
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public int compareTo(LDRegionInfo o) {
        // A null region sorts before any region.
        if (o == null) {
            return 1;
        }
        int result = Bytes.compareTo(this.tableName, o.tableName);
        if (result != 0) {
            return result;
        }
        result = Bytes.compareTo(this.startKey, o.startKey);
        if (result != 0) {
            return result;
        }

        result = Bytes.compareTo(this.endKey, o.endKey);
        if (result != 0) {
            // When end keys differ, a region with a non-empty start and an empty end is the last
            // of its table and sorts after the other, whatever the raw byte comparison says.
            // Example: both start at m, this ends empty, o ends at t, so 1 is returned.
            if (this.getStartKey().length != 0 && this.getEndKey().length == 0)
                return 1; // this is last region
            if (o.getStartKey().length != 0 && o.getEndKey().length == 0) return -1; // o is last
                                                                                     // region
            return result;
        }

        // Same table and key range: the higher region id sorts later.
        if (this.regionId > o.regionId) {
            return 1;
        } else if (this.regionId < o.regionId) {
            return -1;
        }
        // The final tie-break is offline state: an offline region sorts before an online one.
        if (this.offLine == o.offLine) {
            return 0;
        }
        if (this.offLine) {
            return -1;
        }
        return 1;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The field order here must match readFrom exactly, with the base-class part first.
        super.writeTo(out);
        out.writeLong(regionId);
        Bytes.writeByteArray(out, regionName);
        Bytes.writeByteArray(out, tableName);
        out.writeUTF(encodedName);
        Bytes.writeByteArray(out, startKey);
        Bytes.writeByteArray(out, endKey);
        out.writeBoolean(offLine);
        out.writeBoolean(split);
        out.writeInt(hashCode);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.regionId = in.readLong();
        this.regionName = Bytes.readByteArray(in);
        // The derived string and byte forms are rebuilt from the values just read, so they agree
        // after deserialization.
        this.regionNameStr = Bytes.toStringBinary(this.regionName);
        this.tableName = Bytes.readByteArray(in);
        this.encodedName = in.readUTF();
        this.encodedNameAsBytes = Bytes.toBytes(encodedName);
        this.startKey = Bytes.readByteArray(in);
        this.endKey = Bytes.readByteArray(in);
        this.offLine = in.readBoolean();
        this.split = in.readBoolean();
        this.hashCode = in.readInt();
    }

    public long getRegionId() {
        return regionId;
    }

    public void setRegionId(long regionId) {
        this.regionId = regionId;
    }

    public byte[] getRegionName() {
        return regionName;
    }

    public void setRegionName(byte[] regionName) {
        this.regionName = regionName;
    }

    public byte[] getTableName() {
        return tableName;
    }

    public void setTableName(byte[] tableName) {
        this.tableName = tableName;
    }

    public String getEncodedName() {
        return encodedName;
    }

    public void setEncodedName(String encodedName) {
        this.encodedName = encodedName;
    }

    public byte[] getEncodedNameAsBytes() {
        return encodedNameAsBytes;
    }

    public void setEncodedNameAsBytes(byte[] encodedNameAsBytes) {
        this.encodedNameAsBytes = encodedNameAsBytes;
    }

    public String getRegionNameStr() {
        return regionNameStr;
    }

    public void setRegionNameStr(String regionNameStr) {
        this.regionNameStr = regionNameStr;
    }

    public byte[] getStartKey() {
        return startKey;
    }

    public void setStartKey(byte[] startKey) {
        this.startKey = startKey;
    }

    public byte[] getEndKey() {
        return endKey;
    }

    public void setEndKey(byte[] endKey) {
        this.endKey = endKey;
    }

    public boolean isOffLine() {
        return offLine;
    }

    public void setOffLine(boolean offLine) {
        this.offLine = offLine;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public int getHashCode() {
        return hashCode;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }
}
