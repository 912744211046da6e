package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mutation that writes cells; default timestamp is Long.MAX_VALUE and default lock id is -1.
 */
public class WPut extends WMutation {

    public WPut() {}

    public WPut(byte[] rowKey) {
        this(rowKey, Long.MAX_VALUE, -1L);
    }

    public WPut(byte[] row, long ts, long lockID) {
        super(row, ts, lockID);
    }

    public WPut(byte[] row, long ts) {
        this(row, ts, -1L);
    }

    /**
     * Copy constructor.  Creates a Put operation cloned from the specified Put.
     *
     * @param putToCopy put to copy
     */
    public WPut(WPut putToCopy) {
        super(putToCopy);
    }

    /**
     * Uses the put's own timestamp for the new cell.
     */
    public WPut add(byte[] family, byte[] qualifier, byte[] value) {
        return add(family, qualifier, this.ts, value);
    }

    public WPut add(byte[] family, byte[] qualifier, long ts, byte[] value) {
        WColumn column = new WColumn(family, qualifier, value, ts);
        addColumn(family, column);
        return this;
    }

    public WPut add(WColumn column) {
        byte[] family = column.getFamily();

        addColumn(family, column);

        return this;
    }

    /**
     * Returns true if the specified family contains a column with the specified qualifier.
     */
    public boolean has(byte[] family, byte[] qualifier) {
        return has(family, qualifier, this.ts, new byte[0], true, true);
    }

    /**
     * Returns true if the specified family and qualifier map contains the specified timestamp.
     */
    public boolean has(byte[] family, byte[] qualifier, long ts) {
        return has(family, qualifier, ts, new byte[0], false, true);
    }

    /**
     * Returns true if the specified family and qualifier map contains the specified value.
     */
    public boolean has(byte[] family, byte[] qualifier, byte[] value) {
        return has(family, qualifier, this.ts, value, true, false);
    }

    /**
     * Returns true if the specified family and qualifier map contains the specified value
     * at the specified timestamp.
     */
    public boolean has(byte[] family, byte[] qualifier, long ts, byte[] value) {
        return has(family, qualifier, ts, value, false, false);
    }

    /**
     * ignoreTS and ignoreValue drop those checks; the public overloads pass an unused placeholder
     * for the ignored argument.
     */
    private boolean has(byte[] family, byte[] qualifier, long ts, byte[] value,
                        boolean ignoreTS, boolean ignoreValue) {
        List<WColumn> columns = getColumnList(family);
        if (columns == null || columns.size() == 0) {
            return false;
        }

        for (WColumn column : columns) {
            if (column.isMatchingQualifier(qualifier)
                    && (ignoreTS || column.getTs() == ts)
                    && (ignoreValue || Bytes.equals(column.getValue(), value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns a new list, empty when the family has no cells, never null.
     */
    public List<WColumn> get(byte[] family, byte[] qualifier) {
        List<WColumn> filteredList = new ArrayList<WColumn>();
        List<WColumn> familyList = getColumnList(family);
        if (familyList == null) {
            return filteredList;
        }

        for (WColumn column : familyList) {
            if (column.isMatchingQualifier(qualifier)) {
                filteredList.add(column);
            }
        }

        return filteredList;
    }

    /**
     * @return Calculate what Mutation adds to class heap size.
     */
    public long getEstimateSize() {
        long ret = 0;
        if (rowKey != null) {
            ret += rowKey.length;
        }
        Map<byte[], List<WColumn>> familyMap = getFamilyMap();
        for (Map.Entry<byte[], List<WColumn>> entry : familyMap.entrySet()) {
            // Key
            ret += entry.getKey().length;
            // Value
            for (WColumn column : entry.getValue()) {
                ret += 16;  // overhead per KeyValue object
                if (column.getFamily() != null) {
                    ret += column.getFamily().length;
                }
                if (column.getQualifier() != null) {
                    ret += column.getQualifier().length;
                }
                if (column.getValue() != null) {
                    ret += column.getValue().length;
                }
            }
        }
        return ret;
    }
}
