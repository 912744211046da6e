package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV2;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV3;
import com.alibaba.lindorm.client.core.expression.ContainsExpression;
import com.alibaba.lindorm.client.core.expression.ContainsKeyExpression;
import com.alibaba.lindorm.client.core.expression.ExistExpression;
import com.alibaba.lindorm.client.core.expression.ExistenceExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.Literal;
import com.alibaba.lindorm.client.core.expression.NotInExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.expression.RangeScanExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LString;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.JsonUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.DataType;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Decides the client's conditions (the expression trees LSelect, LDelete and LUpdate carry) on a
 * decoded row: comparisons, IN / NOT IN, LIKE / NOT LIKE, EXIST / NOT EXIST, row comparisons, row
 * key ranges, AND and OR, a map entry compared with a value (ComparisonExpressionV2), two
 * expressions compared (ComparisonExpressionV3) and CONTAINS KEY / CONTAINS VALUE on a collection
 * column. Values are compared as values of the column's type: the condition's value is converted
 * to that type first, so an INT literal compares with a LONG column. A null column value satisfies
 * only IS NULL (and NOT EXIST).
 *
 * It also computes the value expressions an UPDATE sets and ComparisonExpressionV3 compares (see
 * {@link #evaluate}): literals, column identifiers and function calls, namely
 * json_extract(column, '$.path') with its typed forms json_extract_TYPE (json_extract_long, json_extract_string ..., the names the client's
 * CompilerUtils.getJsonFunctionName makes). Other functions are refused.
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
            ComparisonExpressionV2 c = (ComparisonExpressionV2) e;
            LColumn column = rows.column(c.getColumnKey());
            if (!(column.getDataType() instanceof LCollectionType)) {
                throw new IllegalRequestException("Column " + c.getColumnKey() + " of " + rows.table.fullName()
                                                  + " is not a collection, its entries can't be compared");
            }
        } else if (e instanceof ComparisonExpressionV3) {
            checkValue(((ComparisonExpressionV3) e).getLeft(), rows);
            checkValue(((ComparisonExpressionV3) e).getRight(), rows);
        } else if (e instanceof ContainsExpression) {
            rows.column(((ContainsExpression) e).getColumnKey());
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
            return compareEntry((ComparisonExpressionV2) e, row, rows);
        }
        if (e instanceof ComparisonExpressionV3) {
            ComparisonExpressionV3 c = (ComparisonExpressionV3) e;
            Object left = evaluate(c.getLeft(), row, rows);
            Object right = evaluate(c.getRight(), row, rows);
            if (CompareOp.isNullValueOp(c.getOp())) {
                boolean isNull = left == null || right == null;
                return c.getOp() == CompareOp.IS ? isNull : !isNull;
            }
            if (left == null || right == null) {
                return false;
            }
            return holds(c.getOp(), compareMixed(left, right));
        }
        if (e instanceof ContainsExpression) {
            return contains((ContainsExpression) e, row, rows);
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

    /**
     * a[key] OP value on a map column: the map's entry under key (the whole map when key is null)
     * compared with the value, both of the map's value type; a missing entry satisfies only IS NULL
     */
    private static boolean compareEntry(ComparisonExpressionV2 c, TableRows.TableRow row, TableRows rows)
                                                                                             throws IOException {
        Object value = row.value(rows.column(c.getColumnKey()));
        Object entry = value;
        if (c.getKey() != null) {
            entry = null;
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (e.getKey() != null && equalValues(e.getKey(), c.getKey())) {
                        entry = e.getValue();
                        break;
                    }
                }
            }
        }
        if (CompareOp.isNullValueOp(c.getOp()) && c.getValue() == null) {
            return (c.getOp() == CompareOp.IS) == (entry == null);
        }
        if (entry == null || c.getValue() == null) {
            return false;
        }
        return holds(c.getOp(), compareMixed(entry, c.getValue()));
    }

    /**
     * CONTAINS KEY (every value is a key of the map) or CONTAINS VALUE (every value is an element
     * of the set or list, or a value of the map)
     */
    private static boolean contains(ContainsExpression c, TableRows.TableRow row, TableRows rows) throws IOException {
        Object value = row.value(rows.column(c.getColumnKey()));
        if (value == null) {
            return false;
        }
        Collection<?> elements;
        if (value instanceof Map) {
            elements = c instanceof ContainsKeyExpression ? ((Map<?, ?>) value).keySet() : ((Map<?, ?>) value).values();
        } else if (value instanceof Collection && !(c instanceof ContainsKeyExpression)) {
            elements = (Collection<?>) value;
        } else {
            throw new IllegalRequestException("Column " + c.getColumnKey() + " of " + rows.table.fullName()
                                              + " does not hold a collection for " + c);
        }
        for (Object wanted : c.getValues()) {
            boolean found = false;
            for (Object element : elements) {
                if (wanted == null ? element == null : element != null && equalValues(element, wanted)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean equalValues(Object a, Object b) throws IOException {
        if (a instanceof byte[] || b instanceof byte[]) {
            return a instanceof byte[] && b instanceof byte[] && Bytes.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return compareMixed(a, b) == 0;
        }
        return a.equals(b);
    }

    /** like {@link #compareValues}, but two numbers of different classes compare by value */
    static int compareMixed(Object a, Object b) throws IOException {
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return decimal((Number) a).compareTo(decimal((Number) b));
        }
        return compareValues(a, b);
    }

    private static BigDecimal decimal(Number n) {
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    /**
     * Resolves the columns a value expression reads and checks that its functions are known, so a
     * wrong UPDATE or ComparisonExpressionV3 fails even when no row is read.
     */
    static void checkValue(Expression e, TableRows rows) throws IOException {
        if (e == null || e instanceof Literal) {
            return;
        }
        if (e instanceof Identifier) {
            rows.column(((Identifier) e).toColumnKey());
        } else if (e instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) e;
            function(call);
            for (Expression argument : call.getArguments()) {
                checkValue(argument, rows);
            }
        } else {
            check(e, rows);
        }
    }

    /**
     * The value of an expression on a row: a literal's value, a column's newest value (null when
     * it has none), a function's result, or, for a condition, whether the row satisfies it.
     */
    static Object evaluate(Expression e, TableRows.TableRow row, TableRows rows) throws IOException {
        if (e == null) {
            return null;
        }
        if (e instanceof Literal) {
            return ((Literal) e).getValue();
        }
        if (e instanceof Identifier) {
            return row.value(rows.column(((Identifier) e).toColumnKey()));
        }
        if (e instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) e;
            String name = function(call);
            Object[] args = new Object[call.getArguments().size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = evaluate(call.getArguments().get(i), row, rows);
            }
            return jsonExtract(name, args);
        }
        return matches(e, row, rows);
    }

    private static final String JSON_EXTRACT = "json_extract";

    /** the lower-case name of a function call the stand-in computes, its arguments counted */
    private static String function(FunctionCall call) throws IOException {
        String name = call.getName() == null ? "" : call.getName().toLowerCase(Locale.ROOT);
        int args = call.getArguments().size();
        if (name.equals(JSON_EXTRACT) && args == 2) {
            return name;
        }
        if (name.startsWith(JSON_EXTRACT + "_") && args == 2) {
            jsonType(name);
            return name;
        }
        throw new IllegalRequestException("Function " + call + " is not supported");
    }

    /** the type json_extract_TYPE answers */
    private static LDataType jsonType(String name) throws IllegalRequestException {
        String suffix = name.substring(JSON_EXTRACT.length() + 1).toUpperCase(Locale.ROOT);
        try {
            return LDataTypeFactory.INSTANCE.getTypeInstance(DataType.valueOf(suffix));
        } catch (IllegalArgumentException e) {
            throw new IllegalRequestException("Function " + name + " names no type");
        }
    }

    /**
     * json_extract(json, '$.a.b[0]'): the node at the path of a JSON text (null when it is not
     * there), as text for json_extract (a string node's own text) and as a value of TYPE for
     * json_extract_TYPE
     */
    private static Object jsonExtract(String name, Object[] args) throws IOException {
        if (args[0] == null || args[1] == null) {
            return null;
        }
        String json = args[0] instanceof byte[] ? Bytes.toString((byte[]) args[0]) : String.valueOf(args[0]);
        JsonNode node;
        try {
            node = JsonUtils.JSON_MAPPER.readTree(json).at(pointer(String.valueOf(args[1])));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalDataException("Can't extract " + args[1] + " from " + json + ": " + e.getMessage());
        }
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        String text = node.isValueNode() ? node.asText() : node.toString();
        if (name.equals(JSON_EXTRACT)) {
            return text;
        }
        return jsonType(name).toObject(text, LString.INSTANCE);
    }

    /** a path "$.a.b[0]" as the JSON pointer "/a/b/0" */
    private static JsonPointer pointer(String path) {
        String p = path.trim();
        if (!p.startsWith("$")) {
            throw new IllegalArgumentException("a path starts with $");
        }
        StringBuilder pointer = new StringBuilder();
        for (String step : p.substring(1).replace("[", ".").replace("]", "").split("\\.")) {
            if (!step.isEmpty()) {
                pointer.append('/').append(step.replace("~", "~0").replace("/", "~1"));
            }
        }
        return JsonPointer.compile(pointer.toString());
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

    private static IllegalRequestException unsupported(Expression e) {
        return new IllegalRequestException("Expression " + e + " (" + e.getClass().getSimpleName()
                                           + ") is not a condition");
    }

    /** the columns a condition or value expression names, in the order it names them */
    static void columnsOf(Expression e, List<ColumnKey> into) {
        if (e instanceof ConditionList) {
            for (Expression c : ((ConditionList) e).getConditions()) {
                columnsOf(c, into);
            }
        } else if (e instanceof ComparisonExpression) {
            into.add(((ComparisonExpression) e).getColumnKey());
        } else if (e instanceof InExpression) {
            into.add(((InExpression) e).getColumnKey());
        } else if (e instanceof LikeExpression) {
            into.add(((LikeExpression) e).getColumnKey());
        } else if (e instanceof ExistenceExpression) {
            into.add(((ExistenceExpression) e).getColumnKey());
        } else if (e instanceof ContainsExpression) {
            into.add(((ContainsExpression) e).getColumnKey());
        } else if (e instanceof RowComparisonExpression) {
            into.addAll(((RowComparisonExpression) e).getColumnKeys());
        } else if (e instanceof ComparisonExpressionV3) {
            columnsOf(((ComparisonExpressionV3) e).getLeft(), into);
            columnsOf(((ComparisonExpressionV3) e).getRight(), into);
        } else if (e instanceof Identifier) {
            into.add(((Identifier) e).toColumnKey());
        } else if (e instanceof FunctionCall) {
            for (Expression argument : ((FunctionCall) e).getArguments()) {
                columnsOf(argument, into);
            }
        }
    }

    /** the columns a list of keys names, in its order */
    static void resolveAll(List<ColumnKey> keys, List<LColumn> into, TableRows rows) throws IOException {
        for (ColumnKey key : keys) {
            into.add(rows.column(key));
        }
    }
}
