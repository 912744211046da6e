/*
 * Builds a single-table delete request, runs it against the server and converts it to and from its
 * wire form. Builder calls record the table, a WHERE or check condition, optional columns, column
 * ranges, a timestamp with a delete type, and a row-existence condition. Both execute paths
 * validate the request, set up the route key and hand a callable to a retrying caller; the
 * callable sends this object itself to the server, which returns the affected row count. writeTo
 * stores the optional parts as named attributes, then writes the superclass data and the
 * condition, and readFrom reverses that order.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.Delete;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Mutable builder whose fields are never reset by execution, so reusing an instance resends the
 * earlier columns, ranges, timestamp and condition.
 */
public class LDelete extends DmlOperation implements Delete {

    /**
     * Attribute keys that writeTo uses to store the optional parts and handleAttributes uses to
     * read them back, so a changed value alters the serialized form.
     */
    public static final String DELETE_COLUMNS_ATTR      = "COLUMNS";
    public static final String COLUMN_RANGES_ATTR       = "COLUMN_RANGES";
    public static final String DELETE_TIMESTAMP_ATTR    = "TIMESTAMP";
    public static final String DELETE_TYPE_ATTR         = "TYPE";
    public static final String DELETE_STREAM_ATTR       = "STREAM";
    /**
     * Holds the ordinal of the row-existence enum, encoded as a 4-byte int.
     */
    private static final String ROW_EXISTENCE_ATTR      = "ROW_CONDITION";
    /**
     * Required before execution; check() stores its condition here too, so where() and check()
     * overwrite each other and the last call wins.
     */
    private Condition                                       where;
    private ConditionFactory.RowExistenceCondition          rowExistenceCondition;
    /**
     * Null means no column list was given, and writeTo then sends no COLUMNS attribute.
     */
    private List<ColumnKey>                                 columnsToDelete = null;
    /**
     * Grows with each columnRange call; no method here removes entries.
     */
    private List<LColumnRange>                              columnRanges    = null;
    /**
     * Set together with type by both timestamp methods, so a non-null timestamp always comes with
     * a type.
     */
    private Long                                            timestamp       = null;
    private DeleteType                                      type            = null;

    /**
     * Each constant's byte is sent as a one-byte TYPE attribute and decoded by fromValue.
     */
    public enum DeleteType {
        // delete all columns that timestamp <= specified timestamp
        ALL((byte) 1),
        // delete single column with specified timestamp
        SINGLE((byte) 2);

        private byte   value;
        private byte[] valueBytes;

        private DeleteType(byte v){
            this.value = v;
            // Built once, so getValueBytes returns this same array instance on every call.
            this.valueBytes = new byte[] { value };
        }

        public byte getValue() {
            return value;
        }

        public byte[] getValueBytes() {
            return valueBytes;
        }

        /**
         * Inverse of getValue; any byte other than 1 or 2 throws, for example a TYPE attribute
         * holding 3.
         */
        public static DeleteType fromValue(byte v) {
            switch (v) {
                case 1:
                    return ALL;
                case 2:
                    return SINGLE;
                default:
                    throw new IllegalArgumentException("Unknown delete type value: " + v);
            }
        }
    };

    /**
     * Leaves service null, so from() keeps the inherited namespace and the execute methods, which
     * dereference service, cannot run.
     */
    public LDelete() {
    }

    public LDelete(LindormTableService service) throws LindormException {
        super(service);
    }

    @Override
    public Delete from(String tableName) throws LindormException {
        // Namespace comes from the service only when one is present.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Delete columns(String... columns) {
        // A null or empty argument resets the list to null rather than keeping an empty list; each
        // call replaces any earlier list.
        if (columns != null && columns.length > 0) {
            this.columnsToDelete = CollectionUtils.newArrayListWithCapacity(columns.length);
            for (String col : columns) {
                if (col == null || col.isEmpty()) {
                    throw new IllegalArgumentException("Column name to delete must not be null or empty.");
                }
                this.columnsToDelete.add(new ColumnKey(Bytes.toBytes(col)));
            }
        } else {
            this.columnsToDelete = null;
        }
        return this;
    }

    @Override
    public Delete columns(byte[]... columns) {
        if (columns != null && columns.length > 0) {
            this.columnsToDelete = CollectionUtils.newArrayListWithCapacity(columns.length);
            for (byte[] col : columns) {
                if (col == null || col.length == 0) {
                    throw new IllegalArgumentException("Column name to delete must not be null or empty.");
                }
                this.columnsToDelete.add(new ColumnKey(col));
            }
        } else {
            this.columnsToDelete = null;
        }
        return this;
    }

