package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.ipc.Attributes;

/**
 * Pool of services, borrowed by {@link Attributes}.
 *
 * @param <T> service
 */
public interface ServicePool<T> {

    /**
     * Borrow a service
     *
     * @param attributes attributes
     * @return service
     */
    T borrow(Attributes attributes);

    /**
     * Close the pool
     */
    void close();
}
