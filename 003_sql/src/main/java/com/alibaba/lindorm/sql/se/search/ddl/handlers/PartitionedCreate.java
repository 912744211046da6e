package com.alibaba.lindorm.sql.se.search.ddl.handlers;

import com.alibaba.lindorm.search.client.searchj.partition.Partition;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.Utils;

/**
 * Stock solrj's Create has no partition setter: the partition goes as the router.name and
 * router.partitions parameters, which the collection's router reads back from its properties.
 */
class PartitionedCreate extends CollectionAdminRequest.Create {
    private Partition partition;

    PartitionedCreate(String collection, String config, int numShards, int numReplicas) {
        super(collection, config, numShards, numReplicas, null, null);
    }

    void setPartition(Partition partition) {
        this.partition = partition;
    }

    @Override
    public SolrParams getParams() {
        ModifiableSolrParams params = new ModifiableSolrParams(super.getParams());
        if (partition != null) {
            params.set("router.name", partition.getRouterName());
            params.set("router.partitions", Utils.toJSONString(partition));
        }
        return params;
    }
}

