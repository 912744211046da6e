package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An expression that is true or false for a row: comparisons, existence tests, AND/OR lists.
 * Conditions choose the rows of a select, update or delete and guard conditional writes.
 */
public abstract class Condition extends Expression {

    public Condition() {
    }

    /**
     * Decides the condition on the row in the tuple and puts the boolean bytes into result.
     * Returns false, with result unset, when the tuple does not hold what the decision needs.
     * Conditions that only the server decides keep this default, which refuses.
     */
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        throw new LindormException(getClass().getSimpleName() + " can not be evaluated on the client");
    }

    /**
     * Drops any state cached by an earlier evaluation.
     */
    public void reset() {
    }

    /**
     * True when the condition can only be decided on a row holding all its key values.
     */
    public boolean needEvaluateWithAllKV() {
        return false;
    }

    /**
     * The condition in the text form the query parser reads.
     */
    public String toParseableString() {
        return toString();
    }

    /**
     * The column a condition on one column carries last on the wire: a varint 1 and the column,
     * or a varint 0 when it has none.
     */
    protected static void writeColumn(DataOutput out, LColumn column) throws IOException {
        if (column != null) {
            WritableUtils.writeVInt(out, 1);
            column.writeTo(out);
        } else {
            WritableUtils.writeVInt(out, 0);
        }
    }

    protected static LColumn readColumn(DataInput in) throws IOException {
        LColumn column = null;
        if (WritableUtils.readVInt(in) != 0) {
            column = new LColumn();
            column.readFrom(in);
        }
        return column;
    }
}
