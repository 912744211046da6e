package com.alibaba.lindorm.lql.ast;

/**
 * "name TYPE": the type is its name as written, without length or precision.
 */
public class ColumnDefinition extends TableElement {
    private final Identifier name;
    private final String type;

    public ColumnDefinition(Identifier name, String type) {
        this.name = name;
        this.type = type;
    }

    public Identifier getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + " " + type;
    }
}
