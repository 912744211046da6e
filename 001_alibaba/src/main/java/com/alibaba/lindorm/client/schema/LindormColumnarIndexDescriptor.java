/*
 * Holds the definition of a columnar index: the ordered indexed columns, a map from column to
 * function call, the primary-key and partition-key subsets, and string settings kept in the
 * inherited attributes map under fixed prefixed keys. The add and set methods return this so calls
 * can be chained. writeTo and readFrom carry the base data, then namespace, data-table and index
 * names, then each collection as a VInt count followed by its entries; the two must keep the same
 * order. Equality is by identity only.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.tableservice.index.LIndexBaseDescriptor;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The descriptor of columnar index. It describes the index in detail, 
 * including the indexed columns, partition keys, primary keys, etc.
 *
 */
public class LindormColumnarIndexDescriptor extends LIndexBaseDescriptor {
    
    /**
     * The indexed columns of the columnar index, 
     * including the pk columns and non-pk columns.
     */
    private List<ColumnKey> indexedColumns;
    
    /**
     * The indexed col to function call.
     */
    private Map<ColumnKey, FunctionCall> indexedFunctions;
    
    /**
     * The primary key columns of the columnar index.
     */
    private List<ColumnKey> primaryKeys;
    
    /**
     * The partition key columns of the columnar index.
     */
    private List<ColumnKey> partitionKeys;

    /**
     * Only this constructor allocates the collections. The no-arg one leaves them null until
     * readFrom replaces them, so add methods and writeTo need one of the two to have run first.
     */
    public LindormColumnarIndexDescriptor(String indexName, String dataTableName) {
        this.indexName = indexName;
        this.dataTableName = dataTableName;
        indexedColumns = new ArrayList<>();
        indexedFunctions = new HashMap<>();
        primaryKeys = new ArrayList<>();
        partitionKeys = new ArrayList<>();
    }
    
    public LindormColumnarIndexDescriptor() {
    }
    
