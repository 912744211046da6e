/*
 * Converts a client search index descriptor to a wire form and back. The constructor copies fields
 * from the client descriptor, toLindormSearchIndexDescriptor builds a new client descriptor from
 * them, and writeTo and readFrom must keep one field order. Optional parts carry presence flags,
 * and the hash partition list uses a count of -1 to keep null apart from empty.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.search.VectorAttribute;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.searchindex.SearchHashPartition;
import com.alibaba.lindorm.client.schema.searchindex.SearchRangeTimePartition;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wire form of a search index descriptor. The order is superclass attributes, then namespace,
 * index name, data table, state, indexed columns, function calls, shard count, partitions, vector
 * attribute and settings.
 */
public class LSearchIndexDescriptor extends LIndexBaseDescriptor {

    /**
     * If the client descriptor gives null, this empty list stays, so writeTo never sees null here.
     */
    private List<ColumnKey>           indexedColumns = new ArrayList<>();
    /**
     * A set, so the order the calls are written in follows its iteration order.
     */
    private Set<FunctionCall>         functionCalls  = new HashSet<>();
    private int                       numShards;
    private SearchRangeTimePartition  rangeTimePartition;
    /**
     * May be null, unlike the column and function collections; writeTo keeps null and empty apart.
     */
    private List<SearchHashPartition> hashPartitions;
    private VectorAttribute           vectorAttribute;
    private String                    indexSettings;

    public LSearchIndexDescriptor() {
    }

    /**
     * The column and function collections are copied; partitions, the vector attribute and
     * settings are assigned as returned.
     */
    public LSearchIndexDescriptor(String namespace, LindormSearchIndexDescriptor indexDescriptor) {
        this.namespace = namespace;
        this.indexName = indexDescriptor.getIndexName();
        this.dataTableName = indexDescriptor.getDataTableName();
        this.indexState = indexDescriptor.getIndexState();
        if (indexDescriptor.getIndexedColumns() != null) {
            this.indexedColumns = new ArrayList<>(indexDescriptor.getIndexedColumns());
        }
        if (indexDescriptor.getIndexFunctions() != null) {
            this.functionCalls = new HashSet<>(indexDescriptor.getIndexFunctions());
        }
        this.numShards = indexDescriptor.getNumShards();
        this.rangeTimePartition = indexDescriptor.getRangeTimePartition();
        this.hashPartitions = indexDescriptor.getHashPartitions();
        this.vectorAttribute = indexDescriptor.getVectorAttribute();
        this.indexSettings = indexDescriptor.getIndexSettings();
    }

    public List<ColumnKey> getIndexedColumns() {
        return indexedColumns;
    }

    public Set<FunctionCall> getFunctionCalls() {
        return functionCalls;
    }

    /**
     * Hands out fresh copies of the column list and function set, so changing the returned
     * descriptor's collections leaves this one untouched.
     */
    public LindormSearchIndexDescriptor toLindormSearchIndexDescriptor() {
        LindormSearchIndexDescriptor desc = new LindormSearchIndexDescriptor(indexName, dataTableName);
        desc.setIndexState(indexState);
        desc.setIndexedColumns(new ArrayList<>(indexedColumns));
        desc.setIndexFunctions(new HashSet<>(functionCalls));
        desc.setNumShards(numShards);
        desc.setRangeTimePartition(rangeTimePartition);
        desc.setHashPartitions(hashPartitions);
        desc.setVectorAttribute(vectorAttribute);
        desc.setIndexSettings(indexSettings);
        return desc;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Identity fields from the base class follow its attributes directly.
        writeIdentity(out);
        WritableUtils.writeVInt(out, indexedColumns.size());
        for (ColumnKey column : indexedColumns) {
            column.writeTo(out);
        }
        WritableUtils.writeVInt(out, functionCalls.size());
        for (FunctionCall function : functionCalls) {
            function.writeTo(out);
        }
        WritableUtils.writeVInt(out, numShards);
        // Presence flag first, so readFrom can leave the partition null.
        out.writeBoolean(rangeTimePartition != null);
        if (rangeTimePartition != null) {
            rangeTimePartition.writeTo(out);
        }
        // Example: a null list is written as -1 with no entries, an empty list as 0.
        WritableUtils.writeVInt(out, hashPartitions == null ? -1 : hashPartitions.size());
        if (hashPartitions != null) {
            for (SearchHashPartition partition : hashPartitions) {
                partition.writeTo(out);
            }
        }
        out.writeBoolean(vectorAttribute != null);
        if (vectorAttribute != null) {
            // Written field by field as column, dimension, metric, algorithm; readFrom rebuilds
            // the attribute in that order.
            WritableUtils.writeString(out, vectorAttribute.getColumn());
            WritableUtils.writeVInt(out, vectorAttribute.getDimension());
            WritableUtils.writeString(out, vectorAttribute.getMetric());
            WritableUtils.writeString(out, vectorAttribute.getAlgorithm());
        }
        WritableUtils.writeString(out, indexSettings);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        readIdentity(in);
        int size = WritableUtils.readVInt(in);
        // Sized from the count just read.
        indexedColumns = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ColumnKey column = new ColumnKey();
            column.readFrom(in);
            indexedColumns.add(column);
        }
        size = WritableUtils.readVInt(in);
        functionCalls = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            FunctionCall function = new FunctionCall();
            function.readFrom(in);
            // as in SearchIndexMeta: calls read back are compiled
            function.setCompiled(true);
            functionCalls.add(function);
        }
        numShards = WritableUtils.readVInt(in);
        // Reset before reading, so a reused object keeps no old partition when the flag is false.
        rangeTimePartition = null;
        if (in.readBoolean()) {
            rangeTimePartition = new SearchRangeTimePartition();
            rangeTimePartition.readFrom(in);
        }
        size = WritableUtils.readVInt(in);
        hashPartitions = null;
        // Only a count of 0 or more builds a list; -1 leaves it null.
        if (size >= 0) {
            hashPartitions = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                SearchHashPartition partition = new SearchHashPartition();
                partition.readFrom(in);
                hashPartitions.add(partition);
            }
        }
        // Reset for the same reason as the partition above.
        vectorAttribute = null;
        if (in.readBoolean()) {
            String column = WritableUtils.readString(in);
            int dimension = WritableUtils.readVInt(in);
            String metric = WritableUtils.readString(in);
            String algorithm = WritableUtils.readString(in);
            vectorAttribute = new VectorAttribute(column, dimension, metric, algorithm);
        }
        // Settings come last, matching writeTo.
        indexSettings = WritableUtils.readString(in);
    }
}
