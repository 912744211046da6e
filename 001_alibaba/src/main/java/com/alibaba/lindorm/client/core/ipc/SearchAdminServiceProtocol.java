/*
 * Declares the remote admin operations for search indexes: adding, modifying, deleting and
 * describing schema and config entries, reloading or resetting an index, and polling the status of
 * an async DDL operation. Each operation names its target by namespace, physical name and index
 * name, and any of them may throw IOException.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.AsyncDDLType;
import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.core.utils.Pair;

import java.io.IOException;

public interface SearchAdminServiceProtocol {
    /**
     * Version number of this protocol interface.
     */
    public static final long VERSION = 29L;

    void addSearchIndexSchema(String namespace, String physicName, String indexName, String schemaName,
                              String schemaValue) throws IOException;

    /**
     * Returns a pair of integers describing the status of the async DDL operation of the given
     * type in the namespace.
     */
    Pair<Integer, Integer> getSearchIndexOperationStatus(String namespace, AsyncDDLType asyncDDLType)
                                                                                                     throws IOException;

    void deleteSearchIndexSchema(String namespace, String physicName, String indexName, String schemaName)
                                                                                                          throws IOException;

    void modifySearchIndexSchema(String namespace, String physicName, String indexName, String schemaName,
                                 String schemaValue) throws IOException;

    void addSearchIndexConfig(String namespace, String physicName, String indexName, String configName,
                              String configValue) throws IOException;

    void deleteSearchIndexConfig(String namespace, String physicName, String indexName, String configName)
                                                                                                          throws IOException;

    void modifySearchIndexConfig(String namespace, String physicName, String indexName, String configName,
                                 String configValue) throws IOException;

    void reloadSearchIndex(String namespace, String physicName, String indexName) throws IOException;

    /**
     * The SearchFileType argument selects which file is described, and its content comes back as a
     * String.
     */
    String describeSearchIndexSchema(String namespace, String physicName, String indexName, SearchFileType schemaName)
                                                                                                                     throws IOException;

    String describeSearchIndexConfig(String namespace, String physicName, String indexName, SearchFileType configName)
                                                                                                                       throws IOException;

    /**
     * Resets take no schema or config name, so they act on the whole index.
     */
    void resetSearchIndexSchema(String namespace, String physicName, String indexName) throws IOException;

    void resetSearchIndexConfig(String namespace, String physicName, String indexName) throws IOException;
}
