/*
 * Keeps a table's meta and moves it between three forms: a LindormTableDescriptor (the constructor
 * reads one, buildLindormTableDescriptor makes one), this object, and the wire form (writeTo,
 * readFrom). The index, grid and search meta objects sit beside the body. writeTo first has them
 * write their state into the attributes. readFrom rebuilds them from those attributes only after
 * every column has been read. Column lookups go through index(), which builds key and non-key
 * lists plus key and qualifier maps from allColumns on first use. It builds them again whenever
 * the list size differs from the last build.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.index.LGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.core.tableservice.index.LSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The meta of one table as client and server share it: namespace and name, the kind of table,
 * the meta version, the columns (key columns first), the column families, the table and family
 * attributes and what is known of the table's indexes. The secondary, search and grid index meta
 * travel in this object's own attributes (see IndexMeta, SearchIndexMeta, GanosGridIndexMeta);
 * the index descriptors of the table travel in the body, so that a descriptor built from this meta
 * lists them again.
 * On the wire: the attributes, then namespace, table name, type code, meta version, columns,
 * families, table attributes, family attributes, other attributes, range router, index
 * descriptors, grid index descriptor and search index config.
 */
public class TableMeta extends VersionedObjectWithAttributes {

    private String                          namespace;
    private String                          tableName;
    /**
     * The descriptor constructor never sets the type, so it stays DATA_TABLE unless setType or
     * readFrom changes it.
     */
    private TableType                       type              = TableType.DATA_TABLE;
    private int                             metaVersion;
    private List<LColumn>                   allColumns        = new ArrayList<LColumn>();
    private List<ColumnFamilyDescriptor>    families          = new ArrayList<ColumnFamilyDescriptor>();
    private TableAttributes                 tableAttributes   = new TableAttributes();
    private FamilyAttributes                familyAttributes  = new FamilyAttributes();
    /**
     * Optional: it is written behind a presence flag and is null when absent.
     */
    private BytesKeyAttributes              otherAttributes;
    /**
     * Not part of the descriptor. The constructor leaves it null, and buildLindormTableDescriptor
     * does not carry it.
     */
    private RangeRouter                     rangeRouter;
    private List<LSecondaryIndexDescriptor> indexDescriptors  = new ArrayList<LSecondaryIndexDescriptor>();
    private LGanosGridIndexDescriptor       gridIndexDescriptor;
    private String                          searchIndexConfig;

    /**
     * writeTo has this object put its state into the attributes. readFrom replaces it with a fresh
     * instance filled from the attributes read.
     */
    private IndexMeta                       indexMeta         = new IndexMeta();
    private SearchIndexMeta                 searchIndexMeta   = new SearchIndexMeta();
    private GanosGridIndexMeta              gridIndexMeta     = new GanosGridIndexMeta();

    // derived from allColumns; rebuilt whenever the column list changed size
    private transient int                   indexedSize       = -1;
    /**
     * A null pkColumns means the caches were never built; index() checks it together with
     * indexedSize.
     */
    private transient List<LColumn>         pkColumns;
    private transient List<LColumn>         nonPkColumns;
    /**
     * Columns with an empty family are stored under a null family, so a lookup by (null, name)
     * finds them.
     */
    private transient Map<ColumnKey, LColumn> columnsByKey;
    /**
     * Non-key columns keyed by qualifier text. A qualifier used in more than one family maps to
     * null.
     */
    private transient Map<String, LColumn>  nonPkByQualifier;

    /**
     * Builds the meta of a table that is created together with some of its indexes, whose names
     * and ids are given here.
     */
    public static class TableMetaBuilder {
        String                   namespace;
        LindormTableDescriptor   descriptor;
        /**
         * The caller fills these public fields before build, which hands the whole builder to the
         * index and grid meta.
         */
        public String            parentName;
        public List<String>      indexLogicalNames;
        public Map<Byte, String> indexIdNames;
        public Map<String, SilenceIndex> silenceIndexMap;
        public String            gridIndexName;
        public String            gridIndexParentName;

