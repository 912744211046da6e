/*
 * Tests two routers that place documents by hashing a chosen field rather than the id. A helper
 * builds a collection whose slices take the router's partitionRange output, puts the partition
 * JSON in its router properties, and only then calls init. The tests compare the slice a document
 * is sent to with the slices searched for a shard key, and check that bad level settings are
 * refused.
 */
package com.alibaba.lindorm.search.common.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.DocRouter;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.util.Hash;
import org.junit.Test;

/**
 * Stock Solr does not load these routers, so the tests do the host's part: they build the
 * collection with the router's properties and call {@code init} before routing.
 */
public class HashPartitionRouterTest {

    private static DocCollection collection(HashPartitionRouter router, String partitionsJson, int shards) {
        Map<String, Object> routerProps = new HashMap<>();
        routerProps.put("name", router.getName());
        routerProps.put("partitions", partitionsJson);
        Map<String, Slice> slices = new LinkedHashMap<>();
        // Slice i gets range i of the router's own split of its full range, so the ranges match
        // what the router expects.
        List<DocRouter.Range> ranges = router.partitionRange(shards, router.fullRange());
        for (int i = 0; i < shards; i++) {
            Map<String, Object> props = new HashMap<>();
            props.put(Slice.RANGE, ranges.get(i));
            slices.put("shard" + i, new Slice("shard" + i, new HashMap<String, Replica>(), props, "c"));
        }
        Map<String, Object> props = new HashMap<>();
        props.put(DocCollection.DOC_ROUTER, routerProps);
        DocCollection coll = new DocCollection("c", slices, props, router);
        // init gets the finished collection, whose router properties already carry the partitions
        // JSON.
        router.init(coll);
        return coll;
    }

    private static int hash(String s) {
        // Murmur3 x86 32-bit with seed 0 over the whole string; the tests expect the router to
        // hash field values this way.
        return Hash.murmurhash3_x86_32(s, 0, s.length(), 0);
    }

    private static SolrInputDocument doc(String... fieldsAndValues) {
        SolrInputDocument doc = new SolrInputDocument();
        // Arguments alternate field name and value; an odd count throws when the missing value is
        // read.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            doc.addField(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return doc;
    }

    @Test
    public void routesDocumentsAndSearchesByTheHashedField() {
        HashPartitionRouter router = new HashPartitionRouter();
        DocCollection coll = collection(router, "{\"key\":\"uid\"}", 4);
        for (String uid : new String[] {"u1", "u2", "u3", "u4", "u5"}) {
            // The id "doc-u1" differs from the uid, so landing in the range of hash(uid) shows
            // that the uid field, not the id, chose the slice.
            Slice target = router.getTargetSlice("doc-" + uid, doc("id", "doc-" + uid, "uid", uid), null, null, coll);
            assertTrue(target.getRange().includes(hash(uid)));
            Collection<Slice> searched = router.getSearchSlicesSingle(uid, null, coll);
            assertEquals(1, searched.size());
            assertEquals(target.getName(), searched.iterator().next().getName());
        }
        // A null shard key gives all four slices, and a document without the routing field fails
        // with BAD_REQUEST.
        assertEquals(4, router.getSearchSlicesSingle(null, null, coll).size());
        try {
            router.getTargetSlice("d", doc("id", "d"), null, null, coll);
            fail("a document without the routing field has no shard");
        } catch (SolrException e) {
            assertEquals(SolrException.ErrorCode.BAD_REQUEST.code, e.code());
        }
    }

    @Test
    public void compositeRouterPutsEachLevelInItsBits() {
        CompositeHashPartitionRouter router = new CompositeHashPartitionRouter();
        DocCollection coll = collection(router, "[{\"key\":\"tenant\",\"bits\":8},{\"key\":\"uid\"}]", 4);
        // With tenant given 8 bits and uid the rest, the hash is the top 8 bits of hash("t1")
        // joined with the bottom 24 bits of hash("u1").
        int expected = (hash("t1") & 0xff000000) | (hash("u1") & 0x00ffffff);
        Slice target = router.getTargetSlice("d1", doc("id", "d1", "tenant", "t1", "uid", "u1"), null, null, coll);
        assertTrue(target.getRange().includes(expected));
        // the first level alone narrows the search to the slices its top 8 bits fall in
        DocRouter.Range tenantRange = router.keyHashRange("t1");
        assertEquals(hash("t1") & 0xff000000, tenantRange.min);
        assertEquals((hash("t1") & 0xff000000) | 0x00ffffff, tenantRange.max);
        Collection<Slice> searched = router.getSearchSlicesSingle("t1", null, coll);
        assertTrue(searched.contains(target));
        // A shard key giving both levels, joined by "@@", fixes the whole hash and so selects
        // exactly one slice.
        assertEquals(1, router.getSearchSlicesSingle("t1@@u1", null, coll).size());
    }

    @Test
    public void compositeRouterChecksTheLevelBits() {
        try {
            collection(new CompositeHashPartitionRouter(), "[{\"key\":\"a\",\"bits\":0},{\"key\":\"b\"}]", 2);
            fail("a first level of 0 bits is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            collection(new CompositeHashPartitionRouter(),
                    "[{\"key\":\"a\",\"bits\":20},{\"key\":\"b\",\"bits\":13},{\"key\":\"c\"}]", 2);
            fail("levels over 32 bits are refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
