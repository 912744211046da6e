package com.alibaba.lindorm.sql.se.search.ddl.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A schema field. Indexed, row stored (Solr's stored) and column stored (Solr's docValues) are
 * sent only when set; otherwise the field type's defaults apply.
 */
public class Field {
    private final String name;
    private final String type;
    private Boolean indexed;
    private Boolean rowStored;
    private Boolean columnStored;

    public Field(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public void setRowStored(boolean rowStored) {
        this.rowStored = rowStored;
    }

    public void setColumnStored(boolean columnStored) {
        this.columnStored = columnStored;
    }

    /**
     * The field's attributes as the Schema API's add-field takes them.
     */
    public Map<String, Object> getFieldInfos() {
        Map<String, Object> infos = new LinkedHashMap<>();
        infos.put("name", name);
        infos.put("type", type);
        if (indexed != null) {
            infos.put("indexed", indexed);
        }
        if (rowStored != null) {
            infos.put("stored", rowStored);
        }
        if (columnStored != null) {
            infos.put("docValues", columnStored);
        }
        return infos;
    }
}
