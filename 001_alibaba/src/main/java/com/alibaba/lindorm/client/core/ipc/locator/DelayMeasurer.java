package com.alibaba.lindorm.client.core.ipc.locator;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;

import java.io.IOException;

/**
 * Measures how far a server is from this client, in nanoseconds; Long.MAX_VALUE when it cannot
 * be reached within probeTimeout milliseconds.
 */
public abstract class DelayMeasurer {
    protected LindormClientConfig config;
    protected int probeTimeout;

    public DelayMeasurer(LindormClientConfig config) {
        this.config = config;
    }

    public abstract long getProbeDelay(LDServerAddress address) throws IOException;

    public abstract void onConfigChange(LindormClientConfig config);
}
