/*
 * Derives index-table metadata and names from a data table's metadata and an index descriptor.
 * createIndexTableSchema and createGridIndexTableSchema fill an index TableMeta's column list in a
 * fixed order. resolveIndexTableType first validates the descriptor, then sorts it into
 * primary-key-reorder, single-column or multi-column kinds with the private isPrimaryKey and
 * functionUsedNonPkColumns checks. The column-key helpers map a data-table ColumnKey to its
 * index-side family and qualifier, driven by the index's CoveredColumnType,
 * isStoreFamilyInQualifier and isLocalIndex flags. The remaining static helpers build task, job
 * and lock names by dot-joining namespace, table and index names.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV3;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.Literal;
import com.alibaba.lindorm.client.core.meta.CoveredColumnType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.Mutability;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.List;
import java.util.Set;

public class IndexUtils {
    /**
     * Configuration key names, each paired with a DEFAULT_ value: 5 indexes, 3 indexed
     * non-primary-key columns and 5 covered columns.
     */
    public static final String MAX_INDEX_NUM_KEY = "lindorm.max.index.number";

    public static final int DEFAULT_MAX_INDEX_NUM = 5;

    public static final String MAX_NUM_INDEXED_NON_PRIMARY_KEY_COLUMNS =
                                                                               "lindorm.indexed.non.primary.key.columns.max";

    public static final int DEFAULT_MAX_NUM_INDEXED_NON_PRIMARY_KEY_COLUMNS = 3;

    public static final String MAX_NUM_COVERED_COLUMNS     = "lindorm.covered.columns.max";

    public static final int    DEFAULT_MAX_NUM_COVERED_COLUMNS = 5;

    public static final String SINGLE_ZONE_CHECK_KEY = "lindorm.single.zone.check.index";

    public static boolean    DEFAULT_SINGLE_ZONE_CHECK       = true;

    /**
     * Metadata key strings; the *_BYTES variants are converted once, at class load, with
     * Bytes.toBytes.
     */
    public static final String INDEX_NAMES_KEY              = "INDEX_NAMES";

    public static final byte[] INDEX_NAMES_KEY_BYTES        = Bytes.toBytes(INDEX_NAMES_KEY);

    public static final String INDEX_META_KEY               = "INDEX_META";

    public static final String INDEX_ID_KEY                 = "INDEX_ID";

    public static final byte[] INDEX_ID_KEY_BYTES              = Bytes.toBytes(INDEX_ID_KEY);

    public static final String SILENCE_INDEXES_KEY          = "SILENCE_INDEXES";

    public static final byte[] SILENCE_INDEXES_KEY_BYTES        = Bytes.toBytes(SILENCE_INDEXES_KEY);

    public static final String GANOS_GRID_INDEX_NAME_KEY    = "GANOS_GRID_INDEX_NAME_KEY";

    public static final String GANOS_DATA_TABLE_GRID_INDEX_NAME_KEY = "GANOS_DATA_TABLE_GRID_INDEX_NAME_KEY";

    public static final byte[] GANOS_DATA_TABLE_GRID_INDEX_NAME_KEY_BYTES = Bytes.toBytes(GANOS_DATA_TABLE_GRID_INDEX_NAME_KEY);

    public static final String GANOS_GRID_INDEX_META_KEY    = "GANOS_GRID_INDEX_META_KEY";

    public static final String GANOS_GRID_INDEX_PARENT_NAME_KEY = "GANOS_GRID_INDEX_PARENT_NAME_KEY";

    public static final String INDEX_COVERED_COLUMN_TYPE    = "INDEX_COVERED_TYPE";

    public static final String INDEX_STATE_KEY              = "INDEX_STATE";

    public static final String GANOS_GRID_INDEX_STATE_KEY   = "GANOS_GRID_INDEX_STATE_KEY";

    public static final String INDEX_NAME_KEY               = "INDEX_NAME";

    public static final String INDEX_CREATE_CONDITION_KEY   = "INDEX_CREATE_CONDITION";

    public static final String INDEX_STORE_PK_NULLS_KEY     = "INDEX_STORE_PK_NULLS";

    public static final String INDEX_STORE_FAMILY_IN_QUALIFIER   = "INDEX_STORE_FAMILY_IN_QUALIFIER";

    public static final String INDEX_STORE_PK_TS_KEY      = "INDEX_STORE_PK_TS";

    /**
     * createGridIndexTableSchema joins these to name the grid index's primary key as CELLID.<geom
     * qualifier>.<level> and its single value column as ROWKEYSET.
     */
    public static final String GANOS_GRID_INDEX_PK_NAME_PREFIX = "CELLID.";

    public static final String GANOS_GRID_INDEX_ROWKEYSET_NAME = "ROWKEYSET";

    public static final char GANOS_GRID_INDEX_COLUMN_DELIMITER = '.';

    /**
     * Splits at the first COLUMN_NAME_SEPARATOR: the text before it becomes the family, the rest
     * the qualifier. A qualifier without the separator makes indexOf return -1, and substring(0,
     * -1) then throws StringIndexOutOfBoundsException.
     */
    public static ColumnKey getDataColumnKeyForDynamicColumn(String indexQualifier) {
        int splitPoint = indexQualifier.indexOf(SchemaUtils.COLUMN_NAME_SEPARATOR);
        String family = indexQualifier.substring(0, splitPoint);
        String qualifier = indexQualifier.substring(splitPoint + 1);

        return new ColumnKey(family, qualifier);
    }

    public static byte[] getIndexColumnQualifier(ColumnKey dataColumnKey, TableMeta indexMeta) {
        return doGetIndexColumnQualifier(dataColumnKey, indexMeta.isStoreFamilyInQualifier(),
            indexMeta.getCoveredColumnType());
    }

    /**
     * Uses the bare data qualifier only when the family is not stored in the qualifier and the
     * cover type is not DYNAMIC. Otherwise it uses getFullName, so columns from different families
     * stay distinct in the index.
     */
    public static byte[] doGetIndexColumnQualifier(ColumnKey dataColumnKey, boolean storeFamilyInQualifier,
                                                   CoveredColumnType coveredType) {
        byte[] indexQualifier;
        if (!storeFamilyInQualifier && coveredType != CoveredColumnType.DYNAMIC) {
            indexQualifier = dataColumnKey.getQualifier();
        } else {
            indexQualifier = dataColumnKey.getFullName();
        }
        return indexQualifier;
    }

    /**
     * True in exactly the DYNAMIC case, where doGetIndexColumnQualifier also switches to the
     * full-name qualifier.
     */
    public static boolean needQualifierConversion(CoveredColumnType ccType) {
        return ccType == CoveredColumnType.DYNAMIC;
    }

    /**
     * ALL and DYNAMIC count as full cover. SPECIFIC and NONE do not.
     */
    public static boolean isFullCover(CoveredColumnType ccType) {
        return ccType == CoveredColumnType.ALL || ccType == CoveredColumnType.DYNAMIC;
    }

    /**
     * Compute target index column key by data table column key.
     * ONLY for Non PK columns.
     */
    public static ColumnKey getNonPKIndexColumnKey(ColumnKey dataColumnKey, TableMeta indexTableMeta) {
        // A key without a family gets the default family first, so any full-name qualifier built
        // below always includes a family part.
        ColumnKey ck = dataColumnKey;
        if (!ck.hasFamily()) {
            ck = new ColumnKey(SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, dataColumnKey.getQualifier());
        }

        byte[] indexQualifier = getIndexColumnQualifier(ck, indexTableMeta);
        return new ColumnKey(getIndexFamily(indexTableMeta), indexQualifier);
    }

    /**
     * Local indexes keep their columns in the dedicated local-index family, and global indexes use
     * the default family. The same choice is used for index family names throughout this class.
     */
    public static byte[] getIndexFamily(TableMeta indexMeta) {
        if (indexMeta.isLocalIndex()) {
            return SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES;
        } else {
            return SchemaUtils.DEFAULT_FAMILY_NAME_BYTES;
        }
    }

    /**
     * Compute target index column key by data table column key.
     * Here, data table column can be in primary key columns/Covered columns.
     */
    public static ColumnKey getIndexColumnKey(ColumnKey dataColumnKey, TableMeta indexTableMeta) {
        // find whether it is PK in the index table
        LColumn idxLColumn = indexTableMeta.resolveColumnNoThrow(dataColumnKey);
        // A column the index table cannot resolve is treated as non-PK.
        boolean isPK = idxLColumn != null ? idxLColumn.isPrimaryKey() : false;

        CoveredColumnType ccType = indexTableMeta.getCoveredColumnType();
        // Without DYNAMIC cover or family-in-qualifier, the index qualifier is the bare data
        // qualifier. The else branch uses the full name instead.
        if (ccType != CoveredColumnType.DYNAMIC && !indexTableMeta.isStoreFamilyInQualifier()) {
            // generate target index column qualifier
            if (indexTableMeta.isLocalIndex()) {
                // Local index: PK columns get a family-less key, while non-PK columns are placed
                // in the local-index family.
                return isPK ? new ColumnKey(dataColumnKey.getQualifier()) : new ColumnKey(
                    getIndexFamily(indexTableMeta), dataColumnKey.getQualifier());
            } else {
                // Global index: the key has a null family whether or not the column is a PK.
                return new ColumnKey(null,
                    dataColumnKey.getQualifier());
            }
        } else {
            // generate target index column qualifier
            return isPK ? new ColumnKey(dataColumnKey.getFullName()) : new ColumnKey(
                getIndexFamily(indexTableMeta), dataColumnKey.getFullName());
        }
    }

    /**
     * Any column counts as present in a DYNAMIC-covered index, even one the index metadata cannot
     * resolve. Otherwise, only resolvable columns count.
     */
    public static boolean isColumnInIndex(TableMeta indexMeta, ColumnKey columnKey) {
        LColumn column = indexMeta.resolveColumnNoThrow(columnKey);
        if (column != null) {
            return true;
        }

        if (indexMeta.getCoveredColumnType() == CoveredColumnType.DYNAMIC) {
            return true;
        }
        return false;
    }

    /**
     * Checks every function column of the index against the expression. The expression counts if
     * it is a FunctionCall, or a ComparisonExpressionV3 whose left side, or failing that right
     * side, is one. It matches when the column's function name starts with the expression's
     * function name and both argument lists are equal. The method returns on the first match.
     */
    public static boolean isExpressionHitFunColumnIndex(Expression expression, TableMeta indexTable) {
        boolean result = false;
        try {
            for (int pos : indexTable.getFunctionColumnsPos()) {
                LColumn functionColumn = indexTable.getFunctionColumn(pos);
                FunctionCall funColumnFunCall = functionColumn.getColumnFunction();
                String funName = funColumnFunCall.getName();
                FunctionCall functionCall = null;

                // Any other expression shape leaves functionCall null and can never match.
                if (expression instanceof FunctionCall) {
                    functionCall = (FunctionCall) expression;
                } else if (expression instanceof ComparisonExpressionV3) {
                    ComparisonExpressionV3 expressionV3 = (ComparisonExpressionV3) expression;
                    if (expressionV3.getLeft() instanceof FunctionCall) {
                        functionCall = (FunctionCall) expressionV3.getLeft();
                    } else if (expressionV3.getRight() instanceof FunctionCall) {
                        functionCall = (FunctionCall) expressionV3.getRight();
                    }
                }

                if (functionCall != null) {
                    String expFunName = functionCall.getName();
                    List<Expression> expFunArguments = functionCall.getArguments();
                    List<Expression> funColumnArguments = funColumnFunCall.getArguments();

                    // The name check is a prefix test, not equality, so a column function whose
                    // name extends the expression's name also matches when the arguments agree.
                    if (funName != null && expFunName != null && funName.startsWith(expFunName)
                            && funName.contains(expFunName) && expFunArguments.equals(funColumnArguments)) {
                        result = true;
                        return result;
                    }
                }

            }
        } catch (LindormException e) {
            // Metadata lookup failures are rethrown unchecked, so callers see a RuntimeException,
            // not a LindormException.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Resolves without throwing first, then throws a ColumnNotFoundException naming the column and
     * data table, so callers never receive null.
     */
    public static LColumn resolveIndexColumnFromDataTable(ColumnKey dataColumnKey, TableMeta dataTableMeta)
                                                                                                           throws ColumnNotFoundException {
        LColumn colInDataTable = dataTableMeta.resolveColumnNoThrow(dataColumnKey);

        if (colInDataTable == null) {
            throw new ColumnNotFoundException("Column " + dataColumnKey.toString() + " not found in data table "
                                              + dataTableMeta.getTableName() + ", please check your DDL and retry.");
        }

        return colInDataTable;
    }

    /**
     * Null or empty lists give NONE. Otherwise only the first element decides the type.
     */
    public static CoveredColumnType resolveIndexCoveredColumnType(List<ColumnKey> coveredColumnsSchema) {
        CoveredColumnType ccType = CoveredColumnType.NONE;
        if (coveredColumnsSchema != null && coveredColumnsSchema.size() > 0) {
            // Compared by reference against the descriptor's sentinel keys, so an equal but
            // separate ColumnKey is classified as SPECIFIC.
            if (coveredColumnsSchema.get(0) == LindormIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA) {
                ccType = CoveredColumnType.ALL;
            } else if (coveredColumnsSchema.get(0) == LindormIndexDescriptor.COVERED_DYNAMIC_COLUMNS) {
                ccType = CoveredColumnType.DYNAMIC;
            } else {
                ccType = CoveredColumnType.SPECIFIC;
            }
        }
        return ccType;
    }

    /**
     * Appends columns to indexTableMeta's own column list in this order: the indexed columns, then
     * data-table PKs not already indexed, then the default column, then covered columns when the
     * type is SPECIFIC. Example: data PK (a, b) with index (c, a) gives c=0, a=1, b=2. The default
     * column follows without taking a position, and covered columns start at 3. The type and cover
     * type are resolved first, so invalid descriptors throw before any column is added.
     */
    public static void createIndexTableSchema(LindormIndexDescriptor desc, TableMeta dataTableMeta,
                                              TableMeta indexTableMeta) throws LindormException {
        // The list returned by getAllColumns is modified in place, so the index metadata is
        // expected to start with no columns.
        List<LColumn> columnSchema = indexTableMeta.getAllColumns();
        List<LColumn> pksInDataTable = dataTableMeta.getPkColumns();
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();
        List<ColumnKey> coveredColumnsSchema = desc.getCoveredColumns();

        TableType indexTableType = resolveIndexTableType(desc, dataTableMeta);
        indexTableMeta.setType(indexTableType);

        CoveredColumnType ccType = resolveIndexCoveredColumnType(desc.getCoveredColumns());
        indexTableMeta.setCoveredColumnType(ccType);

        // Records the data-table key of each indexed column, so data PKs already placed as indexed
        // columns are not added a second time.
        Set<ColumnKey> indexPKColumnSet = CollectionUtils.newHashSetWithExpectedSize(pksInDataTable.size());
        // Create columns according to the indexed columns definition
        int position = 0;
        for (IndexedColumnSchema ic : indexedColumnsSchema) {
            LColumn meta = LColumn.createIndexColumnMeta(ic, position, dataTableMeta, indexTableMeta);
            // Indexed and appended PK columns follow the descriptor's storePkNulls setting.
            meta.setStoreNull(desc.isStorePkNulls());
            columnSchema.add(meta);
            indexPKColumnSet.add(meta.getDataColumnKey());
            ++position;
        }

        // Create columns according to the pk columns definition in data table
        for (LColumn pk : pksInDataTable) {
            // Remaining data PKs keep their data-table order, so index rows still identify a
            // unique data row.
            if (!indexPKColumnSet.contains(pk.getColumnKey())) {
                LColumn meta = pk.deepCopy(position);
                if (desc.isLocalIndex()) {
                    meta.setFamilyName(SchemaUtils.DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES);
                }
                // Each copied PK is linked back to its data-table key and metadata.
                meta.setDataColumnKey(pk.getColumnKey());
                meta.setDataColumnMeta(pk);
                meta.setStoreNull(desc.isStorePkNulls());
                columnSchema.add(meta);
                ++position;
            }
        }

        // Create default column
        columnSchema.add(SchemaUtils.getDefaultColumnMeta(indexTableMeta));

        // ALL and DYNAMIC cover add no columns here. Only SPECIFIC cover turns each listed key
        // into an index column.
        if (ccType != CoveredColumnType.NONE && ccType == CoveredColumnType.SPECIFIC) {
            for (ColumnKey ck : coveredColumnsSchema) {
                LColumn meta = LColumn.createIndexColumnMeta(ck, dataTableMeta, indexTableMeta, position);
                ++position;
                columnSchema.add(meta);
            }
        }
    }

    /**
     * Builds a fixed two-column schema: a VARBINARY primary key named from the geometry column and
     * level, at position 0, and a ROWKEYSET value column at position 1. Tables with UDT mutability
     * are rejected before any column is added.
     */
    public static void createGridIndexTableSchema(LindormGanosGridIndexDescriptor desc,
                                                  TableMeta dataTableMeta,
                                                  TableMeta indexTableMeta) throws IllegalRequestException {
        List<LColumn> columnSchema = indexTableMeta.getAllColumns();

        ColumnKey geomColumn = desc.getGeomColumn();
        int level = desc.getLevel();

        TableType indexTableType = resolveGridIndexTableType(dataTableMeta);
        indexTableMeta.setType(indexTableType);

        // Create columns according to the indexed columns definition
        // CREATE GANOS_GRID INDEX index1 (ST_GEOMETRY(xx,10) INDEX_ALL = TRUE) ON tb
        //                                                       ||
        //                                                       \/
        // CELLID | ROWKEYSET
        // bytes |  singleKVSet(bytes)

        // primary key of grid index table
        PrimaryKeySchema pkSchema = new PrimaryKeySchema(Bytes.toBytes(GANOS_GRID_INDEX_PK_NAME_PREFIX +
            geomColumn.getQualifierAsString() + GANOS_GRID_INDEX_COLUMN_DELIMITER + level), DataType.VARBINARY);
        // For a geometry qualifier g and level 10, the PK column is named CELLID.g.10.
        LColumn cellIdColumn = new LColumn(pkSchema, 0);
        columnSchema.add(cellIdColumn);

        // not-primary key of grid index table
        ColumnSchema rowKeySetSchema = new ColumnSchema(geomColumn.getFamily(), Bytes.toBytes(GANOS_GRID_INDEX_ROWKEYSET_NAME),
                DataType.SINGLE_KV_SET, DataType.singleKVSet(DataType.VARBINARY));
        // ROWKEYSET sits in the geometry column's family and holds a single-KV set of VARBINARY
        // values.
        LColumn rowKeySetColumn = new LColumn(rowKeySetSchema, 1);
        columnSchema.add(rowKeySetColumn);
    }

    /**
     * Validates first: at least one indexed column, and no collection-typed columns in a table
     * with UDT mutability. Then it picks the kind. PK-reorder means every indexed column is a data
     * PK. Single-column means the first column is non-PK and the rest are PKs. Anything else is
     * multi-column. Example: with data PK id, (id) is PK-reorder, (c, id) is single-column and (c,
     * d) is multi-column.
     */
    public static TableType resolveIndexTableType(LindormIndexDescriptor desc, TableMeta dataTableMeta)
                                                                                                       throws LindormException {
        Mutability mutability = dataTableMeta.getTableAttributes().getMutability();
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();

        // This check must come before the kind checks, because isSingleColumnIndex reads element 0
        // without a size check.
        if (null == indexedColumnsSchema || indexedColumnsSchema.isEmpty()) {
            throw new IllegalRequestException("There must be at least one IndexedColumnSchema, but has none.");
        }

        // UDT-mutable tables with collection-typed columns cannot be indexed
        if (dataTableMeta.containsCollectionType() && Mutability.isUDTMutateSupported(mutability)) {
            throw new IllegalRequestException("Can not support create udt index when data columns have collection type ");
        }

        boolean localIndex = desc.isLocalIndex();
        if (isPkReorderIndex(desc, dataTableMeta)) {
            // MUTABLE_ALL and MUTABLE_UDT always give the UDT variant, and the local-index flag is
            // ignored for them.
            switch (mutability) {
                case MUTABLE_ALL:
                case MUTABLE_UDT:
                    return TableType.PK_REORDER_UDT_INDEX;
                default:
                    return localIndex ? TableType.PK_REORDER_LOCAL_INDEX : TableType.PK_REORDER_INDEX;
            }
        } else if (isSingleColumnIndex(desc, dataTableMeta)) {
            switch (mutability) {
                case MUTABLE_ALL:
                case MUTABLE_UDT:
                    return TableType.SINGLE_COLUMN_UDT_INDEX;
                default:
                    return localIndex ? TableType.SINGLE_COLUMN_LOCAL_INDEX : TableType.SINGLE_COLUMN_INDEX;
            }
        } else {
            switch (mutability) {
                case MUTABLE_ALL:
                case MUTABLE_UDT:
                    return TableType.MULTI_COLUMN_UDT_INDEX;
                default:
                    return localIndex ? TableType.MULTI_COLUMN_LOCAL_INDEX : TableType.MULTI_COLUMN_INDEX;
            }
        }
    }

    /**
     * Grid indexes have one table type. Any mutability for which isUDTMutateSupported is true is
     * rejected.
     */
    public static TableType resolveGridIndexTableType(TableMeta dataTableMeta)
                                                                                                       throws IllegalRequestException {
        Mutability mutability = dataTableMeta.getTableAttributes().getMutability();
        if (Mutability.isUDTMutateSupported(mutability)) {
            throw new IllegalRequestException("Can not support create udt grid index ");
        }

        return TableType.GRID_INDEX;
    }

    /**
     * Stops at the first non-PK indexed column. isPrimaryKey can throw for an unknown column.
     */
    private static boolean isPkReorderIndex(LindormIndexDescriptor desc, TableMeta dataTableMeta)
                                                                                                 throws LindormException {
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();
        for (IndexedColumnSchema ics : indexedColumnsSchema) {
            if (!isPrimaryKey(ics, dataTableMeta)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively counts identifier occurrences that are not data-table PKs. Literals count 0, and
     * any other expression type throws. Repeats are counted again: with PK a and non-PK b, f(a,
     * g(b, 1)) gives 1, but f(b, b) gives 2.
     */
    private static int functionUsedNonPkColumns(TableMeta dataTableMeta,
                                                Expression exp) throws ColumnNotFoundException,
                                                               IllegalRequestException {

        if (exp instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) exp;
            int nonPkSize = 0;
            for (int i = 0; i < call.getArguments().size(); ++i) {
                nonPkSize += functionUsedNonPkColumns(dataTableMeta, call.getArguments().get(i));
            }
            return nonPkSize;
        } else if (exp instanceof Identifier) {
            // resolveColumn may throw ColumnNotFoundException. A null result is counted as non-PK.
            LColumn column = dataTableMeta.resolveColumn(((Identifier) exp).toColumnKey());
            if (column != null && column.isPrimaryKey()) {
                return 0;
            } else {
                return 1;
            }
        } else if (exp instanceof Literal) {
            return 0;
        } else {
            // Only function calls, identifiers and literals are allowed inside a function index
            // column.
            throw new IllegalRequestException("Unsupported function index column: " + exp);
        }
    }

    /**
     * Reached only after isPkReorderIndex is false. A function first column qualifies only if it
     * reads at most one non-PK column: f(b) qualifies, f(b, c) does not.
     */
    private static boolean isSingleColumnIndex(LindormIndexDescriptor desc, TableMeta dataTableMeta)
                                                                                                   throws LindormException {
        List<IndexedColumnSchema> indexedColumnsSchema = desc.getIndexedColumns();
        // first column must not be pk
        if (isPrimaryKey(indexedColumnsSchema.get(0), dataTableMeta)) {
            return false;
        }
        // other column is pk
        for (int i = 1; i < indexedColumnsSchema.size(); ++i) {
            if (!isPrimaryKey(indexedColumnsSchema.get(i), dataTableMeta)) {
                return false;
            }
        }

        // If index is function column, check column counts
        if (indexedColumnsSchema.get(0).isFunctionColumn()) {
            // A first column with one non-PK reference passes, and a count above 1 falls back to
            // multi-column.
            if (functionUsedNonPkColumns(dataTableMeta, indexedColumnsSchema.get(0).getColumnFunction()) > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A column that resolves in the data table uses its own PK flag. A function column counts as
     * PK only when it reads no non-PK columns.
     */
    private static boolean isPrimaryKey(IndexedColumnSchema indexedColumnSchema,
                                        TableMeta dataTableMeta) throws LindormException {
        // Resolution is tried before the function check, so a key that resolves decides the result
        // even for a function column.
        LColumn ret = dataTableMeta.resolveColumnNoThrow(indexedColumnSchema.getColumnKey());
        if (ret != null) {
            return ret.isPrimaryKey();
        }

        // A function column counts as pk only if it uses no non-pk columns
        if (indexedColumnSchema.isFunctionColumn()) {
            if (functionUsedNonPkColumns(dataTableMeta, indexedColumnSchema.getColumnFunction()) == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            // Unknown columns are allowed only when the data table enables dynamic columns, where
            // they are treated as non-PK. Otherwise a ColumnNotFoundException is thrown.
            if (dataTableMeta.getTableAttributes().isDynamicColumnsEnabled()) {
                // cannot get column meta with given column key, but this column is treated as non-PK in dynamic columns table
                return false;
            } else {
                throw new ColumnNotFoundException(indexedColumnSchema.getColumnKey(),
                    dataTableMeta.getNamespace(), dataTableMeta.getTableName());
            }
        }
    }

    /**
     * Example: data table t and index idx give t.idx. The other name builders below reuse this.
     */
    public static String getIndexTableName(String dataTableName, String indexName) {
        return dataTableName + "." + indexName;
    }

    public static String getIndexFullName(String namespace, String dataTable, String indexName) {
        return namespace + "." + getIndexTableName(dataTable, indexName);
    }

    /**
     * For namespace ns: building_index_ns.t.idx.
     */
    public static String getBuildIndexTaskName(String namespace, String dataTableName, String indexName) {
        return "building_index_" + namespace + "." + getIndexTableName(dataTableName, indexName);
    }

    /**
     * For namespace ns: building_index_v2.ns.t.idx.
     */
    public static String getBuildIndexJobName(String namespace, String dataTableName, String indexName) {
        return "building_index_v2." + namespace + "." + getIndexTableName(dataTableName, indexName);
    }

    /**
     * building_index_v2.ns.t is a string prefix of every getBuildIndexJobName result for that
     * table.
     */
    public static String getBuildIndexTableLockName(String namespace, String dataTableName) {
        return "building_index_v2." + namespace + "." + dataTableName;
    }

    /**
     * Example: jobName job and index 3 give job_3.
     */
    public static String getBuildIndexSubJobName(String jobName, int index) {
        return jobName + "_" + index;
    }

    /**
     * Appends a dot and the creation time, so archived runs of the same job get distinct names.
     */
    public static String getBuildIndexArchiveJobName(String jobName, long jobCreateTime) {
        return jobName + '.' + jobCreateTime;
    }

    /**
     * STRING only when every PK column is STRING-typed and neither DESC-sorted nor HASHED. The
     * first PK that fails this test returns HEX. A table with no PK columns gives STRING.
     */
    public static ExternalIndexRowFormatterType getFormatterType(TableMeta tableMeta) {
        List<LColumn> columns = tableMeta.getPkColumns();
        for (LColumn lColumn : columns) {
            if ((DataType.STRING.equals(lColumn.getDataType().getClientType())
                    && (!SortOrder.DESC.equals(lColumn.getSortOrder())
                        && !PrimaryKeyOption.HASHED.equals(lColumn.getPkOption())))) {
                continue;
            }
            return ExternalIndexRowFormatterType.HEX;
        }
        return ExternalIndexRowFormatterType.STRING;
    }


}
