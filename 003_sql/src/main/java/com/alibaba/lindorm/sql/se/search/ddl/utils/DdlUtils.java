package com.alibaba.lindorm.sql.se.search.ddl.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import com.alibaba.lindorm.sql.se.search.ddl.schema.SearchColumnType;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.schema.SchemaResponse;

public class DdlUtils {
    /**
     * System property: "true" lets CREATE SCHEMA add namespaces.
     */
    public static final String IS_MULTI_NAMESPACES_ENABLED = "search.multi.namespaces.enabled";
    public static final String DEFAULT_IS_MULTI_NAMESPACES_ENABLED = "false";

    /**
     * System property sent as the reloadConf parameter of the schema updates of CREATE TABLE and
     * CREATE SCHEMA.
     */
    public static final String LINDORM_SEARCH_CREATE_TABLE_RELOAD_CONF = "search.create.table.reload.conf";
    public static final String DEFAULT_LINDORM_SEARCH_CREATE_TABLE_RELOAD_CONF = "true";

    /**
     * The collection whose schema fields are the namespaces.
     */
    public static final String SYSTEM_NAMESPACE_COLLECTION = "_system_namespace_";

    private static final List<String> RESERVED_FIELDS = Arrays.asList("score", "_root_", "_version_", "_text_",
            "update_version_l", "_id_");

    private static final Map<String, SearchColumnType> SQL_TYPES = new HashMap<>();

    static {
        SQL_TYPES.put("BOOLEAN", SearchColumnType.BOOLEAN);
        SQL_TYPES.put("TINYINT", SearchColumnType.INT);
        SQL_TYPES.put("SMALLINT", SearchColumnType.INT);
        SQL_TYPES.put("INT", SearchColumnType.INT);
        SQL_TYPES.put("INTEGER", SearchColumnType.INT);
        SQL_TYPES.put("BIGINT", SearchColumnType.LONG);
        SQL_TYPES.put("LONG", SearchColumnType.LONG);
        SQL_TYPES.put("FLOAT", SearchColumnType.FLOAT);
        SQL_TYPES.put("REAL", SearchColumnType.FLOAT);
        SQL_TYPES.put("DOUBLE", SearchColumnType.DOUBLE);
        SQL_TYPES.put("DECIMAL", SearchColumnType.DOUBLE);
        SQL_TYPES.put("CHAR", SearchColumnType.STRING);
        SQL_TYPES.put("VARCHAR", SearchColumnType.STRING);
        SQL_TYPES.put("STRING", SearchColumnType.STRING);
        SQL_TYPES.put("TEXT", SearchColumnType.TEXT);
        SQL_TYPES.put("DATE", SearchColumnType.DATE);
        SQL_TYPES.put("TIMESTAMP", SearchColumnType.DATE);
    }

    /**
     * zkAddress is "host:port[,host:port...][/chroot]". The client is connected.
     */
    public static CloudSolrClient createCloudSolrClient(String zkAddress) {
        int slash = zkAddress.indexOf('/');
        String hosts = slash < 0 ? zkAddress : zkAddress.substring(0, slash);
        Optional<String> chroot = slash < 0 ? Optional.empty() : Optional.of(zkAddress.substring(slash));
        CloudSolrClient client = new CloudSolrClient.Builder(Arrays.asList(hosts.split(",")), chroot).build();
        client.connect();
        return client;
    }

    /**
     * The collection's schema fields, each as its attributes (name, type, ...).
     */
    public static List<Map<String, Object>> getFileds(String collection, CloudSolrClient client)
            throws IOException, SolrServerException {
        SchemaResponse.FieldsResponse response = new SchemaRequest.Fields().process(client, collection);
        if (response.getException() != null) {
            throw new IOException(response.getException());
        }
        return response.getFields();
    }

    /**
     * Names the search schema uses for its own fields, compared ignoring case.
     */
    public static boolean isReservedField(String fieldName) {
        for (String reserved : RESERVED_FIELDS) {
            if (reserved.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The field type name for an upper-case SQL type, e.g. BIGINT gives "plong".
     *
     * @throws IllegalArgumentException for a type with no search field type
     */
    public static String searchTypeMapping(String sqlType) {
        SearchColumnType type = SQL_TYPES.get(sqlType.toUpperCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("Unsupported column type [" + sqlType + "], supported: "
                    + SQL_TYPES.keySet());
        }
        return type.getClassImpl();
    }
}
