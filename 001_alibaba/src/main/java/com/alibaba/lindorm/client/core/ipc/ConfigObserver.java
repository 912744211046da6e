package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 * Receives the client configuration whenever the connection applies a new one.
 */
public interface ConfigObserver {

    void onConfigChange(LindormClientConfig config) throws LindormException;
}
