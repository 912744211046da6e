/*
 * Checks the row-key byte encodings of several LDataType singletons. For each sort order, every
 * value must decode back to itself. The bytes of each value must compare after those of the value
 * before it under ASC, and before them under DESC. Other tests check that CHAR padding is dropped
 * on read and that unsigned types refuse negative input with IllegalDataException. SET and LIST
 * values, and a type description, must round-trip through their transfer-byte forms.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.SortOrder;
import org.junit.Test;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Key encodings of the new types: values given in ascending order must give ascending bytes
 * (descending under DESC) and read back unchanged, as the sibling types' encodings do.
 */
public class TypeEncodingTest {

    /**
     * Values must be passed in ascending order. Each is encoded, decoded and compared by
     * Bytes.compareTo with the value before it. Byte arrays are compared by content, since
     * assertEquals would compare the arrays themselves.
     */
    private static void assertSortsAndReadsBack(LDataType type, Object... ascending) throws Exception {
        for (SortOrder order : SortOrder.values()) {
            // Reset for each order, so ASC and DESC bytes are compared only within their own run.
            byte[] previous = null;
            for (Object value : ascending) {
                byte[] bytes = type.toBytes(value, order);
                Object back = type.toObject(bytes, 0, bytes.length, order);
                if (value instanceof byte[]) {
                    assertArrayEquals(type + " " + order, (byte[]) value, (byte[]) back);
                } else {
                    assertEquals(type + " " + order, value, back);
                }
                if (previous != null) {
                    int cmp = Bytes.compareTo(previous, bytes);
                    assertTrue(type + " " + order + " at " + value, order == SortOrder.DESC ? cmp > 0 : cmp < 0);
                }
                previous = bytes;
            }
        }
    }

    @Test
    public void numbersSortInValueOrder() throws Exception {
        assertSortsAndReadsBack(LByte.INSTANCE, (byte) -128, (byte) -1, (byte) 0, (byte) 1, (byte) 127);
        // 255 then 256 checks the order across a step where a higher byte changes.
        assertSortsAndReadsBack(LUnsignedShort.INSTANCE, (short) 0, (short) 1, (short) 255, (short) 256, Short.MAX_VALUE);
        assertSortsAndReadsBack(LUnsignedInteger.INSTANCE, 0, 1, 65536, Integer.MAX_VALUE);
        assertSortsAndReadsBack(LUnsignedLong.INSTANCE, 0L, 1L, 1L << 40, Long.MAX_VALUE);
        assertSortsAndReadsBack(LUnsignedFloat.INSTANCE, 0f, 0.5f, 1f, 1e20f);
        // The range runs from Long.MIN_VALUE to Long.MAX_VALUE, so negative values must encode
        // below positive ones.
        assertSortsAndReadsBack(LAccLong.INSTANCE, Long.MIN_VALUE, -1L, 0L, Long.MAX_VALUE);
        assertSortsAndReadsBack(LAccDouble.INSTANCE, -1e10, -0.5, 0.0, 2.5);
        assertSortsAndReadsBack(LBoolean.INSTANCE, false, true);
    }

    @Test
    public void timesAndBytesSortAndReadBack() throws Exception {
        // setNanos replaces the fraction of the second, so the value is 1.500123456 s. It lies
        // between the 1000 ms and one-day values, and its sub-millisecond digits must survive the
        // round trip.
        Timestamp nanos = new Timestamp(1500);
        nanos.setNanos(500123456);
        assertSortsAndReadsBack(LUnsignedTimestamp.INSTANCE, new Timestamp(0), new Timestamp(1000), nanos,
                new Timestamp(86400000L));
        assertSortsAndReadsBack(LUnsignedTime.INSTANCE, new java.sql.Time(0), new java.sql.Time(5000));
        // {1, 0} must sort after {0} and before {2}, so order follows the byte contents, not the
        // length.
        assertSortsAndReadsBack(LVarbinary.INSTANCE, new byte[] { 0 }, new byte[] { 1, 0 }, new byte[] { 2 },
                new byte[] { (byte) 0xff });
        assertSortsAndReadsBack(LChar.INSTANCE, "a", "ba", "c");
    }

    @Test
    public void paddedCharReadsBackWithoutPadding() throws Exception {
        for (SortOrder order : SortOrder.values()) {
            // Padding the encoded "ab" to 5 bytes under each order must still read back as "ab".
            byte[] padded = LChar.INSTANCE.pad(LChar.INSTANCE.toBytes("ab", order), 5, order);
            assertEquals(5, padded.length);
            assertEquals("ab", LChar.INSTANCE.toObject(padded, 0, padded.length, order));
        }
    }

    @Test
    public void unsignedTypesRefuseNegatives() {
        Object[][] cases = { { LUnsignedShort.INSTANCE, (short) -1 }, { LUnsignedInteger.INSTANCE, -1 },
                { LUnsignedLong.INSTANCE, -1L }, { LUnsignedFloat.INSTANCE, -1f },
                { LUnsignedTimestamp.INSTANCE, new Timestamp(-1) } };
        for (Object[] c : cases) {
            try {
                ((LDataType) c[0]).toBytes(c[1]);
                fail(c[0] + " accepted " + c[1]);
            } catch (IllegalDataException expected) {
            }
        }
    }

    @Test
    public void collectionsRoundTripThroughTransferBytes() throws Exception {
        LSet<Long> set = new LSet<>(LLong.INSTANCE);
        // LinkedHashSet keeps 3, null, -7 in order, and the null element must survive the round
        // trip.
        LinkedHashSet<Long> values = new LinkedHashSet<>(Arrays.asList(3L, null, -7L));
        byte[] bytes = set.toTransferBytes(values);
        assertEquals(values, set.fromTransferBytes(bytes));
        // toObjectForNonPk must decode the same transfer bytes, as it would for a non-key column.
        assertEquals(values, LDataType.toObjectForNonPk(set, bytes, 0, bytes.length));

        LList<String> list = new LList<>(LString.INSTANCE);
        // The list form must keep both order and the duplicate x.
        List<String> items = Arrays.asList("x", "y", "x");
        assertEquals(items, list.fromTransferBytes(list.toTransferBytes(items)));
        // The type itself, a LIST of STRING, is written with asBytes and must read back as an
        // equal type.
        assertEquals(list, LDataType.fromBytes(LDataType.asBytes(list)));
    }
}
