/*
 * A comparison of two expressions, e.g. json_extract_long(g, '$.age') > 18; either side may be a
 * function call, an identifier or a literal. On the wire, after the Condition part: op ordinal,
 * then each side as its ExpressionType ordinal and fields (NONE for a missing side).
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Either side may be null: writeSide then writes only NONE_EXPRESSION_ORDINAL and no fields,
 * readSide turns that code back into null, and toString prints the missing side as "null".
 */
public class ComparisonExpressionV3 extends Condition {

    /**
     * Sent as its ordinal, so writer and reader need the same CompareOp constant order.
     */
    private ConditionFactory.CompareOp op;
    private Expression left;
    private Expression right;

    /**
     * Needed by ExpressionType.fromOrdinal, which builds an empty instance by reflection before
     * readFrom fills its fields.
     */
    public ComparisonExpressionV3() {
    }

    public ComparisonExpressionV3(ConditionFactory.CompareOp op, Expression left, Expression right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public ConditionFactory.CompareOp getOp() {
        return op;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public void resetParamValues(List<Object> params) throws LindormException {
        // Binding is passed down to each side that is present; op is not touched.
        if (left != null) {
            left.resetParamValues(params);
        }
        if (right != null) {
            right.resetParamValues(params);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The Condition part goes first, then op, left and right, the same order readFrom reads
        // them in.
        super.writeTo(out);
        WritableUtils.writeVInt(out, op.ordinal());
        writeSide(out, left);
        writeSide(out, right);
    }

    private static void writeSide(DataOutput out, Expression side) throws IOException {
        // getOrdinal throws IllegalRequestException for a class missing from ExpressionType, so
        // such a side fails the write.
        WritableUtils.writeVInt(out, ExpressionType.getOrdinal(side));
        if (side != null) {
            side.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.op = ConditionFactory.CompareOp.values()[WritableUtils.readVInt(in)];
        this.left = readSide(in);
        this.right = readSide(in);
    }

    private static Expression readSide(DataInput in) throws IOException {
        // For a null result nothing more is read for this side, matching writeSide.
        Expression side = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        if (side != null) {
            side.readFrom(in);
        }
        return side;
    }

    @Override
    public String toString() {
        return "(" + left + " " + op + " " + right + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComparisonExpressionV3)) {
            return false;
        }
        ComparisonExpressionV3 other = (ComparisonExpressionV3) o;
        // Compares op and both sides only; the Condition part and the alias take no part in
        // equality.
        return op == other.op && (left == null ? other.left == null : left.equals(other.left))
                && (right == null ? other.right == null : right.equals(other.right));
    }

    @Override
    public int hashCode() {
        int result = op == null ? 0 : op.hashCode();
        result = 31 * result + (left == null ? 0 : left.hashCode());
        return 31 * result + (right == null ? 0 : right.hashCode());
    }
}
