/*
 * Manages the schema and config files of search indexes, each addressed by a table name and an
 * index name inside the namespace chosen with useNamespace. Files are added, modified or deleted
 * by name, read back as text through the two describe methods, or reset. reloadSearchIndex acts on
 * the whole index. The add methods come in two forms, with and without an explicit schema or
 * config name, while modify and delete always need the name. The describe methods take a
 * SearchFileType that picks which file's content comes back as a String. Every operation reports
 * failure through LindormException, and instances come from
 * ServiceProvider.createSearchAdminService, directly or through
 * LindormServiceProvider.SearchAdminServiceProvider.
 */
package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.Closeable;

/**
 * Extending Closeable gives close() a declared IOException. TableService narrows its close() to
 * throw nothing, but this interface does not, so a try-with-resources block that uses it must
 * catch or declare IOException. Each create call on the provider holder builds a new provider and
 * a new service, so every instance is a separate Closeable for its caller to close. useNamespace
 * declares no checked exception, while getNamespace may throw LindormException.
 */
public interface SearchAdminService extends Closeable {

    /**
     * Get namespace for future operations.
     *
     * @return the namespace
     * @throws LindormException lindorm exception
     */
    String getNamespace() throws LindormException;

    /**
     * Use namespace for future operations.
     *
     * @param namespace namespace
     */
    void useNamespace(String namespace);

    /**
     * Add a schema to a search index.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param schemaFile schema file
     * @throws LindormException lindorm exception
     */
    void addSearchIndexSchema(String tableName, String indexName, String schemaFile)
            throws LindormException;

    /**
     * Add a schema to a search index with schema name.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param schemaName schema name
     * @param schemaFile schema file
     * @throws LindormException lindorm exception
     */
    void addSearchIndexSchema(String tableName, String indexName, String schemaName, String schemaFile)
            throws LindormException;

    /**
     * Delete the specific schema from a search index.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param schemaName schema name
     * @throws LindormException lindorm exception
     */
    void deleteSearchIndexSchema(String tableName, String indexName, String schemaName)
            throws LindormException;

    /**
     * Modifying the specific schema from a search index.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param schemaName schema name
     * @param schemaFile schema file
     * @throws LindormException lindorm exception
     */
    void modifySearchIndexSchema(String tableName, String indexName, String schemaName, String schemaFile)
            throws LindormException;

    /**
     * Add a config to a search index.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param configFile config file
     * @throws LindormException lindorm exception
     */
    void addSearchIndexConfig(String tableName, String indexName, String configFile)
            throws LindormException;

    /**
     * Add a config to a search index with config name.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param configName config name
     * @param configFile config file
     * @throws LindormException lindorm exception
     */
    void addSearchIndexConfig(String tableName, String indexName, String configName, String configFile)
            throws LindormException;

    /**
     * Delete the specific config from a search index.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param configName config name
     * @throws LindormException lindorm exception
     */
    void deleteSearchIndexConfig(String tableName, String indexName, String configName)
            throws LindormException;

    /**
     * Modifying the specific config from a search index.
     *
     * @param tableName  table name
     * @param indexName  index name
     * @param configName config name
     * @param configFile config file
     * @throws LindormException lindorm exception
     */
    void modifySearchIndexConfig(String tableName, String indexName, String configName, String configFile)
            throws LindormException;

    /**
     * Reload a search index.
     *
     * @param tableName table name
     * @param indexName index name
     * @throws LindormException lindorm exception
     */
    void reloadSearchIndex(String tableName, String indexName) throws LindormException;

    /**
     * Describe search_index schema configs.
     *
     * @param tableName table name
     * @param indexName index name
     * @param fileType  searchindex file type
     * @return file content
     * @throws LindormException lindorm exception
     */
    String describeSearchIndexSchema(String tableName, String indexName, SearchFileType fileType)
            throws LindormException;


    /**
     * Describe search_index configs.
     *
     * @param tableName table name
     * @param indexName index name
     * @param fileType  searchindex file type
     * @return file content
     * @throws LindormException lindorm exception
     */
    String describeSearchIndexConfig(String tableName, String indexName, SearchFileType fileType)
            throws LindormException;

    /**
     * Reset search_index schema configs.
     *
     * @param tableName table name
     * @param indexName index name
     * @throws LindormException lindorm exception
     */
    void resetSearchIndexSchema(String tableName, String indexName)
            throws LindormException;

    /**
     * Reset search_index configs.
     *
     * @param tableName table name
     * @param indexName index name
     * @throws LindormException lindorm exception
     */
    void resetSearchIndexConfig(String tableName, String indexName)
            throws LindormException;
}
