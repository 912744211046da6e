/*
 * Holds the fixed type name that SearchFieldSchema.setType stores as "type".
 */
package com.alibaba.lindorm.client.schema;

@Deprecated
public abstract class SearchFieldType {
    private final String  name;

    public SearchFieldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
