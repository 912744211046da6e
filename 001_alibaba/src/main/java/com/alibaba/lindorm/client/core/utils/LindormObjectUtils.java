/*
 * Serializes LindormObject instances and lists of byte arrays to byte arrays through Data streams,
 * and reads them back through DataInputBuffer. getBytes and getWritable mirror each other through
 * the object's writeTo and readFrom, while byteArraysToBytes writes a variable-length count
 * followed by the arrays, which byteArraysFromBytes reads in the same order.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.LindormObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LindormObjectUtils {

    public static byte[] getBytes(LindormObject lindormObject) throws IOException {
        if (lindormObject == null) {
            throw new IllegalArgumentException("Writable cannot be null");
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            lindormObject.writeTo(out);
            // Closing flushes before the bytes are taken; setting out to null stops the finally
            // block from closing it a second time, while an exception during writeTo still gets
            // the stream closed.
            out.close();
            out = null;
            return byteStream.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static LindormObject getWritable(byte[] bytes, LindormObject lindormObject) throws IOException {
        return getWritable(bytes, 0, bytes.length, lindormObject);
    }

    /**
     * Fills the caller's object in place and returns that same instance. Null bytes or a length of
     * 0 or less are rejected before any read.
     */
    public static LindormObject getWritable(byte[] bytes, int offset, int length,
                                            LindormObject lindormObject) throws IOException {
        if (bytes == null || length <= 0) {
            throw new IllegalArgumentException("Can't build a writable with empty "
                                               + "bytes array");
        }
        if (lindormObject == null) {
            throw new IllegalArgumentException("Writable cannot be null");
        }
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, offset, length);
            lindormObject.readFrom(in);
            return lindormObject;
        } finally {
            in.close();
        }
    }

    /**
     * An empty or null list is rejected, so encoded output always has a count of at least 1; each
     * array is written with Bytes.writeByteArray, which byteArraysFromBytes reads back with
     * Bytes.readByteArray.
     */
    public static byte[] byteArraysToBytes(List<byte[]> byteArrays) throws IOException {
        if (byteArrays == null || byteArrays.size() == 0) {
            throw new IllegalArgumentException("byteArrays must not be null or empty.");
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            WritableUtils.writeVInt(out, byteArrays.size());
            for (byte[] bytes : byteArrays) {
                Bytes.writeByteArray(out, bytes);
            }
            out.close();
            out = null;
            return byteStream.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static List<byte[]> byteArraysFromBytes(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length <= 0) {
            throw new IllegalArgumentException("Input bytes must not be null or empty");
        }

        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int numberOfArrays = WritableUtils.readVInt(in);
            // The count read first sets how many arrays are read; input shorter than the count
            // claims ends the reads with an exception from the stream.
            List<byte[]> ret = new ArrayList<byte[]>(numberOfArrays);
            for (int i = 0; i < numberOfArrays; i++) {
                byte[] b = Bytes.readByteArray(in);
                ret.add(b);
            }
            return ret;
        } finally {
            in.close();
        }
    }

}
