package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.expression.ExpressionVisitor;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A condition made of a list of sub-expressions, joined by AND or OR in the subclasses. On the
 * wire the list is a varint count followed by each member's type ordinal and body.
 */
public abstract class ConditionList extends Condition {
    protected List<Expression> conditions = new ArrayList<Expression>();

    public ConditionList() {
    }

    public ConditionList add(Expression condition) {
        if (condition == null) {
            throw new IllegalArgumentException("condition must not be null");
        }
        conditions.add(condition);
        return this;
    }

    public List<Expression> getConditions() {
        return conditions;
    }

    public void setConditions(List<Expression> conditions) {
        this.conditions = conditions;
    }

    @Override
    public void resetParamValues(List<Object> params) throws LindormException {
        for (Expression condition : conditions) {
            condition.resetParamValues(params);
        }
    }

    @Override
    public void reset() {
        for (Expression condition : conditions) {
            if (condition instanceof Condition) {
                ((Condition) condition).reset();
            }
        }
    }

    @Override
    public boolean needEvaluateWithAllKV() {
        for (Expression condition : conditions) {
            if (condition instanceof Condition && ((Condition) condition).needEvaluateWithAllKV()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The members' results, each passed to the visitor's addElement, for its visitLeave.
     */
    protected <T> List<T> acceptConditions(ExpressionVisitor<T> visitor) throws LindormException {
        List<T> results = new ArrayList<>(conditions.size());
        for (Expression condition : conditions) {
            visitor.addElement(results, condition.accept(visitor));
        }
        return results;
    }

    /**
     * Stops at the first member whose value is the deciding one (false for AND, true for OR) and
     * sets it as the result; when no member has it, the result is the other value. Returns false
     * (undecided) as soon as a member cannot be decided on this tuple.
     */
    protected boolean evaluate(Tuple tuple, ImmutableBytesPtr result, byte[] deciding, byte[] otherwise)
            throws LindormException {
        ImmutableBytesPtr ptr = new ImmutableBytesPtr();
        for (Expression condition : conditions) {
            if (!((Condition) condition).evaluate(tuple, ptr)) {
                return false;
            }
            if (Bytes.equals(ptr.copyBytes(), deciding)) {
                result.set(deciding);
                return true;
            }
        }
        result.set(otherwise);
        return true;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, conditions.size());
        for (Expression condition : conditions) {
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(condition));
            condition.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        conditions = new ArrayList<Expression>(size);
        for (int i = 0; i < size; i++) {
            Expression condition = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            condition.readFrom(in);
            conditions.add(condition);
        }
    }

    /**
     * The word that joins the members in the text form, e.g. AND.
     */
    protected String joinWord() {
        return ",";
    }

    @Override
    public String toParseableString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sb.append(" ").append(joinWord()).append(" ");
            }
            Expression condition = conditions.get(i);
            sb.append(condition instanceof Condition ? ((Condition) condition).toParseableString()
                                                     : condition.toString());
        }
        return sb.append(")").toString();
    }

    @Override
    public String toString() {
        return toParseableString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return conditions.equals(((ConditionList) obj).conditions);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + conditions.hashCode();
    }
}