        public TableMetaBuilder(String namespace, LindormTableDescriptor descriptor) {
            this.namespace = namespace;
            this.descriptor = descriptor;
        }

        public TableMeta build() throws LindormException {
            // The builder's values are applied after the constructor has already initialized both
            // metas from the descriptor.
            TableMeta meta = new TableMeta(namespace, descriptor);
            meta.indexMeta.initFromTableMetaBuilder(this);
            meta.gridIndexMeta.initFromTableMetaBuilder(this);
            return meta;
        }
    }

    public TableMeta() {
    }

    /**
     * The meta of a data table as the descriptor describes it; key columns take positions 0..n-1
     * and the other columns follow.
     */
    public TableMeta(String namespace, LindormTableDescriptor descriptor) throws LindormException {
        this.namespace = namespace;
        this.tableName = descriptor.getName();
        this.metaVersion = descriptor.getMetaVersion();
        // One counter runs through both loops. Example: with 2 key columns and 3 others, the
        // others get positions 2, 3 and 4.
        int position = 0;
        if (descriptor.getPkColumns() != null) {
            for (PrimaryKeySchema pk : descriptor.getPkColumns()) {
                allColumns.add(new LColumn(pk, position++));
            }
        }
        if (descriptor.getNonPkColumns() != null) {
            for (ColumnSchema column : descriptor.getNonPkColumns()) {
                allColumns.add(new LColumn(column, position++));
            }
        }
        this.families = descriptor.getFamilies();
        this.tableAttributes = descriptor.getTableAttributes();
        this.familyAttributes = descriptor.getFamilyAttributes();
        this.otherAttributes = descriptor.getOtherAttributes();
        if (descriptor.getIndexes() != null) {
            for (LindormIndexDescriptor index : descriptor.getIndexes()) {
                // Each index descriptor is wrapped together with this table's namespace.
                indexDescriptors.add(new LSecondaryIndexDescriptor(namespace, index));
            }
        }
        if (descriptor.getGridIndex() != null) {
            this.gridIndexDescriptor = new LGanosGridIndexDescriptor(namespace, descriptor.getGridIndex());
        }
        this.searchIndexConfig = descriptor.getSearchIndexConfig();
        indexMeta.initFromTableDescriptor(descriptor);
        gridIndexMeta.initFromTableDescriptor(descriptor);
        // Runs last because it reads tableAttributes and scans allColumns, both filled above.
        markAutoMergeJsonColumn();
    }

