/*
 * Decompresses a known-length source region into dest, with or without a cap on output length.
 */
package com.alibaba.hbase.net.jpountz.lz4;

@Deprecated
public interface LZ4UnknownSizeDecompressor {
    int decompress(final byte[] src, final int srcOff, final int srcLen, final byte[] dest, final int destOff, final int maxDestLen);

    int decompress(final byte[] src, final int srcOff, final int srcLen, final byte[] dest, final int destOff);
}
