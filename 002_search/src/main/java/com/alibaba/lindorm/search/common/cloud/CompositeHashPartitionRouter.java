/*
 * Routes documents by a 32-bit hash built from up to three document fields, where each field's
 * murmur3 hash fills its own disjoint bit segment. init loads the field list from the collection's
 * router properties and then assigns the masks, so it must run before any hashing or lookup. At
 * index time PartitionParser combines a document's field values into one hash. A query route key
 * holds "@@"-separated values that may cover only the leading fields, and PartitionParser turns it
 * into a hash range that selects the overlapping active slices.
 */
package com.alibaba.lindorm.search.common.cloud;

import com.alibaba.lindorm.search.client.searchj.partition.CompositeHashPartition;
import com.alibaba.lindorm.search.client.searchj.partition.HashPartition;
import com.alibaba.lindorm.search.client.searchj.partition.Partition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.DocRouter;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.Hash;

/**
 * {@code CompositeHashPartitionRouter} support multi level router key assignment.
 * Default support three level router keys.
 */
public class CompositeHashPartitionRouter extends HashPartitionRouter {
    public static final String NAME = "compositeHashPartition";
    public static final String FIELD_SEPARATOR = "@@";
    private CompositeHashPartition partition;

    @Override
    public String getName() {
        return NAME;
    }

    public void init(DocCollection coll) {
        Map map = (Map)coll.get("router");
        String partitionsJson = (String)map.get("partitions");
        partition = new CompositeHashPartition();
        partition.read(partitionsJson);
        // Masks must be in place before any PartitionParser is built, because both constructors
        // copy them from the partition.
        setBitMask();
    }

    public int sliceHash(String id, SolrInputDocument doc, SolrParams params, DocCollection collection) {
        // Without a document only the id is known, so the whole id is hashed with seed 0.
        if (doc == null) {
            return Hash.murmurhash3_x86_32(id, 0, id.length(), 0);
        }

        return new PartitionParser(doc, partition).getHash();
    }

    public Collection<Slice> getSearchSlicesSingle(String key, SolrParams params, DocCollection collection) {
        // With no key or no routing fields nothing narrows the search, so every active slice is
        // queried.
        if (key == null || partition.getHashPartitionKeys() == null
                || partition.getHashPartitionKeys().size() == 0) {
            return collection.getActiveSlices();
        }
        if (key.indexOf("!") > 0) {
            super.getSearchSlicesSingle(key, params, collection);
        }
        DocRouter.Range completeRange = new PartitionParser(key, partition).getRange();
        List<Slice> targetSlices = new ArrayList<>(1);
        // A slice is kept when its range overlaps the key's range, and slices without a range are
        // skipped. A key that gives every field yields a range of one hash.
        for (Slice slice : collection.getActiveSlicesArr()) {
            DocRouter.Range range = slice.getRange();
            if (range != null && range.overlaps(completeRange)) {
                targetSlices.add(slice);
            }
        }
        return targetSlices;
    }

    public DocRouter.Range keyHashRange(String key) {
        if (key.indexOf("!") > 0) {
            super.keyHashRange(key);
        }
        return new PartitionParser(key,partition).getRange();
    }

    public DocRouter.Range getSearchRangeSingle(String key, SolrParams params, DocCollection collection) {
        if (key == null) {
            return fullRange();
        }
        if (key.indexOf("!") > 0) {
            super.getSearchRangeSingle(key, params, collection);
        }
        return new PartitionParser(key,partition).getRange();
    }

    @Override
    public Partition getPartition() {
        return partition;
    }

    /**
     * Splits the 32 hash bits from the top down. A single field gets every bit; with two fields,
     * the first gets the top firstBits bits and the second the rest; with three, the second gets
     * the next secondBits bits and the third the remainder. An empty field list leaves the masks
     * unset.
     */
    private void setBitMask() {

        List<HashPartition> hashPartitions = partition.getHashPartitionKeys();
        if (hashPartitions.size() == 0) {
            return;
        }

        int firstBits = hashPartitions.get(0).getBits();
        int masks[];
        if (hashPartitions.size() == 1) {
            masks = new int[] {0xffffffff};
        } else if (hashPartitions.size() == 2) {
            if (firstBits < 1 || firstBits > 32) {
                throw new IllegalArgumentException("first partition bit must be set bigger than 0 and less than 33");
            }

            masks = getBitMasks(firstBits);
        } else {
            int secondBits = hashPartitions.get(1).getBits();
            if (firstBits < 1 || secondBits < 1 || (firstBits + secondBits) > 32) {
                throw new IllegalArgumentException("first and second partition bit must be set bigger than 0, and sum of them must less than 33");
            }
            masks = getBitMasks(firstBits,secondBits);
        }

        for (int i = 0; i < hashPartitions.size(); ++i ) {
            hashPartitions.get(i).setMask(masks[i]);
        }
    }

