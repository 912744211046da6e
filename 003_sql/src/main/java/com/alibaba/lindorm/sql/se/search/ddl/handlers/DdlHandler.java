/*
 * Runs SQL DDL statements against a Solr cloud cluster reached through a ZooKeeper address. CREATE
 * and DROP TABLE map to Solr collections, their config sets and aliases; CREATE and DROP SCHEMA
 * map to fields of a system namespace collection. handle parses the SQL and dispatches to one
 * handler per statement kind. Each handler opens its own CloudSolrClient in try-with-resources and
 * rethrows failures as SQLException. Table creation runs in a fixed order: existence check, config
 * set upload, unique-key rewrite, collection creation, then one schema multi-update for missing
 * field types and fields. Two pieces of static state are shared by all instances: a write lock
 * around system-namespace bootstrap and a lazily extracted copy of the default config set.
 */
package com.alibaba.lindorm.sql.se.search.ddl.handlers;

import com.alibaba.lindorm.lql.ast.ColumnDefinition;
import com.alibaba.lindorm.lql.ast.ColumnWithSortOrder;
import com.alibaba.lindorm.lql.ast.CreateSchema;
import com.alibaba.lindorm.lql.ast.CreateTable;
import com.alibaba.lindorm.lql.ast.DropSchema;
import com.alibaba.lindorm.lql.ast.DropTable;
import com.alibaba.lindorm.lql.ast.HashPartitionKey;
import com.alibaba.lindorm.lql.ast.PartitionTableInfo;
import com.alibaba.lindorm.lql.ast.Property;
import com.alibaba.lindorm.lql.ast.QualifiedName;
import com.alibaba.lindorm.lql.ast.Statement;
import com.alibaba.lindorm.lql.ast.TableElement;
import com.alibaba.lindorm.lql.parser.LqlSqlParser;
import com.alibaba.lindorm.search.client.searchj.partition.CompositeHashPartition;
import com.alibaba.lindorm.search.client.searchj.partition.HashPartition;
import com.alibaba.lindorm.search.common.cloud.RouterFieldTimeUnit;
import com.alibaba.lindorm.sql.se.search.ddl.schema.DefaultFieldTypeSet;
import com.alibaba.lindorm.sql.se.search.ddl.schema.Field;
import com.alibaba.lindorm.sql.se.search.ddl.schema.FieldType;
import com.alibaba.lindorm.sql.se.search.ddl.schema.SearchColumnType;
import com.alibaba.lindorm.sql.se.search.ddl.schema.SearchZKManager;
import com.alibaba.lindorm.sql.se.search.ddl.utils.DdlUtils;
import com.alibaba.lindorm.sql.se.search.shared.SharedConnectionInfo;
import com.alibaba.lindorm.thirdparty.server.com.google.common.collect.Lists;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.ConfigSetAdminRequest;
import org.apache.solr.client.solrj.request.schema.AnalyzerDefinition;
import org.apache.solr.client.solrj.request.schema.FieldTypeDefinition;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.client.solrj.response.schema.FieldTypeRepresentation;
import org.apache.solr.client.solrj.response.schema.SchemaResponse;
import org.apache.solr.common.cloud.Aliases;
import org.apache.solr.common.cloud.ClusterState;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.zookeeper.KeeperException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.dom.DOMElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DdlHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DdlHandler.class);

    /**
     * ensure namespace check not multi threads
     */
    private static ReentrantReadWriteLock.WriteLock lock = new ReentrantReadWriteLock().writeLock();

    /**
     * Temporary directory holding the default config set copied out of the jar. It stays null
     * until the first jar-based lookup, then is reused for the life of the JVM. Reads and writes
     * happen inside a block synchronized on DdlHandler.class.
     */
    private static Path extractedConfigSet;

    /**
     * Parses the text with LqlSqlParser and dispatches on the statement class. Table statements
     * are scoped by the connection's namespace; schema statements ignore it. Every handler here
     * either returns false or throws, so this method yields false unless it throws.
     */
    public boolean handle(String sql, SharedConnectionInfo sci, String zkAddress) throws SQLException {
        Statement stmt = LqlSqlParser.parseSql(sql);
        if (stmt instanceof CreateTable) {
            return handleCreateTable((CreateTable) stmt, sci.getNameSpace(), zkAddress);
        } else if (stmt instanceof DropTable) {
            return handleDropTable((DropTable) stmt, sci.getNameSpace(), zkAddress);
        } else if (stmt instanceof CreateSchema) {
            return handleCreateSchema((CreateSchema) stmt, zkAddress);
        } else if (stmt instanceof DropSchema) {
            return handleDropSchema((DropSchema) stmt, zkAddress);
        } else {
            // Any other parsed statement kind is rejected with the original SQL in the message.
            throw new SQLException("it is not supported:" + sql);
        }
    }

    /**
     * Resolves the table name to a collection name. For example, namespace "ns1" and table "t"
     * give "ns1.t", while namespace "DEFAULT" gives plain "t". If that name is an alias
     * (range-time tables exist as aliases), the alias is removed and then every collection behind
     * it. Otherwise the collection is first dropped from any alias that lists it, then deleted.
     * The config set with the same name is removed last.
     */
    public boolean handleDropTable(DropTable dropTable, String namespace, String zkAddress) throws SQLException {
        String collection = null;
        QualifiedName qualifiedName = dropTable.getTableName();
        List<String> parts = qualifiedName.getOriginalParts();
        // Only a single-part name is accepted; "s.t" or any qualified form is rejected.
        if (parts.size() == 1) {
            collection = parts.get(0);
            if (!namespace.equalsIgnoreCase("default")) {
                collection = namespace + "." + collection;
            }
        } else {
            throw new SQLException(" only support table format [table]");
        }
        try (CloudSolrClient client = DdlUtils.createCloudSolrClient(zkAddress)) {
            boolean tableExists = dropTable.isExists();
            boolean noCollectionFound = true;
            // The alias map returns null for names that are not collection aliases, which is how
            // an alias is told apart from a collection.
            boolean isAlias = client.getZkStateReader().getAliases().getCollectionAliasListMap().get(collection) != null;
            if (isAlias) {
                // The member collections are resolved before the alias is deleted, so they are
                // still known when the loop deletes them.
                List<String> collections = client.getClusterStateProvider().resolveAlias(collection);
                CollectionAdminRequest.deleteAlias(collection).process(client);
                for (String coll : collections) {
                    // One existing member collection is enough to count the table as found.
                    if (deleteCollection(client, coll)) noCollectionFound = false;
                }
            } else {
                //delete alias if exists
                deleteAliasOfCollection(client, collection);
                // delete collection
                if (deleteCollection(client, collection)) noCollectionFound = false;
            }
            // If table not exists throw exception
            if (!tableExists && noCollectionFound) {
                // Reached only when there was no IF EXISTS and no collection was deleted; this
                // exception is itself caught below and wrapped again.
                throw new SQLException("drop table failed,  [ " + collection + "  ] does not exist");
            }
            // delete config
            ConfigSetAdminRequest.Delete deleteConfigRequest = new ConfigSetAdminRequest.Delete();
            // The config set shares the collection's name, matching getConfigSetName used during
            // creation.
            deleteConfigRequest.setConfigSetName(collection);
            // Stock Solr refuses to delete a config set that is not there (DROP TABLE IF EXISTS).
            if (client.getZkStateReader().getConfigManager().configExists(collection)) deleteConfigRequest.process(client);
        } catch (Throwable t) {
            // Every failure, including the not-found SQLException above, surfaces as a new
            // SQLException whose cause is the original.
            LOG.error("Failed to drop the search table [" + collection + "].", t);
            throw new SQLException(t);
        }
        // A successful drop always reports false.
        return false;
    }

    /**
     * Returns false without sending a request when the cluster state has no such collection, and
     * true after a successful delete. An unsuccessful response throws its own exception, or a bare
     * IOException if it carries none.
     */
    private boolean deleteCollection(CloudSolrClient client, String collection) throws Exception {
        boolean collectionExists = client.getZkStateReader().getClusterState().getCollectionOrNull(collection) != null;
        if (!collectionExists) {
            return false;
        }
        CollectionAdminRequest.Delete request = CollectionAdminRequest.deleteCollection(collection);
        CollectionAdminResponse response = request.process(client);
        if (!response.isSuccess()) {
            throw response.getException() != null ? response.getException() : new IOException();
        }
        return true;
    }

    /**
     * Finds every alias whose collection list contains collectionName. A single-member alias is
     * deleted outright. A multi-member alias is deleted and recreated over the remaining members;
     * for example, alias a -> [c1,c2,c3] with c2 dropped becomes a -> "c1,c3". Each alias is
     * handled on its own, and its failures are logged and swallowed so the collection delete still
     * proceeds.
     */
    private void deleteAliasOfCollection(CloudSolrClient client, String collectionName) {
        ZkStateReader zkStateReader = client.getZkStateReader();
        Aliases clusterAliases = zkStateReader.getAliases();
        if (null == clusterAliases)
            return;
        // Keeps only the aliases that reference the collection, keyed by alias name with their
        // full member lists.
        Map<String, List<String>> collectionAliases = clusterAliases.getCollectionAliasListMap().entrySet().stream()
                .filter(e -> e.getValue().contains(collectionName)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (collectionAliases.isEmpty())
            return;
        collectionAliases.forEach((alias, collections) -> {
            try {
                LOG.info("Delete alias:" + alias + " for collection:" + collectionName);
                if (collections.size() == 1) {
                    CollectionAdminRequest.deleteAlias(alias).process(client);
                } else {
                    CollectionAdminRequest.deleteAlias(alias).process(client);
                    StringBuilder changedCollections = new StringBuilder();
                    collections
                            .stream()
                            .filter(c -> !c.equals(collectionName))
                            .collect(Collectors.toList()).forEach(c -> changedCollections.append(c).append(","));
                    // The joined list ends in a comma, which the substring below cuts off before
                    // the alias is recreated.
                    LOG.info("Create alias:" + alias + " for collections:" + changedCollections);
                    CollectionAdminRequest.createAlias(alias, changedCollections.substring(0, changedCollections.length() - 1))
                            .process(client);
                }
            } catch (Exception e) {
                // Alias errors never abort the drop; they are only logged.
                LOG.warn("Failed to process alias, ignore exception.", e);
            }
        });
    }

    /**
     * Records a schema as a single string field named after it in the system namespace collection,
     * creating that collection first if needed. With IF NOT EXISTS, it returns false when a field
     * with the same name, ignoring case, already exists. Without it, the field addition is sent
     * directly and the server's schema API decides what happens on a duplicate.
     */
    public boolean handleCreateSchema(CreateSchema createSchema, String zkAddress) throws SQLException {
        // Boolean.valueOf treats any value other than "true" (ignoring case) as false, so the
        // feature is off unless the property or its default says "true".
        boolean isMultiNamespacesEnabled = Boolean.valueOf(System.getProperty(DdlUtils.IS_MULTI_NAMESPACES_ENABLED,
                DdlUtils.DEFAULT_IS_MULTI_NAMESPACES_ENABLED));

        if (!isMultiNamespacesEnabled) {
            throw new SQLException("create namespace is not enabled");
        }
        String schema = null;
        QualifiedName qualifiedName = createSchema.getSchemaName();
        List<String> parts = qualifiedName.getOriginalParts();
        if (parts.size() == 1) {
            schema = parts.get(0);
            boolean notExists = createSchema.isNotExists();
            try (CloudSolrClient client = DdlUtils.createCloudSolrClient(zkAddress)) {
                checkSystemNamespace(client);
                // Lists the existing fields of the system collection; each field name is one
                // schema name.
                List<Map<String, Object>> fileds = DdlUtils.getFileds(DdlUtils.SYSTEM_NAMESPACE_COLLECTION, client);
                if(notExists) {
                    for (Map<String, Object> entry: fileds) {
                        String name = (String)entry.get("name");
                        if (name.equalsIgnoreCase(schema)) {
                            return false;
                        }
                    }
                }

                // Type "string" is resolved to a concrete field type by getAllNeededFieldTypes
                // through DefaultFieldTypeSet.
                Map<String, Field> searchFields = new HashMap<>();
                Field field = new Field(schema, "string");
                searchFields.put(schema, field);
                // Step 2, ensure all fields and fields types are added
                // searchIndexFieldTypes
                Map<String, FieldType> searchIndexFieldTypes = getAllNeededFieldTypes(searchFields);
                // No field types are queued, so the update only adds the field and relies on its
                // type already being in the collection's schema.
                Set<String> fieldTypesToBeAdded = new HashSet<String>();
                Set<String> fieldsToBeAdded = new HashSet<String>();
                fieldsToBeAdded.add(schema);
                SchemaRequest.MultiUpdate multiUpdate = buildSchemaAdditionRequest(
                        searchIndexFieldTypes, fieldTypesToBeAdded, searchFields, fieldsToBeAdded);

                // The reloadConf request parameter comes from a system property with a default,
                // the same setting table creation uses.
                String reload = System.getProperty(DdlUtils.LINDORM_SEARCH_CREATE_TABLE_RELOAD_CONF, DdlUtils.DEFAULT_LINDORM_SEARCH_CREATE_TABLE_RELOAD_CONF);
                ((ModifiableSolrParams) multiUpdate.getParams()).set("reloadConf", reload);
                SchemaResponse.UpdateResponse updateResponse = multiUpdate.process(client,
                        DdlUtils.SYSTEM_NAMESPACE_COLLECTION);
                // Schema API errors come back inside the response rather than as exceptions, so
                // they are rethrown here to reach the wrapping catch.
                if (updateResponse.getException() != null) {
                    throw updateResponse.getException();
                }
            } catch (Throwable t) {
                LOG.error("Failed to create the search schema [" + schema + "].", t);
                throw new SQLException(t);
            }
        } else {
            // Qualified schema names are rejected.
            throw new SQLException(" only support schema formt [schema]");
        }
        return false;
    }

    /**
     * Removes the field that represents the schema from the system namespace collection. Existence
     * is checked ignoring case. A missing schema returns false under IF EXISTS and throws
     * otherwise. The delete request uses the name exactly as written in the statement.
     */
    public boolean handleDropSchema(DropSchema dropSchema, String zkAddress) throws SQLException {
        String schema = null;
        QualifiedName qualifiedName = dropSchema.getSchemaName();
        List<String> parts = qualifiedName.getOriginalParts();
        if (parts.size() == 1) {
            schema = parts.get(0);
            boolean isExists = dropSchema.isExists();
            try (CloudSolrClient client = DdlUtils.createCloudSolrClient(zkAddress)) {
                checkSystemNamespace(client);

                List<Map<String, Object>> fileds = DdlUtils.getFileds(DdlUtils.SYSTEM_NAMESPACE_COLLECTION, client);
                // The loop does not stop at the first match; it only records whether any name
                // matched.
                boolean find = false;
                for (Map<String, Object> entry: fileds) {
                    String name = (String)entry.get("name");
                    if (name.equalsIgnoreCase(schema)) {
                        find = true;
                    }
                }
                if (!find) {
                    if (isExists) {
                        return false;
                    } else {
                        throw new SQLException("schema:" + schema + " not exists");
                    }
                }
                // The field is deleted by the statement's spelling of the name.
                SchemaRequest.DeleteField deleteField = new SchemaRequest.DeleteField(schema);
                deleteField.process(client, DdlUtils.SYSTEM_NAMESPACE_COLLECTION);
            } catch (Throwable t) {
                LOG.error("Failed to drop the search schema [" + schema + "].", t);
                throw new SQLException(t);
            }

        } else {
            throw new SQLException(" only support schema formt [schema]");
        }
        return false;
    }

    /**
     * Builds one Field per column, indexed and row- and column-stored, with the type mapped by
     * DdlUtils.searchTypeMapping. It rejects reserved or duplicate column names, a missing primary
     * key, and primary keys that are undefined or repeated. It adds a synthetic string field whose
     * name encodes the keys and columns. Properties are allowed only for range-time partition
     * tables. The Solr work then runs inside the try block, and any failure there becomes an
     * SQLException.
     */
    public boolean handleCreateTable(CreateTable createTable, String namespace, String zkAddress) throws SQLException {
        String collection = null;
        QualifiedName qualifiedName = createTable.getName();
        List<String> parts = qualifiedName.getOriginalParts();
        if (parts.size() == 1) {
            collection = parts.get(0);
            if (!namespace.equalsIgnoreCase("default")) {
                collection = namespace + "." + collection;
            }
        } else {
            throw new SQLException(" only support table formt [table]");
        }

        // Keeps columns in declaration order, which genAllKeyString needs; searchFields is a
        // HashMap and has no order.
        List<String> allFields = new LinkedList<>();

        Map<String, Field> searchFields = new HashMap<>();
        for (TableElement col : createTable.getElements()) {
            if (col instanceof ColumnDefinition) {
                ColumnDefinition columnDefinition = (ColumnDefinition) col;
                String colName = columnDefinition.getName().getValue();
                checkColumn(colName);
                // Locale.ROOT keeps upper-casing independent of the JVM's default locale before
                // the type lookup.
                String type = DdlUtils.searchTypeMapping(columnDefinition.getType().toUpperCase(Locale.ROOT));
                Field field = new Field(colName, type);
                field.setIndexed(true);
                field.setRowStored(true);
                field.setColumnStored(true);
                // put returns the earlier entry for the same exact name, which signals a
                // duplicate. The comparison is case-sensitive, so "Id" and "id" both pass here.
                Field prev = searchFields.put(colName, field);
                if (prev != null) {
                    throw new SQLException("Found duplicate column [" + columnDefinition + "]");
                }
                allFields.add(colName);
            } else {
                // This exception, and the IllegalArgumentException below, are thrown before the
                // try block, so they reach the caller unwrapped.
                throw new UnsupportedOperationException("Only support ColumnDefinition now and your is [" + col + "]");
            }
        }

        if (createTable.getPkConstraints() == null || createTable.getPkConstraints().isEmpty()) {
            throw new IllegalArgumentException("No primary key definitions found, DDL=[" + createTable + "]");
        }
        LinkedList<String> pks = new LinkedList<>();
        for (ColumnWithSortOrder pkColumn : createTable.getPkConstraints()) {
            String columnName = pkColumn.getName().getValue();
            // Primary key names must match a defined column exactly, including case.
            if(!searchFields.containsKey(columnName)) {
                throw new SQLException("primary key :" + columnName + " is not defined");
            }
            // pks keeps the constraint's order, which becomes the first group of the synthetic key
            // name.
            if (pks.contains(columnName)) {
                throw new SQLException("primary key :" + columnName + " is duplicate");
            }
            pks.add(columnName);
        }

        // alayws add allKey to fields
        String allKeyStr = genAllKeyString(pks, allFields);
        // For example, pks [id] and columns [id,name] add a field named "(id|id,name)" of the
        // STRING-mapped type.
        searchFields.put(allKeyStr, new Field(allKeyStr, DdlUtils.searchTypeMapping("STRING")));

        // Range-time partition tables carry their partition settings as properties, which
        // createCollection reads; every other table must have none.
        if (!createTable.getPartitionTableInfo().isRangeTimePartitionTable() && createTable.getProperties().size() > 0) {
            throw new SQLException("attributes is not supported");
        }

        // New-format properties are rejected for every table kind.
        if (createTable.getNewFormatProperties().size() > 0) {
            throw new SQLException("attributes is not supported");
        }

        try (CloudSolrClient client = DdlUtils.createCloudSolrClient(zkAddress)) {
            // 1. Check if the table exists or not.
            boolean isNotExists = createTable.isNotExists();
            // Both collection names and alias names count as existing tables, because a range-time
            // table exists only as an alias.
            ZkStateReader zkStateReader = client.getZkStateReader();
            ClusterState clusterState = zkStateReader.getClusterState();
            Set<String> collections = clusterState.getCollectionsMap().keySet();
            // A range-time table's name is its alias.
            if (collections.contains(collection)
                    || zkStateReader.getAliases().getCollectionAliasListMap().get(collection) != null) {
                // IF NOT EXISTS turns an existing table into a quiet false.
                if (isNotExists) {
                    return false;
                }
                throw new SQLException("create table failed, [ " + collection + " ] already exists");
            }

            // 2. Upload the config set: the schema file and solrconfig.
            uploadConfig(client, collection);

            // 3. Set up the unique key.
            setUpUniqueKey(client, collection, "_id_");

            // By this point the config set named after the table has been uploaded and its schema
            // rewritten with the "_id_" unique key. The collection is created against that config
            // set, so these two steps must come first.
            LOG.info("Begin to create table [" + collection + "]");
            // 4. Create a search index(collection).
            collection = createCollection(createTable, collection, client);
            // From here, collection holds the created collection's name. For a range-time table
            // this is the first collection behind the alias, and it is the target of the schema
            // updates below.
            LOG.info("Create table [" + collection + "] successfully.");

            // 5. Init the schema settings of the just created search index.
            //        5.0 Config retrieval.
            //        5.1 Add new fields.
            //        5.2 Add new field types.
            SchemaRequest.Fields getFields = new SchemaRequest.Fields();
            // Reads the live field list of the new collection so only missing fields are sent.
            SchemaResponse.FieldsResponse getFieldsResponse = getFields.process(client, collection);
            // Errors are returned inside the response object, so they are logged and rethrown.
            if (getFieldsResponse.getException() != null) {
                LOG.error(" getFields failed on " + collection, getFieldsResponse.getException());
                throw getFieldsResponse.getException();
            }
            // Desired fields minus those already present; reserved names stay in the set.
            Set<String> fieldsToBeAdded = getFieldsToBeAdded(getFieldsResponse.getFields(), searchFields);
            // searchIndexFieldTypes
            Map<String, FieldType> searchIndexFieldTypes = getAllNeededFieldTypes(searchFields);
            // searchFieldTypes
            SchemaRequest.FieldTypes getFieldTypes = new SchemaRequest.FieldTypes();
            // Reads the existing field types so that types the config set already defines are not
            // added again.
            SchemaResponse.FieldTypesResponse getFieldTypesResponse = getFieldTypes.process(client, collection);
            if (getFieldTypesResponse.getException() != null) {
                LOG.error("SearchIndexAddFieldsEvent getFieldTypes failed on " + collection, getFieldTypesResponse.getException());
                throw getFieldTypesResponse.getException();
            }
            // Type names wanted by the fields minus the names already defined.
            Set<String> fieldTypesToBeAdded = getFieldTypesToBeAdded(getFieldTypesResponse.getFieldTypes(),
                    searchIndexFieldTypes);

            LOG.info("Start to add fields [" + fieldsToBeAdded + "] and fieldTypes [ " + fieldTypesToBeAdded
                    + " ] to the search index [" + collection + "].");
            // Field types and fields go out together in one multi-update request.
            SchemaRequest.MultiUpdate multiUpdate = buildSchemaAdditionRequest(searchIndexFieldTypes,
                    fieldTypesToBeAdded, searchFields, fieldsToBeAdded);

            // Same reloadConf setting as in schema creation, read per call from the system
            // property.
            String reload = System.getProperty(DdlUtils.LINDORM_SEARCH_CREATE_TABLE_RELOAD_CONF, DdlUtils.DEFAULT_LINDORM_SEARCH_CREATE_TABLE_RELOAD_CONF);
            ((ModifiableSolrParams) multiUpdate.getParams()).set("reloadConf", reload);
            SchemaResponse.UpdateResponse updateResponse = multiUpdate.process(client, collection);
            if (updateResponse.getException() != null) {
                throw updateResponse.getException();
            }
        } catch (Throwable t) {
            // Any failure after the existence check, such as upload, collection creation or schema
            // update, is logged and wrapped. Resources created before the failure are not removed
            // here.
            LOG.error("Failed to create the search table [" + collection + "].", t);
            throw new SQLException(t);
        }

        // Successful creation reports false, like the other handlers.
        return false;
    }

    /**
     * Rejects column names that match any listed reserved name, ignoring case; for example "SCORE"
     * or "_Version_" throws. Every other name returns normally.
     */
    private void checkColumn(String columnName) throws SQLException {
        if (!columnName.equalsIgnoreCase("score")
                && !columnName.equalsIgnoreCase("_root_")
                && !columnName.equalsIgnoreCase("_version_")
                && !columnName.equalsIgnoreCase("_text_")
                && !columnName.equalsIgnoreCase("update_version_l")
                && !columnName.equalsIgnoreCase("_id_"))
        return;

        throw new SQLException("columnName " + columnName + " is reserved");
    }

    /**
     * Joins the key names, then "|", then the column names, wrapped in parentheses. For example,
     * pks [a,b] and columns [a,b,c] give "(a,b|a,b,c)". The counters i and j stop a trailing comma
     * in each group. An empty second list gives "(a,b|)".
     */
    private String genAllKeyString(List<String> pks, List<String> nonPks) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        int i = 0, j = 0;
        for (String pk : pks) {
            sb.append(pk);
            if (i < pks.size() - 1) {
                sb.append(",");
            }
            i++;
        }
        sb.append("|");
        for (String nonPk : nonPks) {
            sb.append(nonPk);
            if (j < nonPks.size() - 1) {
                sb.append(",");
            }
            j++;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds one MultiUpdate with an AddFieldType for each requested type, then an AddField for
     * each requested field. Types are queued first so that fields using a new type come after its
     * definition. Every name in fieldTypesToBeAdded must be a key of searchIndexFieldTypes, and
     * every name in fieldsToBeAdded a key of searchIndexFields.
     */
    private SchemaRequest.MultiUpdate buildSchemaAdditionRequest(Map<String, FieldType> searchIndexFieldTypes,
                                                                 Set<String> fieldTypesToBeAdded,
                                                                 Map<String, Field> searchIndexFields,
                                                                 Set<String> fieldsToBeAdded) throws IOException {
        // Presized for exactly one update per type and per field.
        List<SchemaRequest.Update> updates = new ArrayList<>(fieldTypesToBeAdded.size() + fieldsToBeAdded.size());
        // Add the new field types.
        for (String name : fieldTypesToBeAdded) {
            FieldTypeDefinition definition = new FieldTypeDefinition();
            Map<String, Object> attributes = new HashMap<>();
            definition.setAttributes(attributes);
            FieldType fieldTypeInfo = searchIndexFieldTypes.get(name);
            for (Map.Entry<String, Object> entryForFiledType : fieldTypeInfo.getFieldTypeInfo().entrySet()) {
                // Every attribute except "analyzer" is copied unchanged into the type definition.
                if (!entryForFiledType.getKey().equals("analyzer")) {
                    attributes.put(entryForFiledType.getKey(), entryForFiledType.getValue());
                } else {
                    // The analyzer value is a JSON string that parses to a map from analyzer kind
                    // to that analyzer's settings.
                    Map<String, Object> analyzerInfo = new ObjectMapper().readValue((String) entryForFiledType.getValue(), Map.class);
                    for (Map.Entry<String, Object> entryForAnalyzer : analyzerInfo.entrySet()) {
                        AnalyzerDefinition analyzerDefinition = new AnalyzerDefinition();
                        Map<String, Object> analyzerAttributes = new HashMap<>();
                        analyzerDefinition.setAttributes(analyzerAttributes);
                        for (Map.Entry<String, Object> entry
                                : ((Map<String, Object>) entryForAnalyzer.getValue()).entrySet()) {
                            // tokenizer, filters and charFilters go to their dedicated setters;
                            // any other key becomes a plain analyzer attribute.
                            if (entry.getKey().equals("tokenizer")) {
                                analyzerDefinition.setTokenizer((Map<String, Object>) entry.getValue());
                            } else if (entry.getKey().equals("filters")) {
                                analyzerDefinition.setFilters((List<Map<String, Object>>) entry.getValue());
                            } else if (entry.getKey().equals("charFilters")) {
                                analyzerDefinition.setCharFilters((List<Map<String, Object>>) entry.getValue());
                            } else {
                                analyzerAttributes.put(entry.getKey(), entry.getValue());
                            }
                        }
                        // The kind decides which slot the analyzer fills; an unknown kind is
                        // logged and its analyzer is dropped.
                        switch (entryForAnalyzer.getKey()) {
                            case "analyzer":
                                definition.setAnalyzer(analyzerDefinition);
                                break;
                            case "indexAnalyzer":
                                definition.setIndexAnalyzer(analyzerDefinition);
                                break;
                            case "queryAnalyzer":
                                definition.setQueryAnalyzer(analyzerDefinition);
                                break;
                            default:
                                LOG.info("Undefined analyzer:" + entryForAnalyzer.getKey());
                                break;
                        }
                    }
                }
            }
            updates.add(new SchemaRequest.AddFieldType(definition));
        }
        // Add the new field.
        for (String name : fieldsToBeAdded) {
            Map<String, Object> attributes = new HashMap<>();
            Field field = searchIndexFields.get(name);
            // The request attributes are whatever the Field reports in getFieldInfos, copied into
            // a fresh map.
            field.getFieldInfos().forEach(attributes::put);
            updates.add(new SchemaRequest.AddField(attributes));
        }

        // The params object is a ModifiableSolrParams, which is why callers can cast getParams()
        // and add reloadConf.
        return new SchemaRequest.MultiUpdate(updates, new ModifiableSolrParams());
    }

    /**
     * Set difference by name: every needed type name minus the "name" attribute of each existing
     * type. Removing a name that is not in the set has no effect.
     */
    private Set<String> getFieldTypesToBeAdded(List<FieldTypeRepresentation> oldFieldTypes,
                                               Map<String, FieldType> newFieldTypes) {
        Set<String> fieldTypesToBeAdded = new HashSet<>(newFieldTypes.keySet());
        oldFieldTypes.forEach(representation -> fieldTypesToBeAdded.remove(representation.getAttributes().get("name")));
        return fieldTypesToBeAdded;
    }

    /**
     * Maps each field's type string to a FieldType from DefaultFieldTypeSet, keyed by the
     * FieldType's own name, so fields that share a type produce one entry. A type with no mapping
     * throws IllegalArgumentException; callers invoke this inside their try blocks, so it becomes
     * an SQLException.
     */
    private Map<String, FieldType> getAllNeededFieldTypes(Map<String, Field> searchIndexFields) {
        Map<String, FieldType> fieldTypes = new HashMap<>();
        for (Field field : searchIndexFields.values()) {
            FieldType ft = DefaultFieldTypeSet.getFieldType(field.getType());
            if (ft == null) {
                throw new IllegalArgumentException("Failed to get the corresponding field type for the type ["
                        + field.getType() + "].");
            }
            fieldTypes.put(ft.getName(), ft);
        }

        return fieldTypes;
    }

    /**
     * Starts from all desired field names and removes each existing field's name unless
     * DdlUtils.isReservedField reports it as reserved. A desired name that is reserved therefore
     * stays in the set even when the collection already has it.
     */
    private Set<String> getFieldsToBeAdded(List<Map<String, Object>> oldFields, Map<String, Field> newFields) {
        Set<String> fieldsToBeAdded = new HashSet<>(newFields.keySet());
        oldFields.forEach(field -> {
            String fieldName = (String) field.get("name");
            if (!DdlUtils.isReservedField(fieldName)) {
                fieldsToBeAdded.remove(fieldName);
            }
        });

        return fieldsToBeAdded;
    }

    /**
     * Looks up "conf/search" on the class loader. When it lives inside a jar, it is copied out
     * once per JVM and the cached directory is returned afterwards. Otherwise the URL's path is
     * used as a file path directly. A missing resource is reported as an IOException.
     */
    private Path getDefaultConfigSetPath() throws IOException {
        // The default config set is read from the classpath; inside a jar its files are copied to a
        // temporary directory first, since the upload reads them from disk.
        URL resource = getClass().getClassLoader().getResource("conf/search");
        if (resource == null) {
            throw new IOException("Failed to get the default config set [conf/search].");
        }
        if ("jar".equals(resource.getProtocol())) {
            // Locking on the class keeps concurrent creations from each extracting their own copy.
            synchronized (DdlHandler.class) {
                if (extractedConfigSet == null) {
                    extractedConfigSet = extractConfigSet((JarURLConnection) resource.openConnection());
                }
                return extractedConfigSet;
            }
        }
        return Paths.get(resource.getPath());
    }

    /**
     * The config set always shares the collection's name; drop and create both depend on this
     * mapping.
     */
    public static String getConfigSetName(String collection) {
        return collection;
    }

    /**
     * Uploads the whole default config directory to ZooKeeper under the collection's name.
     * setUpUniqueKey and collection creation read it from there, so this call comes first.
     */
    private void uploadConfig(CloudSolrClient client, String collection) throws IOException {
        Path configSetPath = getDefaultConfigSetPath();
        String configSetName = getConfigSetName(collection);
        client.getZkStateReader().getConfigManager().uploadConfigDir(configSetPath, configSetName);
        LOG.info("The request of uploading the config set [" + configSetName + "] of the search index [" + collection
                + "] was sent successfully.");
    }

    /**
     * Loads the collection's schema document from ZooKeeper through SearchZKManager and sets the
     * text of the first uniqueKey element. It appends a required, single-valued string field of
     * that name with index, store and docValues enabled, then writes the document back. It must
     * run after uploadConfig, and it throws if the schema has no uniqueKey element.
     */
    private void setUpUniqueKey(CloudSolrClient client, String collection, String uniqueKey)
            throws InterruptedException, DocumentException, KeeperException, IOException {
        LOG.info("Start to set up the unique key. Unique key: " + uniqueKey);
        SearchZKManager manager = new SearchZKManager(collection);
        Document document = manager.getSchema(client, false);
        Node node = document.selectNodes("//uniqueKey").get(0);
        node.setText(uniqueKey);

        Element uniqueKeyField = new DOMElement("field");
        uniqueKeyField.addAttribute("name", uniqueKey);
        uniqueKeyField.addAttribute("type", SearchColumnType.STRING.getClassImpl());
        uniqueKeyField.addAttribute("indexed", "true");
        uniqueKeyField.addAttribute("stored", "true");
        uniqueKeyField.addAttribute("docValues", "true");
        uniqueKeyField.addAttribute("required", "true");
        uniqueKeyField.addAttribute("multiValued", "false");

        document.getRootElement().add(uniqueKeyField);
        manager.updateFile(client, manager.getDefaultSchemaFile(), document);
        LOG.info("The unique key was set up successfully.");
    }

    /**
     * Counts the live nodes listed in the cached cluster state.
     */
    private int getNumLiveNodesInSearchCluster(CloudSolrClient client) {
        Set<String> liveNodes = client.getZkStateReader().getClusterState().getLiveNodes();
        return liveNodes.size();
    }

    /**
     * For example, 3 live nodes give 6 shards, and no live nodes give 0.
     */
    private int getDefaultShardsNum(CloudSolrClient client) {
        return 2 * getNumLiveNodesInSearchCluster(client);
    }

    /**
     * Creates a collection with the default shard count, one replica per shard, auto-added
     * replicas and a per-node cap of 10000 shards, using the config set of the same name. An
     * unsuccessful response throws its own exception, or a bare IOException.
     */
    private String createPlainCollection(String collection, CloudSolrClient client) throws Exception {
        int shardNum = getDefaultShardsNum(client);
        // Create a search index(collection).
        CollectionAdminRequest.Create request = CollectionAdminRequest.createCollection(collection,
                getConfigSetName(collection), shardNum, 1);
        request.setAutoAddReplicas(true);
        request.setMaxShardsPerNode(10000);
        CollectionAdminResponse response = request.process(client);
        LOG.info("The request of creating the search table [" + collection + "] was sent successfully.");

        if (!response.isSuccess()) {
            throw response.getException() != null ? response.getException() : new IOException();
        }

        return collection;
    }

    /**
     * Turns each hash partition key into a HashPartition named after the key. salt_factor is -1
     * when the key has no options. A non-empty option map without an integer salt_factor,
     * including one missing the entry, since parseInt(null) throws NumberFormatException, becomes
     * an SQLException.
     */
    private List<HashPartition> buildHashPartition(List<HashPartitionKey> keys) throws SQLException {
        List<HashPartition> hashPartitions = Lists.newArrayList();
        for (HashPartitionKey key : keys) {
            String k = key.getName().getValue();
            Map<String, String> v = PartitionTableInfo.getHashPartitionMap(key);
            int salt_factor = -1;
            if (!v.isEmpty()) {
                try {
                    salt_factor = Integer.parseInt(v.get("salt_factor"));
                } catch (NumberFormatException e) {
                    LOG.error("salt_factor value is not an integer, " + v);
                    throw new SQLException("salt_factor value is not an integer, " + v);
                }
            }
            hashPartitions.add(new HashPartition(k, salt_factor));
        }

        return hashPartitions;
    }

    /**
     * Picks one of three paths: a time-routed alias for range-time tables, a partitioned
     * collection for hash tables, or a plain collection. It returns the name of the collection the
     * schema updates should target. An explicit partition count without hash partitioning is
     * rejected.
     */
    private String createCollection(CreateTable createTable, String collection, CloudSolrClient client)
            throws Exception {
        PartitionTableInfo partitionTable = createTable.getPartitionTableInfo();
        List<Property> partitionProperties = createTable.getProperties();
        LOG.info("Create collection table:" + collection + ", partition:" + partitionTable + ", properties:" + partitionProperties);
        List<HashPartition> hashPartitions = buildHashPartition(partitionTable.getHashPartitionKeys());
        // up to three level hash partition is supported
        partitionParamsCheck(hashPartitions);

        // An explicit partition count sets the shard number; otherwise twice the live node count
        // is used.
        int shardNum = partitionTable.hasNumPartitions() ? partitionTable.getNumPartitions().get() : getDefaultShardsNum(client);

        if (partitionTable.isRangeTimePartitionTable()) {
            // range-time hash partition table
            if (partitionProperties.isEmpty()) {
                // Range-time tables need their start and interval settings from the table
                // properties.
                throw new SQLException("Missing required parameter for range-time partition table " + collection);
            }

            LOG.info("Create range-time hash partition table:" + collection);
            // Turns the properties into a settings map and validates it; the settings are read
            // below by their range_time_partition_* keys.
            Map<String, String> v = PartitionTableInfo.getRangeTimePartitionMap(partitionProperties);
            PartitionTableInfo.rangeTimePartitionParamsCheck(v);

            String timePartitionKey = partitionTable.getTimePartitionKey().get().getValue();

            // The create request is given the literal name "_unused_" and passed to the alias
            // request below as the collection settings, with sharding, replicas and partitioning.
            PartitionedCreate request = new PartitionedCreate("_unused_", getConfigSetName(collection), shardNum, 1);
            request.setMaxShardsPerNode(10000).setAutoAddReplicas(true);

            setPartition(hashPartitions, request);

            // Start and interval are normalized by PartitionTableInfo before being handed to the
            // alias.
            String start = PartitionTableInfo.getPartitionStart(v.get("range_time_partition_start"));
            String interval = PartitionTableInfo.getPartitionInterval(v.get("range_time_partition_interval"));
            TimeUnitCreateTimeRoutedAlias timeRoutedAlias =
                    new TimeUnitCreateTimeRoutedAlias(collection, timePartitionKey, start, interval, request);
            // An optional ttl becomes the alias's auto-delete age.
            if (v.get("range_time_partition_ttl") != null) {
                String ttl = PartitionTableInfo.getPartitionTtl(v.get("range_time_partition_ttl"));
                timeRoutedAlias.setAutoDeleteAge(ttl);
            }
            // An optional max overlap is applied through setMaxFutureMs.
            if (v.get("range_time_partition_max_overlap") != null) {
                int maxOverlap = PartitionTableInfo.getPartitionMaxOverlap(v.get("range_time_partition_max_overlap"));
                timeRoutedAlias.setMaxFutureMs(maxOverlap);
            }
            // The time unit must match a RouterFieldTimeUnit unit string exactly, or the request
            // fails.
            String unitStr = v.get("range_time_partition_field_timeunit");
            if (unitStr != null) {
                RouterFieldTimeUnit unit = getTimeUnit(unitStr);
                if (unit == null) {
                    throw new SQLException("range time partition time unit just support s and ms, please check your input");
                }
                timeRoutedAlias.setRouterFieldTimeUnit(unit);
            }

            timeRoutedAlias.process(client);
            // The alias name is resolved to its collections, and the first one is returned for the
            // schema setup.
            List<String> aliasedCollections = client.getClusterStateProvider().resolveAlias(collection);
            return aliasedCollections.get(0);

        } else if (partitionTable.isHashPartitionTable()) {

            // hash partition table
            LOG.info("Create hash partition table:" + collection);
            // Hash-partitioned tables use the table name itself as the collection name.
            PartitionedCreate request = new PartitionedCreate(collection, getConfigSetName(collection), shardNum, 1);

            setPartition(hashPartitions, request);
            request.setAutoAddReplicas(true);
            request.setMaxShardsPerNode(10000);
            CollectionAdminResponse response = request.process(client);
            LOG.info("The request of creating the search table [" + collection + "] was sent successfully.");
            if (!response.isSuccess()) {
                throw response.getException() != null ? response.getException() : new IOException();
            }

            return collection;

        } else if (partitionTable.hasNumPartitions()) {
            // A partition count is only allowed together with hash or range-time partitioning.
            throw new SQLException("Number of partitions is not support." + partitionTable.getNumPartitions().get());
        } else {
            return createPlainCollection(collection, client);
        }
    }

    /**
     * Linear scan with case-sensitive equality on each unit string; returns null when nothing
     * matches.
     */
    private RouterFieldTimeUnit getTimeUnit(String inputUnit) {
        RouterFieldTimeUnit[] values = RouterFieldTimeUnit.values();
        for (RouterFieldTimeUnit unit : values) {
            if (unit.getUnit().equals(inputUnit))
                return unit;
        }
        return null;
    }
    /**
     * One key sets a single HashPartition; several are appended to a CompositeHashPartition in key
     * order. With no keys, no partition is set on the request.
     */
    private void setPartition(List<HashPartition> hashPartitions, PartitionedCreate request) {
        if (hashPartitions.size() == 1) {
            request.setPartition(hashPartitions.get(0));
        } else if (hashPartitions.size() > 1) {
            CompositeHashPartition compositePartitions = new CompositeHashPartition();
            hashPartitions.forEach(compositePartitions::appendHashPartition);
            request.setPartition(compositePartitions);
        }
    }

    /**
     * One level is never checked. With two levels, the first salt factor must be in 1..32, so the
     * default -1 fails. With three levels, the first two must each be at least 1 and sum to at
     * most 32; for example 16+16 passes and 20+13 fails. The last level's factor is never checked,
     * and more than three levels are rejected.
     */
    private void partitionParamsCheck(List<HashPartition> hashPartitions) throws SQLException {
        if (hashPartitions.size() < 2)
            return;
        // only the level1 and level2 salt factors are checked here
        if (hashPartitions.size() == 2) {
            int first = hashPartitions.get(0).getBits();
            if (first < 1 || first > 32)
                throw new SQLException("first salt_factor must be set bigger than 0 and less than 33 in two level partition");
        } else if (hashPartitions.size() == 3) {
            int first = hashPartitions.get(0).getBits();
            int second = hashPartitions.get(1).getBits();
            // three partition
            if (first < 1 || second < 1 || (first + second) > 32)
                throw new SQLException("first and second salt_factor must be set bigger than 0, " +
                        "and sum of them must less than 33 in three level partition");
        } else throw new SQLException("support up to three level hash partition");
    }

    /**
     * Creates the system namespace collection if the cluster state lacks it: uploads its config,
     * sets the "_id_" unique key, adds a required string field "default", then creates a plain
     * collection. The lock serializes callers within this JVM only.
     */
    public void checkSystemNamespace(CloudSolrClient client) throws Exception {
        try {
            lock.lock();
            ZkStateReader zkStateReader = client.getZkStateReader();
            ClusterState clusterState = zkStateReader.getClusterState();
            Set<String> collections = clusterState.getCollectionsMap().keySet();
            if (!collections.contains(DdlUtils.SYSTEM_NAMESPACE_COLLECTION)) {
                uploadConfig(client, DdlUtils.SYSTEM_NAMESPACE_COLLECTION);
                setUpUniqueKey(client, DdlUtils.SYSTEM_NAMESPACE_COLLECTION, "_id_");
                addField(client, DdlUtils.SYSTEM_NAMESPACE_COLLECTION, "default");
                createPlainCollection(DdlUtils.SYSTEM_NAMESPACE_COLLECTION, client);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends a required, single-valued string field with index, store and docValues enabled to
     * the collection's schema document in ZooKeeper. It must run after the config set is uploaded
     * and before the collection is created.
     */
    private void addField(CloudSolrClient client, String collection, String fieldName)
            throws InterruptedException, DocumentException, KeeperException, IOException {

            SearchZKManager manager = new SearchZKManager(collection);
            Document document = manager.getSchema(client, false);

            Element field = new DOMElement("field");
            field.addAttribute("name", fieldName);
            field.addAttribute("type", SearchColumnType.STRING.getClassImpl());
            field.addAttribute("indexed", "true");
            field.addAttribute("stored", "true");
            field.addAttribute("docValues", "true");
            field.addAttribute("required", "true");
            field.addAttribute("multiValued", "false");

            document.getRootElement().add(field);
            manager.updateFile(client, manager.getDefaultSchemaFile(), document);
    }

    /**
     * Copies every file under the jar entry's directory into a new temporary directory, keeping
     * relative paths. For example, with entry "conf/search", "conf/search/schema.xml" becomes
     * "schema.xml". Directories are registered for deleteOnExit before the files inside them. Java
     * deletes in reverse order of registration, so the files go first and the emptied directories
     * can then be removed.
     */
    private static Path extractConfigSet(JarURLConnection connection) throws IOException {
        Path dir = Files.createTempDirectory("conf-search");
        dir.toFile().deleteOnExit();
        // With caching off, getJarFile returns a JarFile this method owns, so closing it here does
        // not close a shared cached instance.
        connection.setUseCaches(false);
        try (JarFile jar = connection.getJarFile()) {
            // The trailing slash limits matches to entries inside the directory, not sibling
            // entries that merely share the prefix.
            String prefix = connection.getEntryName() + "/";
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                    Path target = dir.resolve(entry.getName().substring(prefix.length()));
                    // Nested directories are created before their files are copied in.
                    Files.createDirectories(target.getParent());
                    Path sub = dir;
                    // Registers each intermediate directory below dir for deletion on exit.
                    for (Path part : dir.relativize(target.getParent())) {
                        sub = sub.resolve(part);
                        sub.toFile().deleteOnExit();
                    }
                    try (InputStream in = jar.getInputStream(entry)) {
                        // Files.copy throws if the target already exists; each entry name maps to
                        // a distinct target, so one fresh directory holds one copy of each file.
                        Files.copy(in, target);
                    }
                    target.toFile().deleteOnExit();
                }
            }
        }
        return dir;
    }
}
