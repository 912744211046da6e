/*
 * Routes documents by the murmur3 hash, with seed 0, of one configured field's value, and falls
 * back to the supplied id when no document is given. init reads the field from the collection's
 * "partitions" router property and must run before any routing. Query route keys are hashed whole,
 * so a key selects the one slice that owns its hash, while a null key searches every active slice.
 */
package com.alibaba.lindorm.search.common.cloud;

import com.alibaba.lindorm.search.client.searchj.partition.HashPartition;
import com.alibaba.lindorm.search.client.searchj.partition.Partition;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.CompositeIdRouter;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.DocRouter;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.Hash;

public class HashPartitionRouter extends CompositeIdRouter {
    public static final String NAME = "hashPartition";
    private HashPartition partition;

    @Override
    public String getName() {
        return NAME;
    }

    public void init(DocCollection coll) {
        Map map = (Map)coll.get("router");
        String partitionsJson = (String)map.get("partitions");
        partition = new HashPartition();
        partition.read(partitionsJson);
    }

    public int sliceHash(String id, SolrInputDocument doc, SolrParams params, DocCollection collection) {
        String fieldName = partition.getKey();

        Object o;
        // With a document, the field value replaces the id, so documents that share a field value
        // land on the same slice. A missing value is rejected with BAD_REQUEST.
        if (null != doc) {
            o = doc.getFieldValue(fieldName);
            if (o == null) {
                throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                        "No value for " + fieldName + ". Unable to identify shard for doc:" + doc);
            }
            id = o.toString();
        }

        return calcHash(id);
    }

    public DocRouter.Range keyHashRange(String key) {
        if (key.indexOf("!") > 0) {
            super.keyHashRange(key);
        }
        // The range is a single point: the same hash that sliceHash gives a document whose field
        // value equals the key.
        int hash = calcHash(key);
        return new DocRouter.Range(hash, hash);
    }

    public DocRouter.Range getSearchRangeSingle(String key, SolrParams params, DocCollection collection) {
        if (key == null) {
            return fullRange();
        }

        if (key.indexOf("!") > 0) {
            super.getSearchRangeSingle(key, params, collection);
        }

        int hash = calcHash(key);
        return new DocRouter.Range(hash, hash);
    }

    public Collection<Slice> getSearchSlicesSingle(String key, SolrParams params, DocCollection collection) {
        if (key == null) {
            return collection.getActiveSlices();
        }

        if (key.indexOf("!") > 0) {
            super.getSearchSlicesSingle(key, params, collection);
        }
        int hash = calcHash(key);
        // hashToSlice, inherited from DocRouter, picks the slice whose range contains the hash.
        return Collections.singletonList(hashToSlice(hash, collection));
    }

    public Partition getPartition() {
        return partition;
    }

    /** The hash stock {@code CompositeIdRouter} gives a whole key. */
    protected int calcHash(String key) {
        return Hash.murmurhash3_x86_32(key, 0, key.length(), 0);
    }
}
