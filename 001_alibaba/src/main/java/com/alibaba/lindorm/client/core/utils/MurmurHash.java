/*
 * Mixes each 4-byte little-endian block into h, then the one to three trailing bytes, then applies
 * a final avalanche of shifts and multiplies. The same bytes, length and seed always give the same
 * int.
 */
package com.alibaba.lindorm.client.core.utils;

/**
 * The 32-bit MurmurHash2 of a byte range.
 */
public class MurmurHash {

    public static int hash(byte[] data, int offset, int length, int seed) {
        int m = 0x5bd1e995;
        int r = 24;

        int h = seed ^ length;

        int len4 = length >> 2;

        for (int i = 0; i < len4; i++) {
            int i4 = offset + (i << 2);
            // The top byte needs no 0xff mask: its sign extension is shifted out by the three
            // 8-bit shifts that follow.
            int k = data[i4 + 3];
            k = k << 8;
            k = k | (data[i4 + 2] & 0xff);
            k = k << 8;
            k = k | (data[i4 + 1] & 0xff);
            k = k << 8;
            k = k | (data[i4] & 0xff);
            k *= m;
            k ^= k >>> r;
            k *= m;
            h *= m;
            h ^= k;
        }

        // avoid calculating modulo
        int lenM = len4 << 2;
        // For example, length 7 gives len4 1, lenM 4 and left 3, so bytes offset+4 to offset+6
        // form the tail.
        int left = length - lenM;
        int iM = lenM + offset;

        if (left != 0) {
            if (left >= 3) {
                h ^= data[iM + 2] << 16;
            }
            if (left >= 2) {
                h ^= data[iM + 1] << 8;
            }
            if (left >= 1) {
                h ^= data[iM];
            }

            h *= m;
        }

        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;

        return h;
    }
}
