package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.Literal;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.search.SearchQuery;
import com.alibaba.lindorm.client.core.search.VectorQuery;
import com.alibaba.lindorm.client.core.tableservice.AggregateOperation;
import com.alibaba.lindorm.client.core.tableservice.AggregateType;
import com.alibaba.lindorm.client.core.tableservice.LAggregate;
import com.alibaba.lindorm.client.core.tableservice.LColumnRange;
import com.alibaba.lindorm.client.core.tableservice.LDelete;
import com.alibaba.lindorm.client.core.tableservice.LMutationResult;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LUpdate;
import com.alibaba.lindorm.client.core.tableservice.LUpsert;
import com.alibaba.lindorm.client.core.types.LAccDouble;
import com.alibaba.lindorm.client.core.types.LAccLong;
import com.alibaba.lindorm.client.core.types.LBlob;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LDecimal;
import com.alibaba.lindorm.client.core.types.LDouble;
import com.alibaba.lindorm.client.core.types.LLong;
import com.alibaba.lindorm.client.core.types.LNumericType;
import com.alibaba.lindorm.client.core.types.LRealNumberType;
import com.alibaba.lindorm.client.core.types.LString;
import com.alibaba.lindorm.client.core.types.LVarbinary;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.SearchQueryConstants;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.ConditionFactory.RowExistenceCondition;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.BytesRef;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The table service's calls on tables with a primary key: upsert (with its INCREASE, APPEND and
 * ACCUMULATE kinds, check conditions, and UPDATE with computed values), delete (also of column
 * ranges), select (conditions, columns, time range and versions, order, offset and limit, paging by
 * the next start key, aggregates, search queries answered by an in-memory Lucene index of the
 * rows, vector queries, EXPLAIN and EXPLAIN ANALYZE, also over a wide-column table's dynamic
 * columns); the secondary indexes are IndexHandler's, which also puts them into the table's meta.
 * Rows live in the table's cells (see {@link TableRows}); every select scans the table in key order
 * and decides the condition on each row, so an index is answered by the same scan and is usable as
 * soon as it is created.
 */
public class TableHandler {
    /** rows a select returns per call when the client sets no batch count */
    static final int DEFAULT_PAGE_ROWS = 1000;

    private final Store store;

    TableHandler(Store store) {
        this.store = store;
    }

    // ----- writes -----

