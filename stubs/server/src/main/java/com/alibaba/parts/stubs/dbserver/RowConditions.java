package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV2;
import com.alibaba.lindorm.client.core.expression.ExistExpression;
import com.alibaba.lindorm.client.core.expression.ExistenceExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotInExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.expression.RangeScanExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalDataException;

import java.io.IOException;
import java.util.List;

/**
 * Decides the client's conditions (the expression trees LSelect, LDelete and LUpdate carry) on a
 * decoded row: comparisons, IN / NOT IN, LIKE / NOT LIKE, EXIST / NOT EXIST, row comparisons, row
 * key ranges, AND and OR. Values are compared as values of the column's type: the condition's value
 * is converted to that type first, so an INT literal compares with a LONG column. A null column
 * value satisfies only IS NULL (and NOT EXIST). Other expressions are refused.
 */
final class RowConditions {
    private RowConditions() {
    }

    /**
     * Resolves every column the condition names against the table and converts its values to the
     * columns' types, so that a condition on an unknown column or with a value of the wrong type
     * fails even when no row is read.
     */
    static void check(Expression e, TableRows rows) throws IOException {
        if (e == null) {
            return;
        }
        if (e instanceof ConditionList) {
            for (Expression c : ((ConditionList) e).getConditions()) {
                check(c, rows);
            }
        } else if (e instanceof ComparisonExpressionV2) {
            throw unsupported(e);
        } else if (e instanceof ComparisonExpression) {
            ComparisonExpression c = (ComparisonExpression) e;
            LColumn column = rows.column(c.getColumnKey());
            if (c.getValue() != null && !c.isEncoded()) {
                convert(column, c.getValue(), LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(c.getValue().getClass()));
            }
        } else if (e instanceof InExpression) {
            InExpression in = (InExpression) e;
            LColumn column = rows.column(in.getColumnKey());
            for (Object value : in.getValues()) {
                convert(column, value, in.getLDataType());
            }
        } else if (e instanceof LikeExpression) {
            rows.column(((LikeExpression) e).getColumnKey());
        } else if (e instanceof ExistenceExpression) {
            rows.column(((ExistenceExpression) e).getColumnKey());
        } else if (e instanceof RowComparisonExpression) {
            for (ColumnKey key : ((RowComparisonExpression) e).getColumnKeys()) {
                rows.column(key);
            }
        } else if (!(e instanceof RangeScanExpression)) {
            throw unsupported(e);
        }
    }

    /** whether the row satisfies the condition; a null condition holds for every row */
    static boolean matches(Expression e, TableRows.TableRow row, TableRows rows) throws IOException {
        if (e == null) {
            return true;
        }
        if (e instanceof AndExpression) {
            for (Expression c : ((AndExpression) e).getConditions()) {
                if (!matches(c, row, rows)) {
                    return false;
                }
            }
            return true;
        }
        if (e instanceof OrExpression) {
            for (Expression c : ((OrExpression) e).getConditions()) {
                if (matches(c, row, rows)) {
                    return true;
                }
            }
            return false;
        }
        if (e instanceof ComparisonExpressionV2) {
            throw unsupported(e);
        }
        if (e instanceof ComparisonExpression) {
            return compare((ComparisonExpression) e, row, rows);
        }
        if (e instanceof InExpression) {
            InExpression in = (InExpression) e;
            LColumn column = rows.column(in.getColumnKey());
            Object value = row.value(column);
            if (value == null) {
                return false;
            }
            boolean found = false;
            for (Object candidate : in.getValues()) {
                Object converted = convert(column, candidate, in.getLDataType());
                if (converted != null && compareValues(value, converted) == 0) {
                    found = true;
                    break;
                }
            }
            return in instanceof NotInExpression ? !found : found;
        }
        if (e instanceof LikeExpression) {
            LikeExpression like = (LikeExpression) e;
            Object value = row.value(rows.column(like.getColumnKey()));
            if (value == null) {
                return false;
            }
            // NotLikeExpression's match answers the negation itself
            return value instanceof byte[] ? like.match((byte[]) value) : like.match(String.valueOf(value));
        }
        if (e instanceof ExistenceExpression) {
            ExistenceExpression existence = (ExistenceExpression) e;
            boolean exists = row.value(rows.column(existence.getColumnKey())) != null;
            return existence instanceof ExistExpression ? exists : !exists;
        }
        if (e instanceof RowComparisonExpression) {
            RowComparisonExpression rc = (RowComparisonExpression) e;
            int cmp = 0;
            for (int i = 0; i < rc.getColumnKeys().size() && cmp == 0; i++) {
                LColumn column = rows.column(rc.getColumnKeys().get(i));
                Object value = row.value(column);
                Object other = rc.getValues().get(i);
                Object converted = other == null ? null
                    : convert(column, other, LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(other.getClass()));
                if (value == null || converted == null) {
                    return false;
                }
                cmp = compareValues(value, converted);
            }
            return holds(rc.getOp(), cmp);
        }
        if (e instanceof RangeScanExpression) {
            return ((RangeScanExpression) e).getInterval().contains(row.key);
        }
        throw unsupported(e);
    }

    private static boolean compare(ComparisonExpression c, TableRows.TableRow row, TableRows rows) throws IOException {
        LColumn column = rows.column(c.getColumnKey());
        Object value = row.value(column);
        Object other;
        if (c.getValue() == null) {
            other = null;
        } else if (c.isEncoded()) {
            other = LDataType.toObject(column, (byte[]) c.getValue());
        } else {
            other = convert(column, c.getValue(),
                LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(c.getValue().getClass()));
        }
        if (CompareOp.isNullValueOp(c.getOp()) && other == null) {
            return (c.getOp() == CompareOp.IS) == (value == null);
        }
        if (value == null || other == null) {
            return false;
        }
        return holds(c.getOp(), compareValues(value, other));
    }

    /** a condition's value as a value of the column's type */
    static Object convert(LColumn column, Object value, LDataType actualType) throws IllegalDataException {
        if (value == null || actualType == null) {
            return value;
        }
        return column.getDataType().toObject(value, actualType);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareValues(Object a, Object b) throws IOException {
        if (a instanceof byte[] && b instanceof byte[]) {
            return Bytes.compareTo((byte[]) a, (byte[]) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        throw new DoNotRetryIOException("Can't compare " + a + " of " + a.getClass().getName() + " with " + b
                                        + " of " + b.getClass().getName());
    }

    static boolean holds(CompareOp op, int cmp) {
        switch (op) {
            case EQUAL:
            case IS:
                return cmp == 0;
            case NOT_EQUAL:
            case IS_NOT:
                return cmp != 0;
            case LESS:
                return cmp < 0;
            case LESS_OR_EQUAL:
                return cmp <= 0;
            case GREATER:
                return cmp > 0;
            case GREATER_OR_EQUAL:
                return cmp >= 0;
            default:
                throw new IllegalArgumentException("Unknown compare operation " + op);
        }
    }

    private static DoNotRetryIOException unsupported(Expression e) {
        return new DoNotRetryIOException("Condition " + e + " (" + e.getClass().getSimpleName()
                                          + ") is not supported by the stand-in");
    }

    /** the columns a list of keys names, in its order */
    static void resolveAll(List<ColumnKey> keys, List<LColumn> into, TableRows rows) throws IOException {
        for (ColumnKey key : keys) {
            into.add(rows.column(key));
        }
    }
}
