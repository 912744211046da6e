package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * True for a row in which the column has no value. Like ExistExpression it is decided by the
 * server, not evaluated on the client.
 */
public class NotExistExpression extends ExistenceExpression {

    public NotExistExpression() {
    }

    public NotExistExpression(LColumn column) {
        this.columnKey = column.getColumnKey();
    }

    @Override
    public String toParseableString() {
        return "(" + columnKey.toString() + " not exist)";
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return toParseableString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof NotExistExpression)) {
            return false;
        }
        return this.columnKey.equals(((NotExistExpression) obj).columnKey);
    }

    @Override
    public int hashCode() {
        return ~this.columnKey.hashCode();
    }
}
