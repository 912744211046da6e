package com.alibaba.parts.stubs.dbserver;

/**
 * TODO (being written)
 */
public class RegionHandler {
    private final Store store;

    RegionHandler(Store store) {
        this.store = store;
    }
}
