/*
 * Finds functions by name, either all overloads or the one matching given argument types, and
 * answers aggregate and JSON-extract lookups.
 */
package com.alibaba.lindorm.client.core.function;

import com.alibaba.lindorm.client.core.types.LDataType;

import java.util.List;

public interface FunctionResolver {
    List<Function> get(FunctionName functionName);

    Function get(FunctionName functionName, List<LDataType> argsType);

    boolean isAggFunction(FunctionName functionName);

    Function getJsonExtractFunctionByType(LDataType ldt);
}
