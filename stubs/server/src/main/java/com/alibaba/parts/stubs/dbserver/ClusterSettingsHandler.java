package com.alibaba.parts.stubs.dbserver;

/**
 * TODO (being written)
 */
public class ClusterSettingsHandler {
    private final Store store;

    ClusterSettingsHandler(Store store) {
        this.store = store;
    }
}
