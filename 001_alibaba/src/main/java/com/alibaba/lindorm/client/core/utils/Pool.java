package com.alibaba.lindorm.client.core.utils;

import java.util.Collection;

/**
 * The resources kept for one key of a PoolMap.
 */
public interface Pool<R> {

    /**
     * The resource to use now, or null when the pool wants a new one made.
     */
    R get();

    R put(R resource);

    boolean remove(R resource);

    void clear();

    Collection<R> values();

    int size();
}
