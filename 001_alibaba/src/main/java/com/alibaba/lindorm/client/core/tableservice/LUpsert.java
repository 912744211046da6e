/*
 * Collects rows, an optional check condition with a row existence rule and an optional TTL for one
 * table, and sends them with retries to the server's upsert method, either blocking through
 * execute or through executeAsync with a callback or future. Both paths validate first and then
 * set up the route key, which computeRowKey derives from the first row's primary key or, with no
 * rows, from the WHERE condition. Subclasses change only getMutationType; writeTo turns that type
 * and the TTL into attributes just before the superclass fields are written, and readFrom and
 * getRequestedMutationType recover them on the receiving side.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Upsert;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * UPSERT of whole rows into one table, sent to the server's upsert method. The subclasses for
 * INCREASE, APPEND and ACCUMULATE go the same way and tell the server what to do with the values
 * by the MUTATION_TYPE attribute.
 */
public class LUpsert extends DmlOperation implements Upsert {
    /**
     * Attribute key for the TTL, carried as the bytes Bytes.toBytes gives for the long.
     */
    public static final String TTL_ATTR           = "TTL";
    /**
     * Attribute key holding one byte, the MutationType value; it is not sent for a plain upsert.
     */
    public static final String MUTATION_TYPE_ATTR = "MUTATION_TYPE";

    /**
     * What the server does with the column values of the rows. The byte value is on the wire.
     */
    public enum MutationType {
        /**
         * These bytes are the values on the wire, so renumbering them changes the format.
         */
        UPSERT((byte) 0), INCREASE((byte) 1), APPEND((byte) 2), ACCUMULATE((byte) 3);

        private final byte value;

        MutationType(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Linear search over the constants; a byte none of them carries, such as 7, throws
         * IllegalArgumentException.
         */
        public static MutationType fromValue(byte value) {
            for (MutationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown mutation type value: " + value);
        }
    }

    /**
     * All rows are sent in one request; the first row also decides routing.
     */
    protected List<Row> rows = new ArrayList<Row>();
    // The check condition of a conditional upsert; the WHERE of an UPDATE.
    protected Expression where;
    /**
     * Non-null only after check; writeTo uses its presence as the check flag.
     */
    protected ConditionFactory.RowExistenceCondition rowExistenceCondition;
    /**
     * Null means no TTL attribute is sent.
     */
    private Long ttl = null;

    public LUpsert() {
    }

    public LUpsert(LindormTableService service) throws LindormException {
        super(service);
    }

    protected MutationType getMutationType() {
        return MutationType.UPSERT;
    }

    @Override
    public Upsert into(String tableName) throws LindormException {
        // Without a service the namespace is left as it was; only the table name is always set.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Upsert add(Row row) {
        if (row == null) {
            throw new IllegalArgumentException("Row to upsert must not be null.");
        }
        this.rows.add(row);
        return this;
    }

    /**
     * The caller's list is kept by reference; null stands for no rows.
     */
    @Override
    public Upsert setRows(List<Row> rows) {
        this.rows = rows == null ? new ArrayList<Row>() : rows;
        return this;
    }

    public List<Row> getRows() {
        return rows;
    }

    @Override
    public Upsert setTTL(long ttl) {
        // Validated before it is stored, so a TTL the check refuses never reaches the field.
        SchemaUtils.validateCellTTL(ttl);
        this.ttl = ttl;
        return this;
    }

    public Long getTTL() {
        return ttl;
    }

    @Override
    public Upsert check(Condition condition) throws LindormException {
        // A check without an explicit existence rule uses IGNORE as the rule.
        return check(condition, ConditionFactory.RowExistenceCondition.IGNORE);
    }

    @Override
    public Upsert check(Condition condition, ConditionFactory.RowExistenceCondition rowExistenceCondition)
            throws LindormException {
        // A null rule is refused because writeTo treats a null rule as no check at all and would
        // send the condition nowhere.
        if (rowExistenceCondition == null) {
            throw new LindormException("The row existence condition must be specified");
        }
        // The condition may be null; writeTo then sends NONE_EXPRESSION_ORDINAL so only the
        // existence rule travels.
        this.where = condition;
        this.rowExistenceCondition = rowExistenceCondition;
        return this;
    }

    public Expression getWhere() {
        return where;
    }

    public ConditionFactory.RowExistenceCondition getRowExistenceCondition() {
        return rowExistenceCondition;
    }

    protected boolean isEmpty() {
        // A null list counts as empty too.
        return rows == null || rows.isEmpty();
    }

    protected void validate() throws LindormException {
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalRequestException("Table name must not be null or empty for "
                                              + getMutationType() + ".");
        }
        if (isEmpty()) {
            throw new IllegalRequestException("Nothing to write for " + getMutationType() + " " + tableName);
        }
        for (Row row : rows) {
            // Rows marked fake may have no column values; any other row without values is refused.
            if (!row.isFake() && row.getColumnValues().isEmpty()) {
                throw new IllegalRequestException("Empty row for " + getMutationType() + " " + tableName);
            }
        }
    }

