package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Creates the locator of a connection for the given locator type.
 */
public class LDServerLocatorFactory {

    private LDServerLocatorFactory() {
    }

    public static LDServerLocator create(LConnection connection, LDServerLocator.LocatorType locatorType,
                                         LindormClientConfig config) throws LindormException {
        return new LDServerLocator(locatorType, config);
    }
}
