package com.alibaba.lindorm.lql.ast;

/**
 * A name as written in the statement: quotes removed, case kept.
 */
public class Identifier {
    private final String value;

    public Identifier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
