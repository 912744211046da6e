package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.Literal;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.tableservice.AggregateOperation;
import com.alibaba.lindorm.client.core.tableservice.AggregateType;
import com.alibaba.lindorm.client.core.tableservice.LAggregate;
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
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.ConditionFactory.RowExistenceCondition;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The table service's calls on tables with a primary key: upsert (with its INCREASE, APPEND and
 * ACCUMULATE kinds, check conditions, and UPDATE), delete, select (conditions, columns, time range
 * and versions, order, offset and limit, paging by the next start key, aggregates, also over a
 * wide-column table's dynamic columns); the secondary indexes are IndexHandler's.
 * are also put into its meta. Rows live in the table's cells (see {@link TableRows}); every select scans
 * the table in key order and decides the condition on each row, so an index is answered by the
 * same scan and is usable as soon as it is created.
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
                    LDataType.toBytes(column, cv);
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

    /** the new value of a column: the given one, or the old one increased, appended to or accumulated */
    private static Object mutate(LUpsert.MutationType type, LColumn column, Object old, ColumnValue cv)
                                                                                              throws IOException {
        LDataType columnType = column.getDataType();
        Object given = cv.getValueObject() == null ? null
            : columnType.toObject(cv.getValueObject(), LDataTypeFactory.INSTANCE.getTypeInstance(cv.getType()));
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

    /** UPDATE ... SET column = literal WHERE ...: the number of rows the WHERE selects */
    private int update(LUpdate update, TableRows rows) throws IOException {
        RowConditions.check(update.getWhere(), rows);
        Map<LColumn, Literal> sets = new LinkedHashMap<LColumn, Literal>();
        for (Map.Entry<ColumnKey, Expression> e : update.getUpdateValues().entrySet()) {
            LColumn column = rows.nonPkColumn(e.getKey());
            if (!(e.getValue() instanceof Literal)) {
                throw new DoNotRetryIOException("UPDATE to " + e.getValue() + " is not supported by the stand-in");
            }
            Literal literal = (Literal) e.getValue();
            if (literal.getValue() != null) {
                LDataType.toBytes(column, literal.getValue(), literal.getLDataType());
            }
            sets.put(column, literal);
        }
        long now = System.currentTimeMillis();
        int affected = 0;
        for (byte[] key : rows.keysFrom(null)) {
            TableRows.TableRow row = rows.read(key);
            if (!RowConditions.matches(update.getWhere(), row, rows)) {
                continue;
            }
            for (Map.Entry<LColumn, Literal> e : sets.entrySet()) {
                rows.put(key, e.getKey(), now, e.getValue().getValue(), e.getValue().getLDataType());
            }
            affected++;
        }
        return affected;
    }

    /**
     * DELETE of the rows the WHERE selects: whole rows, or the given columns; every version, those up
     * to the given timestamp (ALL) or the one at it (SINGLE).
     */
    public LMutationResult delete(LDelete delete) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(delete.getNamespace(), delete.getTableName());
            TableRows rows = new TableRows(table);
            RowConditions.check(delete.getWhere(), rows);
            if (delete.getColumnRanges() != null && !delete.getColumnRanges().isEmpty()) {
                throw new DoNotRetryIOException("DELETE of column ranges is not supported by the stand-in");
            }
            List<LColumn> columns = null;
            if (delete.getColumnsToDelete() != null && !delete.getColumnsToDelete().isEmpty()) {
                columns = new ArrayList<LColumn>();
                for (ColumnKey key : delete.getColumnsToDelete()) {
                    columns.add(rows.nonPkColumn(key));
                }
            }
            boolean single = delete.getType() == LDelete.DeleteType.SINGLE;
            int affected = 0;
            for (byte[] key : rows.keysFrom(null)) {
                TableRows.TableRow row = rows.read(key);
                if (RowConditions.matches(delete.getWhere(), row, rows)
                    && rows.delete(key, columns, delete.getTimestamp(), single)) {
                    affected++;
                }
            }
            return table.withMeta(delete, new LMutationResult(affected));
        }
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
            if (select.isExplain() || select.isExplainAnalyze() || select.getSearchQuery() != null
                || select.getVectorQuery() != null) {
                throw new DoNotRetryIOException("EXPLAIN, search and vector queries are not supported by the stand-in");
            }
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
            if (aggregate != null) {
                page.add(aggregate(LAggregate.operationsFromBytes(aggregate), matching(select, rows), rows));
            } else if (select.getOrderByColumns() != null && !select.getOrderByColumns().isEmpty()) {
                List<TableRows.TableRow> all = matching(select, rows);
                Collections.sort(all, order(select.getOrderByColumns(), rows));
                int from = Math.min(in.getOffset(), all.size());
                int to = in.getLimit() < 0 ? all.size() : Math.min(all.size(), from + in.getLimit());
                for (TableRows.TableRow row : all.subList(from, to)) {
                    page.add(row.toRow(selected, select.getMaxVersions()));
                }
            } else {
                int offset = in.getOffset();
                int limit = in.getLimit();
                int batch = select.hasBatchReturnCount() ? select.getBatchReturnCount() : DEFAULT_PAGE_ROWS;
                byte[] next = null;
                for (byte[] key : rows.keysFrom(in.getNextStartPrimaryKey())) {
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
                    page.add(row.toRow(selected, select.getMaxVersions()));
                }
                out.setNextStartPrimaryKey(next);
                if (next != null) {
                    out.setLimit(limit < 0 ? limit : limit - page.size());
                }
            }
            return table.withMeta(select, new LQueryResults.PartialResult(page, out));
        }
    }

    /** every row of the table in key order that the select's WHERE selects, in its time range */
    private static List<TableRows.TableRow> matching(LSelect select, TableRows rows) throws IOException {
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
                    Object x = a.value(columns.get(i));
                    Object y = b.value(columns.get(i));
                    int cmp;
                    if (x == null || y == null) {
                        cmp = x == y ? 0 : x == null ? -1 : 1;
                    } else {
                        try {
                            cmp = RowConditions.compareValues(x, y);
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    if (cmp != 0) {
                        return orders.get(i).isAscending() ? cmp : -cmp;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * The one row of an aggregate: each result under its alias. COUNT is a LONG; SUM and AVG are
     * of the interpreter type when one is given, else SUM is a LONG, DOUBLE or DECIMAL after the
     * column and AVG a DOUBLE; a VARBINARY column is read as numbers of the interpreter type. MIN
     * and MAX keep the column's type. Null columns are skipped.
     */
    private static Row aggregate(List<AggregateOperation> operations, List<TableRows.TableRow> matched, TableRows rows)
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
