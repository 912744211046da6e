package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.ExporterService;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ExporterService the default provider creates: a service on the shared connection; its callers
 * use no more than creating and closing it.
 */
public class LindormExporterService extends LindormBasicService implements ExporterService {

    private static AtomicInteger exporterServiceCount = new AtomicInteger(0);

    public LindormExporterService(LindormClientConfig config) throws LindormException {
        super(config, "ExporterService" + exporterServiceCount.getAndIncrement());
    }

    public LindormExporterService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }
}
