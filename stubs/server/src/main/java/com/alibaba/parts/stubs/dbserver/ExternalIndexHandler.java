package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.core.meta.ExternalTableType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.BuildIndexJobStatus;
import com.alibaba.lindorm.client.schema.IndexState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The wide-column service's external index of a table: its config (target index, index type, row
 * formatter, table type, state, whether the name is expanded), its fields (a column of the table
 * mapped to a named field of the target, with a value type) and the status of its last build.
 * Builds end when they start. describeExternalIndex answers a JSON object, which the client hands
 * back as it is:
 * {"targetIndexName":..., "indexType":"SOLR"|"ES", "rowFormatterType":"STRING"|"HEX",
 * "tableType":"WIDECOLUMN"|"TABLESERVICE", "indexState":..., "expandIndexName":true|false,
 * "buildStatus":"NOT_STARTED"|"SUCCEEDED"|"CANCELLED",
 * "fields":[{"family":..., "qualifier":..., "targetFieldName":..., "type":"STRING"|...}]};
 * alterExternalIndex takes the same form: the config keys it holds replace those of the config,
 * "fields" replaces the fields; buildStatus can't be set.
 */
public class ExternalIndexHandler {
    private static final Set<String> CONFIG_KEYS = new HashSet<String>(Arrays.asList("targetIndexName", "indexType",
        "rowFormatterType", "tableType", "indexState", "expandIndexName", "fields", "buildStatus"));

    private final Store store;
    private final Map<StoredTable, ExternalIndex> indexes = new WeakHashMap<StoredTable, ExternalIndex>();

    /** the external index of one table */
    private static final class ExternalIndex {
        ExternalIndexConfig config;
        /** by target field name, in the order added */
        final Map<String, ExternalIndexField> fields = new LinkedHashMap<String, ExternalIndexField>();
        BuildIndexJobStatus build = BuildIndexJobStatus.NOT_STARTED;
    }

    ExternalIndexHandler(Store store) {
        this.store = store;
    }

    private ExternalIndex index(StoredTable table) throws IOException {
        ExternalIndex index = indexes.get(table);
        if (index == null) {
            throw new DoNotRetryIOException("Table " + table.fullName() + " has no external index");
        }
        return index;
    }

