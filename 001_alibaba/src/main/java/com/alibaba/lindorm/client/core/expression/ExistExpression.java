/*
 * Condition asserting that a column exists, identified only by its column key. It prints as
 * (column exist), sends itself to the visitor, and cannot be evaluated against a tuple. Equality
 * and hashing use the column key alone.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.exception.LindormException;

public class ExistExpression extends ExistenceExpression {

    public ExistExpression() {
    }

    public ExistExpression(byte[] column) {
        super(column);
    }

    public ExistExpression(byte[] family, byte[] column) {
        super(family, column);
    }

    @Override
    public String toParseableString() {
        return "(" + columnKey.toString() + " exist)";
    }

    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        // Always throws, whatever the tuple holds.
        throw new LindormException("EXIST expression can not be evaluated");
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public void reset() {

    }

    @Override
    public String toString() {
        return toParseableString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ExistExpression)) {
            return false;
        }
        ExistExpression other = (ExistExpression) obj;
        return this.columnKey.equals(other.columnKey);
    }

    @Override
    public int hashCode() {
        // Hashes only columnKey, which matches what equals compares.
        return this.columnKey.hashCode();
    }
}
