/*
 * Helpers of the condition compiler. Key ranges are kept over stored key bytes, so a comparison
 * on a DESC column turns around (transformCompareOp), a range moved to another column is decoded
 * and encoded again (generateNewIntervalAndExclusions), and the routing key of a statement is
 * the start of its key range: the encoded values of the leading key columns fixed by equality,
 * then the lower bound of the next key column when it has one (see SchemaUtils for the layout).
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.compile.ColumnSlot;
import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class CompilerUtils {

    /**
     * Order in which a single query returns its rows; travels as its code.
     */
    public enum QuerySortType {
        // key order
        ASC(0),
        // reverse key order
        DESC(1);

        private final int code;

        QuerySortType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static QuerySortType codeToType(int code) {
            for (QuerySortType t : QuerySortType.values()) {
                if (t.getCode() == code) {
                    return t;
                }
            }
            throw new RuntimeException("Unknown code " + code);
        }
    }

    /**
     * The operator over stored bytes: DESC bytes sort against the values, so ordering operators
     * turn around; the others stay.
     */
    public static CompareOp transformCompareOp(SortOrder sortOrder, CompareOp op) {
        if (sortOrder != SortOrder.DESC) {
            return op;
        }
        switch (op) {
            case LESS:
                return CompareOp.GREATER;
            case LESS_OR_EQUAL:
                return CompareOp.GREATER_OR_EQUAL;
            case GREATER:
                return CompareOp.LESS;
            case GREATER_OR_EQUAL:
                return CompareOp.LESS_OR_EQUAL;
            default:
                return op;
        }
    }

    /**
     * The next key of the same length: the key plus one, carried from the last byte. Null when
     * every byte is 0xFF (no such key).
     */
    public static byte[] nextKey(byte[] key) {
        byte[] next = Bytes.copy(key);
        for (int i = next.length - 1; i >= 0; i--) {
            if (next[i] != (byte) 0xFF) {
                next[i]++;
                return next;
            }
            next[i] = 0;
        }
        return null;
    }

    /**
     * The column holding the grouped non-key fields of a family.
     */
    public static Identifier createGroupColumnIdentifier(byte[] familyName) {
        return new Identifier(new ColumnKey(familyName, Bytes.toBytes(LindormClientConstants.GROUP_HIDDEN_COLUMN_NAME)));
    }

    /**
     * The extract function returning the type, e.g. json_extract_long for LONG.
     */
    public static String getJsonFunctionName(LDataType dataType) {
        return LindormClientConstants.JSON_EXTRACT_FUNCTION_NAME + "_"
               + dataType.getClientType().name().toLowerCase();
    }

    /**
     * An interval and exclusions over oldColumn's bytes, as the same values over newColumn's
     * bytes: each bound is decoded and encoded again, an unbound end stays unbound, and the ends
     * swap when the two columns sort opposite ways.
     */
    public static Pair<Interval, SortedSet<ColumnSlot.Point>> generateNewIntervalAndExclusions(Interval oldInterval,
            SortedSet<ColumnSlot.Point> oldExclusions, LColumn oldColumn, LColumn newColumn) throws LindormException {
        Interval interval;
        if (oldInterval == null || oldInterval.equals(Interval.EMPTY_RANGE)
            || oldInterval.equals(Interval.EVERYTHING_RANGE)) {
            interval = oldInterval;
        } else {
            byte[] lower = oldInterval.isLowerUnbound() ? Interval.UNBOUND
                : reencode(oldInterval.getLower(), oldColumn, newColumn);
            byte[] upper = oldInterval.isUpperUnbound() ? Interval.UNBOUND
                : reencode(oldInterval.getUpper(), oldColumn, newColumn);
            boolean reversed = (oldColumn.getSortOrder() == SortOrder.DESC) != (newColumn.getSortOrder() == SortOrder.DESC);
            if (reversed) {
                interval = Interval.create(upper, oldInterval.isUpperInclusive(), lower, oldInterval.isLowerInclusive());
            } else {
                interval = Interval.create(lower, oldInterval.isLowerInclusive(), upper, oldInterval.isUpperInclusive());
            }
        }
        SortedSet<ColumnSlot.Point> exclusions = null;
        if (oldExclusions != null) {
            exclusions = new TreeSet<ColumnSlot.Point>();
            for (ColumnSlot.Point point : oldExclusions) {
                exclusions.add(new ColumnSlot.Point(reencode(point.getValue(), oldColumn, newColumn)));
            }
        }
        return new Pair<Interval, SortedSet<ColumnSlot.Point>>(interval, exclusions);
    }

    private static byte[] reencode(byte[] value, LColumn oldColumn, LColumn newColumn) throws LindormException {
        Object object = LDataType.toObject(oldColumn, value);
        LDataType actualType = object == null ? null : LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(object.getClass());
        if (actualType == null) {
            actualType = oldColumn.getDataType();
        }
        return LDataType.toBytes(newColumn, object, actualType);
    }

    /**
     * The start key of the rows the condition selects, or null when the condition fixes no
     * leading key column. Only conditions joined by AND narrow the key; an IN narrows it (to its
     * smallest value) only with the IN predicate optimization.
     */
    public static byte[] getRowKeyForRouting(TableMeta meta, Expression where, boolean useInPredicateOptimization)
            throws LindormException {
        if (where == null) {
            return null;
        }
        List<Expression> conditions = new ArrayList<Expression>();
        collectConjuncts(where, conditions);
        List<LColumn> pkColumns = meta.getPkColumns();
        ColumnSlot[] slots = new ColumnSlot[pkColumns.size()];
        for (Expression condition : conditions) {
            ColumnSlot slot = null;
            LColumn column = null;
            if (condition instanceof ComparisonExpression) {
                column = meta.resolveColumnNoThrow(((ComparisonExpression) condition).getColumnKey());
                if (column != null && column.isPrimaryKey()) {
                    slot = ColumnSlot.create(column, (ComparisonExpression) condition);
                }
            } else if (condition instanceof InExpression && useInPredicateOptimization) {
                column = meta.resolveColumnNoThrow(((InExpression) condition).getColumnKey());
                if (column != null && column.isPrimaryKey()) {
                    slot = ColumnSlot.create(column, (InExpression) condition);
                }
            }
            if (slot == null) {
                continue;
            }
            int index = pkColumns.indexOf(column);
            slots[index] = slots[index] == null ? slot : slots[index].intersect(slot);
        }

        ByteArrayOutputStream key = new ByteArrayOutputStream();
        for (int i = 0; i < slots.length; i++) {
            ColumnSlot slot = slots[i];
            if (slot == null || slot.isEmpty() || slot.doesNotExist()) {
                break;
            }
            byte[] part;
            boolean single;
            if (slot.getInPoints() != null) {
                part = slot.getInPoints().first().getValue();
                single = slot.getInPoints().size() == 1;
            } else {
                Interval interval = slot.getInterval();
                if (interval == null || interval.isLowerUnbound()) {
                    break;
                }
                part = interval.getLower();
                single = interval.isSingleValue();
            }
            LColumn column = pkColumns.get(i);
            if (!single && (column.getPkOption() == PrimaryKeyOption.HASHED
                            || DataTypeUtils.isHBaseNumericType(column.getDataType()))) {
                // neither a hashed bound nor the byte hull of a signed range starts the range
                break;
            }
            key.write(part, 0, part.length);
            if (!single) {
                break;
            }
        }
        return key.size() == 0 ? null : key.toByteArray();
    }

    private static void collectConjuncts(Expression expression, List<Expression> conditions) {
        if (expression instanceof AndExpression) {
            for (Expression child : ((AndExpression) expression).getConditions()) {
                collectConjuncts(child, conditions);
            }
        } else {
            conditions.add(expression);
        }
    }
}
