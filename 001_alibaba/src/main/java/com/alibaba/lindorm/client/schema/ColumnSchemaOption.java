/*
 * Marks a column as plain (NONE, the default) or as an idempotent-ID column; fromId maps each
 * constant's numeric id back and throws RuntimeException for any unknown id.
 */
package com.alibaba.lindorm.client.schema;

public enum ColumnSchemaOption {
    NONE(0), IDEMPOTENT(1);

    private final int id;

    ColumnSchemaOption(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static ColumnSchemaOption fromId(int id) {
        for (ColumnSchemaOption v : values()) {
            if (id == v.id) {
                return v;
            }
        }

        throw new RuntimeException("Unknown id [" + id + "] for ColumnSchemaOption enum");
    }

    public static ColumnSchemaOption getDefault(){
        return NONE;
    }
}