    @Override
    public Delete columns(List<ColumnKey> columns) {
        // Every key is checked before assignment, and the caller's list object itself is stored,
        // so later changes to it show up when writeTo runs.
        if (columns != null && columns.size() > 0) {
            for (ColumnKey ck : columns) {
                if (ck == null) {
                    throw new IllegalArgumentException("Column key must not be null.");
                }
            }
            this.columnsToDelete = columns;
        } else {
            this.columnsToDelete = null;
        }
        return this;
    }

    @Override
    public Delete columnRange(ColumnKey start, ColumnKey end) {
        // Default range is half-open: the start is included and the end excluded.
        return this.columnRange(start, true, end, false);
    }

    @Override
    public Delete columnRangeStartFrom(ColumnKey start, boolean startInclusive) {
        // The end is null, so only the start bound and its inclusiveness take effect.
        return this.columnRange(start, startInclusive, null, true);
    }

    @Override
    public Delete columnRangeEndWith(ColumnKey end, boolean endInclusive) {
        // The start is null, so only the end bound and its inclusiveness take effect.
        return this.columnRange(null, true, end, endInclusive);
    }

    @Override
    public Delete columnRange(ColumnKey start, boolean startInclusive, ColumnKey end, boolean endInclusive) {
        // With both bounds, the family must match and the start must sort strictly before the end;
        // start equal to end is rejected even when both ends are inclusive.
        if (start != null && end != null) {
            if (Bytes.compareTo(start.getFamily(), end.getFamily()) != 0) {
                throw new IllegalArgumentException("family must be the same for start and end, start: " + start
                                                   + ", end: " + end);
            }
            if (start.compareTo(end) >= 0) {
                throw new IllegalArgumentException("start must less than end, start: " + start + ", end: " + end);
            }
        }
        // At least one bound is required; a range with no bounds is refused.
        if (start == null && end == null) {
            throw new IllegalArgumentException("start and end can't both be null");
        }
        if (this.columnRanges == null) {
            this.columnRanges = new ArrayList<LColumnRange>();
        }
        this.columnRanges.add(new LColumnRange(start, startInclusive, end, endInclusive));

        return this;
    }

    @Override
    public Delete where(Condition where) {
        // Unlike check(), which accepts a null condition, where() refuses null.
        if(where == null) {
            throw new IllegalArgumentException("DELETE must have a valid WHERE clause, but has null.");
        }
        this.where = where;
        return this;
    }

    @Override
    public Delete check(Condition condition) throws LindormException {
        // Defaults to IGNORE, so the condition is applied without any row-existence requirement.
        return this.check(condition, ConditionFactory.RowExistenceCondition.IGNORE);
    }

    @Override
    public Delete check(Condition condition, ConditionFactory.RowExistenceCondition rowExistenceCondition)
            throws LindormException {
        // A null existence condition is refused with a checked LindormException, unlike the
        // IllegalArgumentException used by the other setters.
        if (rowExistenceCondition == null) {
            throw new LindormException("The row existence condition must be specified");
        }

        this.where = condition;
        this.rowExistenceCondition = rowExistenceCondition;

        return this;
    }

    public ConditionFactory.RowExistenceCondition getRowExistenceCondition() {
        return rowExistenceCondition;
    }

    @Override
    public void internalSetTTL(long ttl) {
        // Deletes carry no TTL, so the inherited hook always throws.
        throw new UnsupportedOperationException("Setting TTLs on Delete is not supported");
    }

    @Override
    public Delete timestamp(long timestamp) {
        this.timestamp = timestamp;
        // The one-argument form always means ALL, which removes every version at or below the
        // timestamp.
        this.type = DeleteType.ALL;
        return this;
    }

    @Override
    public Delete timestamp(long timestamp, boolean deleteAllVersions) {
        this.timestamp = timestamp;
        // false selects SINGLE, which removes only the version whose timestamp matches exactly.
        this.type = deleteAllVersions ? DeleteType.ALL : DeleteType.SINGLE;
        return this;
    }

