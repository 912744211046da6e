/*
 * Parallel form of a select. execute asks the server to compile the query into a parallel plan and
 * returns LParallelQueryResults, whose workers fetch each sub-plan's pages through scanNext.
 * Explain and digest queries, a nonzero offset, or a null plan go to the ordinary LQueryResults
 * instead. compileSelect and scanNext share one call pattern: start the operation, call the server
 * through a retrying caller, then end the operation. On failure both evict the table from the
 * metadata cache for TableNotFoundException, record the error in metrics and throw a
 * LindormException carrying a built message.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.plan.LParallelQueryPlan;
import com.alibaba.lindorm.client.core.plan.LSingleQueryPlan;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LParallelSelect extends LSelectV2 {
    public LParallelSelect() {}

    public LParallelSelect(LindormTableService service) throws LindormException {
        super(service);
    }

    @Override
    public QueryResults execute() throws LindormException {
        // Taken before validation and compilation, so the parallel scan's operation timeout also
        // covers the compile round trip.
        final long operationStartTime = System.currentTimeMillis();
        validate();

        // These cases never reach the server-side compile; LQueryResults handles them on this
        // select.
        if (isExplain || isDigestQuery || offset != 0) {
            return new LQueryResults(this);
        }
        // Sets up limit, offset and the function-column flag in context before the select is sent
        // for compiling.
        prepareContext();
        LParallelQueryPlan plans = compileSelect();
        if (plans != null) {
            try {
                // Fresh select for the workers: the timeouts are set directly, and the rest of its
                // state is loaded from the select returned with the plan.
                LParallelSelect updatedResults = new LParallelSelect(
                    (LindormTableService) service);
                updatedResults.operationTimeout = this.operationTimeout;
                updatedResults.rpcTimeout = this.rpcTimeout;
                updatedResults.updateSelect(plans.getSelect());
                return new LParallelQueryResults(updatedResults, plans, operationStartTime);
            } catch (LindormException e) {
                // Already a LindormException, rethrown as is; only an IOException from copying
                // state is wrapped, with its cause attached.
                throw e;
            } catch (IOException e) {
                // An IOException while building the results is reported to the caller.
                LindormException ex = new LindormException("Failed to build parallel select: "
                                                           + e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        } else {
            return new LQueryResults(this);
        }
    }

    /**
     * Copies another select into this one by writing it to bytes and reading them back with
     * readFrom; only serialized state is carried over.
     */
    protected void updateSelect(LSelect other) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream ctxOutput = new DataOutputStream(byteStream);
        other.writeTo(ctxOutput);
        ctxOutput.flush();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(byteStream.toByteArray());
        DataInputStream input = new DataInputStream(inputStream);
        readFrom(input);
    }

    @Override
    protected void prepareContext() throws LindormException {
        // The existing context is reused only for a digest query with an offset or a search index
        // query; otherwise a fresh context is built.
        boolean keepContext = (isDigestQuery && hasOffset()) || isSearchIndexQuery;
        LQueryResults.SelectContext ctx = keepContext ? context : new LQueryResults.SelectContext();
        if (hasOffset()) {
            // A context that already has an offset has skipped that many rows, so the remainder is
            // the user offset minus it: user 100, digest 30 gives 70, while user 20 with digest 30
            // throws.
            if (ctx.getOffset() > 0) {
                if (this.offset < ctx.getOffset()) {
                    throw new LindormException("Digest offset must <= user offset, "
                                               + "current offset is " + this.offset
                                               + ", digest offset is " + context.getOffset());
                } else {
                    ctx.setOffset(this.offset - context.getOffset());
                }
            } else {
                ctx.setOffset(this.offset);
            }
        }
        if (hasLimit()) {
            ctx.setLimit(this.limit);
        }
        if (this.showResultWithFunctionColumn) {
            ctx.setShowResultWithFunctionColumn(this.showResultWithFunctionColumn);
        }
        context = ctx;
    }

    /**
     * Asks the server to split this select into a parallel plan, with the retry, metrics and error
     * handling described above.
     */
    protected LParallelQueryPlan compileSelect() throws LindormException {
        long start = System.currentTimeMillis();
        service.startOperation(this.tableName, OperationContext.OperationType.SELECT);
        RetryingCaller<LParallelQueryPlan> caller = service
            .getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(),
                service.getDoAsUser());
        try {
            LServerCallable<LParallelQueryPlan> callable = buildCompileSelectCallable();
            // Route key is set up before the call so the retrying caller can route the request.
            setupRouteKey();
            LParallelQueryPlan result = caller.withRetries(callable);
            service.endOperationSuccessfully(tableName, caller);
            return result;
        } catch (Throwable t) {
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            String msg;
            long duration = System.currentTimeMillis() - start;
            msg = this.buildErrorMsg(OperationContext.OperationType.SELECT, t, duration);
            LindormException ex = new LindormException(msg);
            // The original error is attached as cause only when the service enables it; the
            // message is always built from it.
            if (service.isInitCauseBy()) {
                ex.initCause(t);
            }
            service.getLConnection().getTableMetricsManager()
                .onOperationError(namespace, tableName, OperationContext.OperationType.SELECT, ex);
            service.endOperationExceptionally(tableName, caller, t);
            throw ex;
        }
    }

    protected LServerCallable<LParallelQueryPlan> buildCompileSelectCallable() {
        return new LServerCallable<LParallelQueryPlan>(this, OperationContext.OperationType.SELECT) {
            @Override
            public LParallelQueryPlan call() throws Exception {
                return server.compileSelect(LParallelSelect.this);
            }
        };
    }

    /**
     * The plan and context are captured for the callable, so every retry sends the same page
     * request.
     */
    protected LServerCallable<LQueryResults.PartialResult> buildSelectScanCallable(
            final LSingleQueryPlan plan, final LQueryResults.SelectContext planContext) {
        return new LServerCallable<LQueryResults.PartialResult>(this, OperationContext.OperationType.SELECT) {
            @Override
            public LQueryResults.PartialResult call() throws Exception {
                return server.singleScan(LParallelSelect.this, plan, planContext);
            }
        };
    }

    /**
     * Fetches one page for one sub-plan; LParallelQueryResults workers call this from several
     * threads at once on the same select.
     */
    public LQueryResults.PartialResult scanNext(final LSingleQueryPlan plan,
                                            final LQueryResults.SelectContext planContext)
                                                                                        throws LindormException {
        long start = System.currentTimeMillis();
        service.startOperation(this.tableName, OperationContext.OperationType.SELECT);
        RetryingCaller<LQueryResults.PartialResult> caller = service
            .getLConnection()
            .getDMLRetryingCaller(getOperationTimeout(), getGlitchTimeout(),
                service.getDoAsUser());
        try {
            LServerCallable<LQueryResults.PartialResult> callable = buildSelectScanCallable(plan, planContext);
            setupRouteKey();
            LQueryResults.PartialResult result = caller.withRetries(callable);
            // Post-processing runs in order: blob columns, result attributes, then a compatibility
            // check, all before success metrics count the page's rows.
            blobColumnObjectSelect(result);
            handleResultAttributes(this, result);
            checkResultCompatibility(result);
            service.getLConnection().getTableMetricsManager()
                .onOperationSuccess(namespace, tableName, OperationContext.OperationType.SELECT,
                        System.currentTimeMillis() - start, result.getRowNum());
            result.setOrderedColumns(getOrderedColumnKeys());
            service.endOperationSuccessfully(tableName, caller);
            return result;
        } catch (Throwable t) {
            if (t instanceof TableNotFoundException) {
                service.getLConnection().getTableMetaCache().removeTable(namespace, tableName);
            }
            String msg;
            long duration = System.currentTimeMillis() - start;
            msg = this.buildErrorMsg(OperationContext.OperationType.SELECT, t, duration);
            LindormException ex = new LindormException(msg);
            if (service.isInitCauseBy()) {
                ex.initCause(t);
            }
            service.getLConnection().getTableMetricsManager()
                .onOperationError(namespace, tableName, OperationContext.OperationType.SELECT, ex);
            service.endOperationExceptionally(tableName, caller, t);
            throw ex;
        } finally {
            // Clears the status of this select's own context after every call, success or failure,
            // not the per-plan context passed in.
            getContext().cleanStatus();
        }
    }
}
