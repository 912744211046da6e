/*
 * Tests that wide-column get, scan and put requests keep their settings when written out and read
 * back. A shared builder makes a nested filter list. The WGet and WScan copy constructors
 * serialize and reparse the request, while WPut goes through writeTo and readFrom directly. Fields
 * are compared one by one, and filters through toString.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSkipFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WValueFilter;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WGetScanWireTest {
    private static final byte[] CF = Bytes.toBytes("f");

    /**
     * Builds a MUST_PASS_ONE list mixing a single-column-value filter with filterIfMissing set, a
     * prefix filter, and a skip filter wrapping a value filter. This way nested filters and their
     * flags both cross the wire.
     */
    private static WFilterList filters() {
        WSingleColumnValueFilter scv = new WSingleColumnValueFilter(CF, Bytes.toBytes("q"),
            WCompareFilter.CompareOp.GREATER, new WBinaryComparator(Bytes.toBytes(5)));
        scv.setFilterIfMissing(true);
        return new WFilterList(WFilterList.Operator.MUST_PASS_ONE, scv, new WPrefixFilter(Bytes.toBytes("row")),
            new WSkipFilter(new WValueFilter(WCompareFilter.CompareOp.EQUAL, new WBinaryComparator(Bytes.toBytes("v")))));
    }

    @Test
    public void getWithFilterListRoundTrips() throws IOException {
        WGet get = new WGet(Bytes.toBytes("row1"));
        get.addFamily(CF);
        get.addColumn(Bytes.toBytes("g"), Bytes.toBytes("q1"));
        get.setTimeRange(10, 20);
        get.setMaxVersions(3);
        get.setFilter(filters());
        get.setHotColdAutoMerge(true);

        // the copy constructor goes through writeTo/readFrom
        WGet copy = new WGet(get);
        assertArrayEquals(get.getRowKey(), copy.getRowKey());
        // The copy gives null for family f, while g, looked up with a fresh byte array, still
        // holds its one qualifier. So the family map must compare keys by content.
        assertNull(copy.getFamilyMap().get(CF));
        assertEquals(1, copy.getFamilyMap().get(Bytes.toBytes("g")).size());
        assertEquals(3, copy.getMaxVersions());
        assertEquals(get.getTimeRange(), copy.getTimeRange());
        assertTrue(copy.isHotColdAutoMerge());
        WFilterList list = (WFilterList) copy.getFilter();
        assertEquals(WFilterList.Operator.MUST_PASS_ONE, list.getOperator());
        WSingleColumnValueFilter scv = (WSingleColumnValueFilter) list.getFilters().get(0);
        assertTrue(scv.getFilterIfMissing());
        assertEquals(WCompareFilter.CompareOp.GREATER, scv.getOperator());
        // Matching toString output checks the rest of the filter tree after the operator and first
        // filter were checked one by one.
        assertEquals(get.getFilter().toString(), copy.getFilter().toString());
    }

    @Test
    public void scanKeepsRangeAndPaging() throws IOException {
        WScan scan = new WScan(Bytes.toBytes("a"), Bytes.toBytes("z"));
        scan.setFilter(filters());
        scan.setCaching(100);
        scan.setLimit(7);
        scan.setOffset(2);
        scan.setResumeRow(Bytes.toBytes("m"));
        scan.setOperationTimeout(1234);

        WScan copy = new WScan(scan);
        // Stop row, resume row, limit, offset, caching and operation timeout must all survive the
        // copy.
        assertArrayEquals(Bytes.toBytes("z"), copy.getStopRowKey());
        assertArrayEquals(Bytes.toBytes("m"), copy.getResumeRow());
        assertEquals(7, copy.getLimit());
        assertEquals(2, copy.getOffset());
        assertEquals(100, copy.getCaching());
        assertEquals(1234, copy.getOperationTimeout());
        assertEquals(scan.getFilter().toString(), copy.getFilter().toString());
    }

    @Test
    public void rowKeepsFamiliesOfItsCells() throws IOException {
        WPut put = new WPut(Bytes.toBytes("r"), 5L);
        put.add(CF, Bytes.toBytes("q"), Bytes.toBytes("v"));
        // This cell is added with 7L, and after the read has(g, q2, 7L) finds it by that number,
        // while the first cell is found by its value.
        put.add(Bytes.toBytes("g"), Bytes.toBytes("q2"), 7L, Bytes.toBytes("w"));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        put.writeTo(new java.io.DataOutputStream(bytes));
        WPut read = new WPut();
        read.readFrom(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));

        assertTrue(read.has(CF, Bytes.toBytes("q"), Bytes.toBytes("v")));
        assertTrue(read.has(Bytes.toBytes("g"), Bytes.toBytes("q2"), 7L));
        // Cells read back still report the family they were grouped under.
        assertArrayEquals(CF, read.getColumnList(CF).get(0).getFamily());
    }
}