    /**
     * For 8 and 8 the masks are 0xff000000, 0x00ff0000 and 0x0000ffff: the next lines first build
     * the 16-bit prefix mask 0xffff0000, and the XOR strips the first field's bits from it.
     */
    public static int[] getBitMasks(int firstBits, int secondBits) {
        int masks[] = new int[3];
        // Java takes int shift counts modulo 32, so a shift by 32 would leave every bit set; the
        // zero checks give an empty mask instead.
        masks[0] = firstBits == 0 ? 0x00000000 : 0xffffffff<<(32-firstBits);
        masks[1] = (firstBits+secondBits) == 0 ? 0x00000000 : 0xffffffff<<(32-firstBits-secondBits);
        masks[1] = masks[0] ^ masks[1];
        masks[2] = firstBits + secondBits == 32 ? 0x00000000 : ~(masks[0] | masks[1]);
        return masks;
    }

    public static int[] getBitMasks(int firstBits) {
        int masks[] = new int [2];
        masks[0] = firstBits == 0 ? 0x00000000 : 0xffffffff<<(32-firstBits);
        // For 8 bits this gives 0x00ffffff; at 32 bits the unsigned shift would change nothing, so
        // zero is set explicitly.
        masks[1] = firstBits == 32 ? 0x00000000 : 0xffffffff>>>firstBits;

        return masks;
    }

    static class PartitionParser {
        int[] hashes;
        int[] masks;
        int fieldPieces;
        int valuePieces;

        /**
         * Every routing field must have a value, or the request fails with BAD_REQUEST.
         * valuePieces stays 0, so this parser serves getHash.
         */
        public PartitionParser(SolrInputDocument doc, CompositeHashPartition partition) {
            fieldPieces = partition.getHashPartitionKeys().size();
            hashes = new int[fieldPieces];
            masks = new int[fieldPieces];
            for (int i = 0; i < fieldPieces; ++i) {
                String key = partition.getHashPartitionKeys().get(i).getKey();
                Object obj = doc.getFieldValue(key);
                if (obj == null) {
                    throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                            "No value for " + key + ", Unable to identify shard for doc:" + doc);
                }
                String fieldValue = obj.toString();
                hashes[i] = Hash.murmurhash3_x86_32(fieldValue, 0, fieldValue.length(), 0);
                masks[i] = partition.getHashPartitionKeys().get(i).getMask();
            }
        }

        public PartitionParser(String routeValue, CompositeHashPartition partition) {
            // Values beyond the field count are not hashed, and fields without a value get no
            // hash.
            String []values = routeValue.split(FIELD_SEPARATOR);
            fieldPieces = partition.getHashPartitionKeys().size();
            valuePieces = values.length;

            hashes = new int[valuePieces];
            masks = new int[fieldPieces];
            for (int i = 0; i < fieldPieces; ++i) {
                if (i < valuePieces) {
                    hashes[i] = Hash.murmurhash3_x86_32(values[i], 0, values[i].length(), 0);
                }
                masks[i] = partition.getHashPartitionKeys().get(i).getMask();
            }
        }

        DocRouter.Range getRange() {
            int max=0,min=0;
            switch (fieldPieces) {
                case 1:
                    min = max = (hashes[0] & masks[0]);
                    break;
                case 2:
                    // Only the first value is known, so the range spans every hash with that first
                    // segment: min has the lower bits cleared and max has them set. With 8 first
                    // bits and a first hash of 0x12345678, the range runs from 0x12000000 to
                    // 0x12ffffff.
                    if (valuePieces == 1) {
                        min = hashes[0] & masks[0];
                        max = min | masks[1];
                    } else { // 2
                        // All values are known, so the range is the single hash that getHash gives
                        // a document with the same field values.
                        min = max = (hashes[0] & masks[0]) | (hashes[1] & masks[1]);
                    }
                    break;
                case 3:
                    if (valuePieces == 1) {
                        min = hashes[0] & masks[0];
                        max = min | (~masks[0]);
                    } else if (valuePieces == 2) {
                        min = (hashes[0] & masks[0]) | (hashes[1] & masks[1]);
                        max = min | (~(masks[0] | masks[1]));
                    } else { //3
                        min = max = (hashes[0] & masks[0]) | (hashes[1] & masks[1]) | (hashes[2] & masks[2]);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("router field syntax error, tri level at most");
            }

            // A zero leading mask (or, for three fields, zero first two masks) leaves the key with
            // no routing bits, so the range widens to the whole int space.
            if ((masks[0] == 0 && fieldPieces != 3)
                    || (masks[0] == 0 && masks[1] == 0)) {
                min = Integer.MIN_VALUE;
                max = Integer.MAX_VALUE;
            }

            return new DocRouter.Range(min, max);
        }

        int getHash() {
            // The masks do not overlap, so each field's hash fills only its own segment. With
            // masks 0xff000000 and 0x00ffffff and hashes 0x12345678 and 0xabcdef01, the result is
            // 0x12cdef01.
            int result = hashes[0] & masks[0];
            for (int i = 1; i < fieldPieces; ++i ) {
                result |= hashes[i] & masks[i];
            }
            return result;
        }
    }
}
