/*
 * Pairs a hash partition column's name with its option list; the parser builds one per listed
 * column, with an empty list when no options follow.
 */
package com.alibaba.lindorm.lql.ast;

import java.util.List;

/**
 * A column of "PARTITION BY HASH (...)" with its options, e.g. "id(salt_factor=8)".
 */
public class HashPartitionKey {
    private final Identifier name;
    private final List<Property> options;

    public HashPartitionKey(Identifier name, List<Property> options) {
        this.name = name;
        this.options = options;
    }

    public Identifier getName() {
        return name;
    }

    public List<Property> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        // Without options only the name prints; otherwise the list's own form follows, e.g.
        // id[salt_factor=8].
        return options.isEmpty() ? name.toString() : name + "" + options;
    }
}
