/*
 * Builds, serializes and runs a single-table row query against the table service. Fluent setters
 * record columns, filter expression, timestamp range, paging limits, hints and search or vector
 * queries, while the aggregate, grouping and expression-selection calls throw
 * UnsupportedOperationException. Before sending, setupAttributes folds the optional settings into
 * named attributes, and writeTo serializes them with the fixed fields; readFrom followed by
 * initFromAttributes rebuilds them. Execution goes through next for one synchronous page, through
 * an LQueryResults built over this select, or through AsyncSelectHandler, which requests page
 * after page with the context returned by the previous one and gathers all rows before calling
 * back. The shared context carries offset, limit, digest or search cursor and next start key
 * between pages, so it must be set before writeTo runs.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.BasicDDLService;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.expression.SortItem;
import com.alibaba.lindorm.client.core.ipc.BlobClient;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.search.SearchQuery;
import com.alibaba.lindorm.client.core.search.VectorQuery;
import com.alibaba.lindorm.client.core.utils.BlobClientUtil;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Hint;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.PagingContext;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.NotSupportedSelectException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Each setter mutates this instance and returns it, and execution reads and replaces the context
 * field, so one instance carries the state of one running query at a time.
 */
public class LSelect extends DmlOperation implements Select {

    /**
     * Attribute keys under which setupAttributes stores optional settings and initFromAttributes
     * reads them back; other keys such as EMPTY, SEARCH, HOT_ONLY or OPERATION_TIMEOUT are written
     * as inline strings.
     */
    public static final String                  EXPLAIN_ATTR             = "EXPLAIN";
    public static final String                  EXPLAIN_ANALYZE_ATTR     = "EXPLAIN_ANALYZE";
    public static final String                  HINT_ATTR                = "HINT";
    public static final String                  BATCH_ATTR               = "BATCH";
    public static final String                  BATCHSIZE_ATTR           = "BATCHSIZE";
    public static final String                  FAMILY_ATTR              = "FAMILY";
    public static final String                  ORDER_BY_ATTR            = "ORDER_BY";
    public static final String                  ALLOW_FILTERING_ATTR     = "ALLOW_FILTERING";
    public static final String                  VECTOR_QUERY_ATTR        = "VECTOR_QUERY";
    public static final String                  REWRITE_USE_BBOX_ATTR    = "REWRITE_USE_BBOX";
    public static final String                  SEARCH_COUNT_ENABLED     = "SEARCH_COUNT_ENABLED";

    public static final String                  AGG_SUBPLAN_MEM_UPPERLIMIT = "AGG_SUBPLAN_MEM_UPPERLIMIT";
    public static final String                  AGG_PLAN_MEM_UPPERLIMIT = "AGG_MEM_UPPERLIMIT";

    /**
     * Sentinel for an unset limit or batch count; limit() and setBatchReturnCount reject values
     * below 1, so this value can only come from the defaults or removeLimit.
     */
    public static final int                     NO_LIMIT                 = -1;

    public static short                         INVALID_SUBPLAN_INDEX   = -1;

    /**
     * Placeholder values for a limit or offset bound later by execute(paramValues);
     * resetParamValuesForLimit replaces a field holding this value with trailing parameters.
     * Because both equal Integer.MAX_VALUE, any limit or offset holding that value is treated as a
     * placeholder.
     */
    public static final int                     LIMIT_PREPARE_BIND_MARKER            = Integer.MAX_VALUE;
    public static final int                     OFFSET_PREPARE_BIND_MARKER           = Integer.MAX_VALUE;
    /**
     * Default number of selected columns that toString prints before the rest are summarised by a
     * count.
     */
    public static final int MAX_SELECT_COLUMNS_COUNT = 10;

    /**
     * An empty list means no explicit projection: toString prints * and getOrderedColumnKeys falls
     * back to every column in the cached table meta.
     */
    protected List<ColumnKey>                   columns                  = Collections
        .<ColumnKey> emptyList();
    //indicate whether it's "select * from table"
    protected boolean                           isSelectAll              = false;
    protected Expression                        where;
    /**
     * The defaults 0 and Long.MAX_VALUE leave the range unrestricted, and toString omits the range
     * while both are at their defaults.
     */
    protected long                              minStamp                 = 0L;
    protected long                              maxStamp                 = Long.MAX_VALUE;
    /**
     * An offset of 0 means none; hasOffset only reports values above 0.
     */
    protected int                               offset                   = 0;
    protected int                               limit                    = NO_LIMIT;
    protected int                               batchCount               = NO_LIMIT;                        // Return only batch_count KVs at a time
    /**
     * Only values above 0 count as set: setBatchReturnSize accepts any value, but
     * hasBatchReturnSize, setupAttributes and toString ignore zero and negatives.
     */
    protected int                               batchSize                = -1;                              // Return only batch_size Bytes at a time
    /**
     * Boxed so null can mean unset; isSupportEmptyResult and setupAttributes both treat null as
     * true.
     */
    protected Boolean                           supportEmptyResult       = true;                            // If this is true, the result will be empty if there is no result.
    protected int                               maxVersions              = 1;
    protected boolean                           isExplain                = false;
    protected boolean                           isExplainAnalyze         = false;
    protected HintInfo                          hint                     = null;                            // Force not using some index, or use certain index
    /**
     * Null means no family restriction, and the FAMILY attribute is then removed before sending.
     */
    private List<byte[]>                        families                 = null;
    protected List<OrderedColumnKey>            orderByColumns           = Collections
        .<OrderedColumnKey> emptyList();
    /**
     * Null leaves the ALLOW_FILTERING attribute out entirely, unlike false, which is sent
     * explicitly.
     */
    private Boolean                             allowFiltering           = null;
    /**
     * Only the false case is sent, as a REWRITE_USE_BBOX attribute; on read, the mere presence of
     * that attribute turns the flag off.
     */
    private boolean                             rewriteUseBbox           = true;

    /**
     * Per-page state exchanged with the server: limit, offset, digest or search cursor and the
     * next start primary key. writeTo dereferences it, the async handler replaces it on every
     * page, and next() clears its status after each call.
     */
    protected LQueryResults.SelectContext       context;
    /**
     * Set only by setPagingContext and reported by isPagingContextSet.
     */
    private boolean                             isPagingContextSet       = false;
    /**
     * Set by setDigest and setSearchCursorBytes respectively, marking which kind of cursor the
     * context holds.
     */
    protected boolean                           isDigestQuery            = false;
    protected boolean                           isSearchIndexQuery       = false;
    protected boolean                           showResultWithFunctionColumn = false;
    
    private SearchQuery searchQuery;
    private VectorQuery vectorQuery;

    // If search count is enabled, it will calculate the number of records 
    // matched and return it in QueryResults.searchCount().
    private Boolean searchCountEnabled = null;

    public LSelect() {
    }

    public LSelect(LindormTableService service) throws LindormException {
        super(service);
    }

    @Override
    public Select columns(String... columns) {
        // Each name is converted to bytes and wrapped in a ColumnKey; a new list replaces any
        // earlier projection rather than adding to it.
        this.columns = CollectionUtils.newArrayListWithCapacity(columns.length);
        for (String col : columns) {
            this.columns.add(new ColumnKey(Bytes.toBytes(col)));
        }
        // will not set isSelectAll here
        return this;
    }

