package com.alibaba.lindorm.lql.ast;

/**
 * A column of the PRIMARY KEY clause with its order (ASC unless DESC is written).
 */
public class ColumnWithSortOrder {
    public enum SortOrder {
        ASC, DESC
    }

    private final Identifier name;
    private final SortOrder sortOrder;

    public ColumnWithSortOrder(Identifier name, SortOrder sortOrder) {
        this.name = name;
        this.sortOrder = sortOrder;
    }

    public Identifier getName() {
        return name;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        return name + " " + sortOrder;
    }
}