    /**
     * With a config: creates the table's external index, or replaces the config of the one it has
     * (a new one needs a target index name and an index type; the row formatter defaults after the
     * table's key, its state to ACTIVE). With fields: adds them (each of an existing family, with a
     * target field name not used yet) to the index, which must exist then.
     */
    public void addExternalIndex(String namespace, String tableName, ExternalIndexConfig config,
                                 List<ExternalIndexField> fields) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            if (config == null && fields == null) {
                throw new IllegalRequestException("Neither an external index config nor fields are given");
            }
            ExternalIndex index = indexes.get(table);
            if (config == null && index == null) {
                throw new DoNotRetryIOException("Table " + table.fullName() + " has no external index to add fields to");
            }
            List<ExternalIndexField> added = new ArrayList<ExternalIndexField>();
            Set<String> names = new HashSet<String>(index == null ? new HashSet<String>() : index.fields.keySet());
            if (fields != null) {
                for (ExternalIndexField field : fields) {
                    checkField(table, field);
                    if (!names.add(field.getTargetFieldName())) {
                        throw new IllegalRequestException("Field " + field.getTargetFieldName()
                                                          + " is already in the external index of " + table.fullName());
                    }
                    added.add(field);
                }
            }
            if (config != null) {
                config = checked(table, config);
            }
            if (index == null) {
                index = new ExternalIndex();
                indexes.put(table, index);
            }
            if (config != null) {
                index.config = config;
            }
            for (ExternalIndexField field : added) {
                index.fields.put(field.getTargetFieldName(), field);
            }
        }
    }

    private static void checkField(StoredTable table, ExternalIndexField field) throws IOException {
        if (field == null || field.getTargetFieldName() == null || field.getTargetFieldName().isEmpty()
            || field.getQualifier() == null || field.getQualifier().isEmpty() || field.getType() == null) {
            throw new IllegalRequestException("An external index field needs a qualifier, a target field name and a type");
        }
        if (field.getFamily() == null || table.family(Bytes.toBytes(field.getFamily())) == null) {
            throw new IllegalRequestException("Family " + field.getFamily() + " does not exist in table "
                                              + table.fullName());
        }
    }

    /** the config as it is kept: with a target and an index type, the formatter and state set */
    private static ExternalIndexConfig checked(StoredTable table, ExternalIndexConfig config) throws IOException {
        if (config.getTargetIndexName() == null || config.getTargetIndexName().isEmpty()
            || config.getIndexType() == null) {
            throw new IllegalRequestException("An external index needs a target index name and an index type");
        }
        ExternalIndexConfig kept = new ExternalIndexConfig(config.getTargetIndexName(), config.getIndexType(),
            config.getRowFormatterType() == null ? IndexUtils.getFormatterType(table.meta) : config.getRowFormatterType(),
            config.getIndexState() == null ? IndexState.ACTIVE : config.getIndexState());
        kept.setTableType(config.getTableType() == null ? ExternalTableType.WIDECOLUMN : config.getTableType());
        kept.setExpandIndexName(config.shouldExpandIndexName());
        return kept;
    }

    /** alters the table's external index by a JSON object in the form describeExternalIndex answers */
    public void alterExternalIndex(String namespace, String tableName, String json) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            ExternalIndex index = index(table);
            JsonObject object;
            try {
                object = JsonParser.parseString(json).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IllegalRequestException("Not a JSON object: " + json);
            }
            for (String key : object.keySet()) {
                if (!CONFIG_KEYS.contains(key)) {
                    throw new IllegalRequestException("Unknown external index setting " + key);
                }
            }
            ExternalIndexConfig old = index.config;
            ExternalIndexConfig config;
            Map<String, ExternalIndexField> fields = null;
            try {
                config = new ExternalIndexConfig(string(object, "targetIndexName", old.getTargetIndexName()),
                    ExternalIndexType.valueOf(string(object, "indexType", old.getIndexType().name())),
                    ExternalIndexRowFormatterType.valueOf(string(object, "rowFormatterType",
                        old.getRowFormatterType().name())),
                    IndexState.valueOf(string(object, "indexState", old.getIndexState().name())));
                config.setTableType(ExternalTableType.valueOf(string(object, "tableType", old.getTableType().name())));
                config.setExpandIndexName(object.has("expandIndexName") ? object.get("expandIndexName").getAsBoolean()
                    : old.shouldExpandIndexName());
                if (object.has("fields")) {
                    fields = new LinkedHashMap<String, ExternalIndexField>();
                    for (JsonElement e : object.getAsJsonArray("fields")) {
                        JsonObject f = e.getAsJsonObject();
                        ExternalIndexField field = new ExternalIndexField(string(f, "family", null),
                            string(f, "qualifier", null), string(f, "targetFieldName", null),
                            ExternalIndexField.ValueType.valueOf(string(f, "type", null)));
                        checkField(table, field);
                        if (fields.put(field.getTargetFieldName(), field) != null) {
                            throw new IllegalRequestException("Field " + field.getTargetFieldName() + " is given twice");
                        }
                    }
                }
            } catch (RuntimeException e) {
                throw new IllegalRequestException("Bad external index setting in " + json + ": " + e);
            }
            index.config = checked(table, config);
            if (fields != null) {
                index.fields.clear();
                index.fields.putAll(fields);
            }
        }
    }

    private static String string(JsonObject object, String key, String otherwise) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? otherwise : e.getAsString();
    }

    /** removes fields by target field name; the external index goes when its last field does */
    public void removeExternalIndex(String namespace, String tableName, List<String> fields) throws IOException {
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            ExternalIndex index = index(table);
            if (fields == null || fields.isEmpty()) {
                throw new IllegalRequestException("No external index field given");
            }
            for (String field : fields) {
                if (!index.fields.containsKey(field)) {
                    throw new IllegalRequestException("Field " + field + " is not in the external index of "
                                                      + table.fullName());
                }
            }
            index.fields.keySet().removeAll(fields);
            if (index.fields.isEmpty()) {
                indexes.remove(table);
            }
        }
    }

    /** builds the external index over the table's rows: done (SUCCEEDED) when the call returns */
    public void buildExternalIndex(String namespace, String tableName) throws IOException {
        synchronized (store) {
            index(store.table(namespace, tableName)).build = BuildIndexJobStatus.SUCCEEDED;
        }
    }

    /** the last build (or none) is recorded as CANCELLED */
    public void cancelBuildExternalIndex(String namespace, String tableName) throws IOException {
        synchronized (store) {
            index(store.table(namespace, tableName)).build = BuildIndexJobStatus.CANCELLED;
        }
    }

    /** the config, build status and fields as a JSON object (see the class comment) */
    public String describeExternalIndex(String namespace, String tableName) throws IOException {
        synchronized (store) {
            ExternalIndex index = index(store.table(namespace, tableName));
            ExternalIndexConfig config = index.config;
            JsonObject object = new JsonObject();
            object.addProperty("targetIndexName", config.getTargetIndexName());
            object.addProperty("indexType", config.getIndexType().name());
            object.addProperty("rowFormatterType", config.getRowFormatterType().name());
            object.addProperty("tableType", config.getTableType().name());
            object.addProperty("indexState", config.getIndexState().name());
            object.addProperty("expandIndexName", config.shouldExpandIndexName());
            object.addProperty("buildStatus", index.build.name());
            JsonArray fields = new JsonArray();
            for (ExternalIndexField field : index.fields.values()) {
                JsonObject f = new JsonObject();
                f.addProperty("family", field.getFamily());
                f.addProperty("qualifier", field.getQualifier());
                f.addProperty("targetFieldName", field.getTargetFieldName());
                f.addProperty("type", field.getType().name());
                fields.add(f);
            }
            object.add("fields", fields);
            return object.toString();
        }
    }
}
