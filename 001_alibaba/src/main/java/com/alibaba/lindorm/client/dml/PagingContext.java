package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.tableservice.LSelect;

/**
 * Where a query stopped: the server's select context and the select that produced it. A later
 * select continues from here only if it is the same query.
 */
public class PagingContext {
    private final LQueryResults.SelectContext context;
    private final LSelect lastSelect;

    public PagingContext(LQueryResults.SelectContext context, LSelect lastSelect) {
        this.context = context;
        this.lastSelect = lastSelect;
    }

    public LQueryResults.SelectContext getContext() {
        return context;
    }

    public LSelect getLastSelect() {
        return lastSelect;
    }
}
