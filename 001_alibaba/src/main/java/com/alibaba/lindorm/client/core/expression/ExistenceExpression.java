/*
 * Base of the tests whether a column has a value in a row (EXIST, NOT EXIST). On the wire, after
 * the Condition part, it writes the column key.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class ExistenceExpression extends Condition {

    protected ColumnKey columnKey;

    public ExistenceExpression() {
    }

    public ExistenceExpression(byte[] column) {
        this.columnKey = new ColumnKey(column);
    }

    public ExistenceExpression(byte[] family, byte[] column) {
        this.columnKey = new ColumnKey(family, column);
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    /**
     * Whether a column is absent can only be told from a row holding all its key values.
     */
    @Override
    public boolean needEvaluateWithAllKV() {
        return true;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        columnKey.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnKey = new ColumnKey();
        columnKey.readFrom(in);
    }
}
