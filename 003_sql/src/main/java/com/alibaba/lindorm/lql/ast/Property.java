package com.alibaba.lindorm.lql.ast;

/**
 * A "name = value" pair of a WITH clause or of a hash key's options; the value is the literal's text.
 */
public class Property {
    private final Identifier name;
    private final String value;

    public Property(Identifier name, String value) {
        this.name = name;
        this.value = value;
    }

    public Identifier getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
