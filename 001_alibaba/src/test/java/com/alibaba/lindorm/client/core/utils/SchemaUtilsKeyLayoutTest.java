/*
 * Tests that primary-key values become row keys whose byte order follows each column's sort order,
 * and that those keys split back into the same values. The helpers build key columns and encode
 * values with SchemaUtils.columnValuesToRowKey. The tests then compare keys with Bytes.compareTo
 * and parse them back through PrimaryKeyValueAccessor and LDataType.toObject. They also check
 * stored nulls, reversed fixed-length keys, the routing start key and the next-key increment from
 * CompilerUtils.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.PrimaryKeyValueAccessor;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SchemaUtilsKeyLayoutTest {

    private static LColumn pk(String name, DataType type, SortOrder order, int position) {
        return new LColumn(new PrimaryKeySchema(name, type, order), position);
    }

    /**
     * Encodes values in key-column order: value i is named after column i. A null value becomes a
     * null ColumnValue entry instead of being dropped, so positions stay aligned with pks.
     */
    private static byte[] key(List<LColumn> pks, Object... values) throws Exception {
        ColumnValue[] cvs = new ColumnValue[values.length];
        for (int i = 0; i < values.length; i++) {
            cvs[i] = values[i] == null ? null : new ColumnValue(Bytes.toString(pks.get(i).getColumnName()), values[i]);
        }
        return SchemaUtils.columnValuesToRowKey(Arrays.asList(cvs), pks);
    }

    @Test
    public void compositeKeySortsLikeValuesAndSplitsBack() throws Exception {
        // a ASC, b DESC, c DESC: rows listed in the order the key must give them
        List<LColumn> pks = Arrays.asList(pk("a", DataType.STRING, SortOrder.ASC, 0),
            pk("b", DataType.INT, SortOrder.DESC, 1), pk("c", DataType.STRING, SortOrder.DESC, 2));
        // With a ASC, the "a" rows come before "ab". Within a = "a", b DESC puts 5 before -1.
        // Within b = 5, c DESC puts "b", "ab", "a" and then "" last. Row {"a", -1, "z"} sorting
        // below {"ab", 7, "x"} needs the bytes that end the variable-length "a" to compare below
        // any following 'b'.
        Object[][] rows = { { "a", 5, "b" }, { "a", 5, "ab" }, { "a", 5, "a" }, { "a", 5, "" },
                { "a", -1, "z" }, { "ab", 7, "x" }, { "b", 100, "a" } };
        PrimaryKeyValueAccessor accessor = new PrimaryKeyValueAccessor(DataCodec.DEFAULT_CODEC, pks);
        byte[] previous = null;
        for (Object[] row : rows) {
            byte[] k = key(pks, row);
            if (previous != null) {
                // Each key must be strictly greater than the one before; the row is the failure
                // message.
                assertTrue(Arrays.toString(row), Bytes.compareTo(previous, k) < 0);
            }
            previous = k;
            PrimaryKeyValueAccessor.ParsedPKValueAccessor parsed = accessor.parseRowKey(k);
            ImmutableBytesPtr ptr = new ImmutableBytesPtr();
            // Every column, including the variable-length string in the middle, must decode to the
            // value written, so the key must keep enough to find where each value ends.
            for (int i = 0; i < pks.size(); i++) {
                parsed.getPKValue(i, ptr);
                assertEquals(row[i], LDataType.toObject(pks.get(i), ptr.get(), ptr.getOffset(), ptr.getLength()));
            }
        }
    }

    @Test
    public void storedNullsSortFirstAscendingAndLastDescending() throws Exception {
        for (SortOrder order : SortOrder.values()) {
            LColumn c = pk("c", DataType.STRING, order, 0);
            c.setStoreNull(true);
            List<LColumn> pks = Collections.singletonList(c);
            byte[] nul = key(pks, (Object) null);
            byte[] empty = key(pks, "");
            byte[] a = key(pks, "a");
            // sign flips the comparisons for DESC, so ascending keys must give null < "" < "a" and
            // descending keys the reverse.
            int sign = order == SortOrder.ASC ? 1 : -1;
            assertTrue(sign * Bytes.compareTo(nul, empty) < 0);
            assertTrue(sign * Bytes.compareTo(empty, a) < 0);
            // The null key and the empty-string key differ, so isNullValueBytes and toObject can
            // tell them apart and "" is never read back as null.
            assertTrue(SchemaUtils.isNullValueBytes(c, nul, order));
            assertFalse(SchemaUtils.isNullValueBytes(c, empty, order));
            assertNull(LDataType.toObject(c, nul));
            assertEquals("", LDataType.toObject(c, empty));
        }
    }

    @Test
    public void reversedPaddedKeyReadsBackAsWritten() throws Exception {
        for (SortOrder order : SortOrder.values()) {
            PrimaryKeySchema schema = new PrimaryKeySchema("k", DataType.CHAR, 5, order);
            schema.setReverse(true);
            LColumn c = new LColumn(schema, 0);
            // In both orders, "ab" is shorter than the declared CHAR length of 5, yet it reads
            // back from a reversed column exactly as "ab".
            assertEquals("ab", LDataType.toObject(c, key(Collections.singletonList(c), "ab")));
        }
    }

    @Test
    public void routingKeyIsTheStartOfTheKeyRange() throws Exception {
        LindormTableDescriptor desc = new LindormTableDescriptor("t");
        desc.addPkColumn(new PrimaryKeySchema("a", DataType.STRING, SortOrder.ASC));
        desc.addPkColumn(new PrimaryKeySchema("b", DataType.INT, SortOrder.DESC));
        TableMeta meta = new TableMeta("ns", desc);
        List<LColumn> pks = meta.getPkColumns();
        // Each expected key part is encoded on its own with its column's type, so the routing key
        // is checked byte for byte against their concatenation.
        byte[] a = LDataType.toBytes(pks.get(0), "x", pks.get(0).getDataType());
        byte[] b5 = LDataType.toBytes(pks.get(1), 5, pks.get(1).getDataType());

        // b < 5 on a DESC column starts (in bytes) right at 5
        assertArrayEquals(Bytes.add(a, b5), CompilerUtils.getRowKeyForRouting(meta,
            ConditionFactory.and(ConditionFactory.compare("a", CompareOp.EQUAL, "x"),
                ConditionFactory.compare("b", CompareOp.LESS, 5)), true));
        // a range on the first column ends the key at its lower bound
        assertArrayEquals(a, CompilerUtils.getRowKeyForRouting(meta,
            ConditionFactory.and(ConditionFactory.compare("a", CompareOp.GREATER_OR_EQUAL, "x"),
                ConditionFactory.compare("b", CompareOp.EQUAL, 5)), true));
        // nothing fixes the first key column
        assertNull(CompilerUtils.getRowKeyForRouting(meta, ConditionFactory.compare("b", CompareOp.EQUAL, 5), true));
    }

    @Test
    public void nextKeyCarriesAndEndsAtAllOnes() {
        // nextKey adds one to the last byte and carries, keeping the length: 0x01 0xFF becomes
        // 0x02 0x00. A key of all 0xFF bytes has no successor of that length, so it gives null.
        assertArrayEquals(new byte[] { 0x02, 0x00 }, CompilerUtils.nextKey(new byte[] { 0x01, (byte) 0xFF }));
        assertNull(CompilerUtils.nextKey(new byte[] { (byte) 0xFF, (byte) 0xFF }));
    }
}
