/*
 * Builds a select request that adds expression-based projections, group by, distinct and sort
 * items on top of the inherited LSelect fields. The builder methods fill four lists.
 * setupAttributes serializes those lists into named byte attributes, and initFromAttributes reads
 * them back, so the writer and reader formats must change together. validate rejects a group by
 * with nothing projected. The two callables hand this whole object to the server's selectV2 or
 * validateLSelectV2, and validateForPreparedStatement wraps the second in retries, metrics and
 * operation bookkeeping.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.SortItem;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.AggScanStrategy;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.NotSupportedSelectException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LSelectV2 extends LSelect {
    /**
     * Attribute keys for the four serialized lists; setupAttributes writes under these exact
     * strings and initFromAttributes looks them up, so renaming one on only one side leaves that
     * list unread.
     */
    public static final String SELECT_COLUMN_EXPRS_ATTR     = "S_COL_EXPRS";
    public static final String GROUP_BY_ATTR                = "GROUP_BY_ATTR";
    public static final String ORDER_BY_EXPRS_ATTR          = "ORDER_BY_EXPRS";
    public static final String DISTINCT_ATTR                = "DISTINCT_ATTR";

    /**
     * Keys for the flag attributes: the project flag is written on every send, the force flag only
     * when true, and the scan strategy only when it is not DEFAULT.
     */
    public static final String OPTIMIZE_PROJECT_OPERATOR    = "OPT_PROJ_ATTR";
    public static final String FORCE_USE_V2                 = "USEV2_ATTR";
    public static final String AGG_SCAN_STRATEGY            = "AGG_SCAN_ATTR";

    private List<Expression>   selectColumns;           // Null or empty means selecting all present columns
    /**
     * Every builder for these lists replaces the whole list rather than appending; an empty list
     * means the clause is absent and its attribute is removed on send.
     */
    private List<Expression>   groupBy;
    private List<Expression>   distinct;
    private List<SortItem>     orderBy;

    // whether force to use agg query
    private boolean            forceAggQuery       = false;
    /**
     * Sent as a boolean attribute on every setupAttributes call, including when false.
     */
    private boolean            optimizeProjectOperator = false;
    // Force to use select-v2
    private boolean            forceUseSelectV2    = false;
    // Agg query strategy
    private AggScanStrategy    aggScanStrategy     = AggScanStrategy.DEFAULT;
    /**
     * -1 means unset. setupAttributes sends only values above zero, while toStringWithLimitColumns
     * prints any value other than -1, so 0 shows in the text but is never sent.
     */
    private int                aggSubPlanMemUpperLimit = -1;
    private int                aggPlanMemUpperLimit    = -1;

    /**
     * Leaves the base service unset; shallowCopyFrom relies on this constructor. The lists start
     * as immutable empty lists, which is why appending methods go through
     * checkAndAllocateSelectColumns first.
     */
    public LSelectV2(){
        this.selectColumns = Collections.emptyList();
        this.groupBy = Collections.emptyList();
        this.distinct = Collections.emptyList();
        this.orderBy = Collections.emptyList();
    }

    /**
     * Same starting state as the no-argument constructor, with the service handed to the base
     * class.
     */
    public LSelectV2(LindormTableService service) throws LindormException {
        super(service);
        this.selectColumns = Collections.emptyList();
        this.groupBy = Collections.emptyList();
        this.distinct = Collections.emptyList();
        this.orderBy = Collections.emptyList();
    }

    @Override
    public Select columns(String... columns) {
        super.columns(columns);

        selectColumns = new ArrayList<>(columns.length);
        for (String c : columns) {
            selectColumns.add(new Identifier(c));
        }
        return this;
    }

    @Override
    public Select columns(byte[]... columns) {
        super.columns(columns);

        selectColumns = new ArrayList<>(columns.length);
        for (byte[] c : columns) {
            selectColumns.add(new Identifier(Bytes.toString(c)));
        }
        return this;
    }

    @Override
    public Select columns(List<ColumnKey> columns) {
        super.columns(columns);

        selectColumns = new ArrayList<>(columns.size());
        for (ColumnKey c : columns) {
            selectColumns.add(new Identifier(c.getFullNameAsString()));
        }
        return this;
    }

    @Override
    public Select columns(Expression... expressions) {
        checkAndAllocateSelectColumns();

        for (Expression e : expressions) {
            Preconditions.checkNotNull(e);
            selectColumns.add(e);
        }
        return this;
    }

    @Override
    public Select selects(List<Expression> expressions) {
        this.selectColumns = CollectionUtils.newArrayListWithCapacity(expressions.size());

        for (Expression e : expressions) {
            Preconditions.checkNotNull(e);
            this.selectColumns.add(e);
        }
        return this;
    }

    @Override
    public Select groupBy(Expression... expressions) {
        this.groupBy = CollectionUtils.newArrayListWithCapacity(expressions.length);

        for (Expression e : expressions) {
            this.groupBy.add(e);
        }
        return this;
    }

    @Override
    public Select groupBy(String... columnNames) {
        this.groupBy = CollectionUtils.newArrayListWithCapacity(columnNames.length);

        for (String e : columnNames) {
            this.groupBy.add(new Identifier(e));
        }
        return this;
    }

    @Override
    public Select distinct(Expression... expressions) {
        this.distinct = CollectionUtils.newArrayListWithCapacity(expressions.length);

        for (Expression e : expressions) {
            this.distinct.add(e);
        }
        return this;
    }

    @Override
    public Select distinct(String... columnNames) {
        this.distinct = CollectionUtils.newArrayListWithCapacity(columnNames.length);

        for (String e : columnNames) {
            this.distinct.add(new Identifier(e));
        }
        return this;
    }

    @Override
    public Select orderBy(SortItem... sortItems) {
        this.orderBy = CollectionUtils.newArrayListWithCapacity(sortItems.length);

        for (SortItem e : sortItems) {
            this.orderBy.add(e);
        }
        return this;
    }

    /**
     * Swaps a null or empty list, including the immutable initial one, for a new ArrayList so
     * add() works. A non-empty list is appended to in place, and that includes a list shared
     * through shallowCopyFrom.
     */
    private void checkAndAllocateSelectColumns() {
        if (selectColumns == null || selectColumns.isEmpty()) {
            selectColumns = new ArrayList<Expression>();
        }
    }

    @Override
    public Select count() {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("count"));
        return this;
    }

    @Override
    public Select count(String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("count", new Identifier(columnName)));
        return this;
    }

    @Override
    public Select count(String familyName, String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("count", new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select countAs(String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("count").setAlias(alias));
        return this;
    }

    @Override
    public Select countAs(String columnName, String alias) {
        checkAndAllocateSelectColumns();
        // The alias is the second constructor argument: countAs("c", "n") appends a count call
        // aliased n over Identifier c.
        selectColumns.add(new FunctionCall("count", alias, new Identifier(columnName)));
        return this;
    }

    @Override
    public Select countAs(String familyName, String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("count", alias, new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select sum(String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("sum", new Identifier(columnName)));
        return this;
    }

    @Override
    public Select sum(String familyName, String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("sum", new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select sumAs(String columnName, String alias) {
        checkAndAllocateSelectColumns();
        // Same pattern as countAs: sumAs("f", "c", "total") would append a sum aliased total over
        // a ColumnKey of f and c.
        selectColumns.add(new FunctionCall("sum", alias, new Identifier(columnName)));
        return this;
    }

    @Override
    public Select sumAs(String familyName, String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("sum", alias, new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select avg(String columnName) {
        checkAndAllocateSelectColumns();
        // Average aggregates follow the same append pattern; calling avg twice on one column adds
        // two separate calls.
        selectColumns.add(new FunctionCall("avg", new Identifier(columnName)));
        return this;
    }

    @Override
    public Select avg(String familyName, String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("avg", new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select avgAs(String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("avg", alias, new Identifier(columnName)));
        return this;
    }

    @Override
    public Select avgAs(String familyName, String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("avg", alias, new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select max(String columnName) {
        checkAndAllocateSelectColumns();
        // Max and min helpers below differ from the others only in the function name passed to
        // FunctionCall.
        selectColumns.add(new FunctionCall("max", new Identifier(columnName)));
        return this;
    }

    @Override
    public Select max(String familyName, String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("max", new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select maxAs(String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("max", alias, new Identifier(columnName)));
        return this;
    }

    @Override
    public Select maxAs(String familyName, String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("max", alias, new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select min(String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("min", new Identifier(columnName)));
        return this;
    }

    @Override
    public Select min(String familyName, String columnName) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("min", new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    @Override
    public Select minAs(String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("min", alias, new Identifier(columnName)));
        return this;
    }

    @Override
    public Select minAs(String familyName, String columnName, String alias) {
        checkAndAllocateSelectColumns();
        selectColumns.add(new FunctionCall("min", alias, new Identifier(new ColumnKey(familyName, columnName))));
        return this;
    }

    /**
     * Returns the live field, not a copy; it may be the immutable empty list, and changes to it
     * change the request.
     */
    public List<Expression> getSelectColumns() {
        return this.selectColumns;
    }

    public List<Expression> getGroupBy() {
        return groupBy;
    }

    public List<SortItem> getOrderBy() {
        return orderBy;
    }

    public List<Expression> getDistinct() {
        return distinct;
    }

    public boolean isForceAggQuery() {
        return forceAggQuery;
    }

    public void setForceAggQuery(boolean forceAggQuery) {
        this.forceAggQuery = forceAggQuery;
    }

    /**
     * Only values above zero reach the server through setupAttributes.
     */
    public void setAggSubPlanMemUpperLimit(int limit) {
        this.aggSubPlanMemUpperLimit = limit;
    }

    public void setAggPlanMemUpperLimit(int limit) {
        this.aggPlanMemUpperLimit = limit;
    }

    public int getAggSubPlanMemUpperLimit() {
        return aggSubPlanMemUpperLimit;
    }

    public int getAggPlanMemUpperLimit() {
        return aggPlanMemUpperLimit;
    }

    public boolean isOptimizeProjectOperator() {
        return optimizeProjectOperator;
    }

    public LSelectV2 setOptimizeProjectOperator(boolean optimizeProjectOperator) {
        this.optimizeProjectOperator = optimizeProjectOperator;
        return this;
    }

    public boolean isForceUseSelectV2() {
        return forceUseSelectV2;
    }

    public LSelectV2 setForceUseSelectV2(boolean forceUseSelectV2) {
        this.forceUseSelectV2 = forceUseSelectV2;
        return this;
    }

    public AggScanStrategy getAggScanStrategy() {
        return aggScanStrategy;
    }

    public LSelectV2 setAggScanStrategy(AggScanStrategy aggScanStrategy) {
        this.aggScanStrategy = aggScanStrategy;
        return this;
    }

    /**
     * Reads the raw CACHE_BLOCKS attribute and returns null when it is absent, letting callers
     * tell unset apart from false.
     */
    public Boolean isCacheBlocksOrNull() {
        byte[] bytes = getAttribute("CACHE_BLOCKS");
        return bytes == null ? null : Bytes.toBoolean(bytes);
    }

    @Override
    protected void validate() throws LindormException {
        super.validate();

        if ((selectColumns == null || selectColumns.isEmpty()) &&
                (groupBy != null && !groupBy.isEmpty())) {
            throw new NotSupportedSelectException("selectColumns in LSelectV2 " +
                                            "must not be empty with groupBy !");
        }
    }

    /**
     * Checks the query on the server without running it. It starts the operation, builds a
     * retrying caller from the connection's timeouts and user, and prepares the callable, route
     * key and context. It runs the callable with retries and records success with the elapsed
     * time; any failure goes through the catch block below.
     */
    public void validateForPreparedStatement() throws LindormException {
        service.startOperation(tableName, OperationContext.OperationType.VALIDATE);
        RetryingCaller<LSelectV2> retryingCaller =
                service.getLConnection().getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(),
                        service.getDoAsUser());
        try {
            // The callable only captures this object, so the route key and context set after it
            // are still in place when withRetries invokes it.
            LServerCallable<LSelectV2> callable = buildPrepareCallable();
            setupRouteKey();
            prepareContext();

            // The elapsed time covers the whole retry loop, not a single attempt.
            long start = System.currentTimeMillis();
            retryingCaller.withRetries(callable);
            this.service.getLConnection().getTableMetricsManager()
                    .onOperationSuccess(namespace, tableName, OperationContext.OperationType.VALIDATE,
                            System.currentTimeMillis() - start, 1);
            service.endOperationSuccessfully(tableName, retryingCaller);
        } catch (Throwable t) {
            // A missing table evicts its cached metadata entry so later requests do not keep using
            // it.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }

            // Non-Lindorm throwables are wrapped so metrics and the caller always receive a
            // LindormException, while endOperationExceptionally gets the original throwable.
            LindormException error = null;
            if (t instanceof LindormException) {
                error = (LindormException) t;
            } else {
                error = new LindormException(t);
            }
            this.service.getLConnection().getTableMetricsManager()
                    .onOperationError(namespace, tableName, OperationContext.OperationType.VALIDATE, error);
            service.endOperationExceptionally(tableName, retryingCaller, t);
            throw error;
        }
    }

    /**
     * Gives each validation run a fresh SelectContext, replacing any earlier one.
     */
    protected void prepareContext() throws LindormException {
        context = new LQueryResults.SelectContext();
    }

    /**
     * The server's returned value is ignored by validateForPreparedStatement, which only needs the
     * call to complete without error.
     */
    protected LServerCallable<LSelectV2> buildPrepareCallable() {
        return new LServerCallable<LSelectV2>(this, OperationContext.OperationType.VALIDATE) {
            @Override
            public LSelectV2 call() throws Exception {
                return this.server.validateLSelectV2(LSelectV2.this);
            }
        };
    }

    /**
     * True only with no group by, no distinct, every select item a plain Identifier and every sort
     * key an Identifier; null or empty lists pass. For example, [a, count()] fails because the
     * count is a FunctionCall.
     */
    public boolean isSimpleSelect() {
        if (groupBy != null && !groupBy.isEmpty()) {
            return false;
        }

        if (distinct != null && !distinct.isEmpty()) {
            return false;
        }

        if (selectColumns != null) {
            for (Expression e : selectColumns) {
                if (!(e instanceof Identifier)) {
                    return false;
                }
            }
        }

        if (this.orderBy != null) {
            for (SortItem si : this.orderBy) {
                if (!(si.getSortKey() instanceof Identifier)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        LSelectV2 other = (LSelectV2)o;

        if (!equals(this.selectColumns, other.selectColumns)) {
            return false;
        }
        if (!equals(this.groupBy, other.groupBy)) {
            return false;
        }
        if (!equals(this.orderBy, other.orderBy)) {
            return false;
        }
        if (!equals(this.distinct, other.distinct)) {
            return false;
        }
        return true;
    }

    /**
     * Null-safe comparison in which two nulls are equal, but null and an empty list are not.
     */
    private boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public String toStringWithLimitColumns(int maxColumns) {
        StringBuilder ret = new StringBuilder();
        ret.append("SELECT ");
        if (getHint() != null) {
            ret.append(" /*+");
            ret.append(getHint().toString());
            ret.append("*/ ");
        }

        // Process columns
        if (columns != null && !columns.isEmpty()) {
            // Because the check follows the append, a maxColumns of 0 or less still prints one
            // entry: with 3 columns it gives the first one and ",[...count=3]".
            int columnsNum = 0;
            for (ColumnKey column : getColumns()) {
                ret.append(column.toString());
                ret.append(",");
                // The counter is bumped before the check, so up to maxColumns entries are
                // written; with maxColumns 2 and 5 columns, two are printed, then
                // ",[...count=5]".
                if (++columnsNum >= maxColumns) {
                    break;
                }
            }
            // Removes the trailing comma; the list is non-empty, so at least one comma was
            // appended.
            ret.setLength(ret.length() - 1);

            // After an early break columnsNum is maxColumns; the count marker is added only
            // when that is still below the list size.
            if (columnsNum < getColumns().size()) {
                ret.append(",");
                ret.append("[...count=" + getColumns().size() + "]");
            }
        } else if (getSelectColumns() != null && !getSelectColumns().isEmpty()) {
            // Same counting as the column branch, applied to expressions; each prints through its
            // own toString.
            int columnsNum = 0;
            for (Expression column : getSelectColumns()) {
                ret.append(column.toString());
                ret.append(",");
                // Same as the plain column branch: up to maxColumns expressions are
                // printed before stopping.
                if (++columnsNum >= maxColumns) {
                    break;
                }
            }
            ret.setLength(ret.length() - 1);

            if (columnsNum < getSelectColumns().size()) {
                ret.append(",");
                ret.append("[...count=" + getSelectColumns().size() + "]");
            }
        } else {
            ret.append(" * ");
        }

        ret.append(" from ");
        ret.append(tableName);

        if (getWhere() != null) {
            ret.append(" where ");
            ret.append(getWhere().toString());
        }

        if (getSearchQuery() != null) {
            ret.append(" where search_query = ");
            ret.append(getSearchQuery());
        }

        // Printed only when the time range differs from the defaults of 0 through Long.MAX_VALUE.
        if (minStamp != 0 || maxStamp != Long.MAX_VALUE) {
            ret.append(" timestamps ");
            ret.append(minStamp);
            ret.append(",");
            ret.append(maxStamp);
        }

        // Uses the inherited orderByColumns, not the SortItem list of this class.
        if (orderByColumns != null && !orderByColumns.isEmpty()) {
            ret.append(" order by ");
            for (OrderedColumnKey orderByColumn : orderByColumns) {
                ret.append(orderByColumn.toString());
                ret.append(",");
            }
            ret.setLength(ret.length() - 1);
        }

        // Printed as offset,limit when either differs from the defaults 0 and -1, for example "
        // limit 0,10".
        if (offset != 0 || limit != -1) {
            ret.append(" limit ");
            ret.append(offset);
            ret.append(",");
            ret.append(limit);
        }

        // Printed whenever not -1, including values that setupAttributes would not send.
        if (aggPlanMemUpperLimit != -1) {
            ret.append(" memLimit=");
            ret.append(aggPlanMemUpperLimit);
        }
        if (aggSubPlanMemUpperLimit != -1) {
            ret.append(" subplan memLimit=");
            ret.append(aggSubPlanMemUpperLimit);
        }

        if (maxVersions != 1) {
            ret.append(" versions ");
            ret.append(maxVersions);
        }

        if (batchCount != -1) {
            ret.append(" batchReturnCount ");
            ret.append(batchCount);
        }
        if (batchSize > 0) {
            ret.append(" BatchReturnSize ");
            ret.append(batchSize);
        }

        // The Boolean field is checked for null so that only an explicitly set value is printed,
        // read through the getter.
        if (supportEmptyResult != null) {
            ret.append(" supportEmptyResult ");
            ret.append(isSupportEmptyResult());
        }
        return ret.toString();
    }

    @Override
    protected LServerCallable<LQueryResults.PartialResult> buildSelectCallable() {
        return new LServerCallable<LQueryResults.PartialResult>(this, OperationContext.OperationType.SELECT) {
            @Override
            public LQueryResults.PartialResult call() throws Exception {
                return this.server.selectV2(LSelectV2.this);
            }
        };
    }

    @Override
    protected void setupAttributes() throws LindormException {
        super.setupAttributes();

        try {
            // The select list follows the same write-or-remove rule as the other lists.
            if (selectColumns != null && !selectColumns.isEmpty()) {
                writeExpressionsToAttribute(selectColumns, SELECT_COLUMN_EXPRS_ATTR);
            } else {
                removeAttribute(SELECT_COLUMN_EXPRS_ATTR);
            }

            // Group by, order by and distinct are removed when empty, so a value set on an
            // earlier send does not stay in the attributes if the list is later emptied.
            if (groupBy != null && !groupBy.isEmpty()) {
                writeExpressionsToAttribute(groupBy, GROUP_BY_ATTR);
            } else {
                removeAttribute(GROUP_BY_ATTR);
            }

            if (orderBy != null && !orderBy.isEmpty()) {
                writeOrderByToAttribute();
            } else {
                removeAttribute(ORDER_BY_EXPRS_ATTR);
            }

            if (distinct != null && !distinct.isEmpty()) {
                writeExpressionsToAttribute(distinct, DISTINCT_ATTR);
            } else {
                removeAttribute(DISTINCT_ATTR);
            }

            setAttribute(OPTIMIZE_PROJECT_OPERATOR, Bytes.toBytes(optimizeProjectOperator));
            // There is no removal branch here or for the force flag and limits: they are only ever
            // set.
            if (aggScanStrategy != null && aggScanStrategy != AggScanStrategy.DEFAULT) {
                setAttribute(AGG_SCAN_STRATEGY, Bytes.toBytes(aggScanStrategy.getId()));
            }
            if (forceUseSelectV2) {
                setAttribute(FORCE_USE_V2, Bytes.toBytes(forceUseSelectV2));
            }

            // -1 and 0 send no attribute, so the receiver sees the limit as absent.
            if (aggPlanMemUpperLimit > 0) {
                setAttribute("AGG_MEM_UPPERLIMIT", Bytes.toBytes(aggPlanMemUpperLimit));
            }
            if (aggSubPlanMemUpperLimit > 0) {
                setAttribute("AGG_SUBPLAN_MEM_UPPERLIMIT", Bytes.toBytes(aggSubPlanMemUpperLimit));
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    protected void initFromAttributes() throws LindormException {
        super.initFromAttributes();

        try {
            byte[] columnExpressionBytes = getAttribute(SELECT_COLUMN_EXPRS_ATTR);
            if (columnExpressionBytes != null) {
                selectColumns = readExpressionsFromAttribute(columnExpressionBytes);
            }

            byte[] groupByBytes = getAttribute(GROUP_BY_ATTR);
            if (groupByBytes != null) {
                groupBy = readExpressionsFromAttribute(groupByBytes);
            }

            byte[] orderByBytes = getAttribute(ORDER_BY_EXPRS_ATTR);
            if (orderByBytes != null) {
                orderBy = readOrderByFromAttribute(orderByBytes);
            }

            byte[] distinctBytes = getAttribute(DISTINCT_ATTR);
            if (distinctBytes != null) {
                distinct = readExpressionsFromAttribute(distinctBytes);
            }

            byte[] optProjBytes = getAttribute(OPTIMIZE_PROJECT_OPERATOR);
            if (optProjBytes != null) {
                optimizeProjectOperator = Bytes.toBoolean(optProjBytes);
            }

            byte[] aggScanStrategyBytes = getAttribute(AGG_SCAN_STRATEGY);
            if (aggScanStrategyBytes != null) {
                // The strategy travels as its integer id and is mapped back through fromId.
                aggScanStrategy = AggScanStrategy.fromId(Bytes.toInt(aggScanStrategyBytes));
            }
            byte[] forceUseV2 = getAttribute(FORCE_USE_V2);
            if (forceUseV2 != null) {
                forceUseSelectV2 = Bytes.toBoolean(forceUseV2);
            }

            // The limits are read back as ints, matching the Bytes.toBytes(int) form written in
            // setupAttributes.
            byte[] aggSubPlanMemLimitBytes = getAttribute("AGG_SUBPLAN_MEM_UPPERLIMIT");
            if (aggSubPlanMemLimitBytes != null) {
                aggSubPlanMemUpperLimit = Bytes.toInt(aggSubPlanMemLimitBytes);
            }
            byte[] aggPlanMemLimitBytes = getAttribute("AGG_MEM_UPPERLIMIT");
            if (aggPlanMemLimitBytes != null) {
                aggPlanMemUpperLimit = Bytes.toInt(aggPlanMemLimitBytes);
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Wire format: a VInt count, then for each expression a VInt type ordinal followed by that
     * expression's own writeTo bytes. For [a, count()] that is 2, Identifier's ordinal and bytes,
     * then FunctionCall's ordinal and bytes.
     */
    private void writeExpressionsToAttribute(List<Expression> expressions,
                                             String attr) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);

        WritableUtils.writeVInt(out, expressions.size());

        for (Expression e : expressions) {
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(e));
            e.writeTo(out);
        }

        // Closing flushes the DataOutputStream into the buffer before its bytes are copied.
        out.close();
        setAttribute(attr, data.toByteArray());
    }

    /**
     * Mirrors the writer: each ordinal yields an empty expression of the right type from
     * fromOrdinal, which then fills itself from the stream with readFrom.
     */
    private List<Expression> readExpressionsFromAttribute(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        int size = WritableUtils.readVInt(in);
        List<Expression> expressions = CollectionUtils.newArrayListWithCapacity(size);

        for (int i = 0; i < size; i++) {
            int type = WritableUtils.readVInt(in);
            Expression e = ExpressionType.fromOrdinal(type);
            e.readFrom(in);
            expressions.add(e);
        }

        return expressions;
    }

    /**
     * No type ordinal is written, because every item is a SortItem; the format is a VInt count
     * followed by each item's writeTo bytes.
     */
    private void writeOrderByToAttribute() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);

        WritableUtils.writeVInt(out, this.orderBy.size());

        for (SortItem e : this.orderBy) {
            e.writeTo(out);
        }

        out.close();
        setAttribute(ORDER_BY_EXPRS_ATTR, data.toByteArray());
    }

    /**
     * Reads the count and then fills each new SortItem in order, matching writeOrderByToAttribute.
     */
    private List<SortItem> readOrderByFromAttribute(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        int size = WritableUtils.readVInt(in);
        List<SortItem> sortItems = CollectionUtils.newArrayListWithCapacity(size);

        for (int i = 0; i < size; i++) {
            SortItem e = new SortItem();
            e.readFrom(in);
            sortItems.add(e);
        }

        return sortItems;
    }

    /**
     * Copies base fields by reference, so columns, where and lists are shared with the origin and
     * a change through one shows in the other. Hot-only is copied only when true. The four lists
     * come over only from an LSelectV2 origin. Flags, scan strategy and memory limits are never
     * copied and keep their defaults.
     */
    public static LSelectV2 shallowCopyFrom(LSelect origin) {
        LSelectV2 ret = new LSelectV2();

        ret.namespace           = origin.namespace;
        ret.tableName           = origin.tableName;
        ret.columns             = origin.columns;
        ret.minStamp            = origin.minStamp;
        ret.maxStamp            = origin.maxStamp;
        ret.offset              = origin.offset;
        ret.limit               = origin.limit;
        ret.maxVersions         = origin.maxVersions;
        ret.batchCount          = origin.batchCount;
        ret.batchSize           = origin.batchSize;
        ret.supportEmptyResult  = origin.supportEmptyResult;
        ret.orderByColumns      = origin.orderByColumns;
        ret.where               = origin.where;
        ret.setRequestSignature(origin.getRequestSignature());

        if (origin.isQueryHotOnly()) {
            ret.setQueryHotOnly(origin.isQueryHotOnly());
        }

        if (origin instanceof LSelectV2) {
            LSelectV2 originV2 = (LSelectV2)origin;

            ret.orderBy         = originV2.orderBy;
            ret.groupBy         = originV2.groupBy;
            ret.distinct        = originV2.distinct;
            ret.selectColumns   = originV2.selectColumns;
        }

        return ret;
    }
}
