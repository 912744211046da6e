package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Base of the pattern conditions (LIKE, NOT LIKE) on one column. A ColumnSlot keeps them to test
 * single values with match; the compiled form of the pattern is cached until
 * resetCompiledStatus.
 */
public abstract class SimilarityExpression extends Condition {

    protected ColumnKey columnKey;
    protected LColumn   column;

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public LColumn getColumn() {
        return column;
    }

    public void setColumn(LColumn column) {
        this.column = column;
    }

    /**
     * Whether a column value given as its bytes matches.
     */
    public abstract boolean match(byte[] value) throws LindormException;

    /**
     * Whether a column value given as a string matches.
     */
    public abstract boolean match(String value) throws LindormException;

    /**
     * Drops the cached compiled pattern, so the next match compiles it again.
     */
    public abstract void resetCompiledStatus();
}
