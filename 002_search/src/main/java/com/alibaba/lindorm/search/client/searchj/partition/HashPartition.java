/*
 * Holds one routing field name and an optional bit width, and converts them to and from a JSON
 * object with a "key" entry and an optional "bits" entry. read parses a JSON string, while init
 * takes a map that is already parsed, as CompositeHashPartition does for each element of its list.
 * The mask is not written to JSON; CompositeHashPartitionRouter sets it after loading.
 */
package com.alibaba.lindorm.search.client.searchj.partition;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.solr.common.util.Utils;
import org.noggit.JSONWriter;

public class HashPartition extends Partition {
    private static final String PARTITION_KEY = "key";
    private static final String PARTITION_BITS = "bits";
    private Map<String,Object> jsonMap = new LinkedHashMap<>(3);
    /**
     * -1 means no width was given, and write then leaves out "bits".
     */
    private int bits = -1;
    private String key;
    /**
     * Stays -1 until the composite router assigns a mask from the bit widths.
     */
    private int mask = -1;

    public HashPartition() {}

    public HashPartition( String partitionKey ) {
        this.key = partitionKey;
    }

    public HashPartition( String partitionKey, int partitionBits ) {
        this.key = partitionKey;
        this.bits = partitionBits;
    }

    @Override
    public String getRouterName() {
        return "hashPartition";
    }

    @Override
    public void write(JSONWriter jsonWriter) {
        jsonMap.put(PARTITION_KEY, key);
        if (-1 != bits) {
            jsonMap.put(PARTITION_BITS, bits);
        }
        jsonWriter.write(jsonMap);
    }

    @Override
    public void read(String json) {
        jsonMap = (Map<String,Object>)Utils.fromJSONString(json);
        key = (String)jsonMap.get(PARTITION_KEY);
        if (jsonMap.containsKey(PARTITION_BITS)) {
            // Going through toString accepts whatever numeric type the JSON parser produced.
            this.bits = Integer.parseInt(jsonMap.get(PARTITION_BITS).toString());
        }
    }

    public void init(Map<String,Object> params) {
        this.key = (String)params.get(PARTITION_KEY);
        if (params.containsKey(PARTITION_BITS)) {
            this.bits = Integer.parseInt(params.get(PARTITION_BITS).toString());
        }
    }

    public int getBits() {
        return bits;
    }

    public String getKey() {
        return key;
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }
}