    /**
     * Reports only the affected-row count from the server result to the callback.
     */
    private class AsyncDeleteHandler extends AsyncLMutationResultHandler<Integer> {
        public AsyncDeleteHandler(AsyncCallback<Integer> callback, OperationContext.OperationType operationType,
                                  long startTimeMs, Object traceContext,
                                  RetryingCaller<LMutationResult> retryingCaller) {
            super(callback, operationType, startTimeMs, traceContext, retryingCaller);
        }

        @Override
        protected Integer getReturnValue(LMutationResult result) {
            return result.getNumberOfRowsAffected();
        }
    }

    /**
     * The server receives this LDelete itself, so every retry sends the object's state as it is at
     * call time.
     */
    private LServerCallable<LMutationResult> buildDeleteCallable() {
        return new LServerCallable<LMutationResult>(this, OperationContext.OperationType.DELETE) {
            public LMutationResult call() throws Exception {
                return server.delete(LDelete.this);
            }
        };
    }

    /**
     * Flattens the groups in order, for example [[1,2],[3]] becomes [1,2,3], and rebinds them into
     * the condition; with no condition the values are ignored.
     */
    public void resetParamValues(List<List<Object>> paramValues) throws LindormException {
        List<Object> tempParamValues = new ArrayList<Object>();
        for (List<Object> paramValue : paramValues) {
            tempParamValues.addAll(paramValue);
        }
        if(where != null) {
            where.resetParamValues(tempParamValues);
        }
    }

    @Override
    public Future<Integer> executeAsync() throws LindormException {
        // Adapts the callback form into a Future that is completed normally or exceptionally.
        final ClientCompletableFuture<Integer> future = new ClientCompletableFuture<Integer>();

        executeAsync(new AsyncCallback<Integer>() {
            @Override
            public void onComplete(Integer result) {
                future.complete(result);
            }

            @Override
            public void onError(Throwable exception) {
                future.completeExceptionally(exception);
            }

            @Override
            public boolean shouldProcessResultInPool() {
                return false;
            }
        });

        return future;
    }

    @Override
    public Future<Integer> executeAsync(List<List<Object>> paramValues) throws LindormException {
        resetParamValues(paramValues);
        return executeAsync();
    }

    @Override
    public void executeAsync(AsyncCallback<Integer> callback) throws LindormException {
        // Validation and route-key setup run before any trace or retry starts, so their exceptions
        // reach the caller directly instead of through the callback.
        validate();
        this.setupRouteKey();
        final OperationContext.OperationType operationType = OperationContext.OperationType.DELETE;
        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection().getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());


        LServerCallable<LMutationResult> deleteCallable = buildDeleteCallable();
        // The trace context and start time go to the handler, which finishes the operation when
        // the result or error arrives.
        Object traceContext = service.startOperationAsync(tableName, operationType);
        AsyncDeleteHandler asyncDeleteHandler = new AsyncDeleteHandler(callback, operationType, System.currentTimeMillis(),
                                                                       traceContext, retryingCaller);

