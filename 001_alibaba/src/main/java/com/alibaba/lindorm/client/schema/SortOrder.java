/*
 * The two sort directions, with ascending as the default.
 */
package com.alibaba.lindorm.client.schema;

public enum SortOrder {
    ASC(),
    DESC();

    public static SortOrder getDefault() {
        return ASC;
    }
}
