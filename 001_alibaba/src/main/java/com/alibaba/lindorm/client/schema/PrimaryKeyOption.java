/*
 * Lists primary key options, each tied to a fixed numeric id.
 */
package com.alibaba.lindorm.client.schema;

/**
 * PrimaryKeyOption 定义了主键的 OPTION 属性。
 */
public enum PrimaryKeyOption {
    NONE(0),
    AUTO_INCREMENT(1),
    UNIQUE(2),
    HASHED(10),
    REVERSED(11);

    private final int id;

    private PrimaryKeyOption(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear search over the sparse ids 0, 1, 2, 10 and 11; any other id, such as 3, throws.
     */
    public static PrimaryKeyOption fromId(int id) {
        for (PrimaryKeyOption v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        throw new RuntimeException("Unknown id [" + id + "] for PrimaryKeyOption enum");
    }

}
