/*
 * Wraps a function name so it can serve as a lookup key. Equality and hash come from the string
 * alone and are case-sensitive, so equals and hashCode need a non-null name.
 */
package com.alibaba.lindorm.client.core.function;

/**
 * The name a function is registered and looked up under.
 */
public final class FunctionName {

    private final String name;

    public FunctionName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FunctionName && name.equals(((FunctionName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
