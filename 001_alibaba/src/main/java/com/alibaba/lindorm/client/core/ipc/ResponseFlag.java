package com.alibaba.lindorm.client.core.ipc;

/**
 * Bits of the flag byte of a response frame: ERROR means the payload is a remote exception (class
 * name and message), LENGTH that the frame length follows the flag, COMPRESS that the payload is
 * an lz4 block preceded by its uncompressed and compressed sizes.
 */
public final class ResponseFlag {
    public static final byte ERROR    = 0x01;
    public static final byte LENGTH   = 0x02;
    public static final byte COMPRESS = 0x04;

    private ResponseFlag() {
    }

    public static boolean isError(byte flag) {
        return (flag & ERROR) != 0;
    }

    public static boolean isLength(byte flag) {
        return (flag & LENGTH) != 0;
    }

    public static boolean isCompress(byte flag) {
        return (flag & COMPRESS) != 0;
    }
}
