package com.alibaba.lindorm.client.core;

/**
 * The asynchronous DDL operations whose progress the client polls on the server.
 */
public enum AsyncDDLType {
    CREATE,
    DELETE,
    TRUNCATE,
    ONLINE,
    OFFLINE,
    ALTER,
    SEARCH_INDEX_ADD_SCHEMA,
    SEARCH_INDEX_DELETE_SCHEMA,
    SEARCH_INDEX_MODIFY_SCHEMA,
    SEARCH_INDEX_ADD_CONFIG,
    SEARCH_INDEX_DELETE_CONFIG,
    SEARCH_INDEX_MODIFY_CONFIG,
    SEARCH_INDEX_RELOAD,
    SEARCH_INDEX_RESET_SCHEMA,
    SEARCH_INDEX_RESET_CONFIG
}
