/*
 * Rewrites a filter condition tree so that non-primary-key columns, stored as fields inside one
 * JSON group column, are read through a JSON extraction function on that column. As a visitor it
 * rebuilds And/Or nodes from their visited children. It turns each plain ComparisonExpression on a
 * non-PK column into a ComparisonExpressionV3, with the extraction call on the left and a typed
 * literal on the right. ComparisonExpressionV3 nodes have both sides rewritten by
 * transformExpression. Primary-key columns and the remaining node kinds are returned as they are.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV2;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV3;
import com.alibaba.lindorm.client.core.expression.ContainsExpression;
import com.alibaba.lindorm.client.core.expression.DoubleLiteral;
import com.alibaba.lindorm.client.core.expression.ExistExpression;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionVisitor;
import com.alibaba.lindorm.client.core.expression.FloatLiteral;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.IntegerLiteral;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.Literal;
import com.alibaba.lindorm.client.core.expression.LongLiteral;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotInExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.expression.RangeScanExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.core.expression.StringLiteral;
import com.alibaba.lindorm.client.core.function.Function;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LBoolean;
import com.alibaba.lindorm.client.core.types.LDouble;
import com.alibaba.lindorm.client.core.types.LFloat;
import com.alibaba.lindorm.client.core.types.LInteger;
import com.alibaba.lindorm.client.core.types.LLong;
import com.alibaba.lindorm.client.core.types.LString;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

public class GroupNonPKConditionConvertor implements ExpressionVisitor<Expression> {

    /**  待compile的表 */
    private final TableMeta    tableChosen;

    /** data表 */
    private final TableMeta    dataTable;

    /**
     * Identifier of the group column that every extraction call reads from; it is built once in
     * the constructor and shared by all rewrites.
     */
    private final Identifier   groupColumnIdentifier;

    public GroupNonPKConditionConvertor(TableMeta tableChosen, TableMeta dataTable) {
        this.tableChosen = tableChosen;
        this.dataTable = dataTable;
        // The group column is named from the family of the data table's first non-primary-key
        // column, so the data table must have at least one such column or get(0) fails.
        this.groupColumnIdentifier = CompilerUtils.createGroupColumnIdentifier(dataTable.getNonPkColumns().get(0)
            .getFamilyName());
    }

    @Override
    public Expression visitLeave(AndExpression node, List<Expression> results) throws LindormException {
        // Children are visited first; results holds their rewritten forms, with nulls already
        // dropped by addElement, and replaces the node's conditions in place.
        node.setConditions(results);
        return node;
    }

    @Override
    public Expression visitLeave(OrExpression node, List<Expression> results) throws LindormException {
        node.setConditions(results);
        return node;
    }

    @Override
    public Expression visit(ContainsExpression node) throws LindormException {
        // Contains and V2 comparisons pass through this visitor unchanged.
        return node;
    }

    @Override
    public Expression visit(ComparisonExpressionV2 node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(ComparisonExpression node) throws LindormException {
        // The column is first looked up in the chosen table with the no-throw lookup; a
        // primary-key column keeps the comparison unchanged.
        LColumn lColumn = tableChosen.resolveColumnNoThrow(node.getColumnKey());
        if (lColumn != null && lColumn.isPrimaryKey()) {
            return node;
        }
        // On an index table, columns missing from the index are looked up in the data table;
        // otherwise the chosen table reports the unresolved column.
        if (lColumn == null) {
            lColumn = (tableChosen.isIndex() ? dataTable : tableChosen).resolveColumn(node.getColumnKey());
        }

        // A column with qualifier age becomes a call to the JSON function for its data type, with
        // the group column and the path "$.age" as arguments.
        FunctionCall functionCall = generateFunctionCallForNonPk(lColumn, groupColumnIdentifier);

        // 记录rightValue
        Object value = node.getValue();
        // The value is checked against the column type before the casts below, which expect the
        // runtime value to match that type.
        lColumn.getDataType().validate(value);
        Literal literal = null;
        if (lColumn.getDataType() == LString.INSTANCE) {
            literal = new StringLiteral((String) value);
        } else if (lColumn.getDataType() == LInteger.INSTANCE) {
            literal = new IntegerLiteral((int) value);
        } else if (lColumn.getDataType() == LLong.INSTANCE) {
            literal = new LongLiteral((long) value);
        } else if (lColumn.getDataType() == LFloat.INSTANCE) {
            literal = new FloatLiteral((float) value);
        } else if (lColumn.getDataType() == LDouble.INSTANCE) {
            literal = new DoubleLiteral((Double) value);
        } else if (lColumn.getDataType() == LBoolean.INSTANCE && value == null) {
            // No literal type carries a boolean, so only a null value (IS NULL, IS NOT NULL) is
            // compared, with no literal; a boolean value is refused below.
        } else {
            throw new IllegalDataException("Unsupported type of JSON Field : " + lColumn.getDataType().toString());
        }
        // For age = 30 on an LInteger column, the result keeps the original operator and compares
        // the extraction call with IntegerLiteral(30); for a null boolean value the literal stays
        // null.
        return new ComparisonExpressionV3(node.getOp(), functionCall, literal);
    }

    @Override
    public Expression visit(Identifier node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(Literal node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(FunctionCall node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(ComparisonExpressionV3 node) throws LindormException {
        // Both sides are resolved against the data table rather than the chosen table, and each
        // side may only be an identifier, a function call or a literal.
        return new ComparisonExpressionV3(node.getOp(),
            transformExpression(node.getLeft(), dataTable, groupColumnIdentifier),
            transformExpression(node.getRight(), dataTable, groupColumnIdentifier));
    }

    public static Expression transformExpression(Expression expr, TableMeta tableMeta, Identifier groupColumnIdentifier) throws LindormException {
        if (expr instanceof Identifier) {
            Identifier id = (Identifier) expr;
            LColumn lColumn = tableMeta.resolveColumn(id.toColumnKey());

            if (lColumn.isPrimaryKey()) {
                return expr;
            }

            FunctionCall ret = generateFunctionCallForNonPk(lColumn, groupColumnIdentifier);
            // The call takes the identifier's alias, or else the identifier's own value, so the
            // rewritten expression carries the column's name as its alias.
            if (expr.getAlias() != null) {
                ret.setAlias(expr.getAlias());
            } else {
                ret.setAlias(id.getValue());
            }

            return ret;
        } else if (expr instanceof FunctionCall) {
            FunctionCall functionCall = (FunctionCall) expr;
            if (functionCall.getArguments() != null && !functionCall.getArguments().isEmpty()) {
                for (int i = 0; i < functionCall.getArguments().size(); ++i) {
                    Expression arg = functionCall.getArguments().get(i);
                    // Arguments are rewritten recursively and stored back into the call's own
                    // argument list, so the given FunctionCall is changed and returned, not
                    // copied.
                    functionCall.getArguments().set(i, transformExpression(arg, tableMeta, groupColumnIdentifier));
                }
            }
            return functionCall;
        } else if (expr instanceof Literal) {
            return expr;
        } else {
            // Expressions other than identifiers, function calls and literals stop the rewrite
            // with an IllegalRequestException.
            throw new IllegalRequestException("not support expression type for GroupNonPK table. ");
        }
    }

    public static FunctionCall generateFunctionCallForNonPk(LColumn lColumn, Identifier groupColumnIdentifier) throws LindormException {
        // The JSON path is the column qualifier under the root, so qualifier price gives
        // "$.price"; the function name is chosen from the column's data type alone.
        String columnName = lColumn.getColumnKey().getQualifierAsString();
        String jsonPath = "$." + columnName;
        String functionName = CompilerUtils.getJsonFunctionName(lColumn.getDataType());

        FunctionCall functionCall = new FunctionCall(functionName, groupColumnIdentifier, new StringLiteral(jsonPath));
        functionCall.setCompiled(true);
        // A null function means no function is known under the name chosen for that data type;
        // this is reported instead of returning a call that cannot run.
        Function function = functionCall.getFunction();
        if (function == null) {
            throw new IllegalRequestException("GroupColumn extract function not found, functionName=" + functionName);
        }
        return functionCall;
    }

    @Override
    public void addElement(List<Expression> results, Expression element) {
        // Null child results are skipped, so a visit that returns null drops that condition from
        // its And/Or parent.
        if (element != null) {
            results.add(element);
        }
    }

    @Override
    public Expression visit(RowComparisonExpression node) throws LindormException {
        // Row comparisons, IN, EXISTS, LIKE and range-scan nodes below are returned as given by
        // this visitor.
        return node;
    }

    @Override
    public Expression visit(InExpression node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(NotInExpression node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(NotExistExpression node)
                                                    throws LindormException {
        return node;
    }

    @Override
    public Expression visit(ExistExpression node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(LikeExpression node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(NotLikeExpression node) throws LindormException {
        return node;
    }

    @Override
    public Expression visit(RangeScanExpression node) throws LindormException {
        return node;
    }
}
