package org.apache.hadoop.hbase.client.index;

import com.alibaba.lindorm.client.schema.IndexState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Order;

/**
 * A secondary index of an HBase-API table: its name, its data table, the indexed columns in key
 * order, the covered columns (or all columns), and index attributes (table and family attributes
 * of the index table, such as TTL or COMPRESSION).
 */
public class AliHBaseIndexDescriptor {

    /**
     * A column of the data table.
     */
    public static class Column {
        private final byte[] family;
        private final byte[] qualifier;

        public Column(byte[] family, byte[] qualifier) {
            this.family = family;
            this.qualifier = qualifier;
        }

        public byte[] getFamily() {
            return family;
        }

        public byte[] getQualifier() {
            return qualifier;
        }

        @Override
        public String toString() {
            return Bytes.toStringBinary(family) + ":" + Bytes.toStringBinary(qualifier);
        }
    }

    /**
     * An indexed column with the order it takes in the index key.
     */
    public static class IndexedColumn extends Column {
        private final Order order;

        public IndexedColumn(byte[] family, byte[] qualifier, Order order) {
            super(family, qualifier);
            this.order = order;
        }

        public Order getOrder() {
            return order;
        }

        @Override
        public String toString() {
            return super.toString() + (order == Order.DESCENDING ? " DESC" : "");
        }
    }

    private final String indexName;
    private final TableName dataTable;
    private final List<IndexedColumn> indexedColumns = new ArrayList<>();
    private final List<Column> coveredColumns = new ArrayList<>();
    private boolean coveredAllColumns = false;
    private final Map<String, String> indexAttributes = new TreeMap<>();
    private IndexState indexState;

    public AliHBaseIndexDescriptor(String indexName, TableName dataTable) {
        this.indexName = indexName;
        this.dataTable = dataTable;
    }

    public String getIndexName() {
        return indexName;
    }

    public TableName getDataTable() {
        return dataTable;
    }

    public AliHBaseIndexDescriptor addIndexedColumn(byte[] family, byte[] qualifier) {
        return addIndexedColumn(family, qualifier, Order.ASCENDING);
    }

    public AliHBaseIndexDescriptor addIndexedColumn(byte[] family, byte[] qualifier, Order order) {
        indexedColumns.add(new IndexedColumn(family, qualifier, order));
        return this;
    }

    public List<IndexedColumn> getIndexedColumns() {
        return Collections.unmodifiableList(indexedColumns);
    }

    public AliHBaseIndexDescriptor addCoveredColumn(byte[] family, byte[] qualifier) {
        coveredColumns.add(new Column(family, qualifier));
        return this;
    }

    public List<Column> getCoveredColumns() {
        return Collections.unmodifiableList(coveredColumns);
    }

    /**
     * Covers every column of the data table; the listed covered columns are then not used.
     */
    public AliHBaseIndexDescriptor setCoveredAllColumns(boolean coveredAllColumns) {
        this.coveredAllColumns = coveredAllColumns;
        return this;
    }

    public boolean isCoveredAllColumns() {
        return coveredAllColumns;
    }

    public AliHBaseIndexDescriptor setIndexAttribute(String key, String value) {
        indexAttributes.put(key, value);
        return this;
    }

    public Map<String, String> getIndexAttributes() {
        return Collections.unmodifiableMap(indexAttributes);
    }

    /**
     * The state the server reports; null for a descriptor made by the caller.
     */
    public IndexState getIndexState() {
        return indexState;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    @Override
    public String toString() {
        return "{INDEX => " + indexName + ", DATA_TABLE => " + dataTable + ", INDEXED => " + indexedColumns
                + ", COVERED => " + (coveredAllColumns ? "ALL" : coveredColumns.toString())
                + ", ATTRIBUTES => " + indexAttributes + (indexState == null ? "" : ", STATE => " + indexState)
                + "}";
    }
}
