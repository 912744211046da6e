/*
 * A movable view of a range, given by offset and length, inside a byte array; it is compared,
 * hashed and printed by the bytes of that range only. The array is shared, not copied: the
 * constructors, set and the copy constructor only record the reference, while copyBytes makes a
 * separate array holding just the range. readFrom and writeTo use the same length-prefixed form,
 * so one reads back what the other wrote.
 */
package com.alibaba.lindorm.client.core.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ImmutableBytesPtr implements Comparable<ImmutableBytesPtr> {
    private byte[] bytes  = null;
    private int    offset;
    private int    length;

    public ImmutableBytesPtr() {
    }
    
    public ImmutableBytesPtr(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }
    
    public ImmutableBytesPtr(ImmutableBytesPtr other) {
        // Shares the other view's array; this throws if the other view was never given an array,
        // because get() checks for that.
        this(other.get(), other.getOffset(), other.getLength());
    }

    public ImmutableBytesPtr(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Get the data from the pointer.
     */
    public byte[] get() {

        // Only get() checks for a missing array; the default constructor leaves it null until set
        // or readFrom is called.
        if (bytes == null) {
            throw new IllegalStateException("Uninitialized ImmutableBytesPtr");
        }
        return (bytes);
    }

    /**
     * @return offset of underlying byte array
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return the length of the data in this pointer
     */
    public int getLength() {
        return length;
    }

    public void set(byte[] b) {
        set(b, 0, b.length);
    }

    public void set(byte[] b, int offset, int length) {
        this.bytes = b;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Hashes the range's bytes as signed values, starting from 1: bytes {1, 2} give
        // 31*(31*1+1)+2 = 994.
        for (int i = offset; i < offset + length; i++)
            hash = (31 * hash) + (int) bytes[i];
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ImmutableBytesPtr) {
            ImmutableBytesPtr other = (ImmutableBytesPtr) obj;
            return Bytes.equals(bytes, offset, length, other.bytes, other.offset, other.length);
        } else if (obj instanceof byte[]) {
            byte[] other = (byte[]) obj;
            // A plain byte array is compared as a whole, from index 0 to its length.
            return Bytes.equals(bytes, offset, length, other, 0, other.length);
        }
        return false;
    }

    @Override
    public int compareTo(ImmutableBytesPtr o) {
        return Bytes.compareTo(this.bytes, this.offset, this.length, o.bytes, o.offset, o.length);
    }

    public int compareTo(byte[] that) {
        return Bytes.compareTo(this.bytes, this.offset, this.length, that, 0, that.length);
    }

    @Override
    public String toString() {
        // Output is the range's bytes as two-digit lowercase hex separated by spaces: {0x0A, 0xFF}
        // gives "0a ff".
        StringBuilder sb = new StringBuilder(3 * bytes.length);
        for (int idx = offset; idx < offset + length; idx++) {
            if (idx != offset) {
                sb.append(' ');
            }
            // mask to the unsigned byte value so each byte is two hex digits
            String num = Integer.toHexString(bytes[idx] & 0xFF);
            if (num.length() < 2) {
                sb.append('0');
            }
            sb.append(num);
        }
        return sb.toString();
    }

    public byte[] copyBytes() {
        return Arrays.copyOfRange(this.bytes, this.offset, this.offset + this.length);
    }

    public void readFrom(DataInput in) throws IOException {
        // Reads a 4-byte length, then exactly that many bytes into a fresh array, so the view
        // covers the whole new array from offset 0.
        this.length = in.readInt();
        bytes = new byte[this.length];
        in.readFully(bytes, 0, this.length);
        this.offset = 0;
    }

    public void writeTo(DataOutput out) throws IOException {
        // Writes a 4-byte length followed by the range's bytes, so a three-byte range takes seven
        // bytes of output.
        out.writeInt(this.length);
        out.write(bytes, this.offset, this.length);
    }
}
