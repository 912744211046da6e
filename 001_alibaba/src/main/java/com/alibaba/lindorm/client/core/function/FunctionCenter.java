/*
 * Holds the process-wide function registry and resolver as static state behind synchronized
 * accessors. When nothing has been installed, the getters lazily create no-op implementations, so
 * an early lookup yields null or empty results instead of a NullPointerException.
 */
package com.alibaba.lindorm.client.core.function;

public class FunctionCenter {
    private static FunctionResolver resolver;
    private static FunctionRegistry registry;
    private static volatile boolean ignoreDescForMinMax = true;

    public static synchronized FunctionResolver getResolver() {
        if (resolver == null) {
            resolver = new NoopFunctionResolver();
        }
        return resolver;
    }

    @Deprecated
    public static synchronized void setResolver(FunctionResolver tmp) {
        resolver = tmp;
    }

    /**
     * Both fields change in one step under the class lock that the getters also take.
     */
    public static synchronized void setRegistryAndResolver(FunctionRegistry tmpRegistry, FunctionResolver tmpResolver) {
        registry = tmpRegistry;
        resolver = tmpResolver;
    }

    public static synchronized FunctionRegistry getRegistry() {
        if (registry == null) {
            registry = new NoopFunctionRegistry();
        }
        return registry;
    }
    public static boolean isIgnoreDescForMinMax() {
        return ignoreDescForMinMax;
    }

    public static void setIgnoreDescForMinMax(boolean ignoreDescForMinMax) {
        FunctionCenter.ignoreDescForMinMax = ignoreDescForMinMax;
    }
}
