package com.alibaba.lindorm.sql.se.search;

/**
 * A search table: the collection (or time-routed alias) that holds it and the ZooKeeper address
 * of its cluster.
 */
public class SearchTable {
    private final String zkHost;
    private final String collection;

    public SearchTable(String zkHost, String collection) {
        this.zkHost = zkHost;
        this.collection = collection;
    }

    public String getZkHost() {
        return zkHost;
    }

    public String getCollection() {
        return collection;
    }
}
