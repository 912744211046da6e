package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.ipc.LindormObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The wire encodings of numbers and strings shared by every object the client sends.
 * <ul>
 * <li>VInt/VLong, zero-compressed: a value in [-112, 127] is one byte; otherwise a first byte
 * gives the sign and the count of bytes that follow (-113..-120 positive, -121..-128 negative,
 * one's complement), then the value's bytes, most significant first.</li>
 * <li>String: an int byte length (-1 for null), then the UTF-8 bytes.</li>
 * <li>int array: a VInt count (-1 for null), then each element as a VInt.</li>
 * </ul>
 */
public final class WritableUtils {

    private WritableUtils() {
    }

    public static void writeVInt(DataOutput stream, int i) throws IOException {
        writeVLong(stream, i);
    }

    public static void writeVLong(DataOutput stream, long i) throws IOException {
        if (i >= -112 && i <= 127) {
            stream.writeByte((byte) i);
            return;
        }

        int len = -112;
        if (i < 0) {
            i ^= -1L; // take one's complement
            len = -120;
        }

        long tmp = i;
        while (tmp != 0) {
            tmp = tmp >> 8;
            len--;
        }

        stream.writeByte((byte) len);

        len = (len < -120) ? -(len + 120) : -(len + 112);

        for (int idx = len; idx != 0; idx--) {
            int shiftbits = (idx - 1) * 8;
            long mask = 0xFFL << shiftbits;
            stream.writeByte((byte) ((i & mask) >> shiftbits));
        }
    }

    public static long readVLong(DataInput stream) throws IOException {
        byte firstByte = stream.readByte();
        int len = decodeVIntSize(firstByte);
        if (len == 1) {
            return firstByte;
        }
        long i = 0;
        for (int idx = 0; idx < len - 1; idx++) {
            byte b = stream.readByte();
            i = i << 8;
            i = i | (b & 0xFF);
        }
        return (isNegativeVInt(firstByte) ? (i ^ -1L) : i);
    }

    public static int readVInt(DataInput stream) throws IOException {
        long n = readVLong(stream);
        if ((n > Integer.MAX_VALUE) || (n < Integer.MIN_VALUE)) {
            throw new IOException("value too long to fit in integer");
        }
        return (int) n;
    }

    /**
     * The total size of a VInt/VLong, first byte included, told by its first byte.
     */
    public static int decodeVIntSize(byte value) {
        if (value >= -112) {
            return 1;
        } else if (value < -120) {
            return -119 - value;
        }
        return -111 - value;
    }

    public static boolean isNegativeVInt(byte value) {
        return value < -120 || (value >= -112 && value < 0);
    }

    public static void writeVIntArray(DataOutput out, int[] values) throws IOException {
        if (values == null) {
            writeVInt(out, -1);
            return;
        }
        writeVInt(out, values.length);
        for (int v : values) {
            writeVInt(out, v);
        }
    }

    public static int[] readVIntArray(DataInput in) throws IOException {
        int length = readVInt(in);
        if (length == -1) {
            return null;
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = readVInt(in);
        }
        return values;
    }

    public static void writeString(DataOutput out, String s) throws IOException {
        if (s != null) {
            byte[] buffer = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(buffer.length);
            out.write(buffer, 0, buffer.length);
        } else {
            out.writeInt(-1);
        }
    }

    public static String readString(DataInput in) throws IOException {
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        byte[] buffer = new byte[length];
        in.readFully(buffer);
        return new String(buffer, StandardCharsets.UTF_8);
    }

    /**
     * The object as writeTo writes it.
     */
    public static byte[] getBytes(LindormObject obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            obj.writeTo(out);
            out.flush();
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Fills the given object from bytes made by getBytes, and returns it.
     */
    public static LindormObject getWritable(byte[] bytes, LindormObject obj) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Can't build an object from empty bytes");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            obj.readFrom(in);
        } finally {
            in.close();
        }
        return obj;
    }
}
