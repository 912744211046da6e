package com.alibaba.lindorm.client.core.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A DataInput over a byte range that can be pointed at another range with reset.
 */
public class DataInputBuffer extends DataInputStream {

    private static class Buffer extends ByteArrayInputStream {
        Buffer() {
            super(new byte[] {});
        }

        void reset(byte[] input, int start, int length) {
            this.buf = input;
            this.count = start + length;
            this.mark = start;
            this.pos = start;
        }
    }

    private final Buffer buffer;

    public DataInputBuffer() {
        this(new Buffer());
    }

    private DataInputBuffer(Buffer buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    /**
     * Reads from now on the length bytes of input that start at start.
     */
    public void reset(byte[] input, int start, int length) {
        buffer.reset(input, start, length);
    }
}
