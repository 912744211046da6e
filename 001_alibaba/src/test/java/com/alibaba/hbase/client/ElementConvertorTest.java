/*
 * Checks ElementConvertor's conversions between HBase client types and the Lindorm wide-column
 * types, with no server running. It covers compare operators, delete markers, scan bounds and time
 * ranges, family descriptors, table names and a null result. It also covers the inputs the
 * convertor rejects with IOException.
 */
package com.alibaba.hbase.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.client.core.widecolumnservice.WColumn;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class ElementConvertorTest {
    private static final byte[] F = Bytes.toBytes("f");
    private static final byte[] Q = Bytes.toBytes("q");

    @Test
    public void compareOperatorsKeepTheirMeaning() {
        for (CompareOperator op : CompareOperator.values()) {
            // Each HBase operator must map to the Lindorm operator with the same name; the loop
            // stops at the first one that does not.
            assertEquals(op.name(), ElementConvertor.toLindormCompareOp(op).name());
        }
        assertEquals(WCompareFilter.CompareOp.GREATER_OR_EQUAL,
                ElementConvertor.toLindormCompareOp(CompareOperator.GREATER_OR_EQUAL));
    }

    @Test
    public void deleteMarkersAndScanBoundsFollowHBase() throws IOException {
        Delete delete = new Delete(Bytes.toBytes("r"));
        // A timestamped addColumn marks one version, addColumns marks every version up to its
        // timestamp, and addFamily marks the whole family g.
        delete.addColumn(F, Q, 5L).addColumns(F, Bytes.toBytes("q2"), 7L).addFamily(Bytes.toBytes("g"), 9L);
        WDelete wDelete = ElementConvertor.toLindormDelete(delete);
        // The markers for family f keep the order they were added in: q first, then q2.
        List<WColumn> f = wDelete.getColumnList(F);
        assertEquals(WColumn.Type.Delete, f.get(0).getType());
        assertEquals(5L, f.get(0).getTs());
        assertEquals(WColumn.Type.DeleteColumn, f.get(1).getType());
        assertEquals(WColumn.Type.DeleteFamily, wDelete.getColumnList(Bytes.toBytes("g")).get(0).getType());
        try {
            // A family-version marker has no Lindorm counterpart, so the convertor throws
            // IOException; fail runs only if nothing is thrown.
            ElementConvertor.toLindormDelete(new Delete(Bytes.toBytes("r")).addFamilyVersion(F, 3L));
            fail("a family version marker has no counterpart");
        } catch (IOException expected) {
        }

        // Exclusive start "a" becomes {'a',0}, the first key after "a". Inclusive stop "c" becomes
        // {'c',0}, so an exclusive stop at that key still takes in row "c".
        Scan scan = new Scan().withStartRow(Bytes.toBytes("a"), false).withStopRow(Bytes.toBytes("c"), true);
        scan.setTimeRange(10L, 20L);
        WScan wScan = ElementConvertor.toLindormScan(scan);
        assertArrayEquals(new byte[] { 'a', 0 }, wScan.getStartRowKey());
        assertArrayEquals(new byte[] { 'c', 0 }, wScan.getStopRowKey());
        assertEquals(10L, wScan.getTimeRange().getMin());
        assertEquals(20L, wScan.getTimeRange().getMax());
        try {
            // A reversed scan with an inclusive stop row is rejected with IOException.
            ElementConvertor.toLindormScan(new Scan().withStopRow(Bytes.toBytes("c"), true).setReversed(true));
            fail("a reversed scan takes only the default bounds");
        } catch (IOException expected) {
        }
    }

    @Test
    public void familyDescriptorLeavesHBaseDefaultsToTheService() {
        // With false, only the value set by hand (three versions) is carried; compression and the
        // other attributes stay null.
        ColumnFamilyDescriptor cfd = ElementConvertor.toLindormcolumnFamilyDescriptor(
                ColumnFamilyDescriptorBuilder.newBuilder(F).setMaxVersions(3).build(), false);
        assertEquals(3, cfd.getMaxVersions());
        assertNull(cfd.getFamilyAttributes().getCompressionNoDefault());
        assertNull(cfd.getOtherAttr());
        // With true, the defaults of ColumnFamilyDescriptorBuilder.of are carried as well, so
        // compression reads "NONE" and the other attributes are set.
        cfd = ElementConvertor.toLindormcolumnFamilyDescriptor(ColumnFamilyDescriptorBuilder.of(F), true);
        assertEquals("NONE", cfd.getFamilyAttributes().getCompressionNoDefault());
        assertTrue(cfd.getOtherAttr() != null);
    }

    @Test
    public void tableNamesUseTheServiceFullName() {
        TableName tn = TableName.valueOf("ns", "t1");
        // Namespace and table are joined with a dot and split back on it; a name with no dot maps
        // to the default namespace.
        assertEquals("ns.t1", ElementConvertor.toLindormTableFullName(tn));
        assertEquals(tn, ElementConvertor.toHBaseTableName("ns.t1"));
        assertEquals(TableName.valueOf("t1"), ElementConvertor.toHBaseTableName("t1"));
        // "SYSTEM.CATALOG" in the default namespace is turned into table CATALOG in namespace
        // SYSTEM.
        assertEquals(TableName.valueOf("SYSTEM", "CATALOG"),
                ElementConvertor.handlePhoenixSystemTable(TableName.valueOf("SYSTEM.CATALOG")));
        // A null result converted with true gives a Result whose exists flag is false.
        assertFalse(ElementConvertor.toHBaseResult(null, true).getExists());
    }
}
