package com.alibaba.lindorm.sql.se.search.ddl.schema;

/**
 * The kinds of search columns, each with the name of the field type that implements it in the
 * schema (the types of {@link DefaultFieldTypeSet}).
 */
public enum SearchColumnType {
    BOOLEAN("boolean"),
    INT("pint"),
    LONG("plong"),
    FLOAT("pfloat"),
    DOUBLE("pdouble"),
    STRING("string"),
    TEXT("text"),
    DATE("pdate");

    private final String classImpl;

    SearchColumnType(String classImpl) {
        this.classImpl = classImpl;
    }

    public String getClassImpl() {
        return classImpl;
    }
}
