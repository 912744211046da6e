/*
 * Collects the byte-array primitives other classes build on: toBytes and the put methods write
 * fixed-width big-endian forms that the to* readers decode, with checkSpace guarding writes and
 * checkLength guarding reads. The compareTo overloads give the single ordering that equals,
 * startsWith and BYTES_COMPARATOR rely on. writeByteArray and readByteArray frame arrays on a
 * DataOutput or DataInput through WritableUtils VInts. No method keeps state; each call works only
 * on its arguments and the static constants.
 */
package com.alibaba.lindorm.client.core.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.UUID;

/**
 * Conversions between values and byte arrays, and byte array helpers. Numbers are big-endian,
 * strings UTF-8, and arrays compare lexicographically as unsigned bytes, so the encoded form of a
 * non-negative number sorts like the number. On the wire a byte array is its VInt length followed
 * by its bytes; null is written as an empty array.
 */
public class Bytes {

    /**
     * Byte widths of the fixed-size encodings; readers such as toInt require exactly these
     * lengths.
     */
    public static final int SIZEOF_BOOLEAN = 1;
    public static final int SIZEOF_SHORT   = 2;
    public static final int SIZEOF_INT     = 4;
    public static final int SIZEOF_FLOAT   = 4;
    public static final int SIZEOF_LONG    = 8;
    public static final int SIZEOF_DOUBLE  = 8;

