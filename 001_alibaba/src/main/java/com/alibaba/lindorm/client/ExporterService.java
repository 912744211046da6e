package com.alibaba.lindorm.client;

import java.io.Closeable;

/**
 * The data exporter service of a cluster. Nothing in this client calls it beyond creating and
 * closing it.
 */
public interface ExporterService extends Closeable {

    @Override
    void close();
}
