/*
 * Hashes row keys with a message digest and builds evenly spaced region split keys.
 * getHashFunction lazily creates one MsgDigestWrapper per HashType in a per-thread EnumMap, so no
 * instance is shared between threads, and later calls on that thread reuse it.
 * computeHashKeyFromRow always goes through the SHA-1 instance. evenSplit needs no hash instance
 * and builds keys from long values.
 */
package com.alibaba.lindorm.client.core.utils;

import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for converting row key->hash key
 */
public abstract class KeyHashFunction {
    static final Log LOG = LogFactory.getLog(KeyHashFunction.class);

    /**
     * Hashing algorithm for hashBytes to use
     */
    public static enum HashType {
        /**
         * The string passed to MsgDigestWrapper is the JCA algorithm name returned by toString,
         * not the constant name.
         */
        SHA1("SHA-1");

        private HashType(String n) {
            name = n;
        }
        private final String name;

        @Override
        public String toString() {
            return this.name;
        }
    }

    // one hash function instance per type and thread
    private static ThreadLocal<EnumMap<HashType, MsgDigestWrapper>> instance =
            new ThreadLocal<EnumMap<HashType, MsgDigestWrapper>>() {
        // Each thread starts with an empty map, which is filled on demand.
        @Override
        protected EnumMap<HashType, MsgDigestWrapper> initialValue() {
            return new EnumMap<>(HashType.class);
        }
    };

    /**
     * Looks in the calling thread's map, creating and caching the instance on first use.
     */
    public static KeyHashFunction getHashFunction(HashType type) {
        EnumMap<HashType, MsgDigestWrapper> map = instance.get();
        MsgDigestWrapper func = map.get(type);
        if (func == null) {
            try {
                func = new MsgDigestWrapper(type.toString());
            } catch (NoSuchAlgorithmException e) {
                // A missing algorithm is rethrown unchecked. Nothing is cached, so each later call
                // tries again.
                throw new RuntimeException(e);
            }
            map.put(type, func);
        }
        return func;
    }

    /**
     * SHA-1 is the default type.
     */
    public static KeyHashFunction getHashFunction() {
        return getHashFunction(HashType.SHA1);
    }

    /**
     * The length of the hash key prefix (in bytes)
     */
    public static final int HASHKEY_LENGTH = 8;

    /**
     * Computes the hash of the given row key range.
     * @param rowArray array holding the row key
     * @param rowOffset offset of the row key in the array
     * @param rowLen length of the row key
     * @return the hash prefix
     */
    public static byte[] computeHashKeyFromRow(byte[] rowArray, int rowOffset, int rowLen) {
        //compute a hash based on the processed row key
        KeyHashFunction hashFunction = KeyHashFunction.getHashFunction();
        // Uses the calling thread's cached SHA-1 instance.
        return hashFunction.computeHash(rowArray, rowOffset, rowLen);
    }

    /**
     * Computes the hash of the given row key range.
     * @param row array holding the row key
     * @param rowOffset offset of the row key in the array
     * @param rowLen length of the row key
     * @return the hash prefix
     */
    public abstract byte[] computeHash(byte[] row, int rowOffset, int rowLen);

    /**
     * calculate region split keys.
     *
     * @param numRegions the number of regions
     * @return numRegions - 1 split keys, or none if numRegions <= 1
     */
    public static byte[][] evenSplit(int numRegions) {
        // One region or fewer needs no split keys, so an empty array is returned. Zero and
        // negative counts take this path too.
        if (numRegions <= 1) {
            return new byte[0][];
        }

        // N regions need N-1 boundaries, with key i-1 holding the value for i.
        byte[][] ret = new byte[numRegions - 1][];
        // split key i is i shifted into the top bits of a long, the shift width derived from numRegions
        int width = Bytes.getPower(numRegions);
        for (int i = 1; i < numRegions; i++) {
            // Each split value is i placed in the high bits of a 64-bit long, with the shift set
            // by width, and is then converted to bytes.
            long splitValue = ((long) i) << (64 - width);
            ret[i - 1] = Bytes.toBytes(splitValue);
        }
        return ret;
    }
}
