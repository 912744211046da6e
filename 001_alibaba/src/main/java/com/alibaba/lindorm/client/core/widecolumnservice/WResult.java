/*
 * Wraps one WRow returned by a wide-column read and offers lookups over its cells. Two views are
 * derived lazily and cached: a flat list of every column from raw(), and a family to qualifier to
 * timestamp to value tree from getMap(). readFrom replaces the row and clears both caches, so
 * views never mix old and new rows. The quota context travels encoded inside the inherited
 * attribute map.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.quota.ClientQuotaContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class WResult extends VersionedObjectWithAttributes {

    /**
     * To shorten server to client message, reuse attribute map.
     */
    public static final String QUOTACONTEXT = "_quotacontext_";

    /**
     * Most methods dereference this field, so a result built with the no-arg constructor must be
     * filled by readFrom before use.
     */
    private WRow wRow;

    // Don't use a special static empty array. Directly create one list for each empty result.
    private List<WColumn> rawColumns = null;

    // nav map<family, nav map<qualifier, mav map<timestamp, value>>>
    private NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> familyVersionMap = null;

    public WResult() {}

    /**
     * Creates a WResult backed by the given WRow.
     */
    public WResult(WRow row) {
        this.wRow = row;
    }

    public boolean isEmptyResultRow() {
        // True only for a non-empty row key with no families. For example, a 3-byte key with an
        // empty family map gives true, while an empty key gives false whatever the families.
        if (this.wRow.getRowKey().length > 0 && this.wRow.getFamilyMap().size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The row key of the underlying <code>WRow</code> backing the result.
     */
    public byte[] getRowKey() {
        return this.wRow.getRowKey();
    }

    /**
     * Return the array of raw WColumns. Save the list and always return the same one, because
     * the WColumn objects are read only.
     *
     * @return list of raw WColumns; should not return null.
     */
    public List<WColumn> raw() {
        // The list is built once from the family map and then reused, so changes made to the row
        // after the first call do not appear in it.
        if (null != this.rawColumns) {
            return this.rawColumns;
        }

        List<WColumn> columns = new ArrayList<WColumn>();
        for (Map.Entry<byte[], List<WColumn>> entry : this.wRow.getFamilyMap().entrySet()) {
            // Columns are concatenated family by family, in the family map's iteration order.
            columns.addAll(entry.getValue());
        }

        this.rawColumns = columns;
        return rawColumns;
    }

    public List<WColumn> getColumn(byte[] family, byte[] qualifier) {
        List<WColumn> ret = new ArrayList<WColumn>();
        // An absent family gives an empty list, never null.
        List<WColumn> columns = this.wRow.getColumnList(family);
        if (columns == null) {
            return ret;
        }

        for (WColumn column : columns) {
            if (column.isMatchingQualifier(qualifier)) {
                ret.add(column);
            }
        }
        return ret;
    }

    public ClientQuotaContext getClientQuotaContext() {
        byte[] bytes = this.getAttribute(QUOTACONTEXT);

        // Null when the attribute is absent, empty or fails to decode.
        if (bytes != null && bytes.length > 0) {
            ClientQuotaContext clientQuotaContext = new ClientQuotaContext();
            try {
                return (ClientQuotaContext) WritableUtils.getWritable(bytes, clientQuotaContext);
            } catch (Throwable t) {
                // ignore
                return null;
            }
        }
        return null;
    }

    public void setClientQuotaContext(ClientQuotaContext clientQuotaContext) {
        // Null clears the attribute. An encoding failure is ignored and leaves any previous value
        // in place.
        if (clientQuotaContext != null) {
            try {
                byte[] bytes = WritableUtils.getBytes(clientQuotaContext);
                this.setAttribute(QUOTACONTEXT, bytes);
            } catch (Throwable t) {
                //ignore
            }
        } else {
            this.removeAttribute(QUOTACONTEXT);
        }
    }

    public WColumn getColumnLatest(byte[] family, byte[] qualifier) {
        List<WColumn> columns = this.wRow.getColumnList(family);
        if (columns == null) {
            return null;
        }

        // The first matching column in the family list's order is returned, and no timestamps are
        // compared.
        for (WColumn column : columns) {
            if (column.isMatchingQualifier(qualifier)) {
                return column;
            }
        }
        return null;
    }

    /**
     * The returned bytes did NOT give a copy, Please don't change them!
     */
    public byte[] getValue(byte[] family, byte[] qualifier) {
        WColumn column = getColumnLatest(family, qualifier);
        if (column == null) {
            return null;
        }

        return column.getValue();
    }

    public boolean containsColumn(byte[] family, byte[] qualifier) {
        WColumn kv = getColumnLatest(family, qualifier);
        return kv != null;
    }

    public boolean containsQualifier(byte[] qualifier) {
        List<WColumn> columns = raw();
        for (WColumn column : columns) {
            if (column.isMatchingQualifier(qualifier)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        // isEmpty and size both go through raw(), so calling either builds the cached column list.
        List<WColumn> columns = raw();
        if (columns == null || columns.size() == 0) {
            return true;
        }
        return false;
    }

    public int size() {
        List<WColumn> columns = raw();
        if (columns == null) {
            return 0;
        }
        return columns.size();
    }

    List<WColumn> getFamily(byte[] family) {
        return wRow.getFamilyMap().get(family);
    }

    @Override
    public String toString() {
        return wRow.toString();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Attributes come first, then the row, matching the order readFrom consumes.
        wRow.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        wRow = new WRow();
        // The caches are cleared before the new row is read, so views built from a previous row
        // are never returned.
        rawColumns = null;
        familyVersionMap = null;
        wRow.readFrom(in);
    }

    // <family, nav map <qualifier, nav map <ts, value>>>
    public NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> getMap() {
        if (familyVersionMap != null) {
            return familyVersionMap;
        }

        // With no columns this returns null rather than an empty map, and that null is not cached.
        if (isEmpty()) {
            return null;
        }

        // Family and qualifier maps use Bytes.BYTES_COMPARATOR, so byte-array keys match by
        // content rather than by array identity.
        this.familyVersionMap = new TreeMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>(Bytes.BYTES_COMPARATOR);
        for (byte[] family : this.wRow.getFamilyMap().keySet()) {
            NavigableMap<byte[], NavigableMap<Long, byte[]>> columnMap = familyVersionMap.get(family);
            if (columnMap == null) {
                columnMap = new TreeMap<byte[], NavigableMap<Long, byte[]>>(Bytes.BYTES_COMPARATOR);
                familyVersionMap.put(family, columnMap);
            }
            List<WColumn> columns = this.wRow.getFamilyMap().get(family);
            for (WColumn column : columns) {
                byte[] qualifier = column.getQualifier();
                NavigableMap<Long, byte[]> versionMap = columnMap.get(qualifier);
                if (versionMap == null) {
                    // Timestamps sort in descending order, so firstKey is the newest version.
                    // Example: values at ts 5 and 9 iterate as 9 then 5. A second column with the
                    // same qualifier and ts overwrites the first value.
                    versionMap = new TreeMap<Long, byte[]>(new Comparator<Long>() {
                        @Override
                        public int compare(Long l1, Long l2) {
                            return l2.compareTo(l1);
                        }
                    });
                    columnMap.put(qualifier, versionMap);
                }
                byte[] value = column.getValue();
                versionMap.put(column.getTs(), value);
            }
        }
        return familyVersionMap;
    }

    public int getEstimatedSize() {
        // Adds the row's estimate and the attribute estimate. Unlike in WPartialResult, the total
        // is recomputed on every call.
        int size = 0;
        size += wRow.getEstimatedSize();
        size += getAttrEstimatedSize();
        return size;
    }
}
