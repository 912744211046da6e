/*
 * Lists the external index engines, each printed by toString as its lowercase label, such as "es".
 */
package com.alibaba.lindorm.client.core.meta;

public enum ExternalIndexType {

    SOLR("solr"),
    ES("es");

    private String indexType;

    ExternalIndexType(String indexType) {
        this.indexType = indexType;
    }

    @Override
    public String toString() {
        return this.indexType;
    }

}
