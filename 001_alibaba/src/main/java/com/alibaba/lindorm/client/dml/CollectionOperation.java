package com.alibaba.lindorm.client.dml;

/**
 * What a collection column value does to the stored collection: the *_VALUE constants carry a
 * whole collection, the others change part of it. The byte value travels on the wire, so it must
 * stay stable.
 */
public enum CollectionOperation {
    LIST_VALUE((byte) 1),
    LIST_APPEND((byte) 2),
    LIST_PREPEND((byte) 3),
    LIST_SET((byte) 4),
    LIST_SET_BY_INDEX((byte) 5),
    LIST_DISCARD((byte) 6),
    LIST_DISCARD_BY_INDEX((byte) 7),
    SET_VALUE((byte) 8),
    SET_ADD((byte) 9),
    SET_SET((byte) 10),
    SET_DISCARD((byte) 11),
    MAP_VALUE((byte) 12),
    MAP_PUT((byte) 13),
    MAP_SET((byte) 14),
    MAP_DISCARD((byte) 15);

    private final byte value;

    CollectionOperation(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    public static CollectionOperation valueOf(byte value) {
        for (CollectionOperation operation : values()) {
            if (operation.value == value) {
                return operation;
            }
        }
        throw new IllegalArgumentException("Unknown collection operation value: " + value);
    }
}
