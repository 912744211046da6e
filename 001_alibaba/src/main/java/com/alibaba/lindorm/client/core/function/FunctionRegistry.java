/*
 * Store of functions reachable by signature string or by FunctionName, with registerFunction
 * adding entries and a separate blacklist set for external functions.
 */
package com.alibaba.lindorm.client.core.function;

import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FunctionRegistry {
    void registerFunction(Function function) throws LindormException;

    Function getFunction(String signature);

    List<Function> listFunctions();

    Map<String, Function> getFunctionMapBySignature();

    Map<FunctionName, List<Function>> getFunctionMapByName();

    Set<String> getBlackListForExternalFunction();
}
