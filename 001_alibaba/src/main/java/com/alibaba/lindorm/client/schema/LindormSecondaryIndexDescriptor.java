/*
 * Holds the definition of a secondary index on a data table: the index and table names, the
 * indexed and covered columns, an optional filter expression, the index state, a meta version and
 * several storage flags. Callers fill it through the constructors, the add and set methods and
 * where. getSchema renders all of it as one line of text, and toString extends that line with the
 * table and family attributes inherited from DescriptorAttributes. Table-level settings the parent
 * offers, such as time to live, versions, mutability, hash engine and family attributes, are
 * rejected because each of those setters is overridden to throw UnsupportedOperationException.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LindormSecondaryIndexDescriptor extends DescriptorAttributes {
    /**
     * Special ColumnKey values that callers can put in the covered list; getSchema prints them the
     * same way as any other covered column.
     */
    public static final ColumnKey COVERED_ALL_COLUMNS_IN_SCHEMA  = new ColumnKey("ALL");
    public static final ColumnKey COVERED_DYNAMIC_COLUMNS        = new ColumnKey("DYNAMIC");

    private String                indexName;
    private String                dataTableName;
    private TableType             type;
    /**
     * Both lists start out empty and non-null. The set methods may replace them with null, so the
     * add methods recreate a list when they find null, and getSchema skips a null list.
     */
    private List<IndexedColumnSchema> indexedColumns           = CollectionUtils.newArrayList();
    private List<ColumnKey>       coveredColumns        = CollectionUtils.newArrayList();
    /**
     * Stays null until setIndexState is called; while it is null, getSchema leaves out the index
     * state part.
     */
    private IndexState            indexState;
    private boolean               storeFamilyNameInQualifier = false;

    private int                   metaVersion;

    private Expression            indexCondition;
    /**
     * storePkNulls defaults to true, and storeFamilyNameInQualifier and skipCheckMeaninglessIndex
     * default to false; storePkTS and localIndex start false as Java boolean defaults.
     */
    private boolean               storePkNulls          = true;
    /**
     * Can only be switched on: setLocalIndex sets it to true, and no method here sets it back to
     * false.
     */
    private boolean               localIndex;

    private boolean               storePkTS;

    private boolean               skipCheckMeaninglessIndex = false;

    public LindormSecondaryIndexDescriptor() {
    }

    public LindormSecondaryIndexDescriptor(String indexName, String dataTableName) {
        this.indexName = indexName;
        this.dataTableName = dataTableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public void setTableType(TableType type) {
        this.type = type;
    }

    public TableType getTableType() {
        return type;
    }

    public boolean isLocalIndex() {
        return localIndex;
    }

    public void setLocalIndex() {
        localIndex = true;
    }

    /**
     * Appends to whatever list is currently held, creating an empty list first if a setter left
     * null. Duplicates are not checked, so adding the same column twice lists it twice.
     */
    public void addIndexedColumns(IndexedColumnSchema column) {
        if (this.indexedColumns == null) {
            this.indexedColumns = CollectionUtils.newArrayList();
        }
        this.indexedColumns.add(column);
    }

    /**
     * Keeps the caller's list reference itself, so later changes the caller makes to that list
     * show here. addIndexedColumns will also append into the caller's list.
     */
    public void setIndexedColumns(List<IndexedColumnSchema> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    public List<IndexedColumnSchema> getIndexedColumns() {
        return this.indexedColumns;
    }

    public void addCoveredColumn(ColumnKey columnKey) {
        if (this.coveredColumns == null) {
            this.coveredColumns = CollectionUtils.newArrayList();
        }
        this.coveredColumns.add(columnKey);
    }

    public void setCoveredColumns(List<ColumnKey> coveredColumns) {
        this.coveredColumns = coveredColumns;
    }

    public List<ColumnKey> getCoveredColumns() {
        return this.coveredColumns;
    }

    public void setIndexState(IndexState state) {
        this.indexState = state;
    }

    public IndexState getIndexState() {
        return this.indexState;
    }

    public int getMetaVersion() {
        return metaVersion;
    }

    public void setMetaVersion(int metaVersion) {
        this.metaVersion = metaVersion;
    }

    /**
     * Each of these parent setters is overridden to throw UnsupportedOperationException, so an
     * index descriptor never takes these table-level settings.
     */
    @Override
    public void setMutability(Mutability mutability) {
        throw new UnsupportedOperationException("Index descriptor does not support mutability");
    }

    @Override
    public void setUsingHashEngine(boolean enableHash) {
        throw new UnsupportedOperationException("Index descriptor does not support hash engine");
    }

    @Override
    public DescriptorAttributes setTimeToLive(int ttlSeconds, TimeUnit unit) {
        throw new UnsupportedOperationException("Index descriptor does not support time to live");
    }

    @Override
    public DescriptorAttributes setMaxVersions(int maxVersions) {
        throw new UnsupportedOperationException("Index descriptor does not support max version");
    }

    @Override
    public DescriptorAttributes setMinVersions(int minVersions) {
        throw new UnsupportedOperationException("Index descriptor does not support min version");
    }

    @Override
    public DescriptorAttributes setTimeToPurgeDeletes(long purgeTimeSeconds, TimeUnit unit) {
        throw new UnsupportedOperationException("Index descriptor does not support time to purge deletes");
    }

    @Override
    public void setFamilyAttributes(byte[] familyName, String key, String value) throws IllegalRequestException {
        throw new UnsupportedOperationException("Index descriptor does not support set family level attributes");
    }

    /**
     * Replaces any earlier condition. Passing null clears it, and getSchema then drops the where
     * clause.
     */
    public void where(Expression expr) {
        this.indexCondition = expr;
    }

    public Expression getIndexCondition() {
        return this.indexCondition;
    }

    public boolean isStorePkNulls() {
        return storePkNulls;
    }

    public void setStorePkNulls(boolean storePkNulls) {
        this.storePkNulls = storePkNulls;
    }

    public boolean isStorePkTS() {
        return storePkTS;
    }

    public void setStorePkTS(boolean storePkTS) {
        this.storePkTS = storePkTS;
    }

    public boolean isStoreFamilyNameInQualifier() {
        return storeFamilyNameInQualifier;
    }

    public void setStoreFamilyNameInQualifier(boolean include) {
        this.storeFamilyNameInQualifier = include;
    }

    /**
     * Requires at least one indexed column. An empty list throws IndexOutOfBoundsException, and a
     * list set to null throws NullPointerException.
     */
    public IndexedColumnSchema getFirstIndexedColumn() {
        return this.indexedColumns.get(0);
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    public boolean isSkipCheckMeaninglessIndex() {
        return skipCheckMeaninglessIndex;
    }

    public void setSkipCheckMeaninglessIndex(boolean skipCheck) {
        this.skipCheckMeaninglessIndex = skipCheck;
    }

    /**
     * Reads the same flag as isSkipCheckMeaninglessIndex.
     */
    public boolean getSkipCheckMeaninglessIndex() {
        return this.skipCheckMeaninglessIndex;
    }

    /**
     * Builds the text in a fixed order: name, table, indexed columns, optional covered columns,
     * condition and state, then the version and flags. For example, index i on table t with two
     * indexed columns, one covered column, metaVersion 3 and default flags yields "Secondary Index
     * [i] on [t] (<c1>,<c2>) includes (<k>), MetaVerion: 3, storePkNulls (true), storePkTS
     * (false), skipCheckMeaninglessIndex (false), includeFamilyInQualifier (false)". Each <>
     * stands for that element's toString.
     */
    public String getSchema() {
        StringBuilder str = new StringBuilder();
        str.append("Secondary Index [");
        str.append(indexName);
        str.append("] on [");
        str.append(dataTableName);
        str.append("] (");
        // Each column is followed by a comma, and the last comma is then cut off. An empty or null
        // list still yields "()".
        if (indexedColumns != null && indexedColumns.size() > 0) {
            for (IndexedColumnSchema ic : indexedColumns) {
                str.append(ic.toString());
                str.append(",");
            }
            // Remove the last split character.
            str.setLength(str.length() - 1);
        }
        str.append(")");

        // Unlike the indexed columns, the whole " includes (...)" part is left out when the
        // covered list is empty or null.
        if (coveredColumns != null && coveredColumns.size() > 0) {
            str.append(" includes (");
            for (ColumnKey ck : coveredColumns) {
                str.append(ck);
                str.append(",");
            }

            // Remove the last split character.
            str.setLength(str.length() - 1);

            str.append(")");
        }

        if (indexCondition != null) {
            str.append(" where (");
            str.append(indexCondition);
            str.append(")");
        }

        if (null != indexState) {
            str.append(" index state (");
            str.append(indexState);
            str.append(")");
        }
        // The meta version and the four flags are always printed; the table type is added only
        // when it has been set.
        str.append(", MetaVerion: ");
        str.append(metaVersion);

        str.append(", storePkNulls (");
        str.append(storePkNulls);
        str.append(")");

        str.append(", storePkTS (");
        str.append(storePkTS);
        str.append(")");

        str.append(", skipCheckMeaninglessIndex (");
        str.append(skipCheckMeaninglessIndex);
        str.append(")");

        str.append(", includeFamilyInQualifier (");
        str.append(storeFamilyNameInQualifier);
        str.append(")");
        
        if (type != null) {
            str.append(", table type: ");
            str.append(type.name());
        }

        return str.toString();
    }

    @Override
    public String toString() {
        // Appends the inherited table and family attribute collections, using their toString,
        // after the getSchema text.
        StringBuilder str = new StringBuilder();
        str.append(getSchema());

        str.append(", TABLE_ATTR: ");
        str.append(tableAttributes.toString());

        str.append(", FAMILY_ATTR: ");
        str.append(familyAttributes.toString());

        return str.toString();
    }
}
