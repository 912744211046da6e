/*
 * Inverts LIKE matching for one column. Both match overloads return the opposite of what
 * LikeExpression gives for the same value. The pattern, escape character and serialization stay
 * with the parent, and op swaps in the "not like" word.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.LindormException;

/**
 * A NOT LIKE condition: true for values that do not match the pattern; written like
 * LikeExpression.
 */
public class NotLikeExpression extends LikeExpression {

    public NotLikeExpression() {
    }

    public NotLikeExpression(byte[] familyName, byte[] columnName, String pattern) {
        super(familyName, columnName, pattern);
    }

    public NotLikeExpression(byte[] familyName, byte[] columnName, String pattern, Character escapeCharacter) {
        super(familyName, columnName, pattern, escapeCharacter);
    }

    @Override
    public boolean match(byte[] value) throws LindormException {
        // Negated here, so a value that LikeExpression matches, such as 'abc' against 'a%', yields
        // false.
        return !super.match(value);
    }

    @Override
    public boolean match(String value) throws LindormException {
        return !super.match(value);
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    protected String op() {
        return "not like";
    }
}
