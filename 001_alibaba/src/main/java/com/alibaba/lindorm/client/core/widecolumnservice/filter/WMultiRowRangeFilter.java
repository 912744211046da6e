/*
 * Holds a list of row-key ranges for a filter and moves that list to and from a binary stream.
 * Each nested range keeps a start key and a stop key, each with its own inclusive flag, and writes
 * them after its base-class fields. The filter writes the range count and then each range in list
 * order. readFrom rebuilds a fresh list in that same order. toString prints at most five ranges,
 * so log lines stay short however long the list is.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WMultiRowRangeFilter extends WFilter {

    /**
     * Null after the no-arg constructor until readFrom fills it, and writeTo needs it non-null.
     * The list given to the constructor is stored as is, not copied, so later changes by the
     * caller show through.
     */
    private List<WRowRange> rangeList;

    public WMultiRowRangeFilter() {
    }

    public WMultiRowRangeFilter(List<WRowRange> list) {
        this.rangeList = list;
    }

    public List<WRowRange> getRangeList() {
        return rangeList;
    }

    @Override
    public Type getType() {
        return Type.WMultiRowRangeFilter;
    }

    /**
     * WRowRange represents a range in WMultiRowRangeFilter
     */
    public static class WRowRange extends VersionedObjectWithAttributes {
        private byte[] startRow;
        /**
         * The defaults make a range half-open, with the start included and the stop excluded.
         */
        private boolean startRowInclusive = true;
        private byte[] stopRow;
        private boolean stopRowInclusive = false;

        public WRowRange() {
        }

        public WRowRange(String startRow, boolean startRowInclusive, String stopRow, boolean stopRowInclusive) {
            // Null and empty strings both become the shared empty byte array rather than being
            // converted.
            this(startRow != null && !startRow.isEmpty() ? Bytes.toBytes(startRow) : LindormClientConstants.EMPTY_BYTE_ARRAY, startRowInclusive,
                    stopRow != null && !stopRow.isEmpty() ? Bytes.toBytes(stopRow) : LindormClientConstants.EMPTY_BYTE_ARRAY, stopRowInclusive);
        }

        public WRowRange(byte[] startRow, boolean startRowInclusive, byte[] stopRow, boolean stopRowInclusive) {
            // A null key is replaced by the empty byte array, so this constructor never leaves a
            // null key. A non-null array is stored without copying.
            this.startRow = (startRow == null) ? LindormClientConstants.EMPTY_BYTE_ARRAY : startRow;
            this.startRowInclusive = startRowInclusive;
            this.stopRow = (stopRow == null) ? LindormClientConstants.EMPTY_BYTE_ARRAY : stopRow;
            this.stopRowInclusive = stopRowInclusive;
        }

        public byte[] getStartRow() {
            return startRow;
        }

        public boolean isStartRowInclusive() {
            return startRowInclusive;
        }

        public byte[] getStopRow() {
            return stopRow;
        }

        public boolean isStopRowInclusive() {
            return stopRowInclusive;
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            // Base-class fields go first, then the start key, start flag, stop key and stop flag.
            // readFrom reads in exactly this order, so the two methods must change together.
            super.writeTo(out);
            Bytes.writeByteArray(out, startRow);
            out.writeBoolean(startRowInclusive);
            Bytes.writeByteArray(out, stopRow);
            out.writeBoolean(stopRowInclusive);
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            super.readFrom(in);
            startRow = Bytes.readByteArray(in);
            startRowInclusive = in.readBoolean();
            stopRow = Bytes.readByteArray(in);
            stopRowInclusive = in.readBoolean();
        }

        @Override
        public String toString() {
            StringBuilder value = new StringBuilder();
            // The bracket shows whether each end is inclusive: a range from key a, included, to
            // key b, excluded, prints as [a, b).
            value.append((startRowInclusive ? "[" : "(")).append(Bytes.toString(startRow)).append(", ").append(Bytes.toString(stopRow))
                    .append((stopRowInclusive ? "]" : ")"));
            return value.toString();
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The count is a fixed four-byte int, and the ranges follow it in list order.
        out.writeInt(rangeList.size());
        for (WRowRange range : rangeList) {
            range.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = in.readInt();
        // A new list replaces any earlier one, so reading into the same object twice does not
        // append.
        this.rangeList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            WRowRange rowRange = new WRowRange();
            rowRange.readFrom(in);
            rangeList.add(rowRange);
        }
    }

    @Override
    public String toString() {
        if (rangeList == null) {
            return getClass().getSimpleName() + "null";
        }

        // With 7 ranges, the first five are printed and the result ends in "...". With 3 ranges,
        // all three are printed, the header reads 3/3 and no ellipsis is added.
        int maxScanLen = 5;
        int count = 0;
        StringBuilder ret = new StringBuilder();
        for (WRowRange entry : rangeList) {
            // count is incremented before the check and taken back on a break, so it ends at the
            // number of printed ranges.
            if (++count > maxScanLen || count > rangeList.size()) {
                count--;
                break;
            }
            ret.append(entry.toString());
            // No comma follows the last printed range, whether that is the list's end or the fifth
            // entry.
            if (count < rangeList.size() && count < maxScanLen) {
                ret.append(",");
            }
        }
        // When output is cut short, count ends at maxScanLen, so "..." is appended and the
        // header shows 5/n.
        if (count < rangeList.size()) {
            ret.append("...");
        }
        return getClass().getSimpleName() + " (" + count + "/" + rangeList.size() + "): [" + ret.toString() + "]";
    }

}
