package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

public interface TableMetaChangeEventHandler {

    /**
     * Used as the handler's identity; registering a second handler with an equal name is rejected.
     */
    String getName();

    /**
     * Handle the event table meta changed
     *
     * @param namespace
     * @param newMeta
     * @throws LindormException
     */
    void handleMetaChanged(String namespace, LindormTableDescriptor newMeta)
                                                                            throws LindormException;

    /**
     * Handle the event table meta removed
     *
     * @param namespace
     * @param tableName
     * @throws LindormException
     */
    void handleMetaRemoved(String namespace, String tableName) throws LindormException;
}