    /**
     * UPSERT of rows; the MUTATION_TYPE attribute turns it into INCREASE, APPEND or ACCUMULATE, and
     * an LUpdate sets columns on the rows its WHERE selects. A row whose check condition fails is
     * left alone and not counted. Every row is checked before any is written.
     */
    public LMutationResult upsert(LUpsert upsert) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(upsert.getNamespace(), upsert.getTableName());
            TableRows rows = new TableRows(table);
            if (upsert instanceof LUpdate) {
                return table.withMeta(upsert, new LMutationResult(update((LUpdate) upsert, rows)));
            }
            LUpsert.MutationType type = upsert.getRequestedMutationType();
            RowConditions.check(upsert.getWhere(), rows);
            List<byte[]> keys = new ArrayList<byte[]>();
            List<Map<LColumn, ColumnValue>> values = new ArrayList<Map<LColumn, ColumnValue>>();
            for (Row row : upsert.getRows()) {
                keys.add(rows.rowKey(row));
                Map<LColumn, ColumnValue> nonPk = new LinkedHashMap<LColumn, ColumnValue>();
                for (ColumnValue cv : row.getColumnValues()) {
                    LColumn column = rows.column(cv.getColumnKey());
                    if (column.isPrimaryKey()) {
                        continue;
                    }
                    // the value must convert to the column's type (a wrong type fails here)
                    LDataType.toBytes(column, cv.getValueObject(), actualType(cv));
                    checkMutable(type, column);
                    nonPk.put(column, cv);
                }
                values.add(nonPk);
            }
            long now = System.currentTimeMillis();
            int affected = 0;
            for (int i = 0; i < keys.size(); i++) {
                byte[] key = keys.get(i);
                if (!checkHolds(upsert, rows, key)) {
                    continue;
                }
                TableRows.TableRow current = rows.read(key);
                boolean written = false;
                for (Map.Entry<LColumn, ColumnValue> e : values.get(i).entrySet()) {
                    LColumn column = e.getKey();
                    ColumnValue cv = e.getValue();
                    long ts = cv.getTimestamp() == Long.MAX_VALUE ? now : cv.getTimestamp();
                    Object old = current == null ? null : current.value(column);
                    Object value = mutate(type, column, old, cv);
                    rows.put(key, column, ts, value, column.getDataType());
                    written = true;
                }
                if (!written) {
                    // a row of key columns only
                    table.putCell(key, SchemaUtils.DEFAULT_FAMILY_NAME_BYTES, TableRows.MARKER_QUALIFIER, now,
                        new byte[0]);
                }
                affected++;
            }
            return table.withMeta(upsert, new LMutationResult(affected));
        }
    }

    /** the check condition of a conditional upsert on one row */
    private static boolean checkHolds(LUpsert upsert, TableRows rows, byte[] key) throws IOException {
        RowExistenceCondition existence = upsert.getRowExistenceCondition();
        if (existence == null) {
            return true;
        }
        TableRows.TableRow row = rows.read(key);
        if (existence == RowExistenceCondition.EXPECT_EXIST && row == null
            || existence == RowExistenceCondition.EXPECT_NOT_EXIST && row != null) {
            return false;
        }
        if (upsert.getWhere() == null) {
            return true;
        }
        return row != null && RowConditions.matches(upsert.getWhere(), row, rows);
    }

    private static void checkMutable(LUpsert.MutationType type, LColumn column) throws IOException {
        LDataType t = column.getDataType();
        boolean ok;
        switch (type) {
            case INCREASE:
                ok = t instanceof LNumericType && !(t instanceof LAccLong) && !(t instanceof LAccDouble);
                break;
            case APPEND:
                ok = t instanceof LString || (t instanceof LVarbinary && !(t instanceof LBlob));
                break;
            case ACCUMULATE:
                ok = t instanceof LAccLong || t instanceof LAccDouble;
                break;
            default:
                ok = true;
        }
        if (!ok) {
            throw new IllegalDataException(type + " is not supported on column " + column.getColumnKey() + " of type "
                                           + t.getClientType());
        }
    }

    /** the type a value was given in: a collection's own type (with its element types), else its data type */
    private static LDataType actualType(ColumnValue cv) {
        return cv.getlCollectionType() != null ? cv.getlCollectionType()
            : LDataTypeFactory.INSTANCE.getTypeInstance(cv.getType());
    }

    /** the new value of a column: the given one, or the old one increased, appended to or accumulated */
    private static Object mutate(LUpsert.MutationType type, LColumn column, Object old, ColumnValue cv)
                                                                                              throws IOException {
        LDataType columnType = column.getDataType();
        Object given = cv.getValueObject() == null ? null
            : columnType.toObject(cv.getValueObject(), actualType(cv));
        if (type == LUpsert.MutationType.UPSERT || old == null) {
            return given;
        }
        if (given == null) {
            return old;
        }
        if (type == LUpsert.MutationType.APPEND) {
            if (old instanceof byte[]) {
                return Bytes.add((byte[]) old, (byte[]) given);
            }
            return String.valueOf(old) + given;
        }
        return add(columnType, (Number) old, (Number) given);
    }

    private static Object add(LDataType type, Number a, Number b) throws IllegalDataException {
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal sum = new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
            return type.toObject(sum, LDecimal.INSTANCE);
        }
        if (type instanceof LRealNumberType) {
            return type.toObject(a.doubleValue() + b.doubleValue(), LDouble.INSTANCE);
        }
        return type.toObject(Math.addExact(a.longValue(), b.longValue()), LLong.INSTANCE);
    }

    /**
     * UPDATE ... SET column = expression WHERE ...: each expression (a literal, a column, or a
     * function of them such as col + 1, see RowConditions#evaluate) is computed on the row as it was
     * before the update; the number of rows the WHERE selects
     */
    private int update(LUpdate update, TableRows rows) throws IOException {
        RowConditions.check(update.getWhere(), rows);
        Map<LColumn, Expression> sets = new LinkedHashMap<LColumn, Expression>();
        for (Map.Entry<ColumnKey, Expression> e : update.getUpdateValues().entrySet()) {
            LColumn column = rows.nonPkColumn(e.getKey());
            Expression value = e.getValue();
            if (value instanceof Literal) {
                Literal literal = (Literal) value;
                if (literal.getValue() != null) {
                    LDataType.toBytes(column, literal.getValue(), literal.getLDataType());
                }
            } else {
                RowConditions.checkValue(value, rows);
            }
            sets.put(column, value);
        }
        long now = System.currentTimeMillis();
        int affected = 0;
        for (byte[] key : rows.keysFrom(null)) {
            TableRows.TableRow row = rows.read(key);
            if (!RowConditions.matches(update.getWhere(), row, rows)) {
                continue;
            }
            Map<LColumn, Object> values = new LinkedHashMap<LColumn, Object>();
            for (Map.Entry<LColumn, Expression> e : sets.entrySet()) {
                values.put(e.getKey(), RowConditions.evaluate(e.getValue(), row, rows));
            }
            for (Map.Entry<LColumn, Object> e : values.entrySet()) {
                Expression set = sets.get(e.getKey());
                LDataType type = set instanceof Literal ? ((Literal) set).getLDataType() : typeOf(e.getKey(), e.getValue());
                rows.put(key, e.getKey(), now, e.getValue(), type);
            }
            affected++;
        }
        return affected;
    }

    /** the type of a computed value, after its class; the column's own type when it has none */
    private static LDataType typeOf(LColumn column, Object value) {
        LDataType type = value == null ? null : LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(value.getClass());
        return type == null ? column.getDataType() : type;
    }

    /**
     * DELETE of the rows the WHERE selects: whole rows, or the given columns and the columns whose
     * qualifiers fall in the given column ranges (of a declared column or a dynamic one); every
     * version, those up to the given timestamp (ALL) or the one at it (SINGLE).
     */
    public LMutationResult delete(LDelete delete) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(delete.getNamespace(), delete.getTableName());
            TableRows rows = new TableRows(table);
            RowConditions.check(delete.getWhere(), rows);
            List<LColumnRange> ranges = delete.getColumnRanges() == null ? Collections.<LColumnRange>emptyList()
                : delete.getColumnRanges();
            List<LColumn> columns = ranges.isEmpty() ? null : new ArrayList<LColumn>();
            if (delete.getColumnsToDelete() != null && !delete.getColumnsToDelete().isEmpty()) {
                columns = columns == null ? new ArrayList<LColumn>() : columns;
                for (ColumnKey key : delete.getColumnsToDelete()) {
                    columns.add(rows.nonPkColumn(key));
                }
            }
            boolean single = delete.getType() == LDelete.DeleteType.SINGLE;
            int affected = 0;
            for (byte[] key : rows.keysFrom(null)) {
                TableRows.TableRow row = rows.read(key);
                if (!RowConditions.matches(delete.getWhere(), row, rows)) {
                    continue;
                }
                List<LColumn> targets = columns;
                if (!ranges.isEmpty()) {
                    targets = new ArrayList<LColumn>(columns);
                    targets.addAll(columnsInRanges(key, ranges, rows));
                }
                if (rows.delete(key, targets, delete.getTimestamp(), single)) {
                    affected++;
                }
            }
            return table.withMeta(delete, new LMutationResult(affected));
        }
    }

    /**
     * The non-key columns of a row whose qualifiers fall in one of the ranges. A range covers one
     * family: its bounds' family, the default family when they name none; a missing bound leaves it
     * open on that side. The row's own marker cell is not a column.
     */
    private static List<LColumn> columnsInRanges(byte[] key, List<LColumnRange> ranges, TableRows rows) {
        List<LColumn> result = new ArrayList<LColumn>();
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> families = rows.table.rows.get(key);
        for (LColumnRange range : ranges) {
            ColumnKey bound = range.getStart() != null ? range.getStart() : range.getEnd();
            byte[] family = bound.hasFamily() ? bound.getFamily() : SchemaUtils.DEFAULT_FAMILY_NAME_BYTES;
            NavigableMap<byte[], NavigableMap<Long, byte[]>> qualifiers = families == null ? null : families.get(family);
            if (qualifiers == null) {
                continue;
            }
            for (byte[] qualifier : qualifiers.keySet()) {
                if (!inRange(qualifier, range)
                    || Bytes.equals(family, SchemaUtils.DEFAULT_FAMILY_NAME_BYTES)
                       && Bytes.equals(qualifier, TableRows.MARKER_QUALIFIER)) {
                    continue;
                }
                LColumn column = rows.cellColumn(family, qualifier);
                if (column != null && !column.isPrimaryKey() && !result.contains(column)) {
                    result.add(column);
                }
            }
        }
        return result;
    }

    private static boolean inRange(byte[] qualifier, LColumnRange range) {
        if (range.getStart() != null) {
            int cmp = Bytes.compareTo(qualifier, range.getStart().getQualifier());
            if (range.getStartInclusive() ? cmp < 0 : cmp <= 0) {
                return false;
            }
        }
        if (range.getEnd() != null) {
            int cmp = Bytes.compareTo(qualifier, range.getEnd().getQualifier());
            if (range.getEndInclusive() ? cmp > 0 : cmp >= 0) {
                return false;
            }
        }
        return true;
    }

    // ----- reads -----

    /**
     * One page of a select. Without ORDER BY the rows come in key order from the context's next
     * start key, skipping the context's offset and stopping at its limit or at the batch count; the
     * returned context holds the key to go on from (null when done) and the limit left. With ORDER
     * BY, or for an aggregate, the whole answer is one page.
     */
    public LQueryResults.PartialResult select(LSelect select) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(select.getNamespace(), select.getTableName());
            TableRows rows = new TableRows(table);
            RowConditions.check(select.getWhere(), rows);
            List<LColumn> selected = null;
            if (select.getColumns() != null && !select.getColumns().isEmpty()) {
                selected = new ArrayList<LColumn>();
                RowConditions.resolveAll(select.getColumns(), selected, rows);
            }
            LQueryResults.SelectContext in = select.getContext();
            LQueryResults.SelectContext out = new LQueryResults.SelectContext();
            LinkedList<Row> page = new LinkedList<Row>();

            byte[] aggregate = select.getAttribute(LAggregate.AGGREGATE_ATTR);
            if (select.isExplain()) {
                for (String step : plan(select, rows, selected)) {
                    page.add(new Row().add(new ColumnValue(PLAN_COLUMN, step, DataType.STRING, Long.MAX_VALUE)));
                }
            } else if (aggregate != null) {
                page.add(aggregate(LAggregate.operationsFromBytes(aggregate), matching(select, rows), rows));
            } else if (select.getSearchQuery() != null) {
                for (TableRows.TableRow row : search(select.getSearchQuery(), matching(select, rows), rows, in)) {
                    page.add(row.toRow(selected, select.getMaxVersions()));
                }
            } else if (select.getVectorQuery() != null) {
                for (Map.Entry<TableRows.TableRow, Double> e
                    : nearest(select.getVectorQuery(), matching(select, rows), rows, in).entrySet()) {
                    Row r = e.getKey().toRow(selected, select.getMaxVersions());
                    r.add(new ColumnValue(new ColumnKey(VECTOR_SCORE), e.getValue(), DataType.DOUBLE, Long.MAX_VALUE));
                    page.add(r);
                }
            } else if (select.getOrderByColumns() != null && !select.getOrderByColumns().isEmpty()) {
                List<TableRows.TableRow> all = matching(select, rows);
                Collections.sort(all, order(select.getOrderByColumns(), rows));
                int from = Math.min(in.getOffset(), all.size());
                int to = in.getLimit() < 0 ? all.size() : Math.min(all.size(), from + in.getLimit());
                for (TableRows.TableRow row : all.subList(from, to)) {
                    page.add(row.toRow(selected, select.getMaxVersions()));
                }
            } else {
                List<TableRows.TableRow> found = new ArrayList<TableRows.TableRow>();
                out = pageByKey(select, in, null, rows, found);
                for (TableRows.TableRow row : found) {
                    page.add(row.toRow(selected, select.getMaxVersions()));
                }
            }
            LQueryResults.PartialResult result = new LQueryResults.PartialResult(page, out);
            if (select.isExplainAnalyze() && in.getNextStartPrimaryKey() == null) {
                for (String step : plan(select, rows, selected)) {
                    result.addExplainQueryProcess(step);
                }
            }
            return table.withMeta(select, result);
        }
    }

    /**
     * One page of a select in key order from the context's next start key (the start of the range
     * when none; a null range is the whole table) up to the end of the range: the rows the WHERE
     * selects in the time range, past the context's offset, up to its limit or the batch count, put
     * into page. The context returned holds the key to go on from (null when done) and the limit left.
     */
    static LQueryResults.SelectContext pageByKey(LSelect select, LQueryResults.SelectContext in, Interval range,
                                                 TableRows rows, List<TableRows.TableRow> page) throws IOException {
        int offset = in.getOffset();
        int limit = in.getLimit();
        int batch = select.hasBatchReturnCount() ? select.getBatchReturnCount() : DEFAULT_PAGE_ROWS;
        byte[] start = in.getNextStartPrimaryKey();
        if (start == null && range != null && !range.isLowerUnbound()) {
            start = range.getLower();
        }
        byte[] next = null;
        for (byte[] key : rows.keysFrom(start)) {
            if (range != null && !range.contains(key)) {
                if (!range.isUpperUnbound() && Bytes.compareTo(key, range.getUpper()) >= 0) {
                    break;
                }
                continue;
            }
            if (limit >= 0 && page.size() >= limit) {
                break;
            }
            if (page.size() >= batch) {
                next = key;
                break;
            }
            TableRows.TableRow row = rows.read(key, select.getMinTimestamp(), select.getMaxTimestamp());
            if (!RowConditions.matches(select.getWhere(), row, rows)) {
                continue;
            }
            if (offset > 0) {
                offset--;
                continue;
            }
            page.add(row);
        }
        LQueryResults.SelectContext out = new LQueryResults.SelectContext();
        out.setNextStartPrimaryKey(next);
        if (next != null) {
            out.setLimit(limit < 0 ? limit : limit - page.size());
        }
        return out;
    }

    /**
     * EXPLAIN: the steps the stand-in takes for the select, one row each under the column PLAN, in
     * order: the scan of the whole table in key order (from the page's start key), the condition
     * decided on each row, the time range and versions, an aggregate, a search or vector query,
     * the order, offset and limit, the columns answered, and the secondary indexes whose first
     * column the condition names (answered by the same scan).
     */
    static List<String> plan(LSelect select, TableRows rows, List<LColumn> selected) throws IOException {
        StringBuilder columns = new StringBuilder();
        if (selected == null) {
            columns.append("*");
        } else {
            for (LColumn column : selected) {
                columns.append(columns.length() == 0 ? "" : ", ").append(column.getColumnKey().getFullNameAsString());
            }
        }
        return plan(select, rows, Collections.<String>emptyList(), columns.toString());
    }

    /**
     * EXPLAIN as above, with the given steps after the order (before the offset) and the given text
     * of the columns answered
     */
    static List<String> plan(LSelect select, TableRows rows, List<String> ordered, String columns) throws IOException {
        List<String> steps = new ArrayList<String>();
        LQueryResults.SelectContext in = select.getContext();
        StringBuilder keys = new StringBuilder();
        for (LColumn pk : rows.pkColumns) {
            keys.append(keys.length() == 0 ? "" : ", ").append(Bytes.toString(pk.getColumnName()));
        }
        steps.add("FULL SCAN OF " + rows.table.fullName() + " IN PRIMARY KEY ORDER (" + keys + ")"
                  + (in != null && in.getNextStartPrimaryKey() != null
                      ? " FROM KEY " + Bytes.toStringBinary(in.getNextStartPrimaryKey()) : ""));
        if (select.getWhere() != null) {
            steps.add("FILTER EACH ROW BY " + select.getWhere());
        }
        if (select.getMinTimestamp() != 0L || select.getMaxTimestamp() != Long.MAX_VALUE) {
            steps.add("TIME RANGE [" + select.getMinTimestamp() + ", " + select.getMaxTimestamp() + ")");
        }
        if (select.getMaxVersions() != 1) {
            steps.add("VERSIONS " + select.getMaxVersions());
        }
        byte[] aggregate = select.getAttribute(LAggregate.AGGREGATE_ATTR);
        if (aggregate != null) {
            steps.add("AGGREGATE " + LAggregate.operationsFromBytes(aggregate));
        }
        if (select.getSearchQuery() != null) {
            steps.add("SEARCH AN IN-MEMORY LUCENE INDEX OF THE ROWS WITH " + select.getSearchQuery());
        }
        if (select.getVectorQuery() != null) {
            steps.add("NEAREST " + select.getVectorQuery().getTopK() + " ROWS BY L2 DISTANCE OF "
                      + select.getVectorQuery().getColumn() + " TO "
                      + Arrays.toString(select.getVectorQuery().getVector()));
        }
        if (select.getOrderByColumns() != null && !select.getOrderByColumns().isEmpty()) {
            StringBuilder order = new StringBuilder();
            for (OrderedColumnKey key : select.getOrderByColumns()) {
                order.append(order.length() == 0 ? "" : ", ").append(key.getFullNameAsString())
                    .append(key.isAscending() ? " ASC" : " DESC");
            }
            steps.add("SORT BY " + order);
        }
        steps.addAll(ordered);
        int offset = in == null ? select.getOffset() : in.getOffset();
        int limit = in == null ? select.getLimit() : in.getLimit();
        if (offset > 0) {
            steps.add("OFFSET " + offset);
        }
        if (limit >= 0) {
            steps.add("LIMIT " + limit);
        }
        steps.add("COLUMNS " + columns);
        List<ColumnKey> named = new ArrayList<ColumnKey>();
        RowConditions.columnsOf(select.getWhere(), named);
        List<LColumn> conditionColumns = new ArrayList<LColumn>();
        RowConditions.resolveAll(named, conditionColumns, rows);
        List<LindormIndexDescriptor> indexes = TableMeta.buildLindormTableDescriptor(rows.meta).getIndexes();
        for (LindormIndexDescriptor index : indexes == null ? Collections.<LindormIndexDescriptor>emptyList() : indexes) {
            List<IndexedColumnSchema> indexed = index.getIndexedColumns();
            if (indexed == null || indexed.isEmpty() || !conditionColumns.contains(rows.column(indexed.get(0).getColumnKey()))) {
                continue;
            }
            StringBuilder on = new StringBuilder();
            for (IndexedColumnSchema column : indexed) {
                on.append(on.length() == 0 ? "" : ", ").append(column.getColumnKey().getFullNameAsString());
            }
            steps.add("INDEX " + index.getIndexName() + " (" + on + ") MATCHES THE CONDITION, ANSWERED BY THE SAME SCAN");
        }
        return steps;
    }

    /**
     * A search query (SearchQuery's q, fq, sort, start, rows and df) over the given rows: they are put
     * into an in-memory Lucene index, one document per row with a field per column holding its newest
     * value (numbers as points with doc values, text analysed and sortable) and the row key stored,
     * plus a field of all the row's text that df defaults to. q (all rows when missing) and each fq
     * are parsed with Lucene's classic QueryParser (AND between terms; ranges and terms on a number
     * column become point queries); sort is "field asc|desc, ..." (or score), by relevance when
     * missing, rows staying in key order on ties. start and rows, else the context's offset and
     * limit, cut the answer.
     */
    static List<TableRows.TableRow> search(SearchQuery query, List<TableRows.TableRow> matched, TableRows rows,
                                           LQueryResults.SelectContext in) throws IOException {
        Map<String, SearchField> fields = new HashMap<String, SearchField>();
        Map<byte[], TableRows.TableRow> byKey = new TreeMap<byte[], TableRows.TableRow>(Bytes.BYTES_COMPARATOR);
        Analyzer analyzer = new StandardAnalyzer();
        ByteBuffersDirectory directory = new ByteBuffersDirectory();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(analyzer))) {
            for (TableRows.TableRow row : matched) {
                byKey.put(row.key, row);
                Document doc = new Document();
                doc.add(new StoredField(KEY_FIELD, row.key));
                StringBuilder all = new StringBuilder();
                for (int i = 0; i < rows.pkColumns.size(); i++) {
                    addField(doc, all, fields, Bytes.toString(rows.pkColumns.get(i).getColumnName()), row.pkValues.get(i));
                }
                for (Map.Entry<LColumn, List<TableRows.Version>> e : row.columns.entrySet()) {
                    if (!e.getValue().isEmpty()) {
                        addField(doc, all, fields, Bytes.toString(e.getKey().getColumnName()), e.getValue().get(0).value);
                    }
                }
                doc.add(new TextField(ALL_FIELD, all.toString(), Field.Store.NO));
                writer.addDocument(doc);
            }
        }
        try (DirectoryReader reader = DirectoryReader.open(directory)) {
            String df = first(query, SearchQueryConstants.DF);
            QueryParser parser = new RowQueryParser(df == null ? ALL_FIELD : df, analyzer, fields);
            parser.setDefaultOperator(QueryParser.Operator.AND);
            String q = first(query, SearchQueryConstants.Q);
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(parse(parser, q == null || q.trim().isEmpty() ? "*:*" : q), BooleanClause.Occur.MUST);
            List<String> filters = query.get(SearchQueryConstants.FQ);
            for (String fq : filters == null ? Collections.<String>emptyList() : filters) {
                builder.add(parse(parser, fq), BooleanClause.Occur.FILTER);
            }
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs top = searcher.search(builder.build(), Math.max(1, reader.maxDoc()), sort(query, fields));
            String start = first(query, "start");
            String count = first(query, "rows");
            int from = start == null ? in.getOffset() : number(start);
            int limit = count == null ? in.getLimit() : number(count);
            List<TableRows.TableRow> result = new ArrayList<TableRows.TableRow>();
            for (int i = from; i < top.scoreDocs.length && (limit < 0 || result.size() < limit); i++) {
                BytesRef key = searcher.doc(top.scoreDocs[i].doc).getBinaryValue(KEY_FIELD);
                result.add(byKey.get(Arrays.copyOfRange(key.bytes, key.offset, key.offset + key.length)));
            }
            return result;
        }
    }

    private static final String KEY_FIELD = "_key_";
    private static final String ALL_FIELD = "_text_";
    /** the pseudo-column a vector query answers each row's distance under */
    static final String VECTOR_SCORE = "_vector_score_";
    static final ColumnKey PLAN_COLUMN = new ColumnKey("PLAN");

    /** how a column is indexed for a search: as whole numbers, real numbers or text */
    private enum SearchField {
        WHOLE, REAL, TEXT
    }

    private static void addField(Document doc, StringBuilder all, Map<String, SearchField> fields, String name,
                                 Object value) {
        if (value == null || value instanceof byte[] || name.equals(KEY_FIELD) || name.equals(ALL_FIELD)) {
            return;
        }
        SearchField kind = value instanceof Long || value instanceof Integer || value instanceof Short
                           || value instanceof Byte || value instanceof java.util.Date ? SearchField.WHOLE
            : value instanceof Number ? SearchField.REAL : SearchField.TEXT;
        SearchField known = fields.get(name);
        if (known == null) {
            fields.put(name, kind);
        } else if (known != kind) {
            return;
        }
        switch (kind) {
            case WHOLE:
                long whole = value instanceof java.util.Date ? ((java.util.Date) value).getTime() : ((Number) value).longValue();
                doc.add(new LongPoint(name, whole));
                doc.add(new NumericDocValuesField(name, whole));
                break;
            case REAL:
                double real = ((Number) value).doubleValue();
                doc.add(new DoublePoint(name, real));
                doc.add(new DoubleDocValuesField(name, real));
                break;
            default:
                String text = String.valueOf(value);
                doc.add(new TextField(name, text, Field.Store.NO));
                BytesRef bytes = new BytesRef(text);
                if (bytes.length <= IndexWriter.MAX_TERM_LENGTH) {
                    doc.add(new SortedDocValuesField(name, bytes));
                }
        }
        all.append(value).append(' ');
    }

    /** Lucene's classic parser, with a term or range on a number column made a point query */
    private static final class RowQueryParser extends QueryParser {
        private final Map<String, SearchField> fields;

        RowQueryParser(String defaultField, Analyzer analyzer, Map<String, SearchField> fields) {
            super(defaultField, analyzer);
            this.fields = fields;
        }

        @Override
        protected Query getFieldQuery(String field, String text, boolean quoted) throws ParseException {
            SearchField kind = fields.get(field);
            try {
                if (kind == SearchField.WHOLE) {
                    return LongPoint.newExactQuery(field, Long.parseLong(text.trim()));
                }
                if (kind == SearchField.REAL) {
                    return DoublePoint.newExactQuery(field, Double.parseDouble(text.trim()));
                }
            } catch (NumberFormatException e) {
                throw new ParseException("Field " + field + " holds numbers, not " + text);
            }
            return super.getFieldQuery(field, text, quoted);
        }

        @Override
        protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive,
                                      boolean endInclusive) throws ParseException {
            SearchField kind = fields.get(field);
            boolean open1 = part1 == null || part1.equals("*");
            boolean open2 = part2 == null || part2.equals("*");
            try {
                if (kind == SearchField.WHOLE) {
                    long lower = open1 ? Long.MIN_VALUE : Long.parseLong(part1.trim());
                    long upper = open2 ? Long.MAX_VALUE : Long.parseLong(part2.trim());
                    if (!open1 && !startInclusive) {
                        lower = lower == Long.MAX_VALUE ? lower : lower + 1;
                    }
                    if (!open2 && !endInclusive) {
                        upper = upper == Long.MIN_VALUE ? upper : upper - 1;
                    }
                    return LongPoint.newRangeQuery(field, lower, upper);
                }
                if (kind == SearchField.REAL) {
                    double lower = open1 ? Double.NEGATIVE_INFINITY : Double.parseDouble(part1.trim());
                    double upper = open2 ? Double.POSITIVE_INFINITY : Double.parseDouble(part2.trim());
                    lower = !open1 && !startInclusive ? Math.nextUp(lower) : lower;
                    upper = !open2 && !endInclusive ? Math.nextDown(upper) : upper;
                    return DoublePoint.newRangeQuery(field, lower, upper);
                }
            } catch (NumberFormatException e) {
                throw new ParseException("Field " + field + " holds numbers, not " + part1 + " TO " + part2);
            }
            return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
        }
    }

    private static Query parse(QueryParser parser, String text) throws IOException {
        try {
            return parser.parse(text);
        } catch (ParseException e) {
            throw new IllegalRequestException("Search query " + text + " can't be parsed: " + e.getMessage());
        }
    }

    /** the sort parameters, each "field [asc|desc], ..." (score for relevance); ties in key order */
    private static Sort sort(SearchQuery query, Map<String, SearchField> fields) throws IOException {
        List<SortField> sorts = new ArrayList<SortField>();
        List<String> specs = query.get(SearchQueryConstants.SORT);
        for (String spec : specs == null ? Collections.<String>emptyList() : specs) {
            for (String clause : spec.split(",")) {
                String[] parts = clause.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
                if (parts.length > 2 || parts.length == 2 && !desc && !parts[1].equalsIgnoreCase("asc")) {
                    throw new IllegalRequestException("Sort " + clause + " is not \"field asc|desc\"");
                }
                if (parts[0].equals("score")) {
                    sorts.add(new SortField(null, SortField.Type.SCORE, !desc));
                    continue;
                }
                SearchField kind = fields.get(parts[0]);
                SortField sort;
                if (kind == SearchField.WHOLE) {
                    sort = new SortField(parts[0], SortField.Type.LONG, desc);
                    sort.setMissingValue(Long.MIN_VALUE);
                } else if (kind == SearchField.REAL) {
                    sort = new SortField(parts[0], SortField.Type.DOUBLE, desc);
                    sort.setMissingValue(Double.NEGATIVE_INFINITY);
                } else if (kind == SearchField.TEXT) {
                    sort = new SortField(parts[0], SortField.Type.STRING, desc);
                    sort.setMissingValue(SortField.STRING_FIRST);
                } else {
                    throw new IllegalRequestException("Can't sort by " + parts[0] + ": no row has a sortable value there");
                }
                sorts.add(sort);
            }
        }
        if (sorts.isEmpty()) {
            sorts.add(SortField.FIELD_SCORE);
        }
        sorts.add(SortField.FIELD_DOC);
        return new Sort(sorts.toArray(new SortField[0]));
    }

    private static String first(SearchQuery query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int number(String value) throws IllegalRequestException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalRequestException("Not a number: " + value);
        }
    }

    /**
     * A vector query: the topK rows nearest to the vector on the named column, nearest first (rows in
     * key order on ties), by Euclidean (L2) distance, the query naming no other metric; then the
     * context's offset and limit. A vector is a text "[1.0, 2.5, ...]", floats packed in bytes, or a
     * list of numbers; rows without one are left out. Each row comes with its distance, which a select
     * answers as the DOUBLE _vector_score_.
     */
    static Map<TableRows.TableRow, Double> nearest(VectorQuery query, List<TableRows.TableRow> matched,
                                                   TableRows rows, LQueryResults.SelectContext in) throws IOException {
        LColumn column = rows.column(new Identifier(query.getColumn()).toColumnKey());
        float[] target = query.getVector();
        final Map<TableRows.TableRow, Double> distances = new HashMap<TableRows.TableRow, Double>();
        List<TableRows.TableRow> candidates = new ArrayList<TableRows.TableRow>();
        for (TableRows.TableRow row : matched) {
            Object value = row.value(column);
            if (value == null) {
                continue;
            }
            float[] vector = vector(value, column);
            if (vector.length != target.length) {
                throw new IllegalDataException("Vector of " + column.getColumnKey() + " in row "
                                               + Bytes.toStringBinary(row.key) + " has " + vector.length
                                               + " dimensions, the query " + target.length);
            }
            double sum = 0;
            for (int i = 0; i < vector.length; i++) {
                double d = (double) vector[i] - target[i];
                sum += d * d;
            }
            distances.put(row, Math.sqrt(sum));
            candidates.add(row);
        }
        Collections.sort(candidates, new Comparator<TableRows.TableRow>() {
            @Override
            public int compare(TableRows.TableRow a, TableRows.TableRow b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        if (query.getTopK() > 0 && candidates.size() > query.getTopK()) {
            candidates = candidates.subList(0, query.getTopK());
        }
        int from = Math.min(in.getOffset(), candidates.size());
        int to = in.getLimit() < 0 ? candidates.size() : Math.min(candidates.size(), from + in.getLimit());
        Map<TableRows.TableRow, Double> result = new LinkedHashMap<TableRows.TableRow, Double>();
        for (TableRows.TableRow row : candidates.subList(from, to)) {
            result.put(row, distances.get(row));
        }
        return result;
    }

    /** a stored vector as floats */
    private static float[] vector(Object value, LColumn column) throws IOException {
        try {
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                if (bytes.length % Bytes.SIZEOF_FLOAT != 0) {
                    throw new IllegalArgumentException(bytes.length + " bytes are no floats");
                }
                float[] vector = new float[bytes.length / Bytes.SIZEOF_FLOAT];
                for (int i = 0; i < vector.length; i++) {
                    vector[i] = Bytes.toFloat(bytes, i * Bytes.SIZEOF_FLOAT);
                }
                return vector;
            }
            if (value instanceof Collection) {
                float[] vector = new float[((Collection<?>) value).size()];
                int i = 0;
                for (Object element : (Collection<?>) value) {
                    vector[i++] = ((Number) element).floatValue();
                }
                return vector;
            }
            String text = String.valueOf(value).trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.substring(1, text.length() - 1).trim();
            }
            if (text.isEmpty()) {
                return new float[0];
            }
            String[] parts = text.split(",");
            float[] vector = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                vector[i] = Float.parseFloat(parts[i].trim());
            }
            return vector;
        } catch (RuntimeException e) {
            throw new IllegalDataException("Value of " + column.getColumnKey() + " is not a vector: " + e.getMessage());
        }
    }

    /** every row of the table in key order that the select's WHERE selects, in its time range */
    static List<TableRows.TableRow> matching(LSelect select, TableRows rows) throws IOException {
        List<TableRows.TableRow> result = new ArrayList<TableRows.TableRow>();
        for (byte[] key : rows.keysFrom(null)) {
            TableRows.TableRow row = rows.read(key, select.getMinTimestamp(), select.getMaxTimestamp());
            if (RowConditions.matches(select.getWhere(), row, rows)) {
                result.add(row);
            }
        }
        return result;
    }

    /** ORDER BY: by each column in turn, nulls first when ascending; rows stay in key order on ties */
    private static Comparator<TableRows.TableRow> order(List<OrderedColumnKey> keys, TableRows rows) throws IOException {
        final List<LColumn> columns = new ArrayList<LColumn>();
        RowConditions.resolveAll(new ArrayList<ColumnKey>(keys), columns, rows);
        final List<OrderedColumnKey> orders = keys;
        return new Comparator<TableRows.TableRow>() {
            @Override
            public int compare(TableRows.TableRow a, TableRows.TableRow b) {
                for (int i = 0; i < columns.size(); i++) {
                    int cmp = compareForOrder(a.value(columns.get(i)), b.value(columns.get(i)),
                        orders.get(i).isAscending());
                    if (cmp != 0) {
                        return cmp;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * two values of one sort key: nulls first, then by value (numbers of different classes by
     * value); reversed when descending
     */
    static int compareForOrder(Object x, Object y, boolean ascending) {
        int cmp;
        if (x == null || y == null) {
            cmp = x == y ? 0 : x == null ? -1 : 1;
        } else {
            try {
                cmp = RowConditions.compareMixed(x, y);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return ascending ? cmp : -cmp;
    }

    /**
     * The one row of an aggregate: each result under its alias. COUNT is a LONG; SUM and AVG are
     * of the interpreter type when one is given, else SUM is a LONG, DOUBLE or DECIMAL after the
     * column and AVG a DOUBLE; a VARBINARY column is read as numbers of the interpreter type. MIN
     * and MAX keep the column's type. Null columns are skipped.
     */
    static Row aggregate(List<AggregateOperation> operations, List<TableRows.TableRow> matched, TableRows rows)
                                                                                                    throws IOException {
        Row result = new Row();
        for (AggregateOperation op : operations) {
            LColumn column = op.getColumn() == null ? null : rows.column(op.getColumn());
            ColumnKey alias = new ColumnKey(Bytes.toBytes(op.getAliasedName()));
            long count = 0;
            Object value = null;
            for (TableRows.TableRow row : matched) {
                Object v = column == null ? Boolean.TRUE : row.value(column);
                if (v == null) {
                    continue;
                }
                count++;
                switch (op.getType()) {
                    case COUNT:
                        break;
                    case SUM:
                    case AVG:
                        v = interpreted(column, op, v);
                        value = value == null ? sumStart(column, op) : value;
                        value = add(sumType(column, op), (Number) value, (Number) v);
                        break;
                    case MIN:
                    case MAX:
                        if (value == null) {
                            value = v;
                        } else {
                            int cmp = RowConditions.compareValues(v, value);
                            if (op.getType() == AggregateType.MIN ? cmp < 0
                                : cmp > 0) {
                                value = v;
                            }
                        }
                        break;
                    default:
                        throw new DoNotRetryIOException("Aggregate " + op.getType() + " is not supported by the stand-in");
                }
            }
            DataType type;
            switch (op.getType()) {
                case COUNT:
                    value = count;
                    type = DataType.LONG;
                    break;
                case SUM:
                case AVG:
                    LDataType sumType = sumType(column, op);
                    if (op.getType() == AggregateType.AVG && value != null) {
                        value = ((Number) value).doubleValue() / count;
                        sumType = LDouble.INSTANCE;
                    }
                    type = sumType.getClientType();
                    if (op.getInterpreterDatatype() != null && value != null) {
                        LDataType target = LDataTypeFactory.INSTANCE.getTypeInstance(op.getInterpreterDatatype());
                        value = target.toObject(value, sumType);
                        type = op.getInterpreterDatatype();
                    }
                    break;
                default:
                    if (column == null) {
                        throw new IllegalRequestException(op.getType() + " needs a column");
                    }
                    type = column.getDataType().getClientType();
            }
            result.add(new ColumnValue(alias, value, type, Long.MAX_VALUE));
        }
        return result;
    }

    /**
     * whether the values of a column are bytes that the operation's interpreter type reads: a
     * VARBINARY column (such as a wide-column table's dynamic column) holding numbers as HBase
     * writes them (a long or double in 8 bytes, a decimal as its scale and unscaled bytes)
     */
    private static boolean interpretsBytes(LColumn column, AggregateOperation op) {
        return column != null && column.getDataType().getClientType() == DataType.VARBINARY
               && op.getInterpreterDatatype() != null;
    }

    /** a value of the column as a number of the interpreter type, when it holds bytes */
    private static Object interpreted(LColumn column, AggregateOperation op, Object v) throws IOException {
        if (!interpretsBytes(column, op)) {
            return v;
        }
        byte[] bytes = (byte[]) v;
        try {
            switch (op.getInterpreterDatatype()) {
                case LONG:
                    return Bytes.toLong(bytes);
                case DOUBLE:
                    return Bytes.toDouble(bytes);
                case DECIMAL:
                    return Bytes.toBigDecimal(bytes, 0, bytes.length);
                default:
                    throw new IllegalRequestException("Interpreter type " + op.getInterpreterDatatype()
                                                      + " is not supported by the stand-in");
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalDataException("Value " + Bytes.toStringBinary(bytes) + " of " + column
                                           + " is not a " + op.getInterpreterDatatype() + ": " + e.getMessage());
        }
    }

    /** the type a SUM over the column is kept in; the interpreter type for a column of bytes */
    private static LDataType sumType(LColumn column, AggregateOperation op) throws IOException {
        if (interpretsBytes(column, op)) {
            return LDataTypeFactory.INSTANCE.getTypeInstance(op.getInterpreterDatatype());
        }
        return sumType(column);
    }

    private static Object sumStart(LColumn column, AggregateOperation op) throws IOException {
        if (interpretsBytes(column, op)) {
            LDataType t = sumType(column, op);
            return t instanceof LDecimal ? (Object) BigDecimal.ZERO : t instanceof LRealNumberType ? (Object) 0.0d : (Object) 0L;
        }
        return sumStart(column);
    }

    /** the type a SUM over the column is kept in */
    private static LDataType sumType(LColumn column) throws IOException {
        if (column == null || !(column.getDataType() instanceof LNumericType)) {
            throw new IllegalRequestException("SUM and AVG need a numeric column");
        }
        if (column.getDataType() instanceof LDecimal || column.getDataType().getClientType() == DataType.DECIMAL) {
            return LDecimal.INSTANCE;
        }
        return column.getDataType() instanceof LRealNumberType ? LDouble.INSTANCE : LLong.INSTANCE;
    }

    private static Object sumStart(LColumn column) throws IOException {
        LDataType t = sumType(column);
        return t == LDecimal.INSTANCE ? (Object) BigDecimal.ZERO : t == LDouble.INSTANCE ? (Object) 0.0d : (Object) 0L;
    }
}
