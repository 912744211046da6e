package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.Literal;
import com.alibaba.lindorm.client.core.expression.SortItem;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.plan.LParallelQueryPlan;
import com.alibaba.lindorm.client.core.plan.LSingleQueryPlan;
import com.alibaba.lindorm.client.core.tableservice.AggregateOperation;
import com.alibaba.lindorm.client.core.tableservice.AggregateType;
import com.alibaba.lindorm.client.core.tableservice.LParallelSelect;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.tableservice.LSelect;
import com.alibaba.lindorm.client.core.tableservice.LSelectV2;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The table service's expression selects (selectV2, its validation, and the parallel select's
 * compileSelect and singleScan) over the rows TableHandler keeps (see {@link TableRows}). A select
 * lists expressions: columns (renamed by an alias), literals, and the aggregates COUNT, SUM, AVG,
 * MIN and MAX, computed as TableHandler's aggregate select does. With an aggregate, GROUP BY or
 * DISTINCT the rows that the WHERE selects are grouped (DISTINCT groups by its columns and, with no
 * select list, answers them) and each group gives one row; a plain select gives one row per table
 * row. ORDER BY sorts by selected expressions or, in a plain select, by any column, nulls first
 * when ascending. A plain select without ORDER BY pages in key order from the context's next start
 * key like TableHandler.select; any other answers in one page. A parallel select is planned as one
 * part per region of the table (the whole key range today); a part pages the same way within its
 * key range. A select that groups or sorts gets no plan, so the client runs it as one selectV2.
 */
public class QueryHandler {
    private static final String[] AGGREGATES = { "count", "sum", "avg", "min", "max" };

    private final Store store;

    QueryHandler(Store store) {
        this.store = store;
    }

