/*
 * Describes a search index over a data table: a list of indexed columns plus a set of function
 * calls, a shard count, optional range-time or hash partitioning, a vector attribute and a raw
 * settings string. New descriptors start in BUILDING state. Fields are filled through setters or
 * the chainable add methods and read back by getters and toString, which renders only the parts
 * that are set.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.search.VectorAttribute;
import com.alibaba.lindorm.client.core.utils.SearchIndexClientUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.searchindex.SearchHashPartition;
import com.alibaba.lindorm.client.schema.searchindex.SearchRangeTimePartition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LindormSearchIndexDescriptor {
    private String indexName;

    private String dataTableName;

    /**
     * Starts as an empty mutable list, so addIndexedColumn works without a prior setter.
     */
    private List<ColumnKey> indexedColumns = new ArrayList<>();

    /**
     * A HashSet, so equal function calls collapse into one entry. Iteration order, and thus
     * toString order, is not guaranteed to follow insertion.
     */
    private Set<FunctionCall> indexFunctions = new HashSet<>();

    private IndexState indexState;

    /**
     * Zero until set; toString treats zero or less as unset.
     */
    private int numShards;

    private SearchRangeTimePartition rangeTimePartition;

    /**
     * Null means no hash partitioning. toString checks for null rather than emptiness.
     */
    private List<SearchHashPartition> hashPartitions;

    private VectorAttribute vectorAttribute;

    private String indexSettings;

    /**
     * Only the names and state are set here; numShards stays 0, and the partitions, vector
     * attribute and settings stay null.
     */
    public LindormSearchIndexDescriptor(String indexName, String dataTableName) {
        this.indexName = indexName;
        this.dataTableName = dataTableName;
        this.indexState = IndexState.BUILDING;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    /**
     * Stores the caller's list itself, so later addIndexedColumn calls append to that same list,
     * and the list must accept additions.
     */
    public void setIndexedColumns(List<ColumnKey> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    public void setIndexFunctions(Set<FunctionCall> indexFunctions) {
        this.indexFunctions = indexFunctions;
    }

    public Set<FunctionCall> getIndexFunctions() {
        return indexFunctions;
    }

    public List<ColumnKey> getIndexedColumns() {
        return this.indexedColumns;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public IndexState getIndexState() {
        return this.indexState;
    }

    public int getNumShards() {
        return numShards;
    }

    public void setNumShards(int numShards) {
        this.numShards = numShards;
    }

    /**
     * Returns this so calls chain; for example, d.addIndexedColumn(a).addIndexedColumn(b) keeps a,
     * then b.
     */
    public LindormSearchIndexDescriptor addIndexedColumn(ColumnKey indexedColumn) {
        this.indexedColumns.add(indexedColumn);
        return this;
    }

    public LindormSearchIndexDescriptor addFunctionCall(FunctionCall functionCall) {
        indexFunctions.add(functionCall);
        return this;
    }

    public SearchRangeTimePartition getRangeTimePartition() {
        return rangeTimePartition;
    }

    public void setRangeTimePartition(SearchRangeTimePartition rangeTimePartition) {
        this.rangeTimePartition = rangeTimePartition;
    }

    public List<SearchHashPartition> getHashPartitions() {
        return hashPartitions;
    }

    public void setHashPartitions(List<SearchHashPartition> hashPartitions) {
        this.hashPartitions = hashPartitions;
    }

    public VectorAttribute getVectorAttribute() {
        return vectorAttribute;
    }

    public void setVectorAttribute(VectorAttribute vectorAttribute) {
        this.vectorAttribute = vectorAttribute;
    }

    public String getIndexSettings() {
        return indexSettings;
    }

    public void setIndexSettings(String indexSettings) {
        this.indexSettings = indexSettings;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder
            .append("Search Index [")
            .append(indexName)
            .append("] on ")
            .append(dataTableName)
            .append("\n");

        // Columns and function calls share one bracketed list. Each loop restarts its own counter,
        // so commas separate items only within each group.
        builder.append("\tIndexed columns: [");
        if (indexedColumns.size() > 0) {
            for (int i = 0; i < indexedColumns.size(); i++) {
                if (i != 0) {
                    builder.append(", ");
                }
                ColumnKey indexedColumn = indexedColumns.get(i);
                builder.append(SearchIndexClientUtils.searchColumnKeyToString(indexedColumn));
            }
        }
        if (this.indexFunctions.size() > 0) {
            int i = 0;
            for (Iterator<FunctionCall> iterator = this.indexFunctions.iterator(); iterator.hasNext(); ++i) {
                if (i != 0) {
                    builder.append(", ");
                }
                FunctionCall indexedColumn = iterator.next();
                builder.append(indexedColumn);
            }
        }
        builder.append("], ");

        if (null != indexState) {
            builder.append(" index state (");
            builder.append(indexState);
            builder.append(")");
        }

        // The shard count is printed only when positive.
        if (numShards > 0) {
            builder.append(" number shards (");
            builder.append(numShards);
            builder.append(")");
        }

        // Both partition kinds print after the same " partition by" text, with no space before the
        // partition's own string.
        if(rangeTimePartition != null) {
            builder.append(" partition by");
            builder.append(rangeTimePartition);
        }

        // An empty but non-null list still prints " partition by" with nothing after it.
        if(hashPartitions != null) {
            builder.append(" partition by");
            for(SearchHashPartition hashPartition : hashPartitions) {
                builder.append(hashPartition);
            }
        }

        if (null != vectorAttribute) {
            builder.append(" [vector] ").append(vectorAttribute);
        }

        if (null != indexSettings) {
            builder.append(" [settings] ").append(indexSettings);
        }

        return builder.toString();
    }
}
