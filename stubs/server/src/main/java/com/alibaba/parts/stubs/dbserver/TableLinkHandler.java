package com.alibaba.parts.stubs.dbserver;

/**
 * TODO (being written)
 */
public class TableLinkHandler {
    private final Store store;

    TableLinkHandler(Store store) {
        this.store = store;
    }
}
