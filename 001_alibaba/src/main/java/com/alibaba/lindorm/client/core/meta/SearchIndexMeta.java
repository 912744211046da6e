/*
 * Search index metadata plays two roles here. A container instance holds indexMetas, keyed by
 * index name, plus the union of all index function calls for one table; it is stored in the
 * table's attributes as two byte blobs through setupAttributes and restored through
 * initFromAttributes. A per-index instance holds the parent table, index name, state and indexed
 * columns. After construction or deserialization it must go through init against the data table's
 * TableMeta, which builds the column lookup maps. Only parent, name, state and columns are
 * serialized per index; function calls travel in their own blob.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.index.LSearchIndexDescriptor;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.DataInputBuffer;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.IndexState;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SearchIndexMeta extends VersionedObjectWithAttributes {

    /**
     * This is the attribute key for the serialized map of per-index entries; the next constant
     * holds the serialized union of function calls.
     */
    public static final String SEARCH_INDEX_META_KEY = "SEARCH_INDEX_META";
    public static final String SEARCH_INDEX_FUNCTION_KEY = "SEARCH_INDEX_FUNCTION";

    /**
     * Used only on a container instance; per-index instances leave it empty.
     */
    private Map<String, SearchIndexMeta> indexMetas = new HashMap<String, SearchIndexMeta>();

    private String indexName;
    private IndexState indexState;
    private List<ColumnKey> indexedColumns = new ArrayList<ColumnKey>();

    // key 可以为带列族的列名或者不带列族的列名
    private Map<String, ColumnKey> indexedColumnsMap = new HashMap<String, ColumnKey>();
    /**
     * On a container this is the union across indexes. getSearchIndexMeta hands the same set to
     * the index it returns.
     */
    private Set<FunctionCall> functionCalls = new HashSet<FunctionCall>();
    /**
     * This stays null until init runs, so resolveSearchIndexColumn needs init first.
     */
    private Map<ColumnKey, LColumn> columnsByName;

    private String parentName;

    public SearchIndexMeta() {

    }

    /**
     * The indexed columns must be set before init, because init walks them to build the lookup
     * maps.
     */
    public SearchIndexMeta(LSearchIndexDescriptor indexDescriptor, TableMeta dataTableMeta) throws LindormException {
        setIndexedColumns(indexDescriptor.getIndexedColumns());
        setIndexName(indexDescriptor.getIndexName());
        setParentName(indexDescriptor.getDataTableName());
        setIndexState(indexDescriptor.getIndexState());
        setFunctionCalls(indexDescriptor.getFunctionCalls());
        init(dataTableMeta);
    }

    private void init(TableMeta dataTableMeta) throws LindormException {
        // The expected size is doubled because one column can be registered under two keys, with
        // and without its family.
        columnsByName = CollectionUtils.newHashMapWithExpectedSize((indexedColumns.size() + functionCalls.size()) * 2);
        for (ColumnKey indexedColumn : indexedColumns) {
            LColumn lColumn = dataTableMeta.resolveColumn(indexedColumn);
            columnsByName.put(indexedColumn, lColumn);
            indexedColumnsMap.put(indexedColumn.getFullNameAsString(), indexedColumn);
            // A column in the default family is also registered without a family, and a
            // family-less column is also registered under the default family. A lookup by either
            // spelling therefore finds the same LColumn. Columns in other families are registered
            // only under their full name. The values in indexedColumnsMap are always the original
            // ColumnKey.
            if (SchemaUtils.isDefaultFamily(indexedColumn.getFamily())) {
                ColumnKey ckWithoutFamily = new ColumnKey(null, indexedColumn.getQualifier());
                columnsByName.put(ckWithoutFamily, lColumn);
                indexedColumnsMap.put(ckWithoutFamily.getFullNameAsString(), indexedColumn);
            } else if (null == indexedColumn.getFamily()) {
                ColumnKey ckWithDefaultFamily = new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, indexedColumn.getQualifier());
                columnsByName.put(ckWithDefaultFamily, lColumn);
                indexedColumnsMap.put(ckWithDefaultFamily.getFullNameAsString(), indexedColumn);
            }
        }
    }

    /**
     * The index is initialised against the table first, then stored by name, replacing any index
     * of the same name. Its function calls are added to the container's union.
     */
    public void addIndex(TableMeta dataTableMeta, SearchIndexMeta indexMeta) throws LindormException {
        indexMeta.init(dataTableMeta);
        indexMetas.put(indexMeta.getIndexName(), indexMeta);
        functionCalls.addAll(indexMeta.getFunctionCalls());
    }

    // 获取该表所有的索引元信息
    public Map<String, SearchIndexMeta> getIndexMetas() {
        return indexMetas;
    }

    /**
     * Removing an index does not remove its function calls from the container's union.
     */
    public void removeIndexMeta(String indexName) {
        indexMetas.remove(indexName);
    }

    public SearchIndexMeta getSearchIndexMeta(String indexName) {
        // The name must be present. The returned index then shares the container's function-call
        // set by reference, not just its own calls.
        SearchIndexMeta indexMeta = indexMetas.get(indexName);
        indexMeta.setFunctionCalls(getFunctionCalls());
        return indexMeta;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public IndexState getIndexState() {
        return indexState;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public List<ColumnKey> getIndexedColumns() {
        return indexedColumns;
    }

    /**
     * The list is stored as given. Changing it later does not rebuild the lookup maps unless init
     * runs again.
     */
    public void setIndexedColumns(List<ColumnKey> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    public void setFunctionCalls(Set<FunctionCall> functionCalls) {
        this.functionCalls = functionCalls;
    }

    public Set<FunctionCall> getFunctionCalls() {
        return functionCalls;
    }

    public LColumn resolveSearchIndexColumn(ColumnKey name) {
        return columnsByName.get(name);
    }

    /**
     * The argument must match a key built by getFullNameAsString in init, with or without the
     * default family.
     */
    public ColumnKey getIndexedColumn(String columnName) {
        return indexedColumnsMap.get(columnName);
    }

    /**
     * If the index blob is present it replaces indexMetas with a freshly decoded map, and each
     * entry is initialised against this table. If the function blob is present it replaces
     * functionCalls. A missing attribute leaves the current value as is, and any failure is
     * wrapped in LindormException.
     */
    protected void initFromAttributes(TableMeta meta)
                                                     throws LindormException {
        try {
            byte[] bytes = meta.getAttribute(SEARCH_INDEX_META_KEY);
            if (bytes != null) {
                indexMetas = tableMetaMapFromBytes(bytes);
                Iterator<SearchIndexMeta> iter = indexMetas.values().iterator();
                while (iter.hasNext()) {
                    SearchIndexMeta indexMeta = iter.next();
                    indexMeta.init(meta);
                }
            }

            bytes = meta.getAttribute(SEARCH_INDEX_FUNCTION_KEY);
            if (bytes != null) {
                functionCalls = functionsFromBytes(bytes);
            }
        } catch (Throwable e) {
            throw new LindormException(e);
        }
    }

    /**
     * A null or empty collection removes its attribute rather than writing an empty blob, so a
     * later initFromAttributes keeps its defaults.
     */
    protected void setupAttributes(TableMeta meta)
                                                  throws LindormException {
        try {
            if (null != indexMetas && !indexMetas.isEmpty()) {
                meta.setAttribute(SEARCH_INDEX_META_KEY, tableMetaMapToBytes(indexMetas));
            } else {
                meta.removeAttribute(SEARCH_INDEX_META_KEY);
            }

            if (null != functionCalls && !functionCalls.isEmpty()) {
                meta.setAttribute(SEARCH_INDEX_FUNCTION_KEY, functionsToBytes(functionCalls));
            } else {
                meta.removeAttribute(SEARCH_INDEX_FUNCTION_KEY);
            }
        } catch (Throwable e) {
            throw new LindormException(e);
        }
    }

    @Override
    public synchronized void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, parentName);
        WritableUtils.writeString(out, indexName);
        WritableUtils.writeString(out, indexState.name());

        byte[] colKeysBytes = SchemaUtils.columnKeysToBytes(indexedColumns);
        WritableUtils.writeVInt(out, colKeysBytes.length);
        out.write(colKeysBytes);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        parentName = WritableUtils.readString(in);
        indexName = WritableUtils.readString(in);
        // valueOf throws IllegalArgumentException for a name that IndexState does not declare.
        indexState = IndexState.valueOf(WritableUtils.readString(in));

        // The length prefix lets the reader take exactly the column bytes before decoding them.
        // After readFrom, functionCalls and the lookup maps are not restored, so init and the
        // container's function set are still needed.
        int lastLen = WritableUtils.readVInt(in);
        byte[] colKeysBytes = new byte[lastLen];
        in.readFully(colKeysBytes);
        indexedColumns = SchemaUtils.bytesToColumnKeys(colKeysBytes);

    }

    public static byte[] functionsToBytes(Set<FunctionCall> metas) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            // The format is a count followed by each call's own encoding, which functionsFromBytes
            // reads back in the same order.
            WritableUtils.writeVInt(out, metas.size());
            for (FunctionCall meta : metas) {
                meta.writeTo(out);
            }
            // Closing before toByteArray flushes the DataOutputStream. Setting out to null
            // afterwards stops the finally block from closing it a second time, while still
            // closing it if writing failed.
            out.close();
            byte[] ret = byteStream.toByteArray();
            out = null; // Make sure that closing in finally doesn't screw us.
            return ret;
        } finally {
            if (out != null) {
                out.close();
            }
        }

    }

    public static Set<FunctionCall> functionsFromBytes(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int size = WritableUtils.readVInt(in);
            Set<FunctionCall> metas = new HashSet<FunctionCall>(size);
            for (int i = 0; i < size; i++) {
                FunctionCall v = new FunctionCall();
                v.readFrom(in);
                // Calls read from bytes are marked compiled.
                v.setCompiled(true);
                metas.add(v);
            }
            return metas;
        } finally {
            in.close();
        }
    }

    public static byte[] tableMetaMapToBytes(Map<String, SearchIndexMeta> metas) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            // Map keys are not written. tableMetaMapFromBytes rekeys each entry by its
            // getIndexName.
            WritableUtils.writeVInt(out, metas.size());
            Iterator<Entry<String, SearchIndexMeta>> iter = metas.entrySet().iterator();
            while (iter.hasNext()) {
                SearchIndexMeta meta = iter.next().getValue();
                meta.writeTo(out);
            }

            out.close();
            byte[] ret = byteStream.toByteArray();
            out = null; // Make sure that closing in finally doesn't screw us.
            return ret;
        } finally {
            if (out != null) {
                out.close();
            }
        }

    }

    public static Map<String, SearchIndexMeta> tableMetaMapFromBytes(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int size = WritableUtils.readVInt(in);
            // A ConcurrentHashMap rejects null keys, so every decoded entry needs a non-null index
            // name.
            Map<String, SearchIndexMeta> metas = new ConcurrentHashMap<String, SearchIndexMeta>(size);
            for (int i = 0; i < size; i++) {
                SearchIndexMeta v = new SearchIndexMeta();
                v.readFrom(in);
                metas.put(v.getIndexName(), v);
            }
            return metas;
        } finally {
            in.close();
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only the parent and index names, a subset of the fields equals compares,
        // so equal objects always hash alike. Both names must be non-null.
        int h = parentName.hashCode();
        h = 31 * h + indexName.hashCode();
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || !(obj instanceof SearchIndexMeta)) {
            return false;
        }

        SearchIndexMeta other = (SearchIndexMeta) obj;
        if (!parentName.equals(other.getParentName())) {
            return false;
        }

        if (!indexName.equals(other.getIndexName())) {
            return false;
        }

        // Equality also needs the same state and the same column list, but ignores function calls,
        // indexMetas and attributes.
        if (!indexState.equals(other.getIndexState())) {
            return false;
        }

        if (!indexedColumns.equals(other.getIndexedColumns())) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "SearchIndexMeta{" +
               "attributes=" + attributes +
               ", indexMetas=" + indexMetas +
               ", parentName='" + parentName + '\'' +
               ", indexName='" + indexName + '\'' +
               ", indexState=" + indexState +
               ", indexedColumns=" + indexedColumns +
               ", functionCalls=" + functionCalls +
               '}';
    }
}
