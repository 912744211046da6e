package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * A test whether a column's value is none of a list, e.g. c1 NOT IN (1, 2); written like
 * InExpression.
 */
public class NotInExpression extends InExpression {

    public NotInExpression() {
    }

    public NotInExpression(byte[] familyName, byte[] columnName, List<?> values) throws IllegalDataException {
        super(familyName, columnName, values);
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    protected String op() {
        return "not in";
    }
}