    /**
     * The descriptor of the table this meta describes.
     */
    public static LindormTableDescriptor buildLindormTableDescriptor(TableMeta meta) throws LindormException {
        LindormTableDescriptor desc = new LindormTableDescriptor(meta.getTableName());
        List<PrimaryKeySchema> pks = new ArrayList<PrimaryKeySchema>();
        // getPkColumns and getNonPkColumns build the column index if needed. Each column's own
        // role then picks the schema form.
        for (LColumn pk : meta.getPkColumns()) {
            pks.add(pk.toPrimaryKeySchema());
        }
        desc.setPkColumns(pks);
        List<ColumnSchema> nonPks = new ArrayList<ColumnSchema>();
        for (LColumn column : meta.getNonPkColumns()) {
            nonPks.add(column.toColumnSchema());
        }
        desc.setNonPkColumns(nonPks);
        desc.setFamilies(meta.getFamilies());
        desc.setTableAttributes(meta.getTableAttributes());
        desc.setFamilyAttributes(meta.getFamilyAttributes());
        desc.setOtherAttributes(meta.otherAttributes);
        desc.setMetaVersion(meta.getMetaVersion());
        // Index descriptors, names, ids and silenced indexes are set on the descriptor only when
        // present and otherwise left unset.
        if (!meta.indexDescriptors.isEmpty()) {
            List<LindormIndexDescriptor> indexes = new ArrayList<LindormIndexDescriptor>(meta.indexDescriptors.size());
            for (LSecondaryIndexDescriptor index : meta.indexDescriptors) {
                indexes.add((LindormIndexDescriptor) index.toLindormSecondaryIndexDescriptor());
            }
            desc.setIndexes(indexes);
        }
        if (meta.indexMeta.getIndexLogicalNames() != null) {
            desc.setIndexNames(meta.indexMeta.getIndexLogicalNames());
        }
        if (meta.indexMeta.getIdNames() != null) {
            desc.setIndexIds(meta.indexMeta.getIdNames());
        }
        if (meta.indexMeta.getSilenceIndexMap() != null) {
            desc.setSilenceIndex(meta.indexMeta.getSilenceIndexMap());
        }
        if (meta.gridIndexDescriptor != null) {
            desc.setGridIndex(meta.gridIndexDescriptor.createIndexDescriptor());
        }
        desc.setSearchIndexConfig(meta.searchIndexConfig);
        return desc;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public TableType getType() {
        return type;
    }

    public void setType(TableType type) {
        this.type = type;
    }

    public int getMetaVersion() {
        return metaVersion;
    }

    public void setMetaVersion(int metaVersion) {
        this.metaVersion = metaVersion;
    }

    public boolean isIndex() {
        return TableType.isIndex(type);
    }

    public boolean isLocalIndex() {
        return TableType.isLocalIndex(type);
    }

    public boolean isGridIndex() {
        return type == TableType.GRID_INDEX;
    }

    /**
     * The name of the index this table holds; null for a data table.
     */
    public String getIndexName() {
        return isGridIndex() ? gridIndexMeta.getIndexName() : indexMeta.getIndexName();
    }

    public CoveredColumnType getCoveredColumnType() {
        return indexMeta.getCoveredColumnType();
    }

    public void setCoveredColumnType(CoveredColumnType coveredColumnType) {
        indexMeta.setCoveredColumnType(coveredColumnType);
    }

    public boolean isStoreFamilyInQualifier() {
        return indexMeta.isStoreFamilyInQualifier();
    }

    public TableAttributes getTableAttributes() {
        return tableAttributes;
    }

    public FamilyAttributes getFamilyAttributes() {
        return familyAttributes;
    }

    public TableAttributes.ConsistencyType getConsistencyType() {
        return tableAttributes.getConsistencyType();
    }

    public boolean getIsHbaseLikeAttribute() {
        Boolean hbaseLike = tableAttributes.getHbaseLikeAttribute();
        // A missing attribute counts as false.
        return hbaseLike != null && hbaseLike;
    }

    public RangeRouter getRangeRouter() {
        return rangeRouter;
    }

    public void setRangeRouter(RangeRouter rangeRouter) {
        this.rangeRouter = rangeRouter;
    }

    public BytesKeyAttributes getOtherAttributes() {
        return otherAttributes;
    }

    public void setOtherAttributes(BytesKeyAttributes otherAttributes) {
        this.otherAttributes = otherAttributes;
    }

    /**
     * The column families; changes to the list change this meta.
     */
    public List<ColumnFamilyDescriptor> getFamilies() {
        return families;
    }

    public ColumnFamilyDescriptor getFamilyDescriptorByName(byte[] familyName) {
        // Linear scan comparing names by content; returns null when no family matches.
        for (ColumnFamilyDescriptor family : families) {
            if (Bytes.equals(family.getName(), familyName)) {
                return family;
            }
        }
        return null;
    }

    /**
     * The hot/cold boundary in ms that holds for all the given families (all families when none
     * is given): the smallest one, or null when one of them has none. A family without its own
     * boundary takes the table's.
     */
    public Long getColdHotBoundary(Set<byte[]> familyNames) {
        // Boundaries are collected as text first, then resolved. Example: family f1 has "86400",
        // f2 has none, and the table level has "3600". f2 falls back to 3600, giving 86400000 and
        // 3600000 ms, so 3600000 is returned.
        List<String> boundaries = new ArrayList<String>();
        if (familyNames == null || familyNames.isEmpty()) {
            for (ColumnFamilyDescriptor family : families) {
                boundaries.add(family.getColdHotSeparateBoundary());
            }
        } else {
            for (byte[] name : familyNames) {
                ColumnFamilyDescriptor family = getFamilyDescriptorByName(name);
                // A requested family that is not in the table counts as having no boundary of its
                // own and falls back to the table level.
                boundaries.add(family == null ? null : family.getColdHotSeparateBoundary());
            }
        }
        // With no families at all, the table-level boundary alone decides.
        if (boundaries.isEmpty()) {
            boundaries.add(null);
        }
        Long result = null;
        for (String boundary : boundaries) {
            if (boundary == null) {
                boundary = familyAttributes.getColdHotSeparateBoundary();
            }
            // One family without any boundary makes the whole result null, even when the others
            // have one. A value that is not a whole number makes parseLong throw
            // NumberFormatException.
            if (boundary == null || boundary.trim().isEmpty()) {
                return null;
            }
            // the boundary is configured in seconds
            long ms = Long.parseLong(boundary.trim()) * 1000L;
            if (result == null || ms < result) {
                result = ms;
            }
        }
        return result;
    }

    /**
     * All columns, key columns first; changes to the list change this meta.
     */
    public List<LColumn> getAllColumns() {
        return allColumns;
    }

    public List<ColumnKey> getAllColumnKeys() {
        List<ColumnKey> keys = new ArrayList<ColumnKey>(allColumns.size());
        for (LColumn column : allColumns) {
            keys.add(column.getColumnKey());
        }
        return keys;
    }

    public List<LColumn> getPkColumns() {
        // index() rebuilds the lists first if the column count changed since the last build.
        index();
        return pkColumns;
    }

    public List<LColumn> getNonPkColumns() {
        index();
        return nonPkColumns;
    }

    public boolean containsCollectionType() {
        for (LColumn column : allColumns) {
            if (column.getDataType().getClientType().isCollection()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBlobColumn() {
        for (LColumn column : allColumns) {
            if (column.getDataType().getClientType() == DataType.BLOB) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions of the columns that are a function of other columns.
     */
    public List<Integer> getFunctionColumnsPos() {
        List<Integer> positions = new ArrayList<Integer>();
        for (LColumn column : allColumns) {
            if (column.getColumnFunction() != null) {
                // Reports each column's stored position, not its index in allColumns.
                positions.add(column.getPosition());
            }
        }
        return positions;
    }

    public LColumn getFunctionColumn(int position) throws ColumnNotFoundException {
        for (LColumn column : allColumns) {
            // Matches by stored position and also requires a function, so a plain column at that
            // position does not count.
            if (column.getPosition() == position && column.getColumnFunction() != null) {
                return column;
            }
        }
        throw new ColumnNotFoundException("No function column at position " + position + " in table " + namespace
                                          + "." + tableName);
    }

    public LColumn resolveColumn(ColumnKey columnKey) throws ColumnNotFoundException {
        LColumn column = resolveColumnNoThrow(columnKey);
        if (column == null) {
            throw new ColumnNotFoundException(columnKey, namespace, tableName);
        }
        return column;
    }

    /**
     * Finds a column by its key. A key without family also finds the column in the default
     * family, or the only non-key column of that name; a key in the default family also finds the
     * column declared without family. Null when there is none.
     */
    public LColumn resolveColumnNoThrow(ColumnKey columnKey) {
        // A null key or null qualifier finds nothing instead of throwing.
        if (columnKey == null || columnKey.getQualifier() == null) {
            return null;
        }
        index();
        byte[] qualifier = columnKey.getQualifier();
        // Lookup order without a family: the exact key with no family (key columns built from a
        // PrimaryKeySchema have none), then the default family, then the single non-key column
        // with that qualifier.
        if (!columnKey.hasFamily()) {
            LColumn column = columnsByKey.get(new ColumnKey(null, qualifier));
            if (column == null) {
                column = columnsByKey.get(new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, qualifier));
            }
            if (column == null) {
                column = nonPkByQualifier.get(Bytes.toString(qualifier));
            }
            return column;
        }
        LColumn column = columnsByKey.get(columnKey);
        // A key in the default family that has no match falls back to the same name declared
        // without a family.
        if (column == null && SchemaUtils.isDefaultFamily(columnKey.getFamily())) {
            column = columnsByKey.get(new ColumnKey(null, qualifier));
        }
        return column;
    }

    /**
     * Synchronized, so only one thread at a time builds the caches. The four fields are set only
     * after all are built, and indexedSize then marks the build.
     */
    private synchronized void index() {
        // Rebuilds only when never built or when the column count differs; a list of the same size
        // is taken as unchanged.
        if (indexedSize == allColumns.size() && pkColumns != null) {
            return;
        }
        List<LColumn> pks = new ArrayList<LColumn>();
        List<LColumn> nonPks = new ArrayList<LColumn>();
        Map<ColumnKey, LColumn> byKey = new HashMap<ColumnKey, LColumn>();
        Map<String, LColumn> byQualifier = new HashMap<String, LColumn>();
        for (LColumn column : allColumns) {
            if (column.isPrimaryKey()) {
                pks.add(column);
            } else {
                nonPks.add(column);
                // Example: qualifier "c" in families f1 and f2 maps to null after the second put.
                // It stays null for any further one, since containsKey is still true.
                String qualifier = Bytes.toString(column.getColumnName());
                // a name used in several families finds no column without its family
                byQualifier.put(qualifier, byQualifier.containsKey(qualifier) ? null : column);
            }
            byte[] family = column.getFamilyName();
            // An empty family is stored as null so that it matches the no-family lookups in
            // resolveColumnNoThrow.
            byKey.put(new ColumnKey(family == null || family.length == 0 ? null : family, column.getColumnName()),
                column);
        }
        this.pkColumns = pks;
        this.nonPkColumns = nonPks;
        this.columnsByKey = byKey;
        this.nonPkByQualifier = byQualifier;
        this.indexedSize = allColumns.size();
    }

    private void markAutoMergeJsonColumn() {
        String name = tableAttributes.getAutoMergeJsonColumnName();
        if (name == null) {
            return;
        }
        for (LColumn column : allColumns) {
            // Only non-key JSON columns qualify, matched by bare qualifier or by full name. A bare
            // name marks such a column in every family that has it.
            if (!column.isPrimaryKey() && column.getDataType().getClientType() == DataType.JSON
                && (name.equals(Bytes.toString(column.getColumnName()))
                    || name.equals(column.getColumnKey().getFullNameAsString()))) {
                column.setAutoMergeJsonColumn(true);
            }
        }
    }

    /**
     * The index meta writes its fields into the attributes; for a grid index table the grid meta
     * goes last so that its index state is the one kept.
     */
    private void setupAttributes() throws LindormException {
        if (isGridIndex()) {
            indexMeta.setupAttributes(this);
            gridIndexMeta.setupAttributes(this);
        } else {
            gridIndexMeta.setupAttributes(this);
            indexMeta.setupAttributes(this);
        }
        searchIndexMeta.setupAttributes(this);
    }

    private void initFromAttributes() throws LindormException {
        indexMeta.initFromAttributes(this);
        gridIndexMeta.initFromAttributes(this);
        // needs the columns: each search index resolves its columns against this table
        searchIndexMeta.initFromAttributes(this);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Must run before super.writeTo, so the attributes written there carry the current index,
        // grid and search meta.
        setupAttributes();
        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);
        // The type goes as a one-byte code, which readFrom maps back with TableType.fromCode.
        out.writeByte(type.getCode());
        WritableUtils.writeVInt(out, metaVersion);
        // Every list is prefixed by its size and every optional object by a presence flag.
        // readFrom reads them in the same order.
        WritableUtils.writeVInt(out, allColumns.size());
        for (LColumn column : allColumns) {
            column.writeTo(out);
        }
        WritableUtils.writeVInt(out, families.size());
        for (ColumnFamilyDescriptor family : families) {
            family.writeTo(out);
        }
        tableAttributes.writeTo(out);
        familyAttributes.writeTo(out);
        out.writeBoolean(otherAttributes != null);
        if (otherAttributes != null) {
            otherAttributes.writeTo(out);
        }
        out.writeBoolean(rangeRouter != null);
        if (rangeRouter != null) {
            rangeRouter.writeTo(out);
        }
        WritableUtils.writeVInt(out, indexDescriptors.size());
        for (LSecondaryIndexDescriptor index : indexDescriptors) {
            index.writeTo(out);
        }
        out.writeBoolean(gridIndexDescriptor != null);
        if (gridIndexDescriptor != null) {
            gridIndexDescriptor.writeTo(out);
        }
        WritableUtils.writeString(out, searchIndexConfig);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        namespace = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
        type = TableType.fromCode(in.readByte());
        metaVersion = WritableUtils.readVInt(in);
        int size = WritableUtils.readVInt(in);
        // A new list replaces the old one, so a list handed out earlier by getAllColumns no longer
        // changes this meta.
        allColumns = new ArrayList<LColumn>(size);
        for (int i = 0; i < size; i++) {
            LColumn column = new LColumn();
            column.readFrom(in);
            allColumns.add(column);
        }
        // Forces index() to rebuild, even when the new list has the same size as the old one.
        indexedSize = -1;
        size = WritableUtils.readVInt(in);
        families = new ArrayList<ColumnFamilyDescriptor>(size);
        for (int i = 0; i < size; i++) {
            ColumnFamilyDescriptor family = new ColumnFamilyDescriptor();
            family.readFrom(in);
            families.add(family);
        }
        tableAttributes = new TableAttributes();
        tableAttributes.readFrom(in);
        familyAttributes = new FamilyAttributes();
        familyAttributes.readFrom(in);
        otherAttributes = null;
        if (in.readBoolean()) {
            otherAttributes = new BytesKeyAttributes();
            otherAttributes.readFrom(in);
        }
        rangeRouter = null;
        if (in.readBoolean()) {
            rangeRouter = new RangeRouter();
            rangeRouter.readFrom(in);
        }
        size = WritableUtils.readVInt(in);
        indexDescriptors = new ArrayList<LSecondaryIndexDescriptor>(size);
        for (int i = 0; i < size; i++) {
            LSecondaryIndexDescriptor index = new LSecondaryIndexDescriptor();
            index.readFrom(in);
            indexDescriptors.add(index);
        }
        gridIndexDescriptor = null;
        if (in.readBoolean()) {
            gridIndexDescriptor = new LGanosGridIndexDescriptor();
            gridIndexDescriptor.readFrom(in);
        }
        searchIndexConfig = WritableUtils.readString(in);
        // Fresh meta objects, so no index state from before this read survives. initFromAttributes
        // fills them from the attributes read at the start.
        indexMeta = new IndexMeta();
        searchIndexMeta = new SearchIndexMeta();
        gridIndexMeta = new GanosGridIndexMeta();
        initFromAttributes();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TableMeta[").append(namespace).append(".").append(tableName);
        sb.append(", type: ").append(type);
        sb.append(", metaVersion: ").append(metaVersion);
        sb.append(", columns: ").append(allColumns);
        sb.append(", families: ").append(families);
        sb.append(", TABLE_ATTR: ").append(tableAttributes);
        sb.append(", FAMILY_ATTR: ").append(familyAttributes);
        sb.append(", attributes: ").append(attributesToString());
        sb.append("]");
        return sb.toString();
    }
}
