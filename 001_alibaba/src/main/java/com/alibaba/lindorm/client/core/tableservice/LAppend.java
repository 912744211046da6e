package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.dml.Append;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * APPEND of rows given by their primary key: the server appends each value to the bytes or string stored in its column. It travels as an upsert whose
 * MUTATION_TYPE attribute is APPEND.
 */
public class LAppend extends LUpsert implements Append {

    public LAppend() {
    }

    public LAppend(LindormTableService service) throws LindormException {
        super(service);
    }

    @Override
    protected MutationType getMutationType() {
        return MutationType.APPEND;
    }

    @Override
    public Append into(String tableName) throws LindormException {
        super.into(tableName);
        return this;
    }
}
