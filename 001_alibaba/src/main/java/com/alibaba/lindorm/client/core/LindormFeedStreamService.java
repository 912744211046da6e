package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.FeedStreamService;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The FeedStreamService the default provider creates: a service on the shared connection; its callers
 * use no more than creating and closing it.
 */
public class LindormFeedStreamService extends LindormBasicService implements FeedStreamService {

    private static AtomicInteger feedStreamServiceCount = new AtomicInteger(0);

    public LindormFeedStreamService(LindormClientConfig config) throws LindormException {
        super(config, "FeedStreamService" + feedStreamServiceCount.getAndIncrement());
    }

    public LindormFeedStreamService(LindormClientConfig config, String serviceName) throws LindormException {
        super(config, serviceName);
    }
}
