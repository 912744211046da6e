package com.alibaba.lindorm.sql.se.search.ddl.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field types a search table's columns use, by name; the same types as the shipped config set
 * conf/search, so a collection lacking one gets it added.
 */
public class DefaultFieldTypeSet {
    private static final Map<String, FieldType> FIELD_TYPES = new HashMap<>();

    static {
        add(SearchColumnType.BOOLEAN, "solr.BoolField", true);
        add(SearchColumnType.INT, "solr.IntPointField", true);
        add(SearchColumnType.LONG, "solr.LongPointField", true);
        add(SearchColumnType.FLOAT, "solr.FloatPointField", true);
        add(SearchColumnType.DOUBLE, "solr.DoublePointField", true);
        add(SearchColumnType.STRING, "solr.StrField", true);
        add(SearchColumnType.DATE, "solr.DatePointField", true);
        FieldType text = add(SearchColumnType.TEXT, "solr.SortableTextField", true);
        text.getFieldTypeInfo().put("positionIncrementGap", "100");
        text.getFieldTypeInfo().put("analyzer", "{\"analyzer\":{\"tokenizer\":{\"class\":\"solr.StandardTokenizerFactory\"},"
                + "\"filters\":[{\"class\":\"solr.LowerCaseFilterFactory\"}]}}");
    }

    private static FieldType add(SearchColumnType type, String className, boolean docValues) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", type.getClassImpl());
        info.put("class", className);
        if (docValues) {
            info.put("docValues", true);
        }
        FieldType fieldType = new FieldType(type.getClassImpl(), info);
        FIELD_TYPES.put(type.getClassImpl(), fieldType);
        return fieldType;
    }

    /**
     * Returns null for a name that is not one of these types.
     */
    public static FieldType getFieldType(String name) {
        FieldType fieldType = FIELD_TYPES.get(name);
        return fieldType == null ? null
                : new FieldType(fieldType.getName(), Collections.unmodifiableMap(fieldType.getFieldTypeInfo()));
    }
}
