/*
 * Shared identity of an index descriptor: namespace, index name, data table and state. It offers
 * getters plus a matching writeIdentity and readIdentity that subclasses can call to move these
 * fields on the wire.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.IndexState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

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

   /**
    * Namespace, index name, data table and state (by name), as the search and secondary
    * descriptors write them after their attributes.
    */
   protected void writeIdentity(DataOutput out) throws IOException {
       WritableUtils.writeString(out, namespace);
       WritableUtils.writeString(out, indexName);
       WritableUtils.writeString(out, dataTableName);
       WritableUtils.writeString(out, indexState == null ? null : indexState.name());
   }

   /**
    * Reads in the order writeIdentity writes. A null state string becomes a null state, and an
    * unknown name makes IndexState.valueOf throw IllegalArgumentException. Because the state goes
    * by name, reordering IndexState constants does not affect it.
    */
   protected void readIdentity(DataInput in) throws IOException {
       namespace = WritableUtils.readString(in);
       indexName = WritableUtils.readString(in);
       dataTableName = WritableUtils.readString(in);
       String state = WritableUtils.readString(in);
       indexState = state == null ? null : IndexState.valueOf(state);
   }

}