    /**
     * Checks that every row holds every primary key column of the table.
     */
    protected void validatePrimaryKeys(TableMeta tableMeta) throws LindormException {
        // Example: with primary key columns id and ts, a row holding only id fails on ts, and the
        // message names ts and the row.
        for (Row row : rows) {
            for (LColumn pk : tableMeta.getPkColumns()) {
                if (row.getColumnValue(pk.getColumnName()) == null) {
                    throw new IllegalRequestException("Primary key column " + Bytes.toString(pk.getColumnName())
                                                      + " is missing in row " + row + " of "
                                                      + getMutationType() + " " + tableName);
                }
            }
        }
    }

    /**
     * Rows are routed by the primary key of the first row; a write without rows (an UPDATE) is
     * routed by its WHERE condition, as a delete is.
     */
    @Override
    protected byte[] computeRowKey(TableMeta tableMeta) throws LindormException {
        // Without rows, routing falls back to the WHERE condition; with no condition either, there
        // is no route key and null is returned.
        if (rows == null || rows.isEmpty()) {
            if (where == null) {
                return null;
            }
            // Any failure to derive a key from the condition gives null rather than an error.
            try {
                return CompilerUtils.getRowKeyForRouting(tableMeta, where, this.isUseInPredicateOptimization());
            } catch (Throwable t) {
                return null;
            }
        }
        // On this path missing primary key columns do throw, and every row is checked, not just
        // the first.
        validatePrimaryKeys(tableMeta);
        Row first = rows.get(0);
        List<ColumnValue> pkValues = new ArrayList<ColumnValue>();
        // Values are gathered in the table's primary key column order, the order the row key is
        // built from.
        for (LColumn pk : tableMeta.getPkColumns()) {
            pkValues.add(first.getColumnValue(pk.getColumnName()));
        }
        // An error while encoding the key gives null instead of failing the write.
        try {
            return SchemaUtils.columnValuesToRowKey(pkValues, tableMeta.getPkColumns());
        } catch (Throwable t) {
            return null;
        }
    }

    protected LServerCallable<LMutationResult> buildUpsertCallable(
            final OperationContext.OperationType operationType) {
        // The retrying caller calls this on each attempt; LUpsert.this sends the whole operation
        // as the request.
        return new LServerCallable<LMutationResult>(this, operationType) {
            @Override
            public LMutationResult call() throws Exception {
                return server.upsert(LUpsert.this);
            }
        };
    }

    /**
     * Turns the server's result into the rows-affected count handed to the async callback.
     */
    private class AsyncUpsertHandler extends AsyncLMutationResultHandler<Integer> {
        public AsyncUpsertHandler(AsyncCallback<Integer> callback, OperationContext.OperationType operationType,
                                  long startTimeMs, Object traceContext,
                                  RetryingCaller<LMutationResult> retryingCaller) {
            super(callback, operationType, startTimeMs, traceContext, retryingCaller);
        }

        @Override
        protected Integer getReturnValue(LMutationResult result) {
            return result.getNumberOfRowsAffected();
        }
    }

