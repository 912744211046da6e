package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.dml.ColumnKey;

/**
 * The column named in the request is not in the table's schema.
 */
public class ColumnNotFoundException extends DoNotRetryIOException {

    private static final long serialVersionUID = 1L;

    public ColumnNotFoundException(String message) {
        super(message);
    }

    public ColumnNotFoundException(ColumnKey columnKey, String namespace, String tableName) {
        super("Column " + columnKey + " not found in table " + namespace + "." + tableName);
    }
}
