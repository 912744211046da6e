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
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The table service's expression selects (selectV2, its validation, and the parallel select's
 * compileSelect and singleScan) over the rows TableHandler keeps (see {@link TableRows}). A select
 * lists expressions: columns (renamed by an alias), literals, the aggregates COUNT, SUM, AVG, MIN
 * and MAX, computed as TableHandler's aggregate select does, other functions (json_extract and its
 * typed forms) and conditions, computed on each row by RowConditions#evaluate (a condition as a
 * boolean) and named by their alias or their text. With an aggregate, GROUP BY or DISTINCT the rows
 * that the WHERE selects are grouped by the values of the grouping expressions (columns, functions,
 * conditions, or the alias of a selected function; DISTINCT groups by its expressions and, with no
 * select list, answers them) and each group gives one row; a plain select gives one row per table
 * row. ORDER BY sorts by selected expressions, by grouping expressions or, in a plain select, by
 * any column, function or condition, nulls first when ascending. A search query (Lucene, as
 * TableHandler answers it) or a vector query gives the rows it finds, in its order, to the same
 * grouping, sorting and selecting; a plain vector select also answers each row's distance as
 * _vector_score_, which the select list may name. EXPLAIN answers TableHandler's plan with the
 * grouping, the order and the selected expressions; EXPLAIN ANALYZE runs the select and carries
 * the same plan. A plain select without ORDER BY, search or vector query pages in key order from
 * the context's next start key like TableHandler.select; any other answers in one page. A parallel
 * select is planned as one part per region of the table; a part pages the same way within its key
 * range. A select that groups, sorts, searches or explains gets no plan, so the client runs it as
 * one selectV2.
 */
public class QueryHandler {
    private static final String[] AGGREGATES = { "count", "sum", "avg", "min", "max" };

    private final Store store;

    QueryHandler(Store store) {
        this.store = store;
    }

