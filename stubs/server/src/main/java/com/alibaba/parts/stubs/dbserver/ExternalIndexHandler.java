package com.alibaba.parts.stubs.dbserver;

/**
 * TODO (being written)
 */
public class ExternalIndexHandler {
    private final Store store;

    ExternalIndexHandler(Store store) {
        this.store = store;
    }
}
