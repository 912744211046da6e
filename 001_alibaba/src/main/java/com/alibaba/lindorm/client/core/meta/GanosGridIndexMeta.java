/*
 * Holds grid-index metadata for one table and saves it to, and reloads it from, that table's
 * attributes. On a data table it keeps the logical name of its grid index table and, once linked,
 * that index's TableMeta. On an index table it keeps the index name, the parent data table and the
 * build state. One of the three init methods fills the fields, setIndex and removeIndexMeta change
 * the link afterwards, setupAttributes writes every field under its own attribute key and
 * initFromAttributes reads them back. hasGridIndex looks only at the logical name, so it can be
 * true before indexMeta is loaded.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

public class GanosGridIndexMeta {
    private TableMeta indexMeta;        // GridIndex对应的IndexMeta，里面包含了位置列的信息及其在数据表中对应的列信息
    private String    parentName;       // GridIndex的父表名
    private String    indexName;        // IndexName
    private IndexState indexState;      // GridIndex的状态

    private String    indexLogicalName; // 仅DataTable TableMeta可见，为其对应GridIndexTable的Logical名称

    // 从数据表中读取的地理索引信息
    protected void initFromTableDescriptor(LindormTableDescriptor tableDescriptor) {
        // A null parent marks this as a data table. When the descriptor has no grid index, the
        // logical name keeps whatever value it already had.
        this.setParentName(null);
        if (tableDescriptor.getGridIndex() != null) {      // 数据表
            this.setIndexLogicalName(tableDescriptor.getGridIndex().getIndexName());
        }
    }

    protected void initFromIndexDescriptor(LindormGanosGridIndexDescriptor indexDescriptor) {
        this.setIndexName(indexDescriptor.getIndexName());
        this.setParentName(indexDescriptor.getDataTableName());
        // A descriptor with no state yields BUILDING, so a newly described index counts as still
        // being built.
        this.setIndexState(indexDescriptor.getIndexState() == null ? IndexState.BUILDING : indexDescriptor.getIndexState());
    }

    // 适用创建表时只同时创建的index的信息
    protected void initFromTableMetaBuilder(TableMeta.TableMetaBuilder builder) {
        this.setParentName(builder.gridIndexParentName);
        this.setIndexLogicalName(builder.gridIndexName);
    }

    protected String getParentName() {
        return parentName;
    }

    protected void setParentName(String parentName) {
        this.parentName = parentName;
    }

    protected String getIndexLogicalName() {
        return indexLogicalName;
    }

    protected String getIndexName() {
        return indexName;
    }

    protected void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    protected IndexState getIndexState() {
        return indexState;
    }

    protected void setIndexMeta(TableMeta indexMeta) {
        this.indexMeta = indexMeta;
    }

    protected TableMeta getIndexMeta() {
        return indexMeta;
    }

    protected void removeIndexMeta(String indexLogicalName) {
        // Both fields are cleared only when the name matches the linked index. A null or different
        // name leaves the link as it is.
        if (indexLogicalName != null && indexLogicalName.equals(this.indexLogicalName)) {
            this.indexMeta = null;
            this.indexLogicalName = null;
        }
    }

    protected void setIndex(TableMeta indexTableMeta) throws LindormException {
        // The logical name comes from the index table's own name, so hasGridIndex turns true as
        // soon as this runs.
        this.indexLogicalName = indexTableMeta.getTableName();
        this.indexMeta = indexTableMeta;
    }

    protected void setIndexLogicalName(String indexLogicalName) {
        this.indexLogicalName = indexLogicalName;
    }

    protected void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    protected boolean hasGridIndex() {
        return this.indexLogicalName != null;
    }

    protected void setupAttributes(TableMeta tableMeta) throws LindormException {
        try {
            // Each field maps to one attribute key, and a null field removes its key so a value
            // from an earlier save does not linger. Any failure, including serializing indexMeta,
            // is rethrown as LindormException.
            if (hasGridIndex()) {
                tableMeta.setAttribute("GANOS_DATA_TABLE_GRID_INDEX_NAME_KEY", Bytes.toBytes(indexLogicalName));
            } else {
                tableMeta.removeAttribute("GANOS_DATA_TABLE_GRID_INDEX_NAME_KEY");
            }
            
            if (indexMeta == null) {
                tableMeta.removeAttribute("GANOS_GRID_INDEX_META_KEY");
            } else {
                tableMeta.setAttribute("GANOS_GRID_INDEX_META_KEY", SchemaUtils.tableMetaToBytes(indexMeta));
            }
            
            if (indexName == null) {
                tableMeta.removeAttribute("GANOS_GRID_INDEX_NAME_KEY");
            } else {
                tableMeta.setAttribute("GANOS_GRID_INDEX_NAME_KEY", Bytes.toBytes(indexName));
            }
    
            if (null != indexState) {
                // The state is stored as its enum name, which initFromAttributes parses back with
                // valueOf.
                tableMeta.setAttribute("INDEX_STATE", indexState.toString());
            } else {
                tableMeta.removeAttribute("INDEX_STATE");
            }

            // Unlike the other fields, a null parent name is never removed, so an attribute
            // already on the table stays.
            if (parentName != null) {
                tableMeta.setAttribute("GANOS_GRID_INDEX_PARENT_NAME_KEY", parentName);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    protected void initFromAttributes(TableMeta tableMeta) throws LindormException {
        try {
            // A missing attribute leaves its field unchanged, so values set earlier by an init
            // method survive unless the table carries that key. A stored state that is not an
            // IndexState name makes valueOf throw, and the catch turns this into LindormException.
            byte[] dtIndexNameBytes = tableMeta.getAttribute("GANOS_DATA_TABLE_GRID_INDEX_NAME_KEY");
            if (dtIndexNameBytes != null) {
                indexLogicalName = Bytes.toString(dtIndexNameBytes);
            }

            byte[] indexMetaBytes = tableMeta.getAttribute("GANOS_GRID_INDEX_META_KEY");
            if (indexMetaBytes != null) {
                this.indexMeta = SchemaUtils.tableMetaFromBytes(indexMetaBytes);
            }

            byte[] indexNameBytes = tableMeta.getAttribute("GANOS_GRID_INDEX_NAME_KEY");
            if (indexNameBytes != null) {
                indexName = Bytes.toString(indexNameBytes);
            }
                        
            byte[] indexStateBytes = tableMeta.getAttribute("INDEX_STATE");
            if (indexStateBytes != null) {
                indexState = IndexState.valueOf(Bytes.toString(indexStateBytes));
            }

            byte[] parentNameBytes = tableMeta.getAttribute("GANOS_GRID_INDEX_PARENT_NAME_KEY");
            if (parentNameBytes != null) {
                parentName = Bytes.toString(parentNameBytes);
            }

        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
}
