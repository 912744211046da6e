/*
 * Checks TableMeta in two ways. First, that writeTo and readFrom carry namespace, name, version,
 * key and non-key columns, families, consistency and the index across a byte stream. Second, that
 * lookups by ColumnKey pick the right column with or without a family. descriptor() builds a new
 * descriptor with the same table on each call. A descriptor rebuilt from the read meta can thus be
 * compared with a fresh one.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TableMetaWireTest {

    /**
     * Reads into an empty TableMeta, so every field checked afterwards must have come through
     * writeTo.
     */
    private static TableMeta roundTrip(TableMeta meta) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        meta.writeTo(new DataOutputStream(bytes));
        TableMeta read = new TableMeta();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return read;
    }

    /**
     * Two key columns, the second stored DESC and HASHED. Four non-key columns: c1 in both
     * families a and g, a DECIMAL with precision 10 and scale 2, and a SET of strings. One index
     * on a:c1 that covers all columns.
     */
    private static LindormTableDescriptor descriptor() {
        LindormTableDescriptor desc = new LindormTableDescriptor("t1");
        desc.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        desc.addPkColumn(new PrimaryKeySchema(Bytes.toBytes("k2"), DataType.STRING, SortOrder.DESC,
            PrimaryKeyOption.HASHED));
        desc.addNonPkcolumn(new ColumnSchema("a", "c1", DataType.STRING));
        desc.addNonPkcolumn(new ColumnSchema("g", "c1", DataType.LONG));
        desc.addNonPkcolumn(new ColumnSchema("a", "price", DataType.DECIMAL, 10, 2));
        desc.addNonPkcolumn(new ColumnSchema(Bytes.toBytes("a"), Bytes.toBytes("tags"), DataType.SET, DataType.set(DataType.STRING)));
        desc.addFamily(new ColumnFamilyDescriptor("a"));
        desc.addFamily(new ColumnFamilyDescriptor("g"));
        desc.setConsistencyType("strong");
        LindormIndexDescriptor index = new LindormIndexDescriptor("idx", "t1");
        index.addIndexedColumns(new IndexedColumnSchema("a", "c1"));
        index.addCoveredColumn(LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA);
        desc.setIndexes(Collections.singletonList(index));
        desc.setIndexNames(Arrays.asList("idx"));
        return desc;
    }

    @Test
    public void tableMetaWithKeysColumnsAndIndexRoundTrips() throws IOException {
        TableMeta meta = new TableMeta("ns", descriptor());
        // A version of 7 is set after construction so the test can see it is written and read as
        // well.
        meta.setMetaVersion(7);
        TableMeta read = roundTrip(meta);

        assertEquals("ns", read.getNamespace());
        assertEquals("t1", read.getTableName());
        assertEquals(7, read.getMetaVersion());
        assertEquals(2, read.getPkColumns().size());
        LColumn k2 = read.getPkColumns().get(1);
        assertEquals("k2", Bytes.toString(k2.getColumnName()));
        // The second key column reads back at position 1, with its DESC order and hashed flag
        // kept.
        assertEquals(1, k2.getPosition());
        assertEquals(SortOrder.DESC, k2.getSortOrder());
        assertTrue(k2.isHashed());
        // All four non-key columns come back, including both c1 columns.
        assertEquals(4, read.getNonPkColumns().size());
        LColumn price = read.resolveColumn(new ColumnKey("price"));
        assertEquals(10, price.getPrecision());
        assertEquals(Integer.valueOf(2), price.getScale());
        // True here because of the SET column tags.
        assertTrue(read.containsCollectionType());
        // The string strong is read back as the Strong enum value.
        assertEquals(TableAttributes.ConsistencyType.Strong, read.getConsistencyType());
        // Two families, a and g, as added to the descriptor.
        assertEquals(2, read.getFamilies().size());

        // the descriptor built from the read meta describes the same table and its index
        LindormTableDescriptor desc = TableMeta.buildLindormTableDescriptor(read);
        // descriptor() is called again to get a separate table to compare with the rebuilt one.
        assertEquals(descriptor().getPkColumns(), desc.getPkColumns());
        assertEquals(descriptor().getNonPkColumns(), desc.getNonPkColumns());
        assertEquals(Arrays.asList("idx"), desc.getIndexNames());
        LindormIndexDescriptor index = desc.getIndexes().get(0);
        assertEquals("idx", index.getIndexName());
        assertEquals(new ColumnKey("a", "c1"), index.getFirstIndexedColumn().getColumnKey());
        // index code tells "cover all" by identity of the marker key
        assertSame(LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA, index.getCoveredColumns().get(0));
    }

    @Test
    public void columnsResolveWithOrWithoutFamily() throws IOException {
        TableMeta meta = new TableMeta("ns", descriptor());
        // the default family finds a column declared without family
        meta.getAllColumns().add(new LColumn(new ColumnSchema("plain", DataType.INT), 7));
        // Position 7 is the one given to the added column, which shows that column, and not
        // another, was found.
        assertEquals(7, meta.resolveColumn(
            new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, Bytes.toBytes("plain"))).getPosition());
        // no family: the column declared without family, or the one non-key column of that name
        assertTrue(meta.resolveColumn(new ColumnKey("id")).isPrimaryKey());
        // c3 exists only in family g, so a lookup with no family finds it, at its given position
        // 6.
        meta.getAllColumns().add(new LColumn(new ColumnSchema("g", "c3", DataType.INT), 6));
        assertEquals(6, meta.resolveColumn(new ColumnKey("c3")).getPosition());
        // c1 lives in two families: without family it is not found, with family it is
        assertNull(meta.resolveColumnNoThrow(new ColumnKey("c1")));
        // With family g the LONG column is picked, not the STRING c1 of family a.
        assertEquals(DataType.LONG, meta.resolveColumn(new ColumnKey("g", "c1")).getDataType().getClientType());
        // An unknown name makes resolveColumn throw ColumnNotFoundException, whereas
        // resolveColumnNoThrow above gave null for a name in two families.
        try {
            meta.resolveColumn(new ColumnKey("nope"));
            fail();
        } catch (ColumnNotFoundException expected) {
        }
    }
}