    @Override
    public Future<Integer> executeAsync() throws LindormException {
        // Bridges the callback form to a Future: success completes it with the count, and an error
        // completes it exceptionally.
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
    public void executeAsync(AsyncCallback<Integer> callback) throws LindormException {
        // Validation errors are thrown to the caller directly, before any retrying caller or trace
        // context is created.
        validate();
        this.setupRouteKey();
        // Every mutation type, subclasses included, is retried and traced as an UPSERT operation.
        final OperationContext.OperationType operationType = OperationContext.OperationType.UPSERT;
        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection().getDMLRetryingCaller(
            getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        LServerCallable<LMutationResult> callable = buildUpsertCallable(operationType);
        Object traceContext = service.startOperationAsync(tableName, operationType);
        AsyncUpsertHandler handler = new AsyncUpsertHandler(callback, operationType, System.currentTimeMillis(),
            traceContext, retryingCaller);
        // Returns once the call is submitted; the outcome reaches the callback through the
        // handler.
        retryingCaller.withRetriesAsync(callable, handler);
    }

    @Override
    public int execute() throws LindormException {
        // Runs outside the try, so validation errors reach the caller as thrown, without the
        // metrics and message wrapping below.
        validate();
        long start = System.currentTimeMillis();
        final OperationContext.OperationType operationType = OperationContext.OperationType.UPSERT;
        service.startOperation(tableName, operationType);

        RetryingCaller<LMutationResult> retryingCaller = service.getLConnection().getDMLRetryingCaller(
            getOperationTimeout(), getGlitchTimeout(), service.getDoAsUser());
        try {
            // Set inside the try, so a failure while setting up the route key is reported like a
            // server error.
            this.setupRouteKey();
            LMutationResult result = retryingCaller.withRetries(buildUpsertCallable(operationType));
            this.handleResultAttributes(this, result);
            service.getLConnection().getTableMetricsManager().onOperationSuccess(namespace, tableName,
                operationType, System.currentTimeMillis() - start, Math.max(1, rows.size()));
            service.endOperationSuccessfully(tableName, retryingCaller);
            return result.getNumberOfRowsAffected();
        } catch (Throwable t) {
            // A missing table is dropped from the meta cache so its cached metadata is not used
            // again.
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            String errMsg = buildErrorMsg(operationType, t, System.currentTimeMillis() - start);
            LindormException e = new LindormException(errMsg);
            // The original throwable is attached as the cause only when the service asks for it;
            // otherwise only the built message remains.
            if (this.service.isInitCauseBy()) {
                e.initCause(t);
            }
            service.getLConnection().getTableMetricsManager().onOperationError(namespace, tableName,
                operationType, e);
            service.endOperationExceptionally(tableName, retryingCaller, t);
            throw e;
        }
    }

    /**
     * Layout after the operation fields: a varint row count and the rows, then a check flag and,
     * when set, the check condition's type ordinal and body and the row existence ordinal. TTL and
     * mutation type travel as attributes. An UPDATE writes its WHERE itself after this.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Attributes are set or removed on each write, so a TTL or type from an earlier state
        // never lingers, and they are fixed before super.writeTo so they are part of what it
        // writes.
        if (ttl != null) {
            setAttribute(TTL_ATTR, Bytes.toBytes(ttl.longValue()));
        } else {
            removeAttribute(TTL_ATTR);
        }
        // A plain upsert sends no type attribute; getRequestedMutationType reads its absence as
        // UPSERT.
        if (getMutationType() != MutationType.UPSERT) {
            setAttribute(MUTATION_TYPE_ATTR, new byte[] { getMutationType().getValue() });
        } else {
            removeAttribute(MUTATION_TYPE_ATTR);
        }
        super.writeTo(out);
        WritableUtils.writeVInt(out, rows.size());
        for (Row row : rows) {
            row.writeTo(out);
        }
        // The flag depends only on the existence rule, not on whether a condition is set.
        boolean hasCheck = rowExistenceCondition != null;
        out.writeBoolean(hasCheck);
        if (hasCheck) {
            if (where != null) {
                WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
                where.writeTo(out);
            } else {
                WritableUtils.writeVInt(out, ExpressionType.NONE_EXPRESSION_ORDINAL);
            }
            // Sent as the enum ordinal, so reordering RowExistenceCondition changes the wire
            // format.
            WritableUtils.writeVInt(out, rowExistenceCondition.ordinal());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Mirrors writeTo: row count and rows, then the check block.
        int rowCount = WritableUtils.readVInt(in);
        rows = new ArrayList<Row>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            Row row = new Row();
            row.readFrom(in);
            rows.add(row);
        }
        if (in.readBoolean()) {
            where = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            if (where != null) {
                where.readFrom(in);
            }
            // The rule is looked up by ordinal in the enum's values.
            rowExistenceCondition = ConditionFactory.RowExistenceCondition.values()[WritableUtils.readVInt(in)];
        }
        byte[] ttlBytes = getAttribute(TTL_ATTR);
        // The TTL comes back from the attribute, not from the stream body.
        ttl = ttlBytes == null ? null : Bytes.toLong(ttlBytes);
    }

    /**
     * The mutation type an upsert read from the wire asks for.
     */
    public MutationType getRequestedMutationType() {
        byte[] bytes = getAttribute(MUTATION_TYPE_ATTR);
        // Only the first byte is read; a byte of 2, for example, gives APPEND.
        return bytes == null ? MutationType.UPSERT : MutationType.fromValue(bytes[0]);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(getMutationType()).append(" INTO ").append(tableName);
        // Prints the row count and only the first row, so large batches stay short in logs.
        str.append(" ROWS ").append(rows == null ? 0 : rows.size());
        if (rows != null && !rows.isEmpty()) {
            str.append(" FIRST ").append(rows.get(0));
        }
        if (ttl != null) {
            str.append(" TTL ").append(ttl);
        }
        if (rowExistenceCondition != null) {
            str.append(" CHECK ").append(where).append(" ROW_EXIST ").append(rowExistenceCondition);
        }
        return str.toString();
    }
}
