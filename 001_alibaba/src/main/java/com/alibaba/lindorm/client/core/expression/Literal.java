package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * A constant value of one data type. The type is fixed by the concrete class, so it is not
 * written; each subclass writes its value after the part written by Expression.
 */
public abstract class Literal extends Expression {

    protected LDataType type;

    protected Literal(LDataType type) {
        this.type = type;
    }

    public LDataType getLDataType() {
        return type;
    }

    public abstract Object getValue();

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Object value = getValue();
        Object other = ((Literal) o).getValue();
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        Object value = getValue();
        return value == null ? 0 : value.hashCode();
    }
}
