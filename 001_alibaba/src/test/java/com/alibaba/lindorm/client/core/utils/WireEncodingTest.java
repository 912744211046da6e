/*
 * Tests the byte encodings under the client's wire format and key helpers. These are WritableUtils
 * variable-length longs, length-prefixed arrays, strings and int arrays with their null cases,
 * Bytes number conversions and unsigned ordering, KeyHashFunction split points, and the reuse
 * rules of BoundPoolMap. Writers go to a DataOutputStream over a byte buffer, and readers must
 * read back in the same order.
 */
package com.alibaba.lindorm.client.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

public class WireEncodingTest {

    private static byte[] vlong(long v) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WritableUtils.writeVLong(new DataOutputStream(bytes), v);
        return bytes.toByteArray();
    }

    private static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void vLongIsZeroCompressed() throws IOException {
        // Values from -112 to 127 take one byte. 128 takes marker -113 (one positive byte) and
        // then 0x80. -113 is stored as its complement 112 behind marker -121. 256 takes the two
        // bytes 1 and 0 behind -114.
        assertArrayEquals(new byte[] { 127 }, vlong(127));
        assertArrayEquals(new byte[] { -112 }, vlong(-112));
        assertArrayEquals(new byte[] { -113, (byte) 0x80 }, vlong(128));
        assertArrayEquals(new byte[] { -121, 112 }, vlong(-113));
        assertArrayEquals(new byte[] { -114, 1, 0 }, vlong(256));
        for (long v : new long[] { Long.MIN_VALUE, Long.MAX_VALUE, -1L << 40, 1L << 33, 0 }) {
            byte[] b = vlong(v);
            // The first byte alone gives the total length, checked at both extremes of long and at
            // zero.
            assertEquals(b.length, WritableUtils.decodeVIntSize(b[0]));
            assertEquals(v, WritableUtils.readVLong(in(b)));
        }
    }

    @Test(expected = IOException.class)
    public void vIntRefusesLongValue() throws IOException {
        // 2^31 does not fit in an int, so reading it as a VInt must throw IOException.
        WritableUtils.readVInt(in(vlong(1L << 31)));
    }

    @Test
    public void arraysStringsAndNullsRoundTrip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Bytes.writeByteArray(out, new byte[] { 1, 2, 3 });
        Bytes.writeByteArray(out, null);
        Bytes.writeByteArray(out, null);
        WritableUtils.writeString(out, "\u00e9t\u00e9");
        WritableUtils.writeString(out, null);
        WritableUtils.writeVIntArray(out, new int[] { 0, 300, -5 });
        WritableUtils.writeVIntArray(out, null);
        byte[] b = bytes.toByteArray();
        // writeByteArray = VInt length, then the bytes; null goes as an empty array
        assertArrayEquals(new byte[] { 3, 1, 2, 3, 0, 0 }, java.util.Arrays.copyOf(b, 6));

        DataInputStream in = in(b);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Bytes.readByteArray(in));
        // A null from writeByteArray reads back as an empty array through readByteArray but as
        // null through readByteArrayNullable, so the reader chosen decides which one the caller
        // gets.
        assertArrayEquals(Bytes.EMPTY_BYTE_ARRAY, Bytes.readByteArray(in));
        assertNull(Bytes.readByteArrayNullable(in));
        assertEquals("\u00e9t\u00e9", WritableUtils.readString(in));
        assertNull(WritableUtils.readString(in));
        assertArrayEquals(new int[] { 0, 300, -5 }, WritableUtils.readVIntArray(in));
        assertNull(WritableUtils.readVIntArray(in));
        // -1 shows every written byte was consumed, so each reader took exactly its own field.
        assertEquals(-1, in.read());
    }

    @Test
    public void numbersAreBigEndianAndSortUnsigned() {
        assertArrayEquals(new byte[] { 0, 0, 1, 2 }, Bytes.toBytes(258));
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 0 }, Bytes.toBytes(256L));
        assertEquals(-2L, Bytes.toLong(Bytes.toBytes(-2L)));
        assertEquals((short) -3, Bytes.toShort(Bytes.toBytes((short) -3)));
        assertEquals(1.5d, Bytes.toDouble(Bytes.toBytes(1.5d)), 0d);
        byte[] dec = Bytes.add(new byte[] { 9 }, Bytes.toBytes(new BigDecimal("-12.340")));
        // The leading byte 9 puts the decimal at offset 1, which checks that offset and length are
        // honoured. BigDecimal.equals also compares scale, so -12.340 must keep its three decimal
        // places.
        assertEquals(new BigDecimal("-12.340"), Bytes.toBigDecimal(dec, 1, dec.length - 1));
        // 0xFF sorts above 1, so bytes compare unsigned, and an array that is a prefix of another
        // sorts first.
        assertTrue(Bytes.BYTES_COMPARATOR.compare(new byte[] { (byte) 0xFF }, new byte[] { 1 }) > 0);
        assertTrue(Bytes.compareTo(Bytes.toBytes(1L), Bytes.toBytes(300L)) < 0);
        assertTrue(Bytes.compareTo(new byte[] { 1 }, new byte[] { 1, 0 }) < 0);
        assertTrue(Bytes.toBoolean(Bytes.toBytes(true)));
        assertEquals("a\\x00\\xFF", Bytes.toStringBinary(new byte[] { 'a', 0, (byte) 0xFF }));
    }

    @Test
    public void evenSplitSpreadsKeysOverTheHighBits() {
        byte[][] keys = KeyHashFunction.evenSplit(4);
        assertEquals(3, keys.length);
        // Four regions give three split keys at the quarter points of the unsigned 64-bit space,
        // set in the top byte.
        assertEquals(0x40L << 56, Bytes.toLong(keys[0]));
        assertEquals(0x80L << 56, Bytes.toLong(keys[1]));
        assertEquals(0xC0L << 56, Bytes.toLong(keys[2]));
        assertEquals(0x20, KeyHashFunction.evenSplit(5)[0][0]);
    }

    @Test
    public void boundPoolReusesOnlyFullPoolsAndDropsEmptyOnes() {
        BoundPoolMap<String, String> map = new BoundPoolMap<String, String>(PoolMap.PoolType.BoundRoundRobin, 1, 2, 10);
        // An empty key gives null, and a single put still gives null. After three puts, two values
        // remain and two gets return different ones. Removing c1 and c2 leaves none for k, and get
        // is null again.
        assertNull(map.get("k"));
        map.put("k", "c1");
        assertNull("below the bound a new resource is wanted", map.get("k"));
        map.put("k", "c2");
        map.put("k", "c3");
        String first = map.get("k");
        String second = map.get("k");
        assertTrue(!first.equals(second) && map.values().size() == 2);
        assertTrue(map.removeValue("k", "c1"));
        assertTrue(map.removeValue("k", "c2"));
        assertEquals(0, map.values("k").size());
        assertNull(map.get("k"));
    }
}
