package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.dml.ColumnKey;

/**
 * Text forms used when describing search indexes.
 */
public class SearchIndexClientUtils {

    /**
     * The column as a search index names it: the qualifier alone without a family, otherwise
     * family, separator and qualifier.
     */
    public static String searchColumnKeyToString(ColumnKey columnKey) {
        return columnKey.getFullNameAsString();
    }
}
