/*
 * Holds one row's key, a default timestamp and its cells, grouped into per-family lists kept in
 * insertion order. addColumn builds the lists lazily, and size, getEstimatedSize and
 * toStringWithLimitKVs walk them. writeTo and readFrom carry the row after the superclass's
 * attributes in the same field order. Subclasses such as WIncrement store their data in these
 * lists.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One wide row: its key, a default timestamp and the cells grouped by family. Base of the
 * mutations and the body of a WResult.
 */
public class WRow extends VersionedObjectWithAttributes {
    protected byte[] rowKey = null;
    /**
     * Long.MAX_VALUE is the default when no timestamp is given. Written as a VLong it takes 9
     * bytes: a marker byte plus 8.
     */
    protected long ts = Long.MAX_VALUE;
    // Families are sorted by content, so byte[] keys that are equal find each other.
    protected Map<byte[], List<WColumn>> familyMap = new TreeMap<byte[], List<WColumn>>(Bytes.BYTES_COMPARATOR);

    public WRow() {
    }

    public WRow(byte[] rowKey) {
        this(rowKey, Long.MAX_VALUE);
    }

    public WRow(byte[] rowKey, long ts) {
        this.rowKey = rowKey;
        this.ts = ts;
    }

    /**
     * Copy constructor: the key, timestamp and attributes are shared, the family lists are copied.
     */
    public WRow(WRow rowToCopy) {
        this.rowKey = rowToCopy.rowKey;
        this.ts = rowToCopy.ts;
        // The lists are new but hold the same WColumn objects. Adding to the copy's lists leaves
        // the source alone, while a change to a WColumn is seen by both.
        for (Map.Entry<byte[], List<WColumn>> entry : rowToCopy.familyMap.entrySet()) {
            this.familyMap.put(entry.getKey(), new ArrayList<WColumn>(entry.getValue()));
        }
        // Attribute values are passed on as the same arrays.
        for (Map.Entry<String, byte[]> entry : rowToCopy.getAttributesMap().entrySet()) {
            this.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    public byte[] getRowKey() {
        return rowKey;
    }

    public long getTs() {
        return ts;
    }

    public Map<byte[], List<WColumn>> getFamilyMap() {
        return familyMap;
    }

    /**
     * Returns the live list, or null when the family has no cells.
     */
    public List<WColumn> getColumnList(byte[] family) {
        return familyMap.get(family);
    }

    public void addColumn(byte[] family, WColumn column) {
        // The first call for a family stores its array as the key and makes the list. The column's
        // own family is not checked against that key.
        List<WColumn> list = familyMap.get(family);
        if (list == null) {
            list = new ArrayList<WColumn>();
            familyMap.put(family, list);
        }
        list.add(column);
    }

    public boolean isEmpty() {
        return familyMap.isEmpty();
    }

    /**
     * Counts cells, not families: two families with 3 and 2 cells give 5.
     */
    public int size() {
        int size = 0;
        for (List<WColumn> columns : familyMap.values()) {
            size += columns.size();
        }
        return size;
    }

    public int getEstimatedSize() {
        // A rough byte count made of the row key length, 8 for the timestamp, each family name
        // length, each cell's own estimate and the attributes. A 4-byte key with one family "cf"
        // gives 4 + 8 + 2 = 14 before cells and attributes.
        int size = rowKey == null ? 0 : rowKey.length;
        size += 8;
        for (Map.Entry<byte[], List<WColumn>> entry : familyMap.entrySet()) {
            size += entry.getKey().length;
            for (WColumn column : entry.getValue()) {
                size += column.getEstimatedSize();
            }
        }
        return size + getAttrEstimatedSize();
    }

    /**
     * Layout after the attributes: row key, varint timestamp, varint family count, then per family
     * its name, a varint cell count and the cells. WColumn does not write its family, so it is set
     * again from the family name on reading.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, rowKey);
        WritableUtils.writeVLong(out, ts);
        WritableUtils.writeVInt(out, familyMap.size());
        for (Map.Entry<byte[], List<WColumn>> entry : familyMap.entrySet()) {
            Bytes.writeByteArray(out, entry.getKey());
            List<WColumn> columns = entry.getValue();
            WritableUtils.writeVInt(out, columns.size());
            for (WColumn column : columns) {
                column.writeTo(out);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        rowKey = Bytes.readByteArray(in);
        ts = WritableUtils.readVLong(in);
        int familyCount = WritableUtils.readVInt(in);
        familyMap = new TreeMap<byte[], List<WColumn>>(Bytes.BYTES_COMPARATOR);
        for (int i = 0; i < familyCount; i++) {
            byte[] family = Bytes.readByteArray(in);
            int columnCount = WritableUtils.readVInt(in);
            List<WColumn> columns = new ArrayList<WColumn>(columnCount);
            for (int j = 0; j < columnCount; j++) {
                WColumn column = new WColumn();
                column.readFrom(in);
                // All columns of one family share this single array with the map key.
                column.setFamily(family);
                columns.add(column);
            }
            familyMap.put(family, columns);
        }
    }

    @Override
    public String toString() {
        // Shows at most 10 cells, starting with a 256-character buffer.
        return toStringWithLimitKVs(10, 256);
    }

    /**
     * Prints the row key and at most maxKVToString cells.
     */
    public String toStringWithLimitKVs(int maxKVToString, int capacity) {
        // capacity only sizes the builder at the start; it does not cap the length of the text.
        StringBuilder builder = new StringBuilder(capacity);
        builder.append("row=").append(Bytes.toStringBinary(rowKey));
        builder.append(", columns={");
        int count = 0;
        int total = size();
        boolean first = true;
        outer:
        for (List<WColumn> columns : familyMap.values()) {
            for (WColumn column : columns) {
                // The labeled break leaves both loops once the limit is hit. Cells are taken in
                // family order, then in list order.
                if (count >= maxKVToString) {
                    break outer;
                }
                if (!first) {
                    builder.append(", ");
                }
                first = false;
                builder.append(column.toString());
                count++;
            }
        }
        // Tells how many cells were left out: 12 cells with a limit of 10 end in ", ...(2 more)".
        if (count < total) {
            builder.append(", ...(").append(total - count).append(" more)");
        }
        builder.append("}");
        return builder.toString();
    }
}