    /** One page of an expression select, or its plan for EXPLAIN. */
    public LQueryResults.PartialResult selectV2(LSelectV2 select) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(select.getNamespace(), select.getTableName());
            Query query = new Query(select, new TableRows(table));
            LQueryResults.PartialResult result;
            if (select.isExplain()) {
                LinkedList<Row> page = new LinkedList<Row>();
                for (String step : query.plan()) {
                    page.add(new Row().add(new ColumnValue(TableHandler.PLAN_COLUMN, step, DataType.STRING,
                        Long.MAX_VALUE)));
                }
                result = new LQueryResults.PartialResult(page, new LQueryResults.SelectContext());
            } else {
                result = query.pagesByKey() ? query.page(select.getContext(), null) : query.whole(select.getContext());
                if (select.isExplainAnalyze() && select.getContext().getNextStartPrimaryKey() == null) {
                    for (String step : query.plan()) {
                        result.addExplainQueryProcess(step);
                    }
                }
            }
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
     * null for a select that groups, sorts, searches or explains, which the client then runs as
     * one selectV2.
     */
    public LParallelQueryPlan compileSelect(LParallelSelect select) throws IOException {
        synchronized (store) {
            StoredTable table = store.enabledTable(select.getNamespace(), select.getTableName());
            Query query = new Query(select, new TableRows(table));
            if (!query.pagesByKey() || select.isExplain() || select.isExplainAnalyze()) {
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
            if (!query.pagesByKey() || select.isExplain() || select.isExplainAnalyze()) {
                throw new IllegalRequestException("A select that groups, sorts, searches or explains can't be "
                                                  + "scanned in parts: " + select);
            }
            return table.withMeta(select, query.page(context, plan.getInterval()));
        }
    }

    /** the key ranges of the table's regions, [start, end) */
    private static List<Interval> regions(StoredTable table) {
        List<Interval> ranges = new ArrayList<Interval>();
        for (StoredTable.Region region : table.regions()) {
            ranges.add(Interval.create(region.startKey, region.endKey));
        }
        return ranges;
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

    /** whether two expressions compute the same value: calls of one function on equal arguments, else equal */
    private static boolean sameValue(Expression a, Expression b) {
        if (a instanceof FunctionCall && b instanceof FunctionCall) {
            FunctionCall x = (FunctionCall) a;
            FunctionCall y = (FunctionCall) b;
            return x.getName() != null && x.getName().equalsIgnoreCase(y.getName())
                   && x.getArguments().equals(y.getArguments());
        }
        return a.equals(b);
    }

    /** the name a computed expression is answered under: its alias, else its text */
    private static String text(Expression e) {
        if (e.getAlias() != null) {
            return e.getAlias();
        }
        if (e instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) e;
            return new FunctionCall(call.getName(), call.getArguments().toArray(new Expression[0])).toString();
        }
        return e.toString();
    }

    /** the type a computed value is answered in, after its class; a text when it is null or has none */
    private static DataType typeOf(Object value) {
        LDataType type = value == null ? null : LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(value.getClass());
        return type == null ? DataType.STRING : type.getClientType();
    }

    /** whether an identifier names the distance a vector query answers */
    private static boolean isScore(Expression e, LSelect select) {
        return select.getVectorQuery() != null && e instanceof Identifier
               && TableHandler.VECTOR_SCORE.equals(((Identifier) e).getValue());
    }

    /**
     * One selected expression, with the name it is answered under: a column, a literal, an
     * aggregate, a function or condition computed on the row, or the distance of a vector query.
     */
    private static final class Item {
        final Expression expression;
        final ColumnKey name;
        final LColumn column;
        final Literal literal;
        final AggregateOperation aggregate;
        /** the function or condition computed on each row; null for the other kinds */
        final Expression computed;
        final boolean score;

        Item(Expression expression, ColumnKey name, LColumn column, Literal literal, AggregateOperation aggregate,
             Expression computed, boolean score) {
            this.expression = expression;
            this.name = name;
            this.column = column;
            this.literal = literal;
            this.aggregate = aggregate;
            this.computed = computed;
            this.score = score;
        }
    }

    /** One answer row, with the table row (of a group, its first) it came from and its values */
    private static final class Result {
        final TableRows.TableRow source;
        final List<TableRows.TableRow> group;
        Row row;
        /** the values of the sort keys, in ORDER BY's order */
        List<Object> sortValues;

        Result(TableRows.TableRow source, List<TableRows.TableRow> group) {
            this.source = source;
            this.group = group;
        }
    }

    /** a select resolved against the table: its items, grouping expressions and sort keys */
    private static final class Query {
        final LSelect select;
        final LSelectV2 v2;
        final TableRows rows;
        final List<Item> items = new ArrayList<Item>();
        /**
         * the grouping expressions (GROUP BY's, or DISTINCT's, an alias replaced by the selected
         * expression); null for a select that doesn't group
         */
        List<Expression> groupBy;
        /** the columns that group rows (the grouping expressions that are columns) */
        final List<LColumn> groupColumns = new ArrayList<LColumn>();
        final List<SortItem> order = new ArrayList<SortItem>();
        /** the distance of each row a vector query found */
        final Map<TableRows.TableRow, Object> scores = new HashMap<TableRows.TableRow, Object>();

        Query(LSelect select, TableRows rows) throws IOException {
            this.select = select;
            this.rows = rows;
            RowConditions.check(select.getWhere(), rows);
            v2 = select instanceof LSelectV2 ? (LSelectV2) select : null;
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
            if (expressions.isEmpty()) {
                expressions.addAll(grouping);
            }
            for (Expression e : expressions) {
                items.add(item(e));
            }
            if (!grouping.isEmpty()) {
                this.groupBy = new ArrayList<Expression>();
                for (Expression e : grouping) {
                    this.groupBy.add(grouping(e, groupBy.isEmpty() ? "DISTINCT" : "GROUP BY"));
                }
            }
            for (Item item : items) {
                if (item.aggregate != null && this.groupBy == null) {
                    this.groupBy = new ArrayList<Expression>();
                }
            }
            if (this.groupBy != null) {
                for (Item item : items) {
                    if (item.score || item.column != null && !groupColumns.contains(item.column)
                        || item.computed != null && !grouped(item.computed)) {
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

        /** whether the select pages in key order: plain, unsorted, and no search or vector query */
        boolean pagesByKey() {
            return isPlain() && order.isEmpty() && select.getSearchQuery() == null && select.getVectorQuery() == null;
        }

        private Item item(Expression e) throws IOException {
            String alias = e.getAlias();
            if (isScore(e, select)) {
                return new Item(e, new ColumnKey(alias != null ? alias : TableHandler.VECTOR_SCORE), null, null, null,
                    null, true);
            }
            if (e instanceof Identifier) {
                LColumn column = rows.column(((Identifier) e).toColumnKey());
                ColumnKey name = alias != null ? new ColumnKey(alias)
                    : new ColumnKey(column.getFamilyName(), column.getColumnName());
                return new Item(e, name, column, null, null, null, false);
            }
            if (e instanceof Literal) {
                return new Item(e, new ColumnKey(alias != null ? alias : String.valueOf(((Literal) e).getValue())),
                    null, (Literal) e, null, null, false);
            }
            if (e instanceof Condition || e instanceof FunctionCall && !isAggregate(e)) {
                // resolves the columns it reads and checks its functions
                RowConditions.checkValue(e, rows);
                return new Item(e, new ColumnKey(text(e)), null, null, null, e, false);
            }
            if (!(e instanceof FunctionCall)) {
                // the client writes only identifiers, literals, function calls and conditions
                throw new DoNotRetryIOException("Select expression " + e + " (" + e.getClass().getSimpleName()
                                                + ") is not supported by the stand-in");
            }
            FunctionCall call = (FunctionCall) e;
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
            return new Item(e, new ColumnKey(name), null, null, op, null, false);
        }

        /**
         * resolves a grouping expression: a column, the alias of a selected function or condition
         * (its expression), or a function or condition of columns; not an aggregate
         */
        private Expression grouping(Expression e, String clause) throws IOException {
            if (e instanceof Identifier) {
                String name = ((Identifier) e).getValue();
                for (Item item : items) {
                    if (item.computed != null && name.equals(item.expression.getAlias())) {
                        return item.computed;
                    }
                }
                groupColumns.add(rows.column(((Identifier) e).toColumnKey()));
                return e;
            }
            if (isAggregate(e) || isScore(e, select)) {
                throw new IllegalRequestException(clause + " can't take " + e);
            }
            RowConditions.checkValue(e, rows);
            return e;
        }

        /** whether a computed item's value is one per group: a grouping expression, or of grouped columns only */
        private boolean grouped(Expression e) throws IOException {
            for (Expression g : groupBy) {
                if (sameValue(g, e)) {
                    return true;
                }
            }
            List<ColumnKey> read = new ArrayList<ColumnKey>();
            RowConditions.columnsOf(e, read);
            for (ColumnKey key : read) {
                if (!groupColumns.contains(rows.column(key))) {
                    return false;
                }
            }
            return true;
        }

        /** the selected item a sort key names, by alias, column or the same expression; -1 when none */
        private int selected(Expression key) throws IOException {
            if (key instanceof Identifier) {
                String name = ((Identifier) key).getValue();
                for (int i = 0; i < items.size(); i++) {
                    if (name.equals(items.get(i).expression.getAlias())
                        || items.get(i).score && name.equals(TableHandler.VECTOR_SCORE)) {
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
            } else if (key instanceof FunctionCall || key instanceof Condition) {
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    if ((item.aggregate != null || item.computed != null) && sameValue(key, item.expression)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * resolves a sort key: the index of a selected item, a grouping expression (its value on the
         * group's first row), or in a plain select any column, function or condition; null for a
         * literal
         */
        private Object sortKey(Expression key) throws IOException {
            if (key instanceof Literal) {
                return null;
            }
            int i = selected(key);
            if (i >= 0) {
                return i;
            }
            if (!isPlain()) {
                for (Expression g : groupBy) {
                    if (sameValue(g, key)) {
                        return g;
                    }
                }
            } else if (key instanceof Identifier && !isScore(key, select)) {
                return rows.column(((Identifier) key).toColumnKey());
            } else if (key instanceof Condition || key instanceof FunctionCall && !isAggregate(key)) {
                RowConditions.checkValue(key, rows);
                return key;
            }
            throw new IllegalRequestException("ORDER BY " + key + " must name a selected column or aggregate");
        }

        /** the answer row of a result */
        private Row row(Result r) throws IOException {
            if (items.isEmpty()) {
                Row row = r.source.toRow(null, select.getMaxVersions());
                if (scores.containsKey(r.source)) {
                    row.add(new ColumnValue(new ColumnKey(TableHandler.VECTOR_SCORE), scores.get(r.source),
                        DataType.DOUBLE, Long.MAX_VALUE));
                }
                return row;
            }
            Row row = new Row();
            boolean scored = false;
            for (Item item : items) {
                if (item.literal != null) {
                    row.add(new ColumnValue(item.name, item.literal.getValue(),
                        item.literal.getLDataType().getClientType(), Long.MAX_VALUE));
                } else if (item.aggregate != null) {
                    row.add(TableHandler.aggregate(Collections.singletonList(item.aggregate), r.group, rows)
                        .getColumnValues().get(0));
                } else if (item.score) {
                    row.add(new ColumnValue(item.name, scores.get(r.source), DataType.DOUBLE, Long.MAX_VALUE));
                    scored = true;
                } else if (item.computed != null) {
                    Object value = r.source == null ? null : RowConditions.evaluate(item.computed, r.source, rows);
                    row.add(new ColumnValue(item.name, value, typeOf(value), Long.MAX_VALUE));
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
            if (isPlain() && !scored && scores.containsKey(r.source)) {
                row.add(new ColumnValue(new ColumnKey(TableHandler.VECTOR_SCORE), scores.get(r.source),
                    DataType.DOUBLE, Long.MAX_VALUE));
            }
            return row;
        }

        /**
         * The rows the select answers from, in order: those a search query finds (see
         * TableHandler#search), the nearest ones of a vector query (see TableHandler#nearest, their
         * distances kept), else every row the WHERE selects in key order. The context's offset and
         * limit are left to the caller.
         */
        private List<TableRows.TableRow> source() throws IOException {
            List<TableRows.TableRow> matched = TableHandler.matching(select, rows);
            LQueryResults.SelectContext whole = new LQueryResults.SelectContext();
            if (select.getSearchQuery() != null) {
                return TableHandler.search(select.getSearchQuery(), matched, rows, whole);
            }
            if (select.getVectorQuery() == null) {
                return matched;
            }
            Map<TableRows.TableRow, Double> nearest = TableHandler.nearest(select.getVectorQuery(), matched, rows,
                whole);
            scores.putAll(nearest);
            return new ArrayList<TableRows.TableRow>(nearest.keySet());
        }

        /**
         * EXPLAIN: TableHandler's plan of the select, with the grouping or aggregates and the
         * expression order before its offset and limit, and the selected expressions as its columns
         */
        List<String> plan() throws IOException {
            List<String> added = new ArrayList<String>();
            List<Expression> selected = new ArrayList<Expression>();
            List<Expression> aggregates = new ArrayList<Expression>();
            for (Item item : items) {
                selected.add(item.expression);
                if (item.aggregate != null) {
                    aggregates.add(item.expression);
                }
            }
            if (groupBy != null && !groupBy.isEmpty()) {
                boolean distinct = v2.getGroupBy() == null || v2.getGroupBy().isEmpty();
                added.add((distinct ? "DISTINCT " : "GROUP BY ") + join(groupBy));
            }
            if (!aggregates.isEmpty()) {
                added.add("AGGREGATE " + join(aggregates) + (groupBy.isEmpty() ? " OVER ALL ROWS" : " PER GROUP"));
            }
            if (v2 != null && v2.getOrderBy() != null && !v2.getOrderBy().isEmpty()) {
                // a SortItem reads "key ASC" or "key DESC"
                added.add("SORT BY " + join(v2.getOrderBy()));
            }
            return TableHandler.plan(select, rows, added, selected.isEmpty() ? "*" : join(selected));
        }

        private static String join(List<?> expressions) {
            StringBuilder text = new StringBuilder();
            for (Object e : expressions) {
                text.append(text.length() == 0 ? "" : ", ").append(e);
            }
            return text.toString();
        }

        /**
         * One page of a plain select in key order from the context's next start key (the start of
         * the range when none), up to the end of the range; skips the context's offset and stops at
         * its limit or at the batch count. The returned context holds the key to go on from (null
         * when done) and the limit left.
         */
        LQueryResults.PartialResult page(LQueryResults.SelectContext in, Interval range) throws IOException {
            List<TableRows.TableRow> found = new ArrayList<TableRows.TableRow>();
            LQueryResults.SelectContext out = TableHandler.pageByKey(select, in, range, rows, found);
            LinkedList<Row> page = new LinkedList<Row>();
            for (TableRows.TableRow row : found) {
                page.add(row(new Result(row, null)));
            }
            return new LQueryResults.PartialResult(page, out);
        }

        /** the whole answer in one page: grouped, sorted, then cut by the context's offset and limit */
        LQueryResults.PartialResult whole(LQueryResults.SelectContext in) throws IOException {
            List<Result> results = new ArrayList<Result>();
            if (isPlain()) {
                for (TableRows.TableRow row : source()) {
                    results.add(new Result(row, null));
                }
            } else {
                Map<List<Object>, List<TableRows.TableRow>> groups = new LinkedHashMap<List<Object>, List<TableRows.TableRow>>();
                if (groupBy.isEmpty()) {
                    groups.put(Collections.emptyList(), new ArrayList<TableRows.TableRow>());
                }
                for (TableRows.TableRow row : source()) {
                    List<Object> values = new ArrayList<Object>();
                    for (Expression e : groupBy) {
                        Object v = RowConditions.evaluate(e, row, rows);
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

        /** sorts by the sort keys in turn, nulls first when ascending; the rows keep their order on ties */
        private void sort(List<Result> results) throws IOException {
            List<Object> keys = new ArrayList<Object>();
            for (SortItem s : order) {
                keys.add(sortKey(s.getSortKey()));
            }
            for (Result r : results) {
                r.sortValues = new ArrayList<Object>();
                for (Object key : keys) {
                    r.sortValues.add(value(r, key));
                }
            }
            Collections.sort(results, new Comparator<Result>() {
                @Override
                public int compare(Result a, Result b) {
                    for (int i = 0; i < order.size(); i++) {
                        int cmp = TableHandler.compareForOrder(a.sortValues.get(i), b.sortValues.get(i),
                            order.get(i).isAscending());
                        if (cmp != 0) {
                            return cmp;
                        }
                    }
                    return 0;
                }
            });
        }

        /**
         * the value a sort key takes in a result: of the selected item, of the column in the source
         * row, or of an expression computed on it
         */
        private Object value(Result r, Object key) throws IOException {
            if (key instanceof LColumn) {
                return r.source == null ? null : r.source.value((LColumn) key);
            }
            if (key instanceof Expression) {
                return r.source == null ? null : RowConditions.evaluate((Expression) key, r.source, rows);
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
