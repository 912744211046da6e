/*
 * Wire codes of the concrete expression classes. A writer puts getOrdinal(expression) ahead of
 * the expression's own fields; a reader builds an empty instance with fromOrdinal and lets it read
 * itself. Codes are fixed numbers, so constants may be added but existing codes must never
 * change; NONE_EXPRESSION_ORDINAL stands for "no expression".
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.HashMap;
import java.util.Map;

public enum ExpressionType {
    AND(1, AndExpression.class),
    OR(2, OrExpression.class),
    COMPARISON(3, ComparisonExpression.class),
    COMPARISON_V2(4, ComparisonExpressionV2.class),
    COMPARISON_V3(5, ComparisonExpressionV3.class),
    ROW_COMPARISON(6, RowComparisonExpression.class),
    IN(7, InExpression.class),
    NOT_IN(8, NotInExpression.class),
    EXIST(9, ExistExpression.class),
    NOT_EXIST(10, NotExistExpression.class),
    LIKE(11, LikeExpression.class),
    NOT_LIKE(12, NotLikeExpression.class),
    RANGE_SCAN(13, RangeScanExpression.class),
    CONTAINS_KEY(14, ContainsKeyExpression.class),
    CONTAINS_VALUE(15, ContainsValueExpression.class),
    IDENTIFIER(16, Identifier.class),
    FUNCTION_CALL(17, FunctionCall.class),
    INTEGER_LITERAL(18, IntegerLiteral.class),
    LONG_LITERAL(19, LongLiteral.class),
    FLOAT_LITERAL(20, FloatLiteral.class),
    DOUBLE_LITERAL(21, DoubleLiteral.class),
    STRING_LITERAL(22, StringLiteral.class),
    DECIMAL_LITERAL(23, DecimalLiteral.class),
    DATE_LITERAL(24, DateLiteral.class),
    ARRAY_LITERAL(25, ArrayLiteral.class);

    public static final int NONE_EXPRESSION_ORDINAL = 0;

    private static final Map<Integer, ExpressionType> BY_CODE = new HashMap<>();
    private static final Map<Class<?>, ExpressionType> BY_CLASS = new HashMap<>();

    static {
        for (ExpressionType type : values()) {
            BY_CODE.put(type.code, type);
            BY_CLASS.put(type.clazz, type);
        }
    }

    private final int code;
    private final Class<? extends Expression> clazz;

    ExpressionType(int code, Class<? extends Expression> clazz) {
        this.code = code;
        this.clazz = clazz;
    }

    public int getCode() {
        return code;
    }

    /**
     * The code of the expression's own class; a null expression gives NONE_EXPRESSION_ORDINAL.
     * Only the classes listed here can be written.
     */
    public static int getOrdinal(Expression expression) throws IllegalRequestException {
        if (expression == null) {
            return NONE_EXPRESSION_ORDINAL;
        }
        ExpressionType type = BY_CLASS.get(expression.getClass());
        if (type == null) {
            throw new IllegalRequestException("Unsupported expression type " + expression.getClass().getName());
        }
        return type.code;
    }

    /**
     * A new, empty expression of the class with this code, to be filled by its readFrom;
     * NONE_EXPRESSION_ORDINAL gives null.
     */
    public static Expression fromOrdinal(int ordinal) throws IllegalRequestException {
        if (ordinal == NONE_EXPRESSION_ORDINAL) {
            return null;
        }
        ExpressionType type = BY_CODE.get(ordinal);
        if (type == null) {
            throw new IllegalRequestException("Unknown expression type " + ordinal);
        }
        try {
            return type.clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalRequestException(e);
        }
    }
}
