/*
 * Adds no fields or behavior of its own; both constructors pass straight through to
 * LindormSecondaryIndexDescriptor.
 */
package com.alibaba.lindorm.client.schema;

public class LindormIndexDescriptor extends LindormSecondaryIndexDescriptor {
    public LindormIndexDescriptor() {
        super();
    }

    public LindormIndexDescriptor(String indexName, String dataTableName) {
        super(indexName, dataTableName);
    }
}
