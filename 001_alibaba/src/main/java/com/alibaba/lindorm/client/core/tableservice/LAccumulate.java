package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.dml.Accumulate;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * ACCUMULATE of rows given by their primary key: the server adds each value to the accumulating column it names. It travels as an upsert whose
 * MUTATION_TYPE attribute is ACCUMULATE.
 */
public class LAccumulate extends LUpsert implements Accumulate {

    public LAccumulate() {
    }

    public LAccumulate(LindormTableService service) throws LindormException {
        super(service);
    }

    @Override
    protected MutationType getMutationType() {
        return MutationType.ACCUMULATE;
    }

    @Override
    public Accumulate into(String tableName) throws LindormException {
        super.into(tableName);
        return this;
    }
}
