package com.alibaba.lindorm.sql.se.search.ddl.schema;

import java.util.Map;

/**
 * A schema field type: its attributes as the Schema API takes them (name, class, ...). An
 * "analyzer" attribute holds JSON whose keys are analyzer, indexAnalyzer or queryAnalyzer.
 */
public class FieldType {
    private final String name;
    private final Map<String, Object> fieldTypeInfo;

    public FieldType(String name, Map<String, Object> fieldTypeInfo) {
        this.name = name;
        this.fieldTypeInfo = fieldTypeInfo;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getFieldTypeInfo() {
        return fieldTypeInfo;
    }
}
