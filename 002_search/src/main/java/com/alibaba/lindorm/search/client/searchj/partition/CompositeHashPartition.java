package com.alibaba.lindorm.search.client.searchj.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.util.Utils;
import org.noggit.JSONWriter;

/**
 * @description:
 * Composite hash partition key, used together with CompositeHashPartitionRouter.
 * Currently, three level router field is accepted at most.
 */
public class CompositeHashPartition extends Partition {
    /**
     * Holds one entry per routing level in order; level 0 fills the highest hash bits once masks
     * are set by the router.
     */
    private List<HashPartition> hashPartitions = new ArrayList<>(3);

    /**
     * Appends a new partition key.
     * If more than three partition keys were added, a {@code IllegalArgumentException} will be thrown.
     */
    public synchronized void appendHashPartition( HashPartition key ){
        // The cap of three matches the mask layouts the router can build; a fourth key would have
        // no mask slot.
        if (hashPartitions.size() >= 3) {
            throw new IllegalArgumentException("More than three partition keys are not allowed.");
        }
        hashPartitions.add(key);
    }

    public List<HashPartition> getHashPartitionKeys() {
        // Read-only view, but the HashPartition objects inside stay mutable so the router can
        // still set their masks.
        return Collections.unmodifiableList(hashPartitions);
    }

    @Override
    public String getRouterName() {
        return "compositeHashPartition";
    }

    @Override
    public void write(JSONWriter jsonWriter) {
        jsonWriter.write(hashPartitions);
    }

    @Override
    public void read(String json) {
        // Expects a JSON array of key objects; any other shape fails with a ClassCastException.
        List<Object> result = (List<Object>)Utils.fromJSONString(json);
        // Replaces the list rather than appending, and this path does not apply the three-key cap.
        hashPartitions = new ArrayList<>(result.size());
        for (Object o : result) {
            HashPartition key = new HashPartition();
            key.init((Map<String,Object>)o);
            hashPartitions.add(key);
        }
    }
}