    @Override
    public Select columns(byte[]... columns) {
        this.columns = CollectionUtils.newArrayListWithCapacity(columns.length);
        for (byte[] col : columns) {
            this.columns.add(new ColumnKey(col));
        }
        return this;
    }

    @Override
    public Select columns(Expression... expressions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select columns(List<ColumnKey> columns) {
        // The caller's list is stored as is, so later changes to it, and the in-place removal done
        // by executeVectorSearch, are seen on both sides.
        this.columns = columns;
        return this;
    }

    @Override
    public Select selects(List<Expression> expressions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select groupBy(Expression... expressions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select groupBy(String... columnNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select distinct(Expression... expressions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select distinct(String... columnNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select setNamespace(String namespace) {
        super.setNamespaceInternal(namespace);
        return this;
    }

    @Override
    public Select from(String tableName) throws LindormException {
        // When a service is attached, its namespace overwrites any value given earlier through
        // setNamespace, so setNamespace has to be called after from to use a different namespace.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Select where(Expression where) {
        this.where = where;
        return this;
    }

    @Override
    public Select where(SearchQuery searchQuery) {
        this.searchQuery = searchQuery;
        return this;
    }

    @Override
    public Select orderBy(SortItem... sortItems) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select limit(int limit) {
        // Zero and negative limits are rejected, so NO_LIMIT can only be restored through
        // removeLimit.
        if (limit <= 0) {
            throw new IllegalArgumentException("LIMIT must > 0, but has " + limit);
        }
        this.limit = limit;
        return this;
    }

    @Override
    public Select limit(int offset, int limit) {
        // Both values are validated before either is stored, so a bad argument leaves the select
        // unchanged.
        if (offset < 0) {
            throw new IllegalArgumentException("OFFSET must >= 0, but has " + offset);
        }
        if (limit <= 0) {
            throw new IllegalArgumentException("LIMIT must > 0, but has " + limit);
        }
        this.offset = offset;
        this.limit = limit;
        return this;
    }

    @Override
    public Select offset(int offset) {
        if (offset < 0) {
            throw new IllegalArgumentException("OFFSET must >= 0, but has " + offset);
        }
        this.offset = offset;
        return this;
    }

    @Override
    public void internalSetTTL(long ttl) {
        throw new UnsupportedOperationException("Setting TTLs on Select is not supported");
    }

    @Override
    public Select timestamp(long ts) {
        // A single timestamp becomes the range with minStamp ts and maxStamp ts + 1; for example
        // 100 gives 100,101.
        return timestamp(ts, ts + 1);
    }

    @Override
    public Select timestamp(long minStamp, long maxStamp) {
        // Both ends are validated on their own and then checked for order; equal ends pass the
        // check.
        SchemaUtils.validateTimestamp(minStamp);
        SchemaUtils.validateTimestamp(maxStamp);
        if (maxStamp < minStamp) {
            throw new IllegalArgumentException("maxStamp must be greater than minStamp, but has "
                                               + "maxStamp=" + maxStamp + ", minStamp=" + minStamp);
        }
        this.minStamp = minStamp;
        this.maxStamp = maxStamp;
        return this;
    }

    @Override
    public Select versions(int maxVersionsToRead) {
        // Values below 1 are rejected; the default of 1 is omitted from toString.
        if (maxVersionsToRead <= 0) {
            throw new IllegalArgumentException("VERSIONS must >= 0, but has " + maxVersionsToRead);
        }
        this.maxVersions = maxVersionsToRead;
        return this;
    }

    @Override
    public Select hint(Hint hint) {
        return hint(hint, null);
    }

    @Override
    public Select hint(Hint hint, String detail) {
        // A null hint clears any earlier hint, including one set through hint(HintInfo).
        if (hint != null) {
            this.hint = new HintInfo(hint, detail);
        } else {
            this.hint = null;
        }
        return this;
    }

    @Override
    public Select hint(HintInfo hintInfo) {
        // A HintInfo whose inner hint is null clears the hint just as a null argument does.
        if (hintInfo != null && hintInfo.getHint() != null) {
            this.hint = hintInfo;

            if (hintInfo.hasSearchIndexPkOrder()) {
                this.hint.setSearchIndexPkOrder(hintInfo.getSearchIndexPkOrder());
            }
        } else {
            this.hint = null;
        }
        return this;
    }

    /**
     * Replaces the family list with a new list holding the given arrays; the arrays themselves are
     * shared, not copied.
     */
    @Override
    public Select family(byte[]... families) {
        this.families = CollectionUtils.newArrayListWithCapacity(families.length);

        Collections.addAll(this.families, families);

        return this;
    }

    /**
     * explain and explainAnalyze exclude each other; each setter checks the other flag before
     * setting its own.
     */
    @Override
    public Select explain() {
        Preconditions.checkArgument(!isExplainAnalyze,
            "Cannot use explain analyze with explain at same time.");

        this.isExplain = true;
        return this;
    }

    @Override
    public Select explain(boolean isExplain) {
        // Turning explain off is always allowed; turning it on fails while explain analyze is set.
        Preconditions.checkArgument(!isExplain || !isExplainAnalyze,
            "Cannot use explain analyze with explain at same time.");
        this.isExplain = isExplain;
        return this;
    }

    @Override
    public Select explainAnalyze() {
        Preconditions.checkArgument(!isExplain, "Cannot use explain with explain analyze at same time.");

        isExplainAnalyze = true;
        return this;
    }

    @Override
    public Select explainAnalyze(boolean isExplainAnalyze) {
        // Unlike explain(boolean), this rejects the call whenever explain is on, even when it
        // would turn analyze off.
        Preconditions.checkArgument(!isExplain, "Cannot use explain with explain analyze at same time.");
        this.isExplainAnalyze = isExplainAnalyze;
        return this;
    }

    @Override
    public Select orderBy(List<OrderedColumnKey> columns) {
        orderByColumns = columns;
        return this;
    }

    @Override
    public Select count() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select count(String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select count(String familyName, String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select countAs(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select countAs(String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select countAs(String familyName, String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select sum(String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select sum(String familyName, String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select sumAs(String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select sumAs(String familyName, String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select avg(String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select avg(String familyName, String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select avgAs(String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select avgAs(String familyName, String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select max(String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select max(String familyName, String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select maxAs(String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select maxAs(String familyName, String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select min(String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select min(String familyName, String columnName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select minAs(String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select minAs(String familyName, String columnName, String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Select showResultWithFunctionColumn(boolean show) {
        this.showResultWithFunctionColumn = show;
        return this;
    }

    public List<ColumnKey> getColumns() {
        return this.columns;
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }

    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
    }

    public Expression getWhere() {
        return this.where;
    }

    public SearchQuery getSearchQuery() {
        return this.searchQuery;
    }

    public VectorQuery getVectorQuery() {
        return this.vectorQuery;
    }

    /**
     * Null, meaning never set, reads as false.
     */
    public boolean searchCountEnabled() {
        return searchCountEnabled != null && searchCountEnabled;
    }

    @Override
    public LSelect searchCountEnabled(boolean value) {
        this.searchCountEnabled = value;
        return this;
    }

    public long getMinTimestamp() {
        return this.minStamp;
    }

    public long getMaxTimestamp() {
        return this.maxStamp;
    }

    public int getMaxVersions() {
        return this.maxVersions;
    }

    public boolean hasLimit() {
        return this.limit != LSelect.NO_LIMIT;
    }

    public boolean hasOffset() {
        return this.offset > 0;
    }

    public void removeLimit() {
        this.limit = LSelect.NO_LIMIT;
    }

    public void removeOffset() {
        this.offset = 0;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getOffset() {
        return this.offset;
    }

    public boolean isExplain() {
        return this.isExplain;
    }

    public boolean isExplainAnalyze() {
        return this.isExplainAnalyze;
    }

    public HintInfo getHint() {
        return this.hint;
    }

    public List<byte[]> getFamilies() {
        return this.families;
    }

    public List<OrderedColumnKey> getOrderByColumns() {
        return orderByColumns;
    }

    public boolean isDigestQuery() {
        return isDigestQuery;
    }

    public boolean isSearchIndexQuery() {
        return isSearchIndexQuery;
    }

    public boolean isShowResultWithFunctionColumn() {
        return showResultWithFunctionColumn;
    }

    public boolean isAllowFiltering() {
        return allowFiltering != null && allowFiltering;
    }

    @Override
    public LSelect allowFiltering(boolean value) {
        this.allowFiltering = value;
        return this;
    }

    public void setRewriteUseBbox(boolean useBbox) {
        this.rewriteUseBbox = useBbox;
    }

    public boolean isRewriteUseBbox() {
        return rewriteUseBbox;
    }
    @Override
    public LSelect setQueryHotOnly(Boolean hotOnly) {
        // Stored straight in the HOT_ONLY attribute rather than a field; null removes the
        // attribute, so isQueryHotOnly then reads false.
        if (hotOnly == null) {
            removeAttribute("HOT_ONLY");
        } else {
            setAttribute("HOT_ONLY", Bytes.toBytes(hotOnly.booleanValue()));
        }
        return this;
    }

    @Override
    public boolean isQueryHotOnly() {
        byte[] value = getAttribute("HOT_ONLY");
        return value != null && Bytes.toBoolean(value);
    }

    @Override
    public Select setBatchReturnCount(int batchCount) {
        // Only positive counts are accepted, so NO_LIMIT cannot be set through this method.
        if (batchCount <= 0) {
            throw new IllegalArgumentException(
                "The value of batch return count must > 0, but has " + batchCount);
        }
        this.batchCount = batchCount;
        return this;
    }

    @Override
    public Select setBatchReturnSize(int size) {
        this.batchSize = size;
        return this;
    }

    public int getBatchReturnCount() {
        return this.batchCount;
    }

    public int getBatchReturnSize() {
        return this.batchSize;
    }

    public boolean hasBatchReturnCount() {
        return this.batchCount != NO_LIMIT;
    }

    public boolean hasBatchReturnSize() {
        return this.batchSize > 0;
    }

    public Select setSupportEmptyResult(boolean supportEmptyResult) {
        this.supportEmptyResult = supportEmptyResult;
        return this;
    }

    public boolean isSupportEmptyResult() {
        // supports empty result by default
        if (null == supportEmptyResult) {
            return true;
        }
        return supportEmptyResult;
    }

    public LQueryResults.SelectContext getContext() {
        return context;
    }

    public void setContext(LQueryResults.SelectContext context) {
        this.context = context;
    }

    /**
     * Replaces any existing context with a fresh one holding the digest and marks the select as a
     * digest query; an IOException from the context is wrapped in a LindormException.
     */
    public void setDigest(byte[] digest) throws LindormException {
        try {
            this.context = new LQueryResults.SelectContext();
            context.setDigest(digest);
            isDigestQuery = true;
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    @Override
    public void setSearchCursor(String cursor) {
        setSearchCursorBytes(Bytes.toBytes(cursor));
    }

    /**
     * Unlike setDigest, this keeps an existing context and only sets its cursor bytes, creating a
     * context first when none exists.
     */
    private void setSearchCursorBytes(byte[] cursorBytes) {
        if (context == null) {
            context = new LQueryResults.SelectContext();
        }
        context.setSearchCursorBytes(cursorBytes);
        isSearchIndexQuery = true;
    }

    /**
     * Set digest or searchCursor according to cursor.
     *
     * @param cursor the byte array containing digest or searchCursor.
     *               The first byte indicates the type of the cursor. 0 for digest; 1 for searchCursor.
     * @throws LindormException
     */
    @Override
    public void setCursor(byte[] cursor) throws LindormException {
        // Null, empty and one-byte cursors fail here, so the copied payload always has at least
        // one byte.
        Preconditions.checkArgument(cursor != null && cursor.length > 1, "cursor should have more than 1 byte");

        // The tag byte is stripped before the payload is stored: {0, 7, 9} stores digest {7, 9},
        // {1, 7, 9} stores search cursor bytes {7, 9}, and any other first byte is rejected.
        if (cursor[0] == 0) {
            byte[] dest = new byte[cursor.length - 1];
            System.arraycopy(cursor, 1, dest, 0, dest.length);
            setDigest(dest);
        } else if (cursor[0] == 1) {
            byte[] dest = new byte[cursor.length - 1];
            System.arraycopy(cursor, 1, dest, 0, dest.length);
            setSearchCursorBytes(dest);
        } else {
            throw new IllegalArgumentException("cursor type is illegal, " + cursor[0]);
        }
    }

    @Override
    public void setPagingContext(PagingContext pagingContext) throws LindormException {
        // The last select must match this one under semanticEquals, whose own checks leave out
        // batch count and size; only then is its context adopted so the next request continues
        // from it.
        if (!this.semanticEquals(pagingContext.getLastSelect())) {
            throw new LindormException(String.format("pagingState only works for the same query. " +
                            "last select query: %s, current select query: %s",
                    pagingContext.getLastSelect(), this));
        }
        this.setContext(pagingContext.getContext());
        this.isPagingContextSet = true;
    }

    @Override
    public boolean isPagingContextSet() {
        return this.isPagingContextSet;
    }

    public void setService(BasicDDLService service) {
        this.service = service;
    }

    /**
     * The service is cast without a check, so this throws ClassCastException when a different
     * BasicDDLService was attached.
     */
    public LindormTableService getTableService() {
        return (LindormTableService) service;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // setupAttributes runs first so the attributes that super.writeTo serializes reflect the
        // current optional settings.
        setupAttributes();
        super.writeTo(out);
        // The fixed fields follow in an order that readFrom reads back exactly: column count and
        // columns, where ordinal and body, timestamps, offset, limit, versions and finally the
        // context.
        WritableUtils.writeVInt(out, columns.size());
        for (ColumnKey col : columns) {
            col.writeTo(out);
        }
        if (where != null) {
            // The ordinal lets readFrom create the right Expression subclass before reading its
            // body; NONE_EXPRESSION_ORDINAL stands for no filter, and then no body is written.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
            where.writeTo(out);
        } else {
            WritableUtils.writeVInt(out, ExpressionType.NONE_EXPRESSION_ORDINAL);
        }
        WritableUtils.writeVLong(out, minStamp);
        WritableUtils.writeVLong(out, maxStamp);
        WritableUtils.writeVInt(out, offset);
        WritableUtils.writeVInt(out, limit);
        WritableUtils.writeVInt(out, maxVersions);

        // context must be non-null here, so a context has to be set before the select is written.
        context.writeTo(out);

        /* do not write other fields.
         * if there is a new field to write, please add code here and then set an attribute for it.
         */

    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // super.readFrom restores the attributes, which initFromAttributes turns back into fields
        // at the end.
        super.readFrom(in);

        int columnNumber = WritableUtils.readVInt(in);
        // A count of zero yields an empty list from Collections instead of a new ArrayList.
        if (columnNumber > 0) {
            columns = CollectionUtils.newArrayListWithCapacity(columnNumber);
            for (int i = 0; i < columnNumber; i++) {
                ColumnKey col = new ColumnKey();
                col.readFrom(in);
                columns.add(col);
            }
        } else {
            columns = Collections.emptyList();
        }
        where = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        // A null from fromOrdinal means no filter was written, so no expression body follows in
        // the stream.
        if (where != null) {
            where.readFrom(in);
        }
        minStamp = WritableUtils.readVLong(in);
        maxStamp = WritableUtils.readVLong(in);
        this.offset = WritableUtils.readVInt(in);
        this.limit = WritableUtils.readVInt(in);
        this.maxVersions = WritableUtils.readVInt(in);

        // A fresh context is always read, matching the unconditional context write in writeTo.
        context = new LQueryResults.SelectContext();
        context.readFrom(in);

        // Runs last because it needs the attributes that super.readFrom restored.
        initFromAttributes();
    }

    /**
     * Most optional settings are written under their key when set and removed or nulled otherwise,
     * so serializing the same select again does not carry over old values; any failure, including
     * serialization of hints and queries, surfaces as LindormException.
     */
    protected void setupAttributes() throws LindormException {
        try {
            if (this.isExplain) {
                setAttribute(EXPLAIN_ATTR, DataTypeUtils.TRUE_BYTES);
            } else {
                setAttribute(EXPLAIN_ATTR, (byte[]) null);
            }
            if (this.hint != null) {
                setAttribute(HINT_ATTR, HintInfo.toBytes(hint));
            } else {
                setAttribute(HINT_ATTR, (byte[]) null);
            }
            if (this.batchCount != NO_LIMIT) {
                setAttribute(BATCH_ATTR, Bytes.toBytes(batchCount));
            } else {
                removeAttribute(BATCH_ATTR);
            }
            if (this.families != null) {
                setAttribute(FAMILY_ATTR, LindormObjectUtils.byteArraysToBytes(families));
            } else {
                removeAttribute(FAMILY_ATTR);
            }
            if (!this.orderByColumns.isEmpty()) {
                writeOrderByColumnsToAttribute();
            } else {
                removeAttribute(ORDER_BY_ATTR);
            }
            if (allowFiltering != null) {
                setAttribute(ALLOW_FILTERING_ATTR, Bytes.toBytes(allowFiltering.booleanValue()));
            } else {
                removeAttribute(ALLOW_FILTERING_ATTR);
            }
            if (supportEmptyResult != null) {
                // EMPTY is always written, with null sent as true, because initFromAttributes
                // treats a missing EMPTY attribute as false.
                setAttribute("EMPTY", Bytes.toBytes(supportEmptyResult.booleanValue()));
            } else {
                setAttribute("EMPTY", Bytes.toBytes(true));
            }
            if (batchSize > 0) {
                setAttribute(BATCHSIZE_ATTR, Bytes.toBytes(batchSize));
            } else {
                removeAttribute(BATCHSIZE_ATTR);
            }
            if (searchQuery != null) {
                setAttribute("SEARCH", searchQuery.toBytes());
            } else {
                removeAttribute("SEARCH");
            }
            // Only true is sent; false removes the attribute, and the reader then keeps its
            // default of false.
            if (showResultWithFunctionColumn) {
                setAttribute("SHOW_FUNCTION_COLUMN_VALUE", Bytes.toBytes(showResultWithFunctionColumn));
            } else {
                removeAttribute("SHOW_FUNCTION_COLUMN_VALUE");
            }

            if (vectorQuery != null) {
                setAttribute(VECTOR_QUERY_ATTR, vectorQuery.toBytes());
            } else {
                removeAttribute(VECTOR_QUERY_ATTR);
            }

            if (!rewriteUseBbox) {
                setAttribute(REWRITE_USE_BBOX_ATTR, DataTypeUtils.FALSE_BYTES);
            } else {
                setAttribute(REWRITE_USE_BBOX_ATTR, (byte[])null);
            }

            // A timeout of -1 means unset and removes the attribute; any other value is sent as
            // its bytes and read back with Bytes.toInt.
            if (operationTimeout != -1) {
                setAttribute("OPERATION_TIMEOUT", Bytes.toBytes(operationTimeout));
            } else {
                removeAttribute("OPERATION_TIMEOUT");
            }

            if (rpcTimeout != -1) {
                setAttribute("RPC_TIMEOUT", Bytes.toBytes(rpcTimeout));
            } else {
                removeAttribute("RPC_TIMEOUT");
            }

            if (isExplainAnalyze) {
                setAttribute(EXPLAIN_ANALYZE_ATTR, DataTypeUtils.TRUE_BYTES);
            } else {
                removeAttribute(EXPLAIN_ANALYZE_ATTR);
            }

            // Only written when set; a null value leaves any existing SEARCH_COUNT_ENABLED
            // attribute as it is.
            if (searchCountEnabled != null) {
                setAttribute(SEARCH_COUNT_ENABLED, Bytes.toBytes(searchCountEnabled.booleanValue()));
            }

        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Encodes the order-by list as a vint count followed by each key's own serialization;
     * readOrderByColumnsFromAttribute reads the same layout back as OrderedColumnKey objects.
     */
    private void writeOrderByColumnsToAttribute() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        WritableUtils.writeVInt(out, orderByColumns.size());
        for (ColumnKey orderByColumn : orderByColumns) {
            orderByColumn.writeTo(out);
        }
        out.close();
        setAttribute(ORDER_BY_ATTR, data.toByteArray());
    }

    /**
     * Each attribute present overwrites its field; an absent attribute leaves the field as it was,
     * except EMPTY, whose absence sets supportEmptyResult to false.
     */
    protected void initFromAttributes() throws LindormException {
        try {
            // For EXPLAIN, EXPLAIN_ANALYZE and REWRITE_USE_BBOX only the presence of the attribute
            // matters, not the stored bytes.
            byte[] bytes = getAttribute(EXPLAIN_ATTR);
            if (bytes != null) {
                this.isExplain = true;
            }

            bytes = getAttribute(HINT_ATTR);
            if (bytes != null) {
                this.hint = HintInfo.fromBytes(bytes);
            }
            bytes = getAttribute(BATCH_ATTR);
            if (bytes != null) {
                this.batchCount = Bytes.toInt(bytes);
            }

            bytes = getAttribute(FAMILY_ATTR);
            if (bytes != null) {
                this.families = LindormObjectUtils.byteArraysFromBytes(bytes);
            }

            bytes = getAttribute(ORDER_BY_ATTR);
            if (bytes != null) {
                readOrderByColumnsFromAttribute(bytes);
            }
            bytes = getAttribute(ALLOW_FILTERING_ATTR);
            if (bytes != null) {
                this.allowFiltering = Bytes.toBoolean(bytes);
            }
            bytes = getAttribute("EMPTY");
            if (bytes != null) {
                this.supportEmptyResult = Bytes.toBoolean(bytes);
            } else {
                this.supportEmptyResult = false;
            }
            bytes = getAttribute(BATCHSIZE_ATTR);
            if (bytes != null) {
                this.batchSize = Bytes.toInt(bytes);
            }
            bytes = getAttribute("SEARCH");
            if (bytes != null) {
                this.searchQuery = new SearchQuery();
                this.searchQuery.fromBytes(bytes);
            }
            bytes = getAttribute("SHOW_FUNCTION_COLUMN_VALUE");
            if (bytes != null) {
                this.showResultWithFunctionColumn = Bytes.toBoolean(bytes);
            }

            bytes = getAttribute(VECTOR_QUERY_ATTR);
            if (bytes != null) {
                this.vectorQuery = new VectorQuery();
                this.vectorQuery.fromBytes(bytes);
            }

            bytes = getAttribute(REWRITE_USE_BBOX_ATTR);
            if (bytes != null) {
                this.rewriteUseBbox = false;
            }

            bytes = getAttribute("OPERATION_TIMEOUT");
            if (bytes != null) {
                this.operationTimeout = Bytes.toInt(bytes);
            }
            bytes = getAttribute("RPC_TIMEOUT");
            if (bytes != null) {
                this.rpcTimeout = Bytes.toInt(bytes);
            }

            bytes = getAttribute(SEARCH_COUNT_ENABLED);
            if (bytes != null) {
                this.searchCountEnabled = Bytes.toBoolean(bytes);
            }

            bytes = getAttribute(EXPLAIN_ANALYZE_ATTR);
            if (bytes != null) {
                this.isExplainAnalyze = true;
            }

        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * The list is rebuilt with the decoded count as capacity, replacing any order-by list set
     * before.
     */
    private void readOrderByColumnsFromAttribute(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int size = WritableUtils.readVInt(in);
        orderByColumns = CollectionUtils.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            OrderedColumnKey column = new OrderedColumnKey();
            column.readFrom(in);
            orderByColumns.add(column);
        }
    }

    @Override
    public String toString() {
        return toStringWithLimitColumns(MAX_SELECT_COLUMNS_COUNT);
    }

    /**
     * Renders a SQL-like summary for logs and error messages, printing only the clauses that
     * differ from their defaults.
     */
    public String toStringWithLimitColumns(int maxColumns) {
        StringBuilder ret = new StringBuilder();
        ret.append("SELECT ");
        if (hint != null) {
            // The hint is rendered inside comment markers, as in SQL hint syntax.
            ret.append(" /*+");
            ret.append(hint.toString());
            ret.append("*/ ");
        }

        if (columns != null && !columns.isEmpty()) {
            int columnsNum = 0;
            for (ColumnKey column : columns) {
                ret.append(column.toString());
                ret.append(",");
                columnsNum++;
                // The check runs after appending, so up to maxColumns columns are printed; with
                // the default of 10 and 15 columns, 10 are shown followed by "[...count=15]".
                if (columnsNum >= maxColumns) {
                    break;
                }
            }
            // Drops the trailing comma left by the loop.
            ret.setLength(ret.length() - 1);
            if (columnsNum < columns.size()) {
                ret.append(",");
                ret.append("[...count=" + columns.size() + "]");
            }
        } else {
            // An empty projection prints as *, matching getOrderedColumnKeys falling back to all
            // table columns.
            ret.append(" * "); //select all
        }
        ret.append(" from ");
        ret.append(tableName);

        if (where != null) {
            ret.append(" where ");
            ret.append(where.toString());
        }
        if (searchQuery != null) {
            ret.append(" where search_query = ");
            ret.append(searchQuery);
        }

        if (minStamp != 0 || maxStamp != Long.MAX_VALUE) {
            ret.append(" timestamps ");
            ret.append(minStamp);
            ret.append(",");
            ret.append(maxStamp);
        }

        if (orderByColumns != null && !orderByColumns.isEmpty()) {
            ret.append(" order by ");
            for (OrderedColumnKey orderByColumn : orderByColumns) {
                ret.append(orderByColumn.toString());
                ret.append(",");
            }

            ret.setLength(ret.length() - 1);
        }
        // Offset and limit print together as offset,limit: a limit-only select with limit 10
        // prints 0,10 and an offset-only one with offset 5 prints 5,-1.
        if (offset != 0 || limit != NO_LIMIT) {
            ret.append(" limit ");
            ret.append(offset);
            ret.append(",");
            ret.append(limit);
        }
        if (maxVersions != 1) {
            ret.append(" versions ");
            ret.append(maxVersions);
        }
        if (batchCount != NO_LIMIT) {
            ret.append(" batchReturnCount ");
            ret.append(batchCount);
        }
        if (batchSize > 0){
            ret.append(" BatchReturnSize ");
            ret.append(batchSize);
        }
        // Printed only when the boxed flag is non-null, so any value given through the setter
        // shows up here.
        if (null != supportEmptyResult){
            ret.append(" supportEmptyResult ");
            ret.append(isSupportEmptyResult());
        }

        return ret.toString();
    }

    /**
     * After super.equals, compares columns, filter, timestamps, offset, limit, versions, batch
     * settings and the empty-result flag; hints, families, order-by, search and vector queries are
     * not compared in this method.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof LSelect)) {
            return false;
        }
        LSelect other = (LSelect) obj;

        if (!this.columns.equals(other.columns)) {
            return false;
        }

        // Checks that both filters are null or both present before calling equals, so equals is
        // never called on a null where.
        if ((where == null) != (other.where == null)) {
            return false;
        }

        if (where != null && !where.equals(other.where)) {
            return false;
        }

        if (minStamp != other.minStamp || maxStamp != other.maxStamp) {
            return false;
        }
        if (offset != other.offset || limit != other.limit) {
            return false;
        }
        if (this.maxVersions != other.maxVersions) {
            return false;
        }
        if (this.batchCount != other.batchCount) {
            return false;
        }
        if (this.batchSize != other.batchSize) {
            return false;
        }
        if (this.supportEmptyResult != other.supportEmptyResult) {
            return false;
        }
        return true;
    }

    /**
     * @param obj
     * @return return true of other is semantically equal with this, and ignore paging state.
     */
    public boolean semanticEquals(Object obj){
        // Same checks as equals minus batch count and batch size, so a page request with different
        // batch settings still matches the query that produced the paging context.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof LSelect)) {
            return false;
        }
        LSelect other = (LSelect) obj;

        if (!this.columns.equals(other.columns)) {
            return false;
        }

        if ((where == null) != (other.where == null)) {
            return false;
        }

        if (where != null && !where.equals(other.where)) {
            return false;
        }

        if (minStamp != other.minStamp || maxStamp != other.maxStamp) {
            return false;
        }
        if (offset != other.offset || limit != other.limit) {
            return false;
        }
        if (this.maxVersions != other.maxVersions) {
            return false;
        }
        if (this.supportEmptyResult != other.supportEmptyResult) {
            return false;
        }
        return true;
    }

    @Override
    protected byte[] computeRowKey(TableMeta meta) throws LindormException {
        try {
            // A context carrying a next start key routes the request to where the previous page
            // ended, ahead of any key derived from the filter.
            if (context != null && context.getNextStartPrimaryKey() != null) {
                return context.getNextStartPrimaryKey();
            }

            // tables queried by the original where clause need no routing key
            if (meta.getTableAttributes().isQueryByOriginalWhere()) {
                return null;
            }

            return CompilerUtils.getRowKeyForRouting(meta, where, isUseInPredicateOptimization());
        } catch (Throwable t) {
            // fall back to no routing key on failure
            return null;
        }
    }

    /**
     * Binds prepared values into the filter first, then into limit and offset from the end of the
     * same list, so limit and offset values must come last.
     */
    private void resetParamValues(List<Object> paramValues) throws LindormException {
        if (this.where != null) {
            this.where.resetParamValues(paramValues);
        }

        resetParamValuesForLimit(paramValues);
    }

    private void resetParamValuesForLimit(List<Object> paramValues) {
        int len = paramValues.size();
        // With both placeholders and values [a, b, 10, 5], limit becomes 10 and offset 5; with
        // only one placeholder, that field takes the last value. The values must be Integers, or
        // the cast throws ClassCastException.
        if (this.limit == LIMIT_PREPARE_BIND_MARKER && this.offset == OFFSET_PREPARE_BIND_MARKER) {
            this.limit = (Integer) paramValues.get(len - 2);
            this.offset = (Integer) paramValues.get(len - 1);
        } else if (this.limit == LIMIT_PREPARE_BIND_MARKER
                   && this.offset != OFFSET_PREPARE_BIND_MARKER) {
            this.limit = (Integer) paramValues.get(len - 1);
        } else if (this.limit != LIMIT_PREPARE_BIND_MARKER
                   && this.offset == OFFSET_PREPARE_BIND_MARKER) {
            this.offset = (Integer) paramValues.get(len - 1);
        }
    }

    @Override
    public Future<List<Row>> executeAsync() throws LindormException {
        // Adapts the callback form to a Future: the rows of all pages complete the future, and any
        // error completes it exceptionally.
        ClientCompletableFuture<List<Row>> future = new ClientCompletableFuture<>();
        executeAsync(new AsyncCallback<List<Row>>() {
            public void onComplete(List<Row> result) {
                future.complete(result);
            }

            public void onError(Throwable exception) {
                future.completeExceptionally(exception);
            }
            
            @Override
            public boolean shouldProcessResultInPool() {
                // No need for extra work, since the thread will be returned immediately to the thread pool.
                return false;
            }
        });
        return future;
    }

    @Override
    public Future<List<Row>> executeAsync(List<Object> paramValues) throws LindormException {
        // Rebinds the placeholders on this instance before executing, so the bound values stay in
        // place for later calls.
        resetParamValues(paramValues);
        return executeAsync();
    }

    @Override
    public void executeAsync(final AsyncCallback<List<Row>> callback) throws LindormException {
        // Validation runs synchronously, so a missing table name throws to the caller instead of
        // reaching the callback; paging then starts from a context built from this select's limit
        // and offset.
        validate();

        AsyncSelectHandler asyncSelectHandler = new AsyncSelectHandler(callback,
                OperationContext.OperationType.SELECT,
                System.currentTimeMillis());

        asyncSelectHandler.callOnce();
    }

    @Override
    public void executeAsync(List<Object> paramValues, AsyncCallback<List<Row>> callback)
                                                                                         throws LindormException {
        resetParamValues(paramValues);
        executeAsync(callback);
    }

    @Override
    public QueryResults execute() throws LindormException {
        // Validates the table name and returns an LQueryResults built over this select.
        validate();
        return new LQueryResults(this);
    }

    @Override
    public QueryResults execute(List<Object> paramValues) throws LindormException {
        resetParamValues(paramValues);
        return execute();
    }

    @Override
    public QueryResults executeVectorSearch() throws LindormException {
        validate();

        // Strips any _vector_score_ column from the projection in place, so those entries are gone
        // from this select's column list afterwards; a list given through columns(List) must allow
        // removal when it holds such a column.
        Iterator<ColumnKey> columnKeyIterator = columns.iterator();

        while (columnKeyIterator.hasNext()) {
            ColumnKey columnKey = columnKeyIterator.next();
            if (Bytes.equals(Bytes.toBytes("_vector_score_"), columnKey.getQualifier())) {
                columnKeyIterator.remove();
            }
        }

        return new LQueryResults(this);
    }

    @Override
    @Deprecated
    public List<Row> executeVectorQuery() throws LindormException {
        validate();

        Iterator<ColumnKey> columnKeyIterator = columns.iterator();

        while (columnKeyIterator.hasNext()) {
            ColumnKey columnKey = columnKeyIterator.next();
            if (Bytes.equals(Bytes.toBytes("_vector_score_"), columnKey.getQualifier())) {
                columnKeyIterator.remove();
            }
        }

        // Sets a fresh context carrying offset and limit and fetches a single page through next,
        // so only that page's rows are returned.
        LQueryResults.SelectContext ctx = new LQueryResults.SelectContext();
        ctx.setOffset(getOffset());
        ctx.setLimit(getLimit());
        setContext(ctx);

        return next().getRows();
    }

    @Override
    public Select vectorQuery(VectorQuery vectorQuery) {
        this.vectorQuery = vectorQuery;
        return this;
    }

    /**
     * Each call builds a new callable bound to this select, so the server receives whatever
     * context is current when the call runs.
     */
    protected LServerCallable<LQueryResults.PartialResult> buildSelectCallable() {
        return new LServerCallable<LQueryResults.PartialResult>(
            this,
            OperationContext.OperationType.SELECT) {
            @Override
            public LQueryResults.PartialResult call() throws Exception {
                return server.select(LSelect.this);
            }
        };
    }

    @Override
    public void setupRouteKey() throws LindormException {
        // An explain request gets no routing key, but the table meta is still loaded through
        // tryGetTableMeta.
        if (!isExplain) {
            super.setupRouteKey();
        } else {
            this.routeKey = null;
            tryGetTableMeta();
        }
    }

    /**
     * Runs an asynchronous query page by page: each completed page adds its rows to
     * resultsToReturn and, while the returned context reports more, triggers the next request with
     * that context; the callback gets all rows at the end, or the failure through onError.
     */
    private class AsyncSelectHandler extends
                                    AsyncMutationHandler<List<Row>, LQueryResults.PartialResult> {
        List<Row> resultsToReturn = new ArrayList<Row>();

        /**
         * True until the first page completes; it decides isRetrying and whether getRemainingTime
         * returns the full timeout.
         */
        private boolean isFirstCall;

        public AsyncSelectHandler(AsyncCallback<List<Row>> callback,
                                    OperationContext.OperationType operationType, long startTime) {
            super(callback, operationType, startTime, null);
            isFirstCall = true;
        }

        @Override
        protected List<Row> getReturnValue(LQueryResults.PartialResult result) {
            throw new UnsupportedOperationException();
        }

        public void setTracerContext(Object traceContext) {
            this.traceContext = traceContext;
        }

        @Override
        protected int getAffectedRows(LQueryResults.PartialResult result) {
            return result.getRowNum();
        }

        @Override
        public void onComplete(LQueryResults.PartialResult result) {
            // The first page has arrived, so later requests report as retrying and get the
            // shrinking time budget.
            isFirstCall = false;
            // The context status is cleared before the result is checked, here and in onError
            // alike.
            if (LSelect.this.getContext() != null) {
                LSelect.this.getContext().cleanStatus();
            }
            try {
                // A page the server did not finish becomes an error instead of being added to the
                // rows.
                LSelect.this.checkResultCompatibility(result);
            } catch (Throwable t) {
                onError(t);
                return;
            }

            LSelect.this.service.endOperationAsyncSuccessfully(traceContext, LSelect.this.tableName, caller);
            LSelect.this.handleResultAttributes(LSelect.this, result);
            int affectedRows = getAffectedRows(result);
            LSelect.this.service.getLConnection().getTableMetricsManager().onOperationSuccess
                (LSelect.this.namespace, LSelect.this.tableName, operationType,
                    System.currentTimeMillis() - startTime, affectedRows);
            resultsToReturn.addAll(result.getRows());
            // hasMore on the returned context decides between finishing and fetching again; that
            // returned context becomes the next request's context.
            if (!LQueryResults.hasMore(result.getContext())) {
                callback.onComplete(resultsToReturn);
            } else {
                callOnce(result);
            }
        }

        @Override
        public void onError(Throwable exception) {
            if (LSelect.this.getContext() != null) {
                LSelect.this.getContext().cleanStatus();
            }
            super.onError(exception);
        }

        @Override
        public boolean isRetrying() {
            return !isFirstCall;
        }

        public void callOnce() {
            callOnce(null);
        }

        private void callOnce(LQueryResults.PartialResult lastReturnedResult) {
            try {
                LQueryResults.SelectContext ctx = null;
                if (lastReturnedResult == null) {
                    ctx = new LQueryResults.SelectContext();
                    // the first call carries limit and offset in the context
                    if (LSelect.this.hasLimit()) {
                        // The offset is set only when positive and only together with a limit; an
                        // offset without a limit is not put in this first context.
                        if (LSelect.this.getOffset()>0){
                            ctx.setOffset(LSelect.this.getOffset());
                        }
                        ctx.setLimit(LSelect.this.getLimit());
                    }
                } else {
                    ctx = lastReturnedResult.getContext();
                }
                LSelect.this.setContext(ctx);
                // Any failure while building the request goes to onError, so the callback hears
                // about it instead of the caller.
                LSelect.this.nextAsync(this);
            } catch (Throwable t) {
                onError(t);
            }
        }

        /**
         * The first request gets the full operation timeout; later ones get what is left, floored
         * at 0. With a 5000 ms timeout and 1200 ms elapsed, the next page gets 3800 ms.
         */
        public int getRemainingTime() {
            if (isFirstCall) {
                return LSelect.this.getOperationTimeout();
            }
            return (int) Math.max(0, LSelect.this.getOperationTimeout()
                                     - (System.currentTimeMillis() - startTime));
        }

    }

    /**
     * Each page gets a fresh retrying caller sized to the remaining time and a fresh callable;
     * setupRouteKey runs after callOnce has set the page's context, which computeRowKey reads for
     * the next start key.
     */
    private void nextAsync(AsyncSelectHandler asyncSelectHandler) throws LindormException {
        int operationTimeout = asyncSelectHandler.getRemainingTime();
        OperationContext.OperationType operationType = OperationContext.OperationType.SELECT;

        RetryingCaller<LQueryResults.PartialResult> retryingCaller = service
            .getLConnection()
            .getDMLRetryingCaller(operationTimeout, getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LQueryResults.PartialResult> selectCallable = buildSelectCallable();
        this.setupRouteKey();
        Object traceContext = service.startOperationAsync(tableName, operationType);
        asyncSelectHandler.setTracerContext(traceContext);
        asyncSelectHandler.setCaller(retryingCaller);
        retryingCaller.withRetriesAsync(selectCallable, asyncSelectHandler);
    }

    /**
     * A null result passes; a partial result that is not done raises DoNotRetryIOException.
     */
    protected void checkResultCompatibility(LQueryResults.PartialResult result) throws IOException {
        if (result != null) {
            if (!result.isPartialResultDone()) {
                throw new DoNotRetryIOException(
                    "Some rows are not finished, maybe we are requesting LDServer with a older version?");
            }
        }
    }

    /**
     * Fetches one page synchronously with the current context, then in order resolves blob values,
     * applies result attributes, checks the page is complete, records metrics and attaches the
     * selected column keys, or all table columns when none were selected.
     */
    public LQueryResults.PartialResult next() throws LindormException {
        long start = System.currentTimeMillis();
        service.startOperation(tableName, OperationContext.OperationType.SELECT);

        RetryingCaller<LQueryResults.PartialResult> retryingCaller = service
            .getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        try {

            LServerCallable<LQueryResults.PartialResult> selectCallable = buildSelectCallable();
            //this method may change routekey, so that next time we call this method, the key range can be located in the correct region.
            this.setupRouteKey();
            LQueryResults.PartialResult result = retryingCaller
                .withRetries(selectCallable);
            blobColumnObjectSelect(result);
            this.handleResultAttributes(this, result);
            checkResultCompatibility(result);

            service.getLConnection().getTableMetricsManager().onOperationSuccess(
                namespace, tableName, OperationContext.OperationType.SELECT, System.currentTimeMillis() - start, result.getRowNum());
            result.setOrderedColumns(getOrderedColumnKeys());
            service.endOperationSuccessfully(tableName, retryingCaller);
            return result;
        } catch (Throwable t) {
            // A missing table drops its cached meta so the next call loads it again.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            // Every failure is rethrown as a LindormException with a message built from the
            // operation and the elapsed time; the original cause is attached only when the
            // service's isInitCauseBy returns true.
            String msg = buildErrorMsg(OperationContext.OperationType.SELECT, t,
                System.currentTimeMillis() - start);
            LindormException error = new LindormException(msg);
            if (service.isInitCauseBy()) {
                error.initCause(t);
            }
            service.getLConnection().getTableMetricsManager().onOperationError(
                namespace, tableName, OperationContext.OperationType.SELECT, error);
            service.endOperationExceptionally(tableName, retryingCaller, t);
            throw error;
        } finally {
            // Clears the context status whether the page succeeded or failed; this dereferences
            // the context, so one must be set before next is called.
            getContext().cleanStatus();
        }
    }

    /**
     * Replaces each BLOB value, which holds a property map pointing at a stored object, with the
     * object's bytes from the blob client; a special-value entry is replaced by a fixed value
     * instead of a fetch.
     */
    protected void blobColumnObjectSelect(LQueryResults.PartialResult result) throws LindormException {
        // BLOB_KEY_ONLY set to true leaves the raw key maps in the rows.
        if (getAttribute("BLOB_KEY_ONLY") != null   // query blob object key only
                && Bytes.toBoolean(getAttribute("BLOB_KEY_ONLY"))) {
            return;
        }
        if ((service.getBlobClient()) == null) { //no blob support
            return;
        }

        TableMeta tableMeta = tryGetTableMeta();

        // A null meta does not stop processing; only meta known to have no blob column does.
        if (tableMeta != null && !tableMeta.hasBlobColumn()) {   // no blob column in table meta.
            return;
        }

        LinkedList<Row> rows = result.getRows();

        if (rows == null || rows.size() == 0) { //no query results
            return;
        }
        for (Row row : rows) {
            for (ColumnValue columnValue : row.getColumnValues()) {
                if (columnValue.getType() == DataType.BLOB) {
                    Map<String, String> properties = null;
                    try {
                        properties = BlobClientUtil.getTheBlobColumnMapValueFromBytes(columnValue
                            .asBlob());
                    } catch (LindormException e) {
                        // the value could not be parsed as a blob key map; skip it if configured to ignore it
                        if (service
                            .getLConnection()
                            .getConfig()
                            .getBoolean("lindorm.blob.ignore.key.error", true)) {
                            // With the ignore setting on (the default), a parse failure skips
                            // only this value; the remaining values are still processed.
                            continue;
                        } else {
                            throw e;
                        }
                    }

                    // special_objectvalue holds an ordinal of BlobClientUtil.SpecialValue, whose
                    // real value is stored directly without a fetch.
                    if (properties.get("special_objectvalue") != null) {

                        int ordinal = Integer.valueOf(properties
                            .get("special_objectvalue"));
                        byte[] tmp = BlobClientUtil.SpecialValue.fromOrdinal(ordinal).getRealValue();
                        columnValue.setBlob(tmp);
                        continue;
                    }
                    String objectKey = properties.get("objectkey");

                    // The bucket name is formatted from namespace, table name and the table's
                    // configured blob bucket name.
                    String bucketName = BlobClientUtil.formatBlobBucketKey(getNamespace(),getTableName(),  tableMeta.getTableAttributes().getBlobBucketName());
                    int i = 0;
                    BlobClient client = service.getBlobClient();
                    try {
                        // Each object is tried up to getNumRetries times: with 3, attempts run at
                        // i = 0, 1 and 2, and a failure at i = 2 throws with the last cause.
                        while (i != client.getNumRetries()) {
                            try {
                                byte[] object = BlobClientUtil.getBlobObject(bucketName, objectKey,
                                    service.getBlobClient());
                                columnValue.setBlob(object);

                                break;

                            } catch (Throwable t) {
                                if (i == client.getNumRetries() - 1) {
                                    throw new LindormException(
                                        "Lindorm select blob object failed for table  " + getNamespace()+"."+getTableName()
                                                + " on object key " + objectKey + " after "
                                                + client.getNumRetries()
                                                + " times with exception: ", t);
                                }
                                i++;
                            }
                        }
                    } catch (LindormException e) {
                        // The retry failure is wrapped once more in a LindormException before it
                        // leaves the method.
                        throw new LindormException(e);
                    }
                }
            }
        }

    }

    /**
     * Only the table name is checked; null and empty both fail with NotSupportedSelectException.
     */
    protected void validate() throws LindormException {
        if (getTableName() == null || getTableName().isEmpty()) {
            throw new NotSupportedSelectException(
                "Empty table name for SELECT, please call from() to set one.");
        }
        return;
    }

    /**
     * Creates a new select through the no-argument constructor and copies the query shape into it;
     * no service is copied here.
     */
    public LSelect shallowCopy() {
        LSelect ret = new LSelect();
        copyFieldsTo(ret);
        return ret;
    }

    public void copyFieldsTo(LSelect newSelect) {
        newSelect.namespace = this.namespace;
        newSelect.tableName = this.tableName;
        // References are assigned, so the copy shares the column and order-by lists with this
        // select.
        newSelect.columns = this.columns;
        newSelect.minStamp = this.minStamp;
        newSelect.maxStamp = this.maxStamp;
        newSelect.offset = this.offset;
        newSelect.limit = this.limit;
        newSelect.maxVersions = this.maxVersions;
        newSelect.batchCount = this.batchCount;
        newSelect.batchSize = this.batchSize;
        newSelect.supportEmptyResult = this.supportEmptyResult;
        newSelect.orderByColumns = this.orderByColumns;
        newSelect.setRequestSignature(getRequestSignature());
        // HOT_ONLY is copied only when true; other attributes, the filter and the context are not
        // copied by this method.
        if (isQueryHotOnly()) {
            newSelect.setQueryHotOnly(isQueryHotOnly());
        }
    }

    /**
     * Extends shallowCopy with every LSelect field that writeTo and setupAttributes read,
     * including the attribute map and context, which are shared rather than duplicated.
     */
    public LSelect shallowCopyAllSerialFields() {
        LSelect ret = shallowCopy();
        ret.where = this.where;
        ret.isExplain = this.isExplain;
        ret.isExplainAnalyze = this.isExplainAnalyze;
        ret.hint = this.hint;
        ret.families = this.families;
        ret.allowFiltering = this.allowFiltering;
        ret.rewriteUseBbox = this.rewriteUseBbox;
        ret.context = this.context;
        ret.isPagingContextSet = this.isPagingContextSet;
        ret.isDigestQuery = this.isDigestQuery;
        ret.isSearchIndexQuery = this.isSearchIndexQuery;
        ret.showResultWithFunctionColumn = this.showResultWithFunctionColumn;
        ret.searchQuery = this.searchQuery;
        ret.vectorQuery = this.vectorQuery;
        ret.attributes = this.attributes;
        ret.operationTimeout = this.operationTimeout;
        ret.rpcTimeout = this.rpcTimeout;
        ret.clientMetaVersion = this.clientMetaVersion;
        ret.searchCountEnabled = this.searchCountEnabled;
        return ret;

    }

    protected List<ColumnKey> getOrderedColumnKeys() throws LindormException {
        if (columns != null && !columns.isEmpty()) {
            // selected columns are returned as given, without checking them against the table meta
            return columns;
        } else {
            // With no projection, the column order comes from the table meta cache, and a null
            // meta fails with a LindormException naming this select.
            TableMeta meta = service.getTableMetaFromCache(tableName);
            if (meta != null) {
                return meta.getAllColumnKeys();
            } else {
                throw new LindormException("Failed to get table meta for " + tableName
                                           + " current operation: " + this);
            }
        }
    }


    @Override
    public LSelect setMustReturnKVForExistentRow(boolean value) {
        // Kept only as an attribute; mustReturnKVForExistentRow reads false until this is set.
        this.setAttribute("KV_EXISTENT_ROW", Bytes.toBytes(value));
        return this;
    }

    @Override
    public boolean mustReturnKVForExistentRow() {
        byte[] bytes = getAttribute("KV_EXISTENT_ROW");
        return bytes != null && Bytes.toBoolean(bytes);
    }

    @Override
    public LSelect setCacheBlocks(boolean cacheBlocks) {
        this.setAttribute("CACHE_BLOCKS", Bytes.toBytes(cacheBlocks));
        return this;
    }

    @Override
    public boolean isCacheBlocks() {
        byte[] bytes = getAttribute("CACHE_BLOCKS");
        if (bytes == null) {
            // default to true
            return true;
        }
        return Bytes.toBoolean(bytes);
    }
}
