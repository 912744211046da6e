package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.exception.LindormException;

import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.utils.Bytes;

/**
 * Builds conditions: comparisons of a column with a value and AND/OR lists of conditions.
 */
public class ConditionFactory {

    /**
     * Comparison operators of a condition. IS and IS_NOT compare with null. The ordinal travels on
     * the wire.
     */
    public enum CompareOp {
        LESS,
        LESS_OR_EQUAL,
        EQUAL,
        NOT_EQUAL,
        GREATER_OR_EQUAL,
        GREATER,
        IS,
        IS_NOT;

        /**
         * True for the operators that test for null rather than compare with a value.
         */
        public static boolean isNullValueOp(CompareOp op) {
            return op == IS || op == IS_NOT;
        }
    }

    /**
     * What a conditional write expects of the row before it writes. The ordinal travels on the
     * wire.
     */
    public enum RowExistenceCondition {
        // the row may or may not exist
        IGNORE,
        // write only if the row exists
        EXPECT_EXIST,
        // write only if the row does not exist
        EXPECT_NOT_EXIST
    }

    private ConditionFactory() {
    }

    public static ConditionList and() {
        return new AndExpression();
    }

    public static ConditionList and(Condition... conditions) {
        ConditionList list = and();
        for (Condition condition : conditions) {
            list.add(condition);
        }
        return list;
    }

    public static ConditionList or() {
        return new OrExpression();
    }

    public static ConditionList or(Condition... conditions) {
        ConditionList list = or();
        for (Condition condition : conditions) {
            list.add(condition);
        }
        return list;
    }

    /**
     * Compares the column, without family, with the value.
     */
    public static Condition compare(String columnName, CompareOp op, Object value) throws LindormException {
        return compare(null, Bytes.toBytes(columnName), op, value);
    }

    public static Condition compare(String familyName, String columnName, CompareOp op, Object value) throws LindormException {
        return compare(familyName == null ? null : Bytes.toBytes(familyName), Bytes.toBytes(columnName), op,
            value);
    }

    public static Condition compare(byte[] columnName, CompareOp op, Object value) throws LindormException {
        return compare(null, columnName, op, value);
    }

    public static Condition compare(byte[] familyName, byte[] columnName, CompareOp op, Object value) throws LindormException {
        return new ComparisonExpression(familyName, columnName, op, value);
    }
}
