/*
 * Builds a wide-column operation bound to a service, namespace, table and row, and settles its
 * route key in the constructor. The cached table meta decides the rest. When meta is present, its
 * version is recorded, and for a hash table a non-null row is replaced by a key that
 * KeyHashFunction computes over the whole row. When meta is absent, the operation is marked
 * through its attributes as requiring table meta. The two inherited key hooks throw, so the route
 * key set here is the one that stays.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.utils.KeyHashFunction;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.LindormException;

public class WOperation extends DmlOperation {
    public WOperation() {}

    public WOperation(LindormWideColumnService rowColumnService, String namespace, String tableName,
                         byte[] row, int operationTimeout, int glitchTimeout) {
        // Delegates first so the meta lookup and route key are settled before the timeouts are
        // stored.
        this(rowColumnService, namespace, tableName, row);
        this.operationTimeout = operationTimeout;
        this.glitchTimeout = glitchTimeout;
    }

    public WOperation(LindormWideColumnService rowColumnService, String namespace, String tableName,
                         byte[] row) {
        this.service = rowColumnService;
        this.namespace = namespace;
        this.tableName = tableName;
        this.routeKey = row;
        // get table client meta version
        TableMeta meta = service.getTableMetaFromCache(tableName);
        if (meta != null) {
            this.clientMetaVersion = meta.getMetaVersion();
            if (meta.getTableAttributes().isHashTable() && row != null) {
                this.routeKey = KeyHashFunction.computeHashKeyFromRow(row, 0, row.length);
            }
        } else {
            SchemaUtils.setRequireTableMetaToAttributes(this);
        }
    }

    @Override
    protected byte[] computeRowKey(TableMeta meta) throws LindormException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setupRouteKey() throws LindormException {
        throw new UnsupportedOperationException();
    }
}