    public LindormColumnarIndexDescriptor setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }
    
    /**
     * Add an indexed column that is not a primary key.
     * @param column the key of the column.
     * @return the descriptor itself.
     */
    public LindormColumnarIndexDescriptor addNonPkColumn(ColumnKey column) {
        indexedColumns.add(column);
        return this;
    }
    
    /**
     * Add an indexed column that is a primary key.
     * @param primaryKey the key of the primary key column.
     * @return the descriptor itself.
     */
    public LindormColumnarIndexDescriptor addPkColumn(ColumnKey primaryKey) {
        // A primary-key column goes into both lists, so indexedColumns is the full set in call
        // order. For example, addPkColumn(a) then addNonPkColumn(b) gives indexedColumns [a, b]
        // and primaryKeys [a]. Nothing checks for duplicates.
        indexedColumns.add(primaryKey);
        primaryKeys.add(primaryKey);
        return this;
    }
    
    public List<ColumnKey> getIndexedColumns() {
        return indexedColumns;
    }

    /**
     * Returns the live map; no method here adds to it except readFrom, so callers fill it through
     * this reference.
     */
    public Map<ColumnKey, FunctionCall> getIndexedFunctions() {
        return indexedFunctions;
    }
    
    public List<ColumnKey> getPrimaryKeys() {
        return primaryKeys;
    }
    
    /**
     * Add a partition key.
     * @param partitionKey
     * @return the descriptor itself.
     */
    public LindormColumnarIndexDescriptor addPartitionKey(ColumnKey partitionKey) {
        partitionKeys.add(partitionKey);
        return this;
    }
    
    public List<ColumnKey> getPartitionKeys() {
        return partitionKeys;
    }
    
    public LindormColumnarIndexDescriptor setSyncAttribute(String key, String value) {
        // Sync settings are stored under "lindorm_columnar.user.syncer." plus the given key, e.g.
        // "x" is stored as "lindorm_columnar.user.syncer.x", with the value as bytes. Reading one
        // back with getAttributeAsString needs the full prefixed key.
        attributes.put("lindorm_columnar.user.syncer." + key, Bytes.toBytes(value));
        return this;
    }
    
    /**
     * The key is looked up exactly as given, with no prefix added, and the stored bytes are turned
     * back into a string.
     */
    public String getAttributeAsString(String key) {
        byte[] attrValue = this.attributes.get(key);
        return Bytes.toString(attrValue);
    }
    
    /**
     * Returns the live inherited map, so changes made through it show up in every getter here.
     */
    public Map<String, byte[]> getAttributes() {
        return this.attributes;
    }
    
    /**
     * The internal.* keys have no setter in this class; they reach the map through the base class
     * or through the map returned by getAttributes.
     */
    public String getColumnarIndexState() {
        return getAttributeAsString("lindorm_columnar.index.internal.indexState");
    }
    
    public String getIndexStateInfo() {
        return getAttributeAsString("lindorm_columnar.index.internal.info");
    }
    
    public String getIndexTaskId() {
        return getAttributeAsString("lindorm_columnar.index.internal.indexId");
    }
    
    public String getIndexDatabaseName() {
        return getAttributeAsString("lindorm_columnar.user.index.database");
    }
    
    public LindormColumnarIndexDescriptor setIndexDatabaseName(String database) {
        // Uses the inherited setAttribute, under the same key getIndexDatabaseName reads.
        setAttribute("lindorm_columnar.user.index.database", database);
        return this;
    }
    
    public String getIndexTableName() {
        return getAttributeAsString("lindorm_columnar.user.index.table");
    }
    
    public LindormColumnarIndexDescriptor setIndexTableName(String tableName) {
        setAttribute("lindorm_columnar.user.index.table", tableName);
        return this;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, this.dataTableName);
        WritableUtils.writeString(out, this.indexName);
        // Each collection is written as its size followed by its entries.
        WritableUtils.writeVInt(out, indexedColumns.size());
        for (ColumnKey columnKey : indexedColumns) {
            columnKey.writeTo(out);
        }
        WritableUtils.writeVInt(out, indexedFunctions.size());
        // The map is written in HashMap iteration order, which is not fixed. readFrom puts the
        // pairs back into a map, so their order on the stream does not matter.
        for (Map.Entry<ColumnKey, FunctionCall> function : indexedFunctions.entrySet()) {
            function.getKey().writeTo(out);
            function.getValue().writeTo(out);
        }
        WritableUtils.writeVInt(out, primaryKeys.size());
        for (ColumnKey columnKey : primaryKeys) {
            columnKey.writeTo(out);
        }
        WritableUtils.writeVInt(out, partitionKeys.size());
        for (ColumnKey columnKey : partitionKeys) {
            columnKey.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.namespace = WritableUtils.readString(in);
        this.dataTableName = WritableUtils.readString(in);
        this.indexName = WritableUtils.readString(in);
        int columnsSize = WritableUtils.readVInt(in);
        // Reading replaces each collection instead of appending, so any earlier contents are
        // dropped; each new collection is presized to the count just read.
        this.indexedColumns = new ArrayList<>(columnsSize);
        for (int i = 0; i < columnsSize; ++i) {
            ColumnKey columnKey = new ColumnKey();
            columnKey.readFrom(in);
            this.indexedColumns.add(columnKey);
        }
        int indexedFunctionsSize = WritableUtils.readVInt(in);
        this.indexedFunctions = new HashMap<>(indexedFunctionsSize);
        for (int i = 0; i < indexedFunctionsSize; ++i) {
            ColumnKey columnKey = new ColumnKey();
            columnKey.readFrom(in);
            FunctionCall functionCall = new FunctionCall();
            functionCall.readFrom(in);
            this.indexedFunctions.put(columnKey, functionCall);
        }
        int primaryKeySize = WritableUtils.readVInt(in);
        this.primaryKeys = new ArrayList<>(primaryKeySize);
        for (int i = 0; i < primaryKeySize; ++i) {
            ColumnKey columnKey = new ColumnKey();
            columnKey.readFrom(in);
            this.primaryKeys.add(columnKey);
        }
        int partitionKeysSize = WritableUtils.readVInt(in);
        this.partitionKeys = new ArrayList<>(partitionKeysSize);
        for (int i = 0; i < partitionKeysSize; ++i) {
            ColumnKey columnKey = new ColumnKey();
            columnKey.readFrom(in);
            this.partitionKeys.add(columnKey);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Indexed Columns: [");
        boolean firstItem = true;
        // firstItem puts ", " only between names, giving e.g. "Indexed Columns: [cf:a, cf:b]".
        for (ColumnKey c : indexedColumns) {
            if (!firstItem) {
                builder.append(", ");
            }
            builder.append(c.getFullNameAsString());
            firstItem = false;
        }
        builder.append("]; Partition by [");
        firstItem = true;
        for (ColumnKey p : partitionKeys) {
            if (!firstItem) {
                builder.append(", ");
            }
            builder.append(p.getFullNameAsString());
            firstItem = false;
        }
        // The index ID shown is the internal indexId attribute, which may be absent.
        builder.append("]; Index ID: ").append(getIndexTaskId());
        return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
        // A descriptor equals only itself; two distinct descriptors with identical content compare
        // unequal.
        if (other == null || !(other instanceof LindormColumnarIndexDescriptor)) {
            return false;
        }
        return this == other;
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