    /** One page of an expression select. */
    public LQueryResults.PartialResult selectV2(LSelectV2 select) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(select.getNamespace(), select.getTableName());
            Query query = new Query(select, new TableRows(table));
            LQueryResults.PartialResult result = query.isPlain() && query.order.isEmpty()
                ? query.page(select.getContext(), null)
                : query.whole(select.getContext());
            return table.withMeta(select, result);
        }
    }

    /** Checks the select against the table's meta and answers it as it came. */
    public LSelectV2 validateLSelectV2(LSelectV2 select) throws IOException {
        synchronized (store) {
            new Query(select, new TableRows(store.enabledTable(select.getNamespace(), select.getTableName())));
            return select;
        }
    }

    /**
     * The plan of a parallel select: one part per region of the table, each over its key range;
     * null for a select that groups or sorts, which the client then runs as one selectV2.
     */
    public LParallelQueryPlan compileSelect(LParallelSelect select) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(select.getNamespace(), select.getTableName());
            Query query = new Query(select, new TableRows(table));
            if (!query.isPlain() || !query.order.isEmpty()) {
                return null;
            }
            List<LSingleQueryPlan> parts = new ArrayList<LSingleQueryPlan>();
            for (Interval range : regions(table)) {
                parts.add(new LSingleQueryPlan(range, null, new HashSet<LColumn>(), null, table.name(), false));
            }
            return new LParallelQueryPlan(parts, parts.size(), select);
        }
    }

    /** One page of a part of a parallel select, from the context's next start key within the part's range. */
    public LQueryResults.PartialResult singleScan(LParallelSelect select, LSingleQueryPlan plan,
                                                  LQueryResults.SelectContext context) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(select.getNamespace(), select.getTableName());
            if (plan.isIndexQuery() || plan.isQueryBackQuery() || plan.getInterval() == null) {
                throw new DoNotRetryIOException("Index and query-back plans are not supported by the stand-in");
            }
            Query query = new Query(select, new TableRows(table));
            if (!query.isPlain() || !query.order.isEmpty()) {
                throw new IllegalRequestException("A select that groups or sorts can't be scanned in parts: " + select);
            }
            return table.withMeta(select, query.page(context, plan.getInterval()));
        }
    }

    /** the key ranges of the table's regions: the stand-in keeps one region per table */
    private static List<Interval> regions(StoredTable table) {
        return Collections.singletonList(Interval.EVERYTHING_RANGE);
    }

    private static boolean isAggregate(Expression e) {
        if (!(e instanceof FunctionCall)) {
            return false;
        }
        for (String name : AGGREGATES) {
            if (name.equalsIgnoreCase(((FunctionCall) e).getName())) {
                return true;
            }
        }
        return false;
    }

    /** One selected expression: a column, a literal or an aggregate, with the name it is answered under. */
    private static final class Item {
        final Expression expression;
        final ColumnKey name;
        final LColumn column;
        final Literal literal;
        final AggregateOperation aggregate;

        Item(Expression expression, ColumnKey name, LColumn column, Literal literal, AggregateOperation aggregate) {
            this.expression = expression;
            this.name = name;
            this.column = column;
            this.literal = literal;
            this.aggregate = aggregate;
        }
    }

    /** One answer row, with the table row (of a group, its first) it came from and its values */
    private static final class Result {
        final TableRows.TableRow source;
        final List<TableRows.TableRow> group;
        Row row;

        Result(TableRows.TableRow source, List<TableRows.TableRow> group) {
            this.source = source;
            this.group = group;
        }
    }

    /** a select resolved against the table: its items, grouping columns and sort keys */
    private static final class Query {
        final LSelect select;
        final TableRows rows;
        final List<Item> items = new ArrayList<Item>();
        /** the grouping columns: GROUP BY's, or DISTINCT's; null for a select that doesn't group */
        List<LColumn> groupBy;
        final List<SortItem> order = new ArrayList<SortItem>();

        Query(LSelect select, TableRows rows) throws IOException {
            this.select = select;
            this.rows = rows;
            if (select.isExplain() || select.isExplainAnalyze() || select.getSearchQuery() != null
                || select.getVectorQuery() != null) {
                throw new DoNotRetryIOException("EXPLAIN, search and vector queries are not supported by the stand-in");
            }
            RowConditions.check(select.getWhere(), rows);
            LSelectV2 v2 = select instanceof LSelectV2 ? (LSelectV2) select : null;
            List<Expression> expressions = new ArrayList<Expression>();
            if (v2 != null && v2.getSelectColumns() != null) {
                expressions.addAll(v2.getSelectColumns());
            }
            if (expressions.isEmpty() && select.getColumns() != null) {
                for (ColumnKey key : select.getColumns()) {
                    expressions.add(new Identifier(key));
                }
            }
            List<Expression> groupBy = v2 == null || v2.getGroupBy() == null ? Collections.<Expression>emptyList()
                : v2.getGroupBy();
            List<Expression> distinct = v2 == null || v2.getDistinct() == null ? Collections.<Expression>emptyList()
                : v2.getDistinct();
            if (!groupBy.isEmpty() && !distinct.isEmpty()) {
                throw new IllegalRequestException("GROUP BY and DISTINCT can't be used together");
            }
            List<Expression> grouping = groupBy.isEmpty() ? distinct : groupBy;
            if (!grouping.isEmpty()) {
                this.groupBy = new ArrayList<LColumn>();
                for (Expression e : grouping) {
                    if (!(e instanceof Identifier)) {
                        throw new IllegalRequestException((groupBy.isEmpty() ? "DISTINCT" : "GROUP BY")
                                                          + " takes columns, not " + e);
                    }
                    this.groupBy.add(rows.column(((Identifier) e).toColumnKey()));
                }
                if (expressions.isEmpty()) {
                    expressions.addAll(grouping);
                }
            }
            for (Expression e : expressions) {
                items.add(item(e));
            }
            for (Item item : items) {
                if (item.aggregate != null && this.groupBy == null) {
                    this.groupBy = new ArrayList<LColumn>();
                }
            }
            if (this.groupBy != null) {
                for (Item item : items) {
                    if (item.column != null && !this.groupBy.contains(item.column)) {
                        throw new IllegalRequestException("Column " + item.expression
                                                          + " must be grouped or in an aggregate");
                    }
                }
            }
            if (v2 != null && v2.getOrderBy() != null) {
                order.addAll(v2.getOrderBy());
            }
            if (select.getOrderByColumns() != null) {
                for (OrderedColumnKey key : select.getOrderByColumns()) {
                    order.add(new SortItem(new Identifier(key.getFullNameAsString()), key.isAscending()));
                }
            }
            for (SortItem s : order) {
                sortKey(s.getSortKey());
            }
        }

        boolean isPlain() {
            return groupBy == null;
        }

        private Item item(Expression e) throws IOException {
            String alias = e.getAlias();
            if (e instanceof Identifier) {
                LColumn column = rows.column(((Identifier) e).toColumnKey());
                ColumnKey name = alias != null ? new ColumnKey(alias)
                    : new ColumnKey(column.getFamilyName(), column.getColumnName());
                return new Item(e, name, column, null, null);
            }
            if (e instanceof Literal) {
                return new Item(e, new ColumnKey(alias != null ? alias : String.valueOf(((Literal) e).getValue())),
                    null, (Literal) e, null);
            }
            if (!(e instanceof FunctionCall)) {
                throw new DoNotRetryIOException("Select expression " + e + " (" + e.getClass().getSimpleName()
                                                + ") is not supported by the stand-in");
            }
            FunctionCall call = (FunctionCall) e;
            if (!isAggregate(call)) {
                throw new DoNotRetryIOException("Function " + call.getName() + " is not supported by the stand-in");
            }
            AggregateType type = AggregateType.valueOf(call.getName().toUpperCase(Locale.ROOT));
            List<Expression> args = call.getArguments();
            ColumnKey column = null;
            if (args.size() == 1 && args.get(0) instanceof Identifier) {
                column = ((Identifier) args.get(0)).toColumnKey();
            } else if (!(args.isEmpty() && type == AggregateType.COUNT)) {
                throw new IllegalRequestException(call.getName() + " takes one column, not " + args);
            }
            String name = alias != null ? alias : AggregateOperation.getDefaultAliasedName(type.toString(), column);
            AggregateOperation op = new AggregateOperation(type, column, name);
            // resolves the column and checks the aggregate fits its type
            TableHandler.aggregate(Collections.singletonList(op), Collections.<TableRows.TableRow>emptyList(), rows);
            return new Item(e, new ColumnKey(name), null, null, op);
        }

        /** the selected item a sort key names, by alias, column or the same aggregate; -1 when none */
        private int selected(Expression key) throws IOException {
            if (key instanceof Identifier) {
                String name = ((Identifier) key).getValue();
                for (int i = 0; i < items.size(); i++) {
                    if (name.equals(items.get(i).expression.getAlias())) {
                        return i;
                    }
                }
                LColumn column;
                try {
                    column = rows.column(((Identifier) key).toColumnKey());
                } catch (ColumnNotFoundException e) {
                    return -1;
                }
                for (int i = 0; i < items.size(); i++) {
                    if (column.equals(items.get(i).column)) {
                        return i;
                    }
                }
            } else if (key instanceof FunctionCall) {
                FunctionCall call = (FunctionCall) key;
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    if (item.aggregate != null && call.getName().equalsIgnoreCase(((FunctionCall) item.expression).getName())
                        && call.getArguments().equals(((FunctionCall) item.expression).getArguments())) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * resolves a sort key: the index of a selected item, or in a plain select any column; null
         * for a literal
         */
        private Object sortKey(Expression key) throws IOException {
            if (key instanceof Literal) {
                return null;
            }
            int i = selected(key);
            if (i >= 0) {
                return i;
            }
            if (isPlain() && key instanceof Identifier) {
                return rows.column(((Identifier) key).toColumnKey());
            }
            throw new IllegalRequestException("ORDER BY " + key + " must name a selected column or aggregate");
        }

        /** the answer row of a result */
        private Row row(Result r) throws IOException {
            if (items.isEmpty()) {
                return r.source.toRow(null, select.getMaxVersions());
            }
            Row row = new Row();
            for (Item item : items) {
                if (item.literal != null) {
                    row.add(new ColumnValue(item.name, item.literal.getValue(),
                        item.literal.getLDataType().getClientType(), Long.MAX_VALUE));
                } else if (item.aggregate != null) {
                    row.add(TableHandler.aggregate(Collections.singletonList(item.aggregate), r.group, rows)
                        .getColumnValues().get(0));
                } else if (isPlain()) {
                    for (ColumnValue cv : r.source.toRow(Collections.singletonList(item.column), select.getMaxVersions())
                        .getColumnValues()) {
                        row.add(new ColumnValue(item.name, cv.getValueObject(), cv.getType(), cv.getTimestamp()));
                    }
                } else {
                    Object value = r.source == null ? null : r.source.value(item.column);
                    row.add(new ColumnValue(item.name, value, item.column.getDataType().getClientType(), Long.MAX_VALUE));
                }
            }
            return row;
        }

        private TableRows.TableRow read(byte[] key) throws IOException {
            TableRows.TableRow row = rows.read(key, select.getMinTimestamp(), select.getMaxTimestamp());
            return RowConditions.matches(select.getWhere(), row, rows) ? row : null;
        }

        /**
         * One page of a plain select in key order from the context's next start key (the start of
         * the range when none), up to the end of the range; skips the context's offset and stops at
         * its limit or at the batch count. The returned context holds the key to go on from (null
         * when done) and the limit left.
         */
        LQueryResults.PartialResult page(LQueryResults.SelectContext in, Interval range) throws IOException {
            int offset = in.getOffset();
            int limit = in.getLimit();
            int batch = select.hasBatchReturnCount() ? select.getBatchReturnCount() : TableHandler.DEFAULT_PAGE_ROWS;
            byte[] start = in.getNextStartPrimaryKey();
            if (start == null && range != null && !range.isLowerUnbound()) {
                start = range.getLower();
            }
            LinkedList<Row> page = new LinkedList<Row>();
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
                TableRows.TableRow row = read(key);
                if (row == null) {
                    continue;
                }
                if (offset > 0) {
                    offset--;
                    continue;
                }
                page.add(row(new Result(row, null)));
            }
            LQueryResults.SelectContext out = new LQueryResults.SelectContext();
            out.setNextStartPrimaryKey(next);
            if (next != null) {
                out.setLimit(limit < 0 ? limit : limit - page.size());
            }
            return new LQueryResults.PartialResult(page, out);
        }

        /** the whole answer in one page: grouped, sorted, then cut by the context's offset and limit */
        LQueryResults.PartialResult whole(LQueryResults.SelectContext in) throws IOException {
            List<Result> results = new ArrayList<Result>();
            if (isPlain()) {
                for (byte[] key : rows.keysFrom(null)) {
                    TableRows.TableRow row = read(key);
                    if (row != null) {
                        results.add(new Result(row, null));
                    }
                }
            } else {
                Map<List<Object>, List<TableRows.TableRow>> groups = new LinkedHashMap<List<Object>, List<TableRows.TableRow>>();
                if (groupBy.isEmpty()) {
                    groups.put(Collections.emptyList(), new ArrayList<TableRows.TableRow>());
                }
                for (byte[] key : rows.keysFrom(null)) {
                    TableRows.TableRow row = read(key);
                    if (row == null) {
                        continue;
                    }
                    List<Object> values = new ArrayList<Object>();
                    for (LColumn column : groupBy) {
                        Object v = row.value(column);
                        values.add(v instanceof byte[] ? ByteBuffer.wrap((byte[]) v) : v);
                    }
                    List<TableRows.TableRow> group = groups.get(values);
                    if (group == null) {
                        group = new ArrayList<TableRows.TableRow>();
                        groups.put(values, group);
                    }
                    group.add(row);
                }
                for (List<TableRows.TableRow> group : groups.values()) {
                    results.add(new Result(group.isEmpty() ? null : group.get(0), group));
                }
            }
            for (Result r : results) {
                r.row = row(r);
            }
            if (!order.isEmpty()) {
                sort(results);
            }
            int from = Math.min(in.getOffset(), results.size());
            int to = in.getLimit() < 0 ? results.size() : Math.min(results.size(), from + in.getLimit());
            LinkedList<Row> page = new LinkedList<Row>();
            for (Result r : results.subList(from, to)) {
                page.add(r.row);
            }
            return new LQueryResults.PartialResult(page, new LQueryResults.SelectContext());
        }

        private void sort(List<Result> results) throws IOException {
            final List<Object> keys = new ArrayList<Object>();
            for (SortItem s : order) {
                keys.add(sortKey(s.getSortKey()));
            }
            Collections.sort(results, new Comparator<Result>() {
                @Override
                public int compare(Result a, Result b) {
                    for (int i = 0; i < keys.size(); i++) {
                        Object x = value(a, keys.get(i));
                        Object y = value(b, keys.get(i));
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
                            return order.get(i).isAscending() ? cmp : -cmp;
                        }
                    }
                    return 0;
                }
            });
        }

        /** the value a sort key takes in a result: of the selected item, or of the column in the source row */
        private Object value(Result r, Object key) {
            if (key instanceof LColumn) {
                return r.source == null ? null : r.source.value((LColumn) key);
            }
            if (key instanceof Integer) {
                Item item = items.get((Integer) key);
                if (item.column != null && r.source != null) {
                    return r.source.value(item.column);
                }
                ColumnValue cv = r.row.getColumnValue(item.name);
                return cv == null ? null : cv.getValueObject();
            }
            return null;
        }
    }
}
