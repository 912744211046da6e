package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.dml.Increase;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * INCREASE of rows given by their primary key: the server adds each value to the number stored in its column. It travels as an upsert whose
 * MUTATION_TYPE attribute is INCREASE.
 */
public class LIncrease extends LUpsert implements Increase {

    public LIncrease() {
    }

    public LIncrease(LindormTableService service) throws LindormException {
        super(service);
    }

    @Override
    protected MutationType getMutationType() {
        return MutationType.INCREASE;
    }

    @Override
    public Increase into(String tableName) throws LindormException {
        super.into(tableName);
        return this;
    }
}