    /**
     * Zero-length array that is shared instead of allocating a new one, e.g. as the third part in
     * add(a, b).
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Orders byte arrays lexicographically, bytes taken as unsigned. Declared raw, so that it also
     * serves collections typed by an element type variable that holds byte[] at run time.
     */
    @SuppressWarnings("rawtypes")
    public static final Comparator BYTES_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] left, byte[] right) {
            // Delegates to compareTo(byte[], byte[]), which also orders null first.
            return compareTo(left, right);
        }
    };

    /**
     * Digits that toStringBinary indexes with a value from 0 to 15.
     */
    private static final char[] HEX_CHARS_UPPER = "0123456789ABCDEF".toCharArray();

    // ----- wire form -----

    public static void writeByteArray(DataOutput out, byte[] b) throws IOException {
        // null and an empty array are both framed as length 0, so they cannot be told apart when
        // read back.
        if (b == null) {
            WritableUtils.writeVInt(out, 0);
        } else {
            WritableUtils.writeVInt(out, b.length);
            out.write(b, 0, b.length);
        }
    }

    public static byte[] readByteArray(DataInput in) throws IOException {
        int len = WritableUtils.readVInt(in);
        // A negative length cannot come from writeByteArray and is refused before the array is
        // allocated.
        if (len < 0) {
            throw new NegativeArraySizeException(Integer.toString(len));
        }
        byte[] result = new byte[len];
        // readFully waits for all len bytes and throws EOFException if the stream ends first.
        in.readFully(result, 0, len);
        return result;
    }

    /**
     * Like readByteArray, but an empty array (how writeByteArray writes null) reads as null.
     */
    public static byte[] readByteArrayNullable(DataInput in) throws IOException {
        byte[] result = readByteArray(in);
        return result.length == 0 ? null : result;
    }

    // ----- to bytes -----

    public static byte[] toBytes(String s) {
        // null passes through as null.
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * true is written as -1, false as 0; any non-zero byte reads back as true.
     */
    public static byte[] toBytes(boolean b) {
        return new byte[] { b ? (byte) -1 : (byte) 0 };
    }

    public static byte[] toBytes(short val) {
        byte[] b = new byte[SIZEOF_SHORT];
        // High byte first, e.g. 258 (0x0102) becomes {1, 2}.
        b[1] = (byte) val;
        b[0] = (byte) (val >> 8);
        return b;
    }

    public static byte[] toBytes(int val) {
        byte[] b = new byte[SIZEOF_INT];
        putInt(b, 0, val);
        return b;
    }

    public static byte[] toBytes(long val) {
        byte[] b = new byte[SIZEOF_LONG];
        putLong(b, 0, val);
        return b;
    }

    public static byte[] toBytes(float f) {
        // Raw bits keep each NaN's exact bit pattern instead of folding it into one canonical NaN.
        return toBytes(Float.floatToRawIntBits(f));
    }

    public static byte[] toBytes(double d) {
        return toBytes(Double.doubleToRawLongBits(d));
    }

    /**
     * The scale as four bytes, then the unscaled value in two's complement.
     */
    public static byte[] toBytes(BigDecimal val) {
        // toByteArray gives the shortest two's complement form, e.g. 1.5 has unscaled value 15 and
        // scale 1 and encodes to the five bytes {0, 0, 0, 1, 15}.
        byte[] valueBytes = val.unscaledValue().toByteArray();
        byte[] result = new byte[valueBytes.length + SIZEOF_INT];
        // putInt returns 4, the offset where the unscaled bytes start.
        int offset = putInt(result, 0, val.scale());
        putBytes(result, offset, valueBytes, 0, valueBytes.length);
        return result;
    }

    /**
     * The most significant long, then the least significant one.
     */
    public static byte[] toBytes(UUID uuid) {
        byte[] b = new byte[2 * SIZEOF_LONG];
        putLong(b, 0, uuid.getMostSignificantBits());
        putLong(b, SIZEOF_LONG, uuid.getLeastSignificantBits());
        return b;
    }

    // ----- put into an array; each returns the offset after what it wrote -----

    public static int putBytes(byte[] tgtBytes, int tgtOffset, byte[] srcBytes, int srcOffset, int srcLength) {
        // No checkSpace here; a range that does not fit fails inside System.arraycopy with
        // IndexOutOfBoundsException.
        System.arraycopy(srcBytes, srcOffset, tgtBytes, tgtOffset, srcLength);
        return tgtOffset + srcLength;
    }

    public static int putInt(byte[] bytes, int offset, int val) {
        checkSpace(bytes, offset, SIZEOF_INT);
        // Fills from the last byte back, shifting right by 8 each step, e.g. 0x01020304 gives {1,
        // 2, 3, 4} and -1 gives four 0xFF bytes.
        for (int i = offset + 3; i > offset; i--) {
            bytes[i] = (byte) val;
            val >>>= 8;
        }
        bytes[offset] = (byte) val;
        return offset + SIZEOF_INT;
    }

    public static int putLong(byte[] bytes, int offset, long val) {
        checkSpace(bytes, offset, SIZEOF_LONG);
        // Same back-to-front fill as putInt, over eight bytes.
        for (int i = offset + 7; i > offset; i--) {
            bytes[i] = (byte) val;
            val >>>= 8;
        }
        bytes[offset] = (byte) val;
        return offset + SIZEOF_LONG;
    }

    public static int putFloat(byte[] bytes, int offset, float f) {
        return putInt(bytes, offset, Float.floatToRawIntBits(f));
    }

    private static void checkSpace(byte[] bytes, int offset, int size) {
        // Written as a subtraction so that a large offset plus size cannot overflow past the
        // check.
        if (bytes.length - offset < size) {
            throw new IllegalArgumentException("Not enough room to put " + size + " bytes at offset " + offset
                                               + " in a " + bytes.length + " byte array");
        }
    }

    // ----- from bytes -----

    public static boolean toBoolean(byte[] b) {
        if (b.length != 1) {
            throw new IllegalArgumentException("Array has wrong size: " + b.length);
        }
        return b[0] != (byte) 0;
    }

    public static short toShort(byte[] bytes) {
        return toShort(bytes, 0, SIZEOF_SHORT);
    }

    public static short toShort(byte[] bytes, int offset, int length) {
        checkLength(bytes, offset, length, SIZEOF_SHORT);
        short n = 0;
        // Each byte is masked to 0 to 255 so its sign does not spread; on a zero start ^= acts as
        // OR, e.g. {0xFF, 0xFE} gives -2.
        n ^= bytes[offset] & 0xFF;
        n <<= 8;
        n ^= bytes[offset + 1] & 0xFF;
        return n;
    }

    public static int toInt(byte[] bytes) {
        return toInt(bytes, 0, SIZEOF_INT);
    }

    public static int toInt(byte[] bytes, int offset) {
        return toInt(bytes, offset, SIZEOF_INT);
    }

    public static int toInt(byte[] bytes, int offset, int length) {
        // The length must be exactly four, so the loop always reads four bytes.
        checkLength(bytes, offset, length, SIZEOF_INT);
        int n = 0;
        for (int i = offset; i < (offset + length); i++) {
            n <<= 8;
            n ^= bytes[i] & 0xFF;
        }
        return n;
    }

    public static long toLong(byte[] bytes) {
        return toLong(bytes, 0, SIZEOF_LONG);
    }

    public static long toLong(byte[] bytes, int offset) {
        return toLong(bytes, offset, SIZEOF_LONG);
    }

    public static long toLong(byte[] bytes, int offset, int length) {
        checkLength(bytes, offset, length, SIZEOF_LONG);
        long l = 0;
        for (int i = offset; i < offset + length; i++) {
            l <<= 8;
            l ^= bytes[i] & 0xFF;
        }
        return l;
    }

    public static float toFloat(byte[] bytes) {
        return toFloat(bytes, 0);
    }

    public static float toFloat(byte[] bytes, int offset) {
        // Takes the four bytes as raw IEEE 754 bits, the reverse of putFloat.
        return Float.intBitsToFloat(toInt(bytes, offset, SIZEOF_INT));
    }

    public static double toDouble(byte[] bytes) {
        return toDouble(bytes, 0);
    }

    public static double toDouble(byte[] bytes, int offset) {
        return Double.longBitsToDouble(toLong(bytes, offset, SIZEOF_LONG));
    }

    /**
     * Reads what toBytes(BigDecimal) wrote; null when the range is too short to hold one.
     */
    public static BigDecimal toBigDecimal(byte[] bytes, int offset, int length) {
        // Needs four scale bytes plus at least one value byte inside the array; otherwise null is
        // returned instead of an exception.
        if (bytes == null || length < SIZEOF_INT + 1 || (offset + length > bytes.length)) {
            return null;
        }
        int scale = toInt(bytes, offset);
        byte[] tcBytes = new byte[length - SIZEOF_INT];
        System.arraycopy(bytes, offset + SIZEOF_INT, tcBytes, 0, length - SIZEOF_INT);
        return new BigDecimal(new BigInteger(tcBytes), scale);
    }

    private static void checkLength(byte[] bytes, int offset, int length, int expected) {
        // A wrong length is reported before an out-of-range one, e.g. length 3 for an int fails as
        // a wrong length.
        if (length != expected || offset + length > bytes.length) {
            String reason = length != expected ? "Wrong length: " + length + ", expected " + expected
                : "offset (" + offset + ") + length (" + length + ") exceed the capacity of the array: "
                  + bytes.length;
            throw new IllegalArgumentException(reason);
        }
    }

    public static String toString(byte[] b) {
        if (b == null) {
            return null;
        }
        return toString(b, 0, b.length);
    }

    public static String toString(byte[] b, int off, int len) {
        if (b == null) {
            return null;
        }
        // An empty range gives "" before the offset is used at all.
        if (len == 0) {
            return "";
        }
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    /**
     * Printable ASCII is kept, every other byte is shown as \xHH.
     */
    public static String toStringBinary(byte[] b) {
        if (b == null) {
            return "null";
        }
        return toStringBinary(b, 0, b.length);
    }

    public static String toStringBinary(byte[] b, int off, int len) {
        StringBuilder result = new StringBuilder();
        if (b == null) {
            return "null";
        }
        // Just in case we are passed a 'len' that is > buffer length...
        if (off >= b.length) {
            return result.toString();
        }
        // Clamps to the array end, e.g. a 10-byte array with off 8 and len 5 prints only 2 bytes.
        if (off + len > b.length) {
            len = b.length - off;
        }
        for (int i = off; i < off + len; ++i) {
            int ch = b[i] & 0xFF;
            // Backslash is escaped too, so every backslash in the output starts a hex escape; e.g.
            // byte 10 prints as \x0A.
            if (ch >= ' ' && ch <= '~' && ch != '\\') {
                result.append((char) ch);
            } else {
                result.append("\\x");
                result.append(HEX_CHARS_UPPER[ch / 0x10]);
                result.append(HEX_CHARS_UPPER[ch % 0x10]);
            }
        }
        return result.toString();
    }

    // ----- comparing and hashing -----

    public static int compareTo(byte[] left, byte[] right) {
        // a null array (a column with no family) sorts before any other
        if (left == null || right == null) {
            // Two nulls compare equal.
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        return compareTo(left, 0, left.length, right, 0, right.length);
    }

    public static int compareTo(byte[] buffer1, int offset1, int length1, byte[] buffer2, int offset2,
                                int length2) {
        // The same range of the same array is equal without a scan.
        if (buffer1 == buffer2 && offset1 == offset2 && length1 == length2) {
            return 0;
        }
        int end1 = offset1 + length1;
        int end2 = offset2 + length2;
        // Bytes are compared unsigned up to the shorter length, so 0x80 sorts after 0x7F; only the
        // sign of the result is meaningful.
        for (int i = offset1, j = offset2; i < end1 && j < end2; i++, j++) {
            int a = buffer1[i] & 0xff;
            int b = buffer2[j] & 0xff;
            if (a != b) {
                return a - b;
            }
        }
        // With equal bytes so far, the shorter range sorts first, e.g. {1} before {1, 2}.
        return length1 - length2;
    }

    public static boolean equals(byte[] left, byte[] right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        // Unequal lengths are rejected before any byte is scanned.
        if (left.length != right.length) {
            return false;
        }
        return compareTo(left, right) == 0;
    }

    public static boolean equals(byte[] left, int leftOffset, int leftLen, byte[] right, int rightOffset,
                                 int rightLen) {
        if (left == right && leftOffset == rightOffset && leftLen == rightLen) {
            return true;
        }
        if (leftLen != rightLen) {
            return false;
        }
        // Two empty ranges are equal whatever arrays hold them.
        if (leftLen == 0) {
            return true;
        }
        return compareTo(left, leftOffset, leftLen, right, rightOffset, rightLen) == 0;
    }

    public static boolean startsWith(byte[] bytes, int offset, int length, byte[] prefix, int prefixOffset,
                                     int prefixLength) {
        // Compares only the first prefixLength bytes of the range; a prefix longer than the range
        // is never a match.
        return bytes != null && prefix != null && length >= prefixLength
               && equals(bytes, offset, prefixLength, prefix, prefixOffset, prefixLength);
    }

    public static int hashCode(byte[] bytes, int offset, int length) {
        int hash = 1;
        for (int i = offset; i < offset + length; i++) {
            // Bytes are added signed, unlike compareTo, giving the same value as Arrays.hashCode
            // over the range.
            hash = (31 * hash) + (int) bytes[i];
        }
        return hash;
    }

    // ----- building arrays -----

    public static byte[] add(byte[] a, byte[] b) {
        return add(a, b, EMPTY_BYTE_ARRAY);
    }

    public static byte[] add(byte[] a, byte[] b, byte[] c) {
        // Each part must be non-null; a null one throws NullPointerException when its length is
        // read.
        byte[] result = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        System.arraycopy(c, 0, result, a.length + b.length, c.length);
        return result;
    }

    public static byte[] copy(byte[] bytes) {
        // null copies to null; otherwise the result is a new array the caller owns.
        if (bytes == null) {
            return null;
        }
        byte[] result = new byte[bytes.length];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    public static byte[] copy(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return null;
        }
        // The range must lie inside the source array, or arraycopy throws
        // IndexOutOfBoundsException.
        byte[] result = new byte[length];
        System.arraycopy(bytes, offset, result, 0, length);
        return result;
    }

    /**
     * The number of bits needed to tell n values apart: the smallest p with 2^p >= n.
     */
    public static int getPower(int n) {
        int power = 0;
        // Shifting a long keeps 1L << 31 positive, so n near Integer.MAX_VALUE still stops at 31;
        // e.g. n = 5 gives 3 and n <= 1 gives 0.
        while ((1L << power) < n) {
            power++;
        }
        return power;
    }
}
