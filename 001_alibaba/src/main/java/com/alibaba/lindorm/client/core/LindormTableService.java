/*
 * Acts as the entry point for data operations on tables: each factory method checks that the
 * service is open and returns a fresh builder bound to this service, which the builder uses to run
 * its request. Construction can optionally prefetch the route cache, controlled by a config flag.
 * Table meta change handlers are registered through SchemaUtils rather than held here.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.tableservice.LAccumulate;
import com.alibaba.lindorm.client.core.tableservice.LAggregate;
import com.alibaba.lindorm.client.core.tableservice.LAppend;
import com.alibaba.lindorm.client.core.tableservice.LDelete;
import com.alibaba.lindorm.client.core.tableservice.LIncrease;
import com.alibaba.lindorm.client.core.tableservice.LParallelSelect;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LSelectV2;
import com.alibaba.lindorm.client.core.tableservice.LUpdate;
import com.alibaba.lindorm.client.core.tableservice.LUpsert;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.Accumulate;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.Append;
import com.alibaba.lindorm.client.dml.Delete;
import com.alibaba.lindorm.client.dml.Increase;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.dml.Update;
import com.alibaba.lindorm.client.dml.Upsert;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LindormTableService extends BasicDDLService implements TableService {

    public static final Log LOG                   = LogFactory.getLog(LindormTableService.class);
    /**
     * Shared across instances so services built without a name get distinct suffixes such as
     * LindormTableService0 and LindormTableService1.
     */
    private static AtomicInteger tableServiceCount = new AtomicInteger(0);

    /**
     * Uses BasicDDLService's no-argument constructor only, with no config, no service name and no
     * route prefetch.
     */
    public LindormTableService() {

    }

    public LindormTableService(LindormClientConfig config) throws LindormException {
        this(config, "LindormTableService" + tableServiceCount.getAndIncrement());
    }

    public LindormTableService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);

        // The prefetch runs only when "lindorm.client.prefetch.routecache" is set to true; it
        // defaults to false, so normal construction does not contact the server for routes.
        if (config.getBoolean("lindorm.client.prefetch.routecache", false)) {
            prefetchRouteCache(null);
        }
    }

    @Override
    public Select selectV2() throws LindormException {
        // Every factory method checks the open state first, then returns a new builder each call,
        // so builders are never shared between callers.
        this.checkOpen();
        return new LSelectV2(this);
    }

    @Override
    public Select select() throws LindormException {
        this.checkOpen();
        return new LSelect(this);
    }

    @Override
    public Select selectParallel() throws LindormException {
        this.checkOpen();
        return new LParallelSelect(this);
    }

    @Override
    public Upsert upsert() throws LindormException {
        this.checkOpen();
        return new LUpsert(this);
    }

    @Override
    public Delete delete() throws LindormException {
        this.checkOpen();
        return new LDelete(this);
    }

    @Override
    public Update update() throws LindormException {
        this.checkOpen();
        return new LUpdate(this);
    }

    @Override
    public Increase increase() throws LindormException {
        this.checkOpen();
        return new LIncrease(this);
    }

    @Override
    public Append append() throws LindormException {
        this.checkOpen();
        return new LAppend(this);
    }

    @Override
    public Aggregate aggregate() throws LindormException {
        this.checkOpen();
        return new LAggregate(this);
    }

    @Override
    public Accumulate accumulate() throws LindormException {
        this.checkOpen();
        return new LAccumulate(this);
    }

    @Override
    public void registerTableMetaChangedEventHandler(TableMetaChangeEventHandler handler) throws LindormException {
        // Does not call checkOpen, unlike the factory methods, and leaves handler storage to
        // SchemaUtils.
        SchemaUtils.registerTableMetaChangedEventHandler(this, handler);
    }
}
