/*
 * Keeps each search index's schema and config elements in memory, keyed by namespace, table and
 * index name, with every call first looking up the table in the shared store and holding the
 * store's lock. The describe calls return the elements as "path=value" lines in path order, and
 * the operation status is always the fixed pair (0, 1).
 */
package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.AsyncDDLType;
import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The search admin service's calls: per search index (namespace, table, index name) the schema
 * elements and config elements that were added, each an element path with its JSON, as the index's
 * schema and config files. The table must exist. Changes finish at once, so the progress the client
 * polls is always "nothing left".
 */
public class SearchAdminHandler {
    private final Store store;
    /** "ns.table.index" to element path to JSON */
    private final Map<String, Map<String, String>> schemas = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();

    SearchAdminHandler(Store store) {
        this.store = store;
    }

    private Map<String, String> elements(Map<String, Map<String, String>> files, String namespace, String table,
                                         String index) throws IOException {
        store.table(namespace, table);
        String key = Store.ns(namespace) + "." + table + "." + index;
        Map<String, String> elements = files.get(key);
        if (elements == null) {
            elements = new TreeMap<String, String>();
            files.put(key, elements);
        }
        return elements;
    }

    private void add(Map<String, Map<String, String>> files, String namespace, String table, String index,
                     String path, String value) throws IOException {
        synchronized (store) {
            Map<String, String> elements = elements(files, namespace, table, index);
            if (elements.containsKey(path)) {
                throw new DoNotRetryIOException("Element " + path + " already exists in " + index);
            }
            elements.put(path, value == null ? "" : value);
        }
    }

    private void modify(Map<String, Map<String, String>> files, String namespace, String table, String index,
                        String path, String value) throws IOException {
        synchronized (store) {
            Map<String, String> elements = elements(files, namespace, table, index);
            if (!elements.containsKey(path)) {
                throw new DoNotRetryIOException("Element " + path + " does not exist in " + index);
            }
            elements.put(path, value == null ? "" : value);
        }
    }

    private void delete(Map<String, Map<String, String>> files, String namespace, String table, String index,
                        String path) throws IOException {
        synchronized (store) {
            if (elements(files, namespace, table, index).remove(path) == null) {
                throw new DoNotRetryIOException("Element " + path + " does not exist in " + index);
            }
        }
    }

    private String describe(Map<String, Map<String, String>> files, String namespace, String table, String index,
                            SearchFileType file) throws IOException {
        synchronized (store) {
            StringBuilder sb = new StringBuilder("# ").append(file.getFileName()).append('\n');
            Map<String, String> elements = elements(files, namespace, table, index);
            // nothing in the client writes the stopwords or synonyms file, so they hold no elements
            if (file == SearchFileType.STOPWORDS || file == SearchFileType.SYNONYMS) {
                elements = Collections.emptyMap();
            }
            for (Map.Entry<String, String> e : elements.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            return sb.toString();
        }
    }

    public void addSearchIndexSchema(String namespace, String physicName, String indexName, String schemaName,
                                     String schemaValue) throws IOException {
        add(schemas, namespace, physicName, indexName, schemaName, schemaValue);
    }

    public void modifySearchIndexSchema(String namespace, String physicName, String indexName, String schemaName,
                                        String schemaValue) throws IOException {
        modify(schemas, namespace, physicName, indexName, schemaName, schemaValue);
    }

    public void deleteSearchIndexSchema(String namespace, String physicName, String indexName, String schemaName)
                                                                                                       throws IOException {
        delete(schemas, namespace, physicName, indexName, schemaName);
    }

    public void addSearchIndexConfig(String namespace, String physicName, String indexName, String configName,
                                     String configValue) throws IOException {
        add(configs, namespace, physicName, indexName, configName, configValue);
    }

    public void modifySearchIndexConfig(String namespace, String physicName, String indexName, String configName,
                                        String configValue) throws IOException {
        modify(configs, namespace, physicName, indexName, configName, configValue);
    }

    public void deleteSearchIndexConfig(String namespace, String physicName, String indexName, String configName)
                                                                                                       throws IOException {
        delete(configs, namespace, physicName, indexName, configName);
    }

    public String describeSearchIndexSchema(String namespace, String physicName, String indexName,
                                            SearchFileType schemaName) throws IOException {
        return describe(schemas, namespace, physicName, indexName, schemaName);
    }

    public String describeSearchIndexConfig(String namespace, String physicName, String indexName,
                                            SearchFileType configName) throws IOException {
        return describe(configs, namespace, physicName, indexName, configName);
    }

    public void resetSearchIndexSchema(String namespace, String physicName, String indexName) throws IOException {
        synchronized (store) {
            elements(schemas, namespace, physicName, indexName).clear();
        }
    }

    public void resetSearchIndexConfig(String namespace, String physicName, String indexName) throws IOException {
        synchronized (store) {
            elements(configs, namespace, physicName, indexName).clear();
        }
    }

    public void reloadSearchIndex(String namespace, String physicName, String indexName) throws IOException {
        synchronized (store) {
            store.table(namespace, physicName);
        }
    }

    public Pair<Integer, Integer> getSearchIndexOperationStatus(String namespace, AsyncDDLType asyncDDLType) {
        return new Pair<Integer, Integer>(0, 1);
    }
}
