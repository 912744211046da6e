package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.schema.IndexState;

/**
 * Common identity and state fields shared by index descriptors. Subclasses are responsible for
 * serializing them.
 */
public abstract class LIndexBaseDescriptor extends VersionedObjectWithAttributes {

   protected String namespace;

   protected String indexName;

   protected String dataTableName;

   protected IndexState indexState;

   public String getNamespace() {
       return namespace;
   }

   public String getIndexName() {
       return indexName;
   }

   public String getDataTableName() {
       return dataTableName;
   }

   public IndexState getIndexState() {
       return indexState;
   }

}
