package com.alibaba.parts.stubs.dbserver;

/**
 * TODO (being written)
 */
public class BulkLoadHandler {
    private final Store store;

    BulkLoadHandler(Store store) {
        this.store = store;
    }
}
