/*
 * Lists the categories a table can fall into. getByTableMeta only ever returns
 * GLOBAL_INDEX_TABLES, STREAM_TABLES or DATA_TABLES, never ALL_TABLES or SYSTEM_TABLE.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.feedstreamservice.StreamSchema;
import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum TableCategory {

    ALL_TABLES,
    DATA_TABLES,
    STREAM_TABLES,
    GLOBAL_INDEX_TABLES,
    SYSTEM_TABLE;

    /**
     * This is a public, mutable set of system table names.
     */
    public static Set<String> userAvailableSystemTable = new HashSet<String>(
            Arrays.asList("_slow_query_")
    );

    public static TableCategory getByTableMeta(TableMeta meta) {
        // Index checks come before the stream check, so any index table is classed as an index.
        if (meta.isIndex()) {
            return GLOBAL_INDEX_TABLES;
        }

        if (meta.isGridIndex()) {
            return GLOBAL_INDEX_TABLES;
        }

        if (FeedStreamUtils.isFeedStreamTable(meta.getTableAttributes())) {
            StreamSchema streamSchema = meta.getTableAttributes().getStreamSchema();
            // A feed stream table whose schema type is AUTOINCTABLE falls through to DATA_TABLES.
            if (streamSchema.getSchemaType() != StreamSchema.SchemaType.AUTOINCTABLE) {
                return STREAM_TABLES;
            }
        }

        return DATA_TABLES;
    }

}
