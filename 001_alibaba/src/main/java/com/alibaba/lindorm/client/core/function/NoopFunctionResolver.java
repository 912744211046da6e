/*
 * Default resolver in FunctionCenter: both lookups return null, meaning no match. The aggregate
 * and JSON-extract queries throw UnsupportedOperationException instead of answering.
 */
package com.alibaba.lindorm.client.core.function;

import com.alibaba.lindorm.client.core.types.LDataType;

import java.util.List;

public class NoopFunctionResolver implements FunctionResolver {
    @Override
    public List<Function> get(FunctionName functionName) {
        return null;
    }

    @Override
    public Function get(FunctionName functionName, List<LDataType> argsType) {
        return null;
    }

    @Override
    public boolean isAggFunction(FunctionName functionName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Function getJsonExtractFunctionByType(LDataType ldt) {
        throw new UnsupportedOperationException();
    }
}
