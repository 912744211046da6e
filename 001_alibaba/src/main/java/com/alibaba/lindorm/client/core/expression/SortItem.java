/*
 * One ORDER BY item: the expression to sort by and its direction. On the wire it writes the sort
 * key as its ExpressionType ordinal followed by its fields, then the direction as a boolean.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SortItem {

    private Expression sortKey;
    private boolean ascending = true;

    public SortItem() {
    }

    public SortItem(Expression sortKey, boolean ascending) {
        this.sortKey = sortKey;
        this.ascending = ascending;
    }

    public Expression getSortKey() {
        return sortKey;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, ExpressionType.getOrdinal(sortKey));
        sortKey.writeTo(out);
        out.writeBoolean(ascending);
    }

    public void readFrom(DataInput in) throws IOException {
        this.sortKey = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        sortKey.readFrom(in);
        this.ascending = in.readBoolean();
    }

    @Override
    public String toString() {
        return sortKey + (ascending ? " ASC" : " DESC");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SortItem)) {
            return false;
        }
        SortItem other = (SortItem) o;
        return ascending == other.ascending
                && (sortKey == null ? other.sortKey == null : sortKey.equals(other.sortKey));
    }

    @Override
    public int hashCode() {
        return 31 * (sortKey == null ? 0 : sortKey.hashCode()) + (ascending ? 1 : 0);
    }
}
