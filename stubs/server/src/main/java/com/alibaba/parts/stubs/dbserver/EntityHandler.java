package com.alibaba.parts.stubs.dbserver;

/**
 * TODO (being written)
 */
public class EntityHandler {
    private final Store store;

    EntityHandler(Store store) {
        this.store = store;
    }
}