        // Returns immediately; the handler receives the outcome.
        retryingCaller.withRetriesAsync(deleteCallable, asyncDeleteHandler);
    }

    @Override
    public void executeAsync(List<List<Object>> paramValues, AsyncCallback<Integer> callback) throws LindormException {
        resetParamValues(paramValues);
        executeAsync(callback);
    }

    @Override
    public int execute() throws LindormException {
        // Validation runs outside the try block, so its IllegalRequestException is neither wrapped
        // nor counted in the error metrics.
        validate();
        long start = System.currentTimeMillis();
        final OperationContext.OperationType operationType = OperationContext.OperationType.DELETE;
        // Each startOperation call is closed by exactly one of endOperationSuccessfully or
        // endOperationExceptionally below.
        service.startOperation(tableName, operationType);

        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection().getDMLRetryingCaller(getOperationTimeout(),getGlitchTimeout(), service.getDoAsUser());

        try {
            // Inside the try block, unlike the async path, so a failure here is wrapped and
            // recorded as an operation error.
            this.setupRouteKey();
            LDelete delete = this;
            LServerCallable<LMutationResult> deleteCallable = buildDeleteCallable();
            LMutationResult result = retryingCaller.withRetries(deleteCallable);
            this.handleResultAttributes(delete, result);
            service.getLConnection().getTableMetricsManager().
                onOperationSuccess(namespace, tableName, OperationContext.OperationType.DELETE, System.currentTimeMillis() - start, 1);
            service.endOperationSuccessfully(tableName, retryingCaller);
            return result.getNumberOfRowsAffected();
        } catch (Throwable t) {
            // Removes the cached table meta, so later lookups for this table do not reuse the
            // cached entry.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }

            String errMsg = buildErrorMsg(operationType, t, System.currentTimeMillis() - start);
            // Every failure is rethrown as a new LindormException carrying a built message; the
            // original cause is attached only when the service's isInitCauseBy flag is set.
            LindormException e = new LindormException(errMsg);
            if (this.service.isInitCauseBy()) {
                e.initCause(t);
            }

            service.getLConnection().getTableMetricsManager().
                onOperationError(namespace, tableName, OperationContext.OperationType.DELETE, e);

            service.endOperationExceptionally(tableName, retryingCaller, t);
            throw e;
        }
    }

    @Override
    public int execute(List<List<Object>> paramValues) throws LindormException {
        resetParamValues(paramValues);
        return execute();
    }

    public List<ColumnKey> getColumnsToDelete() {
        return columnsToDelete;
    }

    public List<LColumnRange> getColumnRanges() {
        return columnRanges;
    }

    public Condition getWhere() {
        return where;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public DeleteType getType() {
        return type;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The list setters never store an empty list, so non-null here means at least one column.
        if (this.columnsToDelete != null) {
            byte[] data = SchemaUtils.columnKeysToBytes(this.columnsToDelete);
            this.setAttribute(DELETE_COLUMNS_ATTR, data);
        }
        if (this.timestamp != null) {
            // Assertions run only when enabled; the timestamp methods already set both fields
            // together.
            assert (this.type != null);
            this.setAttribute(DELETE_TIMESTAMP_ATTR, Bytes.toBytes(this.timestamp.longValue()));
            this.setAttribute(DELETE_TYPE_ATTR, this.type.getValueBytes());
        }
        if (this.columnRanges != null && !this.columnRanges.isEmpty()) {
            this.setAttribute(COLUMN_RANGES_ATTR, this.columnRangeAsBytes(this.columnRanges));
        }
        if (this.rowExistenceCondition != null) {
            // Reordering the enum constants would change which condition a stored ordinal decodes
            // to.
            this.setAttribute(ROW_EXISTENCE_ATTR, Bytes.toBytes(this.rowExistenceCondition.ordinal()));
        } else {
            // Removes an attribute left from an earlier write of this object, so it does not stay
            // in the output.
            this.removeAttribute(ROW_EXISTENCE_ATTR);
        }
        super.writeTo(out);
        assert (this.where != null);
        // The condition is prefixed with its expression-type ordinal as a variable-length int,
        // which readFrom uses to build the right subclass.
        WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
        where.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        where = (Condition) ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        assert (where != null);
        where.readFrom(in);

        this.handleAttributes();
    }

    /**
     * An attribute that is absent or empty leaves its field unchanged.
     */
    private void handleAttributes() throws IOException {
        byte[] columnBytes = this.getAttribute(DELETE_COLUMNS_ATTR);
        if (columnBytes != null && columnBytes.length > 0) {
            this.columnsToDelete = SchemaUtils.bytesToColumnKeys(columnBytes);
        }
        byte[] timestampBytes = this.getAttribute(DELETE_TIMESTAMP_ATTR);
        if (timestampBytes != null && timestampBytes.length > 0) {
            this.timestamp = Bytes.toLong(timestampBytes);
            // Reads the first byte of TYPE and assumes that attribute is present whenever
            // TIMESTAMP is.
            this.type = DeleteType.fromValue(this.getAttribute(DELETE_TYPE_ATTR)[0]);
        }
        byte[] columnRangeBytes = this.getAttribute(COLUMN_RANGES_ATTR);
        if (columnRangeBytes != null && columnRangeBytes.length > 0) {
            this.columnRanges = this.columnRangeFromBytes(columnRangeBytes);
        }
        byte[] rowConditionBytes = this.getAttribute(ROW_EXISTENCE_ATTR);
        if (rowConditionBytes != null) {
            // The stored int indexes the enum's values() array directly.
            this.rowExistenceCondition = ConditionFactory.RowExistenceCondition.values()[Bytes.toInt(rowConditionBytes)];
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("DELETE ");
        boolean hasColumns = false;
        if (this.columnsToDelete != null && this.columnsToDelete.size() > 0) {
            for (ColumnKey ck : this.columnsToDelete) {
                str.append(ck.toString());
                str.append(",");
            }
            // Removes the trailing comma after the last column.
            str.setLength(str.length() - 1);
            hasColumns = true;
        }
        // Ranges follow the columns after a comma, for example columns c1 and c2 with one range
        // give "c1,c2,[A,B)".
        String columnRangeStr = this.columnRangeToString();
        if (columnRangeStr != null) {
            if (hasColumns) {
                str.append(",");
            }
            str.append(columnRangeStr);
        }

        str.append(" FROM ");
        str.append(this.tableName);
        str.append(" WHERE ");
        str.append(this.where.toString());
        if (this.rowExistenceCondition != null) {
            str.append(" ROW_EXIST ");
            str.append(this.rowExistenceCondition);
        }
        if (this.timestamp != null) {
            // ALL is shown as "TS <= t" and SINGLE as "TS == t".
            if (this.type == DeleteType.ALL) {
                str.append(" TS <= ");
            } else {
                str.append(" TS == ");
            }
            str.append(timestamp);
        }
        return str.toString();
    }

    private String columnRangeToString() {
        if (this.columnRanges == null || this.columnRanges.isEmpty()) {
            return null;
        }

        List<String> strings = new ArrayList<String>();
        for (LColumnRange item : this.columnRanges) {
            strings.add(this.columnRangeToString(item));
        }
        // Several ranges are joined with "+", for example "[A,B)+(C,...]".
        return StringUtils.join("+", strings);
    }

    private String columnRangeToString(LColumnRange columnRange) {
        // A missing start prints as "[..." and a missing end as "...]", so an open start with an
        // inclusive end B prints "[...,B]".
        String start = (columnRange.getStart() == null ? "[..."
            : (columnRange.getStartInclusive() ? "[" : "(") + columnRange.getStart().toString()) + ",";
        String end = columnRange.getEnd() == null ? "...]" : columnRange.getEnd().toString()
                                                             + (columnRange.getEndInclusive() ? "]" : ")");

        return start + end;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by the superclass state and the WHERE condition; columns, ranges,
        // timestamp and existence condition are not compared.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof LDelete))
            return false;
        LDelete other = (LDelete) obj;
        if (!where.equals(other.where))
            return false;
        return true;
    }

    @Override
    protected byte[] computeRowKey(TableMeta tableMeta) throws LindormException {
        try {
            // Any failure while deriving the routing row key from the condition is swallowed, and
            // null is returned.
            return CompilerUtils.getRowKeyForRouting(tableMeta, this.where, this.isUseInPredicateOptimization());
        } catch (Throwable t) {
            return null;
        }
    }

    private void validate() throws LindormException {
        // Both rules raise IllegalRequestException before any network work begins.
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalRequestException("Table name must not be null or empty for DELETE.");
        }
        if (this.where == null) {
            throw new IllegalRequestException("Empty WHERE clause for DELETE " + tableName);
        }
    }

    /**
     * Layout is a 4-byte range count followed by each range's own encoding, which
     * columnRangeFromBytes reads back.
     */
    private byte[] columnRangeAsBytes(List<LColumnRange> columnRange) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutput output = new DataOutputStream(stream);
        output.writeInt(columnRange.size());
        for (LColumnRange range : columnRange) {
            range.writeTo(output);
        }
        return stream.toByteArray();

    }

    private List<LColumnRange> columnRangeFromBytes(byte[] rangeBytes) throws IOException {
        return this.columnRangeFromBytes(rangeBytes, 0, rangeBytes.length);
    }

    private List<LColumnRange> columnRangeFromBytes(byte[] bytes, int offset, int length) throws IOException {
        // Fails fast if the requested slice goes past the end of the array.
        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("byte array overflow. offset: " + offset + ", length: " + length
                                               + ", bytes length: " + bytes.length);
        }
        // Fewer than 4 bytes cannot hold the range count.
        if (length < 4) {
            throw new IllegalArgumentException("byte array length must > 4, length: " + length);
        }

        List<LColumnRange> result = new ArrayList<LColumnRange>();
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes, offset, length);
        DataInput input = new DataInputStream(stream);
        // The count comes from the data itself; a zero or negative count yields an empty list.
        int size = input.readInt();
        for (int i = 0; i < size; i++) {
            LColumnRange columnRange = new LColumnRange();
            columnRange.readFrom(input);
            result.add(columnRange);
        }
        return result;
    }
}
