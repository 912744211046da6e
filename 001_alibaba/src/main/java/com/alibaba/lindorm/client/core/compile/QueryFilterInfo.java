/*
 * The non-key part of one query range: column slots that every row in the range must also
 * satisfy. toString prints them joined by AND; equality compares the slot lists.
 */
package com.alibaba.lindorm.client.core.compile;

import java.util.List;

public class QueryFilterInfo {

    private final List<ColumnSlot> columnSlots;

    public QueryFilterInfo(List<ColumnSlot> columnSlots) {
        this.columnSlots = columnSlots;
    }

    /**
     * May be null, meaning no filter.
     */
    public List<ColumnSlot> getColumnSlots() {
        return columnSlots;
    }

    @Override
    public String toString() {
        if (columnSlots == null) {
            return "()";
        }
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < columnSlots.size(); i++) {
            if (i != 0) {
                builder.append(" AND ");
            }
            builder.append(columnSlots.get(i));
        }
        return builder.append(")").toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueryFilterInfo)) {
            return false;
        }
        QueryFilterInfo other = (QueryFilterInfo) obj;
        return columnSlots == null ? other.columnSlots == null : columnSlots.equals(other.columnSlots);
    }

    @Override
    public int hashCode() {
        return columnSlots == null ? 0 : columnSlots.hashCode();
    }
}
