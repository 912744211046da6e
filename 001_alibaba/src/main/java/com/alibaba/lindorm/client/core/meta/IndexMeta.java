/*
 * Tracks secondary-index metadata for both sides of the data-table/index relation. On a data table
 * it keeps the index logical names, a byte id for each index name, the TableMeta of each index,
 * and recently dropped local indexes in a silence map. On an index table it keeps the index name,
 * parent, state, covered-column type, creation condition and storage flags. An init method fills
 * the fields, addIndex and removeIndexMeta change them, setupAttributes writes them into the
 * table's attributes and initFromAttributes restores them. A dropped local index stays in the
 * silence map with its drop time, and isSilenceIndex reports it until a caller-supplied timeout
 * passes.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IndexMeta {
    private List<String>               indexLogicalNames;          // 表上GSI表名列表
    private Map<String, TableMeta>     indexMetas;                 // GSI列表对应的TableMeta
    /**
     * Maps each index's byte id to its index name. addIndex only picks an id that is not already a
     * key here.
     */
    private Map<Byte, String>          idNames;
    /**
     * Local indexes dropped recently, keyed by index name, each with its id, table and drop time.
     * Entries expire only when isSilenceIndex finds them too old.
     */
    private Map<String, SilenceIndex>  silenceIndexMap;

    private String                     parentName;                 // index的父表名
    private String                     indexName;                  // IndexName
    private CoveredColumnType          coveredColumnType = CoveredColumnType.NONE; // Index覆盖列
    private IndexState                 indexState;                 // Index的状态
    private Expression                 indexCondition;             // 局部索引创建条件
    private boolean                    storePkNulls;               // GSI是否需要存储主键为空的行
    private boolean                    storeFamilyInQualifier;     // GSI是否需要在列名上附加列族

    private String                     indexLogicalName;           // 仅GSI TableMeta可见，为index在meta中显示名称
    private TableType                  indexType;                  // GlobalIndex or LocalIndex
    private boolean                    storePkTS      = true;      // Index是否需要存主表数据时间戳

    /**
     * Only indexMetas starts non-null. The name list, id map and silence map stay null until set
     * or first needed, which is why the methods below check them. setupAttributes calls isEmpty on
     * indexMetas with no such check.
     */
    public IndexMeta() {
        this.indexMetas = new HashMap<>();
    }

    // 从数据表中读取的索引信息
    protected void initFromTableDescriptor(LindormTableDescriptor tableDescriptor) {
        // A null parent marks this as a data table.
        this.setParentName(null);
        this.setIndexLogicalNames(tableDescriptor.getIndexNames());
        this.setIdNames(tableDescriptor.getIndexIds());
        this.setSilenceIndexMap(tableDescriptor.getSilenceIndexs());
    }

    protected void initFromIndexDescriptor(LindormIndexDescriptor indexDescriptor) {
        this.setIndexName(indexDescriptor.getIndexName());
        this.setParentName(indexDescriptor.getDataTableName());
        // A descriptor with no state yields BUILDING, so a newly described index counts as still
        // being built.
        this.setIndexState(indexDescriptor.getIndexState() == null ? IndexState.BUILDING : indexDescriptor.getIndexState());
        this.setIndexCondition(indexDescriptor.getIndexCondition());
        this.setStorePkNulls(indexDescriptor.isStorePkNulls());
        this.setStorePkTS(indexDescriptor.isStorePkTS());
        this.setStoreFamilyInQualifier(indexDescriptor.isStoreFamilyNameInQualifier());
    }

    // 适用创建表时只同时创建的index的信息
    protected void initFromTableMetaBuilder(TableMeta.TableMetaBuilder builder) {
        this.setParentName(builder.parentName);
        this.setIndexLogicalNames(builder.indexLogicalNames);
        this.setIdNames(builder.indexIdNames);
        this.setSilenceIndexMap(builder.silenceIndexMap);
    }

    // 新增index
    protected void addIndex(TableMeta indexTableMeta) throws LindormException {
        // Registers an index by its logical name, which is the index TableMeta's table name, and
        // gives its index name a byte id. The TableMeta itself is not put into indexMetas here. A
        // logical name already in the list raises IllegalRequestException before the list or the
        // ids change.
        String indexName = indexTableMeta.getIndexName();
        String indexLogicalName = indexTableMeta.getTableName();
        if (indexLogicalNames == null) {
            indexLogicalNames = CollectionUtils.newArrayList();
        }
        if (indexLogicalNames.contains(indexLogicalName)) {
            throw new IllegalRequestException("Cannot add repeated index:" + indexLogicalName + ", index name list:" + indexLogicalNames);
        }
        indexLogicalNames.add(indexLogicalName);
    
        if (idNames == null) {
            idNames = new HashMap<>();
        }
        // The new id starts at the list size after the add: the first index gets 1, the third gets 3. The
        // cast wraps past 127, and an id still held by another name is skipped.
        byte idxID = (byte)indexLogicalNames.size();
        // Example: names [a,b] with ids {1:a,2:b}. Removing a leaves [b] and {2:b}. Adding c gives
        // size 2, but 2 is taken, so c gets 3.
        while (idNames.containsKey(idxID)) {
            idxID++;
        }
        idNames.put(idxID, indexName);
    }

    // 删除SI在IndexMeta上的记录
    protected void removeIndexMeta(String indexName, String indexLogicalName, String tableName) throws LindormException {
        // With no listed index nothing is removed, even if idNames or indexMetas still hold
        // entries.
        if (!hasIndex()) {
            return;
        }
    
        // Id removal must come first. addSilenceIndex looks the index up in indexMetas, and
        // removeIndexName deletes that entry.
        removeIndexId(indexName, tableName);
        removeIndexName(indexName, indexLogicalName);
    }

    // 删除索引的id
    private void removeIndexId(String indexName, String tableName) {
        if (null == idNames) {
            return;
        }
        // If no entry carries the name, -1 stays and is passed on as the silence entry's id.
        byte indexId = -1;
        Iterator<Map.Entry<Byte, String>> idIterator = idNames.entrySet().iterator();
        while (idIterator.hasNext()) {
            Map.Entry<Byte, String> entry = idIterator.next();
            if (entry.getValue().equals(indexName)) {
                indexId = entry.getKey();
                // The iterator's own remove lets the map shrink during the scan. The break stops
                // at the first entry with this name.
                idIterator.remove();
                break;
            }
        }
        // The drop time is the wall clock in milliseconds, and isSilenceIndex later measures the
        // timeout against it.
        this.addSilenceIndex(indexId, indexName, tableName, System.currentTimeMillis());
    }

    private void addSilenceIndex(byte indexId, String indexName, String tableName, long delTime) {
        TableMeta indexTableMeta = indexMetas.get(indexName);
        // Only an index whose TableMeta is still in indexMetas and is local gets a silence entry.
        // Global indexes and unknown names are skipped.
        if (null == indexTableMeta || !indexTableMeta.isLocalIndex()) {
            return;
        }
        if (silenceIndexMap == null) {
            silenceIndexMap = new HashMap<String, SilenceIndex>();
        }
        SilenceIndex silenceIndex = new SilenceIndex(indexId, indexName, tableName, delTime);
        // Dropping the same name again replaces the earlier entry and its time.
        silenceIndexMap.put(indexName, silenceIndex);
    }

    // 删除索引在所有索引列表里的表名
    private void removeIndexName(String indexName, String indexLogicalName) {
        // Relies on indexLogicalNames being non-null, which removeIndexMeta ensures through
        // hasIndex. The list is matched by logical name, while indexMetas is keyed by index name.
        Iterator<String> nameIterator = indexLogicalNames.iterator();
        while (nameIterator.hasNext()) {
            if (nameIterator.next().equals(indexLogicalName)) {
                nameIterator.remove();
                break;
            }
        }
        indexMetas.remove(indexName);
    }

    protected List<String> getIndexLogicalNames() {
        return indexLogicalNames;
    }

    protected void setIndexLogicalNames(List<String> indexLogicalNames) {
        this.indexLogicalNames = indexLogicalNames;
    }

    protected Map<String, TableMeta> getIndexMetas() {
        return indexMetas;
    }

    protected void setIndexMetas(Map<String, TableMeta> indexMetas) {
        this.indexMetas = indexMetas;
    }

    protected Map<Byte, String> getIdNames() {
        return idNames;
    }

    protected void setIdNames(Map<Byte, String> idNames) {
        this.idNames = idNames;
    }

    protected Map<String, SilenceIndex> getSilenceIndexMap() {
        return silenceIndexMap;
    }

    protected void setSilenceIndexMap(Map<String, SilenceIndex> silenceIndexMap) {
        this.silenceIndexMap = silenceIndexMap;
    }

    protected boolean hasIndex() {
        return indexLogicalNames != null && indexLogicalNames.size() > 0;
    }

    protected String getParentName() {
        return parentName;
    }

    protected void setParentName(String parentName) {
        this.parentName = parentName;
    }

    protected String getIndexName() {
        return indexName;
    }

    protected void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    protected CoveredColumnType getCoveredColumnType() {
        return coveredColumnType;
    }

    protected void setCoveredColumnType(CoveredColumnType coveredColumnType) {
        this.coveredColumnType = coveredColumnType;
    }

    protected IndexState getIndexState() {
        return indexState;
    }

    protected void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    protected Expression getIndexCondition() {
        return indexCondition;
    }

    protected void setIndexCondition(Expression indexCondition) {
        this.indexCondition = indexCondition;
    }

    protected boolean isStorePkNulls() {
        return storePkNulls;
    }

    protected void setStorePkNulls(boolean storePkNulls) {
        this.storePkNulls = storePkNulls;
    }

    protected boolean isStoreFamilyInQualifier() {
        return storeFamilyInQualifier;
    }

    protected void setStoreFamilyInQualifier(boolean storeFamilyInQualifier) {
        this.storeFamilyInQualifier = storeFamilyInQualifier;
    }

    protected String getIndexLogicalName() {
        return indexLogicalName;
    }

    protected void setIndexLogicalName(String indexLogicalName) {
        this.indexLogicalName = indexLogicalName;
    }

    protected TableType getIndexType() {
        return indexType;
    }

    protected void setIndexType(TableType indexType) {
        this.indexType = indexType;
    }

    protected boolean isStorePkTS() {
        return storePkTS;
    }

    protected void setStorePkTS(boolean storePkTS) {
        this.storePkTS = storePkTS;
    }

    protected boolean isSilenceIndex(String indexName, long currTime, long timeOut) {
        // Access is synchronized on the map itself so the check and the removal happen together.
        // timeOut must use the unit of the stored drop time, milliseconds when set by
        // removeIndexId.
        if (null != silenceIndexMap) {
            synchronized (silenceIndexMap) {
                SilenceIndex silenceIndex = silenceIndexMap.get(indexName);
                if (null == silenceIndex) {
                    return false;
                }
                // Example: an index dropped at 1000 with timeOut 500 is silent at 1400 and at
                // exactly 1500. At 1600 its entry is removed and false is returned, so later calls
                // also return false.
                if (currTime - silenceIndex.getDelTime() > timeOut) {
                    silenceIndexMap.remove(indexName);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    protected void setupAttributes(TableMeta tableMeta) throws LindormException {
        try {
            // Each field maps to one attribute key, and an absent or null value removes its key so
            // an earlier save does not leave a stale value. Any failure is rethrown as
            // LindormException.
            if (hasIndex()) {
                tableMeta.setAttribute("INDEX_NAMES", SchemaUtils.indexNamesToBytes(indexLogicalNames));
            } else {
                tableMeta.removeAttribute("INDEX_NAMES");
            }
            
            if (indexMetas.isEmpty()) {
                tableMeta.removeAttribute("INDEX_META");
            } else {
                tableMeta.setAttribute("INDEX_META", SchemaUtils.tableMetaMapToBytes(indexMetas));
            }
            
            // NONE is not stored. Its absence leaves the field's NONE default when reading back.
            if (coveredColumnType != CoveredColumnType.NONE) {
                tableMeta.setAttribute("INDEX_COVERED_TYPE", coveredColumnType.toString());
            } else {
                tableMeta.removeAttribute("INDEX_COVERED_TYPE");
            }
            
            if (null != indexState) {
                tableMeta.setAttribute("INDEX_STATE", indexState.toString());
            } else {
                tableMeta.removeAttribute("INDEX_STATE");
            }
            
            if (null != indexName) {
                tableMeta.setAttribute("INDEX_NAME", indexName);
            } else {
                tableMeta.removeAttribute("INDEX_NAME");
            }
            
            if (null != indexCondition) {
                tableMeta.setAttribute("INDEX_CREATE_CONDITION", SchemaUtils.conditionToBytes(indexCondition));
            } else {
                tableMeta.removeAttribute("INDEX_CREATE_CONDITION");
            }
            
            // The two boolean flags are written only when true and removed when false. A reader
            // then keeps its own value, which is false on a new instance.
            if (storePkNulls) {
                tableMeta.setAttribute("INDEX_STORE_PK_NULLS", Bytes.toBytes(storePkNulls));
            } else {
                tableMeta.removeAttribute("INDEX_STORE_PK_NULLS");
            }
            
            if (storeFamilyInQualifier) {
                tableMeta.setAttribute("INDEX_STORE_FAMILY_IN_QUALIFIER", Bytes.toBytes(storeFamilyInQualifier));
            } else {
                tableMeta.removeAttribute("INDEX_STORE_FAMILY_IN_QUALIFIER");
            }
            
            // Unlike the name list, which needs at least one entry, the id map is written even
            // when empty.
            if (null != idNames) {
                tableMeta.setAttribute("INDEX_ID", SchemaUtils.indexIdToBytes(idNames));
            } else {
                tableMeta.removeAttribute("INDEX_ID");
            }
            
            if (silenceIndexMap != null) {
                tableMeta.setAttribute("SILENCE_INDEXES", SchemaUtils.silenceIndexToBytes(silenceIndexMap));
            } else {
                tableMeta.removeAttribute("SILENCE_INDEXES");
            }
            
            // Always written, unlike the other flags. The field defaults to true, so an explicit
            // false is the only way a reader can see it turned off.
            tableMeta.setAttribute("INDEX_STORE_PK_TS", Bytes.toBytes(storePkTS));
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
    
    protected void initFromAttributes(TableMeta tableMeta) throws LindormException {
        try {
            // A missing attribute leaves its field unchanged, so defaults and values set by an
            // init method survive. Enum values are parsed by name, and an unknown name makes
            // valueOf throw, rethrown as LindormException.
            byte[] indexNamesBytes = tableMeta.getAttribute("INDEX_NAMES");
            if (indexNamesBytes != null) {
                indexLogicalNames = SchemaUtils.indexNamesFromBytes(indexNamesBytes);
            }
            
            byte[] indexMetaBytes = tableMeta.getAttribute("INDEX_META");
            if (indexMetaBytes != null) {
                indexMetas = SchemaUtils.tableMetaMapFromBytes(indexMetaBytes);
            }
        
            byte[] indexCoveredColumnTypeBytes = tableMeta.getAttribute("INDEX_COVERED_TYPE");
            if (indexCoveredColumnTypeBytes != null) {
                // The covered type is stored by enum name. When the attribute is absent, the field
                // keeps its current value, NONE on a new instance.
                coveredColumnType = CoveredColumnType.valueOf(Bytes.toString(indexCoveredColumnTypeBytes));
            }
    
            byte[] indexStateBytes = tableMeta.getAttribute("INDEX_STATE");
            if (indexStateBytes != null) {
                indexState = IndexState.valueOf(Bytes.toString(indexStateBytes));
            }
            
            byte[] indexNameBytes = tableMeta.getAttribute("INDEX_NAME");
            if (indexNameBytes != null) {
                indexName = Bytes.toString(indexNameBytes);
            }
    
            byte[] conditionAttrBytes = tableMeta.getAttribute("INDEX_CREATE_CONDITION");
            if (conditionAttrBytes != null) {
                indexCondition = SchemaUtils.bytesToCondition(conditionAttrBytes);
            }
    
            byte[] storePkNullsBytes = tableMeta.getAttribute("INDEX_STORE_PK_NULLS");
            if (storePkNullsBytes != null) {
                storePkNulls = Bytes.toBoolean(storePkNullsBytes);
            }
            
            byte[] storeFamilyInQualifierBytes = tableMeta.getAttribute("INDEX_STORE_FAMILY_IN_QUALIFIER");
            if (storeFamilyInQualifierBytes != null) {
                storeFamilyInQualifier = Bytes.toBoolean(storeFamilyInQualifierBytes);
            }
    
            byte[] idBytes = tableMeta.getAttribute("INDEX_ID");
            if (idBytes != null) {
                // When present, this map replaces the id map set by any init method, so ids handed
                // out later by addIndex continue from the stored ones.
                idNames = SchemaUtils.indexIdFromBytes(idBytes);
            }
    
            byte[] silenceIndexBytes = tableMeta.getAttribute("SILENCE_INDEXES");
            if (silenceIndexBytes != null) {
                silenceIndexMap = SchemaUtils.silenceIndexFromBytes(silenceIndexBytes);
            }

            byte[] storePkTSBytes = tableMeta.getAttribute("INDEX_STORE_PK_TS");
            if (storePkTSBytes != null) {
                storePkTS = Bytes.toBoolean(storePkTSBytes);
            }
            
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
    
}
