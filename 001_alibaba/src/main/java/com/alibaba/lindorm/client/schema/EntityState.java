/*
 * Parses a state name into one of four constants, returning null for null or empty input.
 */
package com.alibaba.lindorm.client.schema;

public enum EntityState {
    BUILDING,
    ACTIVE,
    ARCHIVED,
    DISABLED;

    public static EntityState parse(String eState) {
        if (eState == null || eState.isEmpty()) return null;
        return EntityState.valueOf(eState);
    }
}
