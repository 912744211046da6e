/*
 * Decompresses from src into dest, given an exact destination length.
 */
package com.alibaba.hbase.net.jpountz.lz4;

@Deprecated
public interface LZ4Decompressor {
    int decompress(final byte[] src, final int srcOff, final byte[] dest, final int destOff, final int destLen);
}
