package com.alibaba.parts.stubs.dbserver;

/**
 * TODO (being written)
 */
public class QueryHandler {
    private final Store store;

    QueryHandler(Store store) {
        this.store = store;
    }
}
