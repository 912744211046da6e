package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Conjunction of its conditions: true when every one of them is true.
 */
public class AndExpression extends ConditionList {

    public AndExpression() {
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visitLeave(this, acceptConditions(visitor));
    }

    /**
     * Stops at the first false member; returns false (undecided) as soon as a member cannot be
     * decided on this tuple.
     */
    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        return evaluate(tuple, result, DataTypeUtils.FALSE_BYTES, DataTypeUtils.TRUE_BYTES);
    }

    @Override
    protected String joinWord() {
        return "AND";
    }
}
