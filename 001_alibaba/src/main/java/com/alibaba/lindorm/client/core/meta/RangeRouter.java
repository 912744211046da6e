/*
 * Resolves a row key to a preferred IDC name in one of two ways: a single fixed IDC that answers
 * every lookup, or a sorted map from range start keys to IDC names. getPriorityIDCOfRow checks the
 * fixed IDC first and otherwise does a floor lookup, so each range covers its start key up to the
 * next start key. writeTo and readFrom must stay in step: base fields, the fixed IDC string, a
 * count, then key and value pairs.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.LindormClientConstants;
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
 * 多IDC情况下的路由缓存。
 *
 */
public class RangeRouter extends VersionedObjectWithAttributes {
    /**
     * When non-null this wins over rangeMap for every key, even if a range map is also present;
     * setPriorityIDC can add it after range-based construction.
     */
    private String            priorityIDC = null; // null means rangeMap should be used
    private TreeMap<byte[], String> rangeMap    = null;

    public RangeRouter() {

    }

    /**
     * 只设定固定的优先级IDC，支持单IDC。
     */
    public RangeRouter(String idc) {
        assert (idc != null);
        priorityIDC = idc;
    }

    /**
     * 设定一个范围的路由。
     */
    public RangeRouter(TreeMap<byte[], String> rangeMap) throws IOException {
        // The first key must be the empty array so that every row key has a floor entry. For
        // example, with keys {"", "m"} the key "abc" still finds the "" entry.
        if (Bytes.compareTo(rangeMap.firstKey(), LindormClientConstants.EMPTY_BYTE_ARRAY) != 0) {
            throw new IOException("Tree map must start with EMPTY_START_ROW");
        }
        // The caller's map is kept by reference, not copied. It must order byte[] keys by content,
        // as Bytes.BYTES_COMPARATOR does, for floorEntry to work.
        this.rangeMap = rangeMap;
    }

    /**
     * 找到给定rowkey的优先级IDC。如果没有的话，返回null
     *
     * @param routeKey rowkey对应的rowkey
     */
    public String getPriorityIDCOfRow(byte[] routeKey) {
        if (priorityIDC != null) {
            return priorityIDC;
        }

        // With no fixed IDC, a null key gets no IDC.
        if (routeKey == null) {
            return null;
        }

        // floorEntry returns the greatest start key not above routeKey. For example, with {"" ->
        // A, "m" -> B}: "k" gives A, while "m" and "z" give B.
        Map.Entry<byte[], String> entry = rangeMap.floorEntry(routeKey);
        if (entry != null) {
            return entry.getValue();
        }
        return null;
    }

    public Map<byte[], String> getRangeMap() {
        return rangeMap;
    }

    public String getPriorityIDC() {
        return priorityIDC;
    }

    public void setPriorityIDC(String idc) {
        priorityIDC = idc;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, priorityIDC);

        if (rangeMap != null) {
            WritableUtils.writeVInt(out, rangeMap.size());
            for (Map.Entry<byte[], String> entry : rangeMap.entrySet()) {
                Bytes.writeByteArray(out, entry.getKey());
                WritableUtils.writeString(out, entry.getValue());
            }
        } else {
            // A missing map and an empty map both go out as size 0. readFrom then leaves rangeMap
            // unset, so an empty map does not survive a round trip.
            WritableUtils.writeVInt(out, 0); // write empty size
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        priorityIDC = WritableUtils.readString(in);

        int size = WritableUtils.readVInt(in);
        if (size > 0) {
            // The map is rebuilt with the content comparator, because byte[] has no natural
            // ordering.
            rangeMap = new TreeMap<byte[], String>(Bytes.BYTES_COMPARATOR);
            for (int i=0;i<size;i++) {
                byte [] key = Bytes.readByteArray(in);
                String value =WritableUtils.readString(in);
                rangeMap.put(key, value);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PriorityIDC=").append(priorityIDC);
        if (rangeMap != null) {
            builder.append(", splits={");
            // Keys come out in sorted order, and each key's range ends at the next key; the last
            // range ends at EMPTY_END_ROW. Keys "" and "m" therefore print as two half-open
            // ranges, [,m) and [m,end), each followed by its IDC.
            List<byte[]> keys = new ArrayList<byte[]>(rangeMap.keySet());
            int size = keys.size();
            for (int i=0;i<size;i++) {
                byte [] b = keys.get(i);
                String begin = Bytes.toStringBinary(b);
                byte [] e = null;                
                if (i+1>=size) {
                    e = LindormClientConstants.EMPTY_END_ROW;
                } else {
                    e=keys.get(i+1);
                }
                String end = Bytes.toStringBinary(e);
                String idc = rangeMap.get(b);             
                builder.append("[").append(begin).append(",").append(end).append(")").append("->").append(idc);
                if (i!=size-1) {
                    builder.append(",");
                }
            }
            builder.append("}");
        }
        return builder.toString();
    }
}
