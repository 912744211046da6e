/*
 * Builds every service type by calling its constructor directly, so each call gives a new instance
 * and nothing is cached or pooled; two calls with the same config give two separate services. Each
 * service type has a pair of methods: one takes only the config, the other also takes the id and
 * passes it on unchanged. Exceptions thrown by a constructor pass straight through to the caller.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.LindormAdminService;
import com.alibaba.lindorm.client.core.LindormExporterService;
import com.alibaba.lindorm.client.core.LindormFeedStreamService;
import com.alibaba.lindorm.client.core.LindormSearchAdminService;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * The provider LindormServiceProvider loads unless lindorm.service.provider.impl names another:
 * builds the services over the client's own RPC. With an id, the id is the service name under
 * which per-service settings are looked up.
 */
public class DefaultServiceProviderImpl implements ServiceProvider {

    /**
     * Holds no state, so one provider instance can build any number of services.
     */
    public DefaultServiceProviderImpl() {
    }

    @Override
    public TableService createTableService(LindormClientConfig properties) throws LindormException {
        return new LindormTableService(properties);
    }

    @Override
    public TableService createTableService(LindormClientConfig properties, String id) throws LindormException {
        // The id is handed to the constructor unchanged.
        return new LindormTableService(properties, id);
    }

    @Override
    public WideColumnService createWideColumnService(LindormClientConfig properties) throws LindormException {
        return new LindormWideColumnService(properties);
    }

    @Override
    public WideColumnService createWideColumnService(LindormClientConfig properties, String id)
                                                                                             throws LindormException {
        return new LindormWideColumnService(properties, id);
    }

    @Override
    public FeedStreamService createFeedStreamService(LindormClientConfig properties) throws LindormException {
        return new LindormFeedStreamService(properties);
    }

    @Override
    public FeedStreamService createFeedStreamService(LindormClientConfig properties, String id)
                                                                                             throws LindormException {
        return new LindormFeedStreamService(properties, id);
    }

    @Override
    public AdminService createAdminService(LindormClientConfig properties) throws LindormException {
        // AdminService is Closeable; the caller owns the new instance and closes it.
        return new LindormAdminService(properties);
    }

    @Override
    public AdminService createAdminService(LindormClientConfig properties, String id) throws LindormException {
        return new LindormAdminService(properties, id);
    }

    @Override
    public ExporterService createExporterService(LindormClientConfig properties) throws LindormException {
        // ExporterService and FeedStreamService close without a checked exception, as their
        // interfaces declare.
        return new LindormExporterService(properties);
    }

    @Override
    public ExporterService createExporterService(LindormClientConfig properties, String id)
                                                                                         throws LindormException {
        return new LindormExporterService(properties, id);
    }

    @Override
    public SystemService createSystemService(LindormClientConfig properties) throws LindormException {
        // SystemService is built directly as the class it is; no interface sits in front of it
        // here.
        return new SystemService(properties);
    }

    @Override
    public SystemService createSystemService(LindormClientConfig properties, String id) throws LindormException {
        return new SystemService(properties, id);
    }

    @Override
    public SearchAdminService createSearchAdminService(LindormClientConfig properties) throws LindormException {
        // Search administration gets a service of its own, built apart from the table and
        // wide-column services.
        return new LindormSearchAdminService(properties);
    }

    @Override
    public SearchAdminService createSearchAdminService(LindormClientConfig properties, String id)
                                                                                               throws LindormException {
        return new LindormSearchAdminService(properties, id);
    }
}
