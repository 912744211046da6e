/*
 * One clause of a condition in disjunctive normal form: column slots that must all hold (AND).
 * Function rewrites take and return such clauses when they turn conditions on function columns
 * into slots on the columns an index stores.
 */
package com.alibaba.lindorm.client.core.compile;

import java.util.ArrayList;
import java.util.List;

public class ConjunctiveClause {

    private final List<ColumnSlot> columnSlots;

    public ConjunctiveClause() {
        this.columnSlots = new ArrayList<>();
    }

    public ConjunctiveClause(List<ColumnSlot> columnSlots) {
        this.columnSlots = columnSlots;
    }

    public List<ColumnSlot> getColumnSlots() {
        return columnSlots;
    }

    public ConjunctiveClause add(ColumnSlot columnSlot) {
        columnSlots.add(columnSlot);
        return this;
    }

    @Override
    public String toString() {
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
        return obj instanceof ConjunctiveClause && columnSlots.equals(((ConjunctiveClause) obj).columnSlots);
    }

    @Override
    public int hashCode() {
        return columnSlots.hashCode();
    }
}
