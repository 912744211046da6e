package com.alibaba.lindorm.client;

import java.io.Closeable;

/**
 * The feed stream (change stream) service of a cluster. Nothing in this client calls it beyond
 * creating and closing it.
 */
public interface FeedStreamService extends Closeable {

    @Override
    void close();
}
