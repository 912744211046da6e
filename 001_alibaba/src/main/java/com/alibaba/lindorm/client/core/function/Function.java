/*
 * Contract for a typed function that the client can describe, evaluate and use when rewriting
 * query conditions. Callers check argument types through argTypes or argDescriptors, pass a list
 * of values to evaluate, and read the result type from returnType. The rewrite and match methods
 * take table or column metadata together with a conjunctive clause, a function call or a
 * comparison. Each reports through a Pair whether the rewrite or match held, along with the
 * resulting clauses or column slot.
 */
package com.alibaba.lindorm.client.core.function;

import com.alibaba.lindorm.client.core.compile.ColumnSlot;
import com.alibaba.lindorm.client.core.compile.ConjunctiveClause;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV3;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public interface Function<T> {

    /**
     * Get the name of this function.
     *
     * @return name
     */
    FunctionName name();

    /**
     * A list of arguments,use this datatype to verify argument type
     * @return  argType
     */
    List<LDataType<?>> argTypes();

    /**
     * Per-argument descriptions that carry nullability and a default value in addition to the type
     * given by argTypes.
     */
    List<ArgumentDescriptor> argDescriptors();

    /**
     * The return type of this function.
     *
     * @return returnType
     */
    LDataType<T> returnType();

    /**
     * Is Lindorm Native Function
     * @return  bool
     */
    boolean isNative();

    /**
     * call a function,with arguments
     * @param argValues values of callers
     * @return  return a immutable value
     */
    T evaluate(List<Object> argValues);

    /**
     * format column name
     */
    String columnName(List<String> childrenColumnNames);

    /**
     * 参数个数是否固定
     */
    boolean isFixedArgumentsLength();

    String getSpecialName();

    /**
     * 对函数做 dnf 重写，使其可以符合 columnSlot 的格式，用于索引提取
     * 不同的函数可以自定义逻辑进行 dnf 重写
     */
    Pair<Boolean, List<ConjunctiveClause>> columnFunctionDnfRewriter(LColumn column, ConjunctiveClause conjunctiveClause, Map<String, byte[]> paramValues) throws LindormException;

    /**
     * The RewriteStatus in the returned pair can be read with RewriteStatus helpers: SUCCESS means
     * rewritten with the original expression kept, REPLACE means rewritten with it dropped, and
     * FAILED means no rewrite.
     */
    Pair<RewriteStatus, List<ConjunctiveClause>>  conditionFunctionDnfRewriter(TableMeta tableMeta, FunctionCall fc, boolean isLeft) throws LindormException;

    /**
     * Same status convention as conditionFunctionDnfRewriter, applied to a whole comparison
     * instead of a single function call.
     */
    Pair<RewriteStatus, List<ConjunctiveClause>> conditionFunctionMatchColumn(TableMeta tableMeta, ComparisonExpressionV3 comp) throws LindormException;

    Comparator getComparator();


    /**
     * 判断 conjunctiveClause 能否符合 function 的索引下推场景
     * @return  boolean
     * @throws LindormException 格式错误异常
     */
    boolean isConjunctiveClauseMacthFunction(LColumn column, ConjunctiveClause conjunctiveClause) throws LindormException;

    /**
     * 根据 FunctionExpression 的表达式，构建 ColumnSlot
     * @return   Pair<match, columnSlot>
     */
    Pair<Boolean, ColumnSlot> functionColumnMatchExpression(LColumn column, Expression expression) throws LindormException;

}
