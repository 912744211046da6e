/*
 * Converts HBase filters to Lindorm filters; this version rejects every filter with an IOException
 * naming its class.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;

import java.io.IOException;

import org.apache.hadoop.hbase.filter.Filter;

public class ExtendedElementConvertor {

    WFilter toLindormFilter(Filter filter) throws IOException {
        throw new IOException("Unsupport filter " + filter.getClass().getName());
    }
}
