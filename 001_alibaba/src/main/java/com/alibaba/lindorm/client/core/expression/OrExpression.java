package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.ArrayList;
import java.util.List;

/**
 * Disjunction of its conditions: true when any one of them is true.
 */
public class OrExpression extends ConditionList {

    public OrExpression() {
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        List<T> results = new ArrayList<>(conditions.size());
        for (Expression condition : conditions) {
            visitor.addElement(results, condition.accept(visitor));
        }
        return visitor.visitLeave(this, results);
    }

    /**
     * Stops at the first true member; returns false (undecided) as soon as a member cannot be
     * decided on this tuple.
     */
    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        ImmutableBytesPtr ptr = new ImmutableBytesPtr();
        for (Expression condition : conditions) {
            if (!((Condition) condition).evaluate(tuple, ptr)) {
                return false;
            }
            if (Bytes.equals(ptr.copyBytes(), DataTypeUtils.TRUE_BYTES)) {
                result.set(DataTypeUtils.TRUE_BYTES);
                return true;
            }
        }
        result.set(DataTypeUtils.FALSE_BYTES);
        return true;
    }

    @Override
    protected String joinWord() {
        return "OR";
    }
}
