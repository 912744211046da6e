/*
 * Registry that stores nothing: registration is silently dropped, getFunction returns null, and
 * every collection accessor returns an empty immutable collection. FunctionCenter hands it out
 * until a real registry is set.
 */
package com.alibaba.lindorm.client.core.function;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoopFunctionRegistry implements FunctionRegistry {
    @Override
    public void registerFunction(Function function) {
    }

    @Override
    public Function getFunction(String signature) {
        return null;
    }

    @Override
    public List<Function> listFunctions() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Function> getFunctionMapBySignature() {
        return Collections.emptyMap();
    }

    @Override
    public Map<FunctionName, List<Function>> getFunctionMapByName() {
        return Collections.emptyMap();
    }

    @Override
    public Set<String> getBlackListForExternalFunction() {
        return Collections.emptySet();
    }
}
