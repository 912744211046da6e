/*
 * Checks that WColumnRangeFilter bounds survive a WritableUtils byte round trip: a null bound
 * stays null and an empty one stays empty. The same target object, reused for a second read, takes
 * the new bounds, including a trailing zero byte.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import org.junit.Test;

public class WColumnRangeFilterWireTest {

    @Test
    public void nullBoundStaysNullAndEmptyBoundStaysEmpty() throws Exception {
        WColumnRangeFilter filter = new WColumnRangeFilter(null, true, new byte[0], false);
        WColumnRangeFilter read = new WColumnRangeFilter();
        WritableUtils.getWritable(WritableUtils.getBytes(filter), read);
        assertNull(read.getMinColumn());
        assertArrayEquals(new byte[0], read.getMaxColumn());

        filter = new WColumnRangeFilter(new byte[] { 'a' }, true, new byte[] { 'z', 0 }, true);
        WritableUtils.getWritable(WritableUtils.getBytes(filter), read);
        assertArrayEquals(new byte[] { 'a' }, read.getMinColumn());
        assertArrayEquals(new byte[] { 'z', 0 }, read.getMaxColumn());
    }
}
