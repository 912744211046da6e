package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * Visitor over expression trees. Leaves are visited with visit; AND and OR nodes first have each
 * child accepted, every child result passed to addElement, and then visitLeave is called with the
 * collected results.
 */
public interface ExpressionVisitor<T> {

    T visitLeave(AndExpression node, List<T> results) throws LindormException;

    T visitLeave(OrExpression node, List<T> results) throws LindormException;

    void addElement(List<T> results, T element);

    T visit(ContainsExpression node) throws LindormException;

    T visit(ComparisonExpression node) throws LindormException;

    T visit(ComparisonExpressionV2 node) throws LindormException;

    T visit(ComparisonExpressionV3 node) throws LindormException;

    T visit(RowComparisonExpression node) throws LindormException;

    T visit(InExpression node) throws LindormException;

    T visit(NotInExpression node) throws LindormException;

    T visit(ExistExpression node) throws LindormException;

    T visit(NotExistExpression node) throws LindormException;

    T visit(LikeExpression node) throws LindormException;

    T visit(NotLikeExpression node) throws LindormException;

    T visit(RangeScanExpression node) throws LindormException;

    T visit(Identifier node) throws LindormException;

    T visit(Literal node) throws LindormException;

    T visit(FunctionCall node) throws LindormException;
}
