/*
 * Implements the wide-column client for one Lindorm service, covering row reads and writes,
 * check-and-mutate, append, increment, scans and table schema calls. Each data call builds a
 * WOperation that takes its routing row key and timeouts from a request, wraps one server call in
 * an LServerCallable, and runs it through the RequestSender template; that template handles
 * retries, metrics, tracing hooks, evicting table meta on TableNotFoundException, and turning
 * failures into LindormException. After setAutoFlush or setWriteBufferSize creates an
 * AutoFlushContext, puts can be buffered per table and sent in batches by writeToBufferOrCommit,
 * flushCommits and close. A SilenceRequestLimiter, rebuilt from config at construction and on each
 * config change, can turn a failed single get into a WSilenceResult. Async scans fetch page after
 * page through AsyncScanner under one shared timeout budget, and schema calls enforce the fixed
 * ROW/COL column layout.
 */
package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.ipc.RetryingCaller;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.metrics.PassiveMetrics;
import com.alibaba.lindorm.client.core.tableservice.EmptyResult;
import com.alibaba.lindorm.client.core.tableservice.LQueryResults;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ConfigUtil;
import com.alibaba.lindorm.client.core.utils.FeedStreamUtils;
import com.alibaba.lindorm.client.core.utils.ModifySchemaOperation;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.Threads;
import com.alibaba.lindorm.client.core.utils.WideColumnUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.HotColdMergeScanner;
import com.alibaba.lindorm.client.core.widecolumnservice.SilenceRequestLimiter;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDeleteResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutateRowsResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutation;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutationResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WOperation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WRawCondition;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRow;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.WScanner;
import com.alibaba.lindorm.client.core.widecolumnservice.WSilenceResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WTimeRange;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter.CompareOp;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table DDL and connection state come from BasicDDLService: lconnection, namespace, serviceName,
 * the timeouts, doAsUser, and the startOperation and endOperation hooks are all used here without
 * being declared. The only state this class adds is the per-table auto-flush map and the volatile
 * silence limiter, and both may be touched by many caller threads at once.
 */
public class LindormWideColumnService extends BasicDDLService 
    implements WideColumnService {
    public static final Log LOG = LogFactory.getLog(LindormWideColumnService.class);
    /**
     * Concatenating a Class with a String uses Class.toString, so this logger's name is "class
     * com.alibaba.lindorm.client.core.LindormWideColumnService#wget" and not just the class name.
     * It is used only when get silences an error, so that output can be configured apart from LOG.
     */
    public static final Log WGET_LOG = LogFactory.getLog(LindormWideColumnService.class + "#wget");

    /**
     * ROW becomes the single VARBINARY primary key of every wide-column table and COL the single
     * VARBINARY non-key column. getFirstPkSchema and both descriptor validators depend on these
     * exact names, and the modify validator rejects any other names.
     */
    public static final String UNIFIED_PK_COLUMN_NAME        = "ROW";
    public static final String UNIFIED_NON_PK_COLUMN_NAME    = "COL";

    /**
     * Counter shared by every instance in the class loader, used only for default service names.
     * The first instance built with the one-argument constructor is named "WideColumnService1",
     * the next "WideColumnService2", and so on; instances given an explicit name do not advance
     * it.
     */
    private static AtomicInteger wideColumnServiceCount      = new AtomicInteger(0);

    /**
     * Client-side write buffer state for one table. writeBuffer and currentBufferSize change only
     * inside synchronized(context) in writeToBufferOrCommit. bufferSize, autoFlush and
     * clearBufferOnFailure are plain fields that the setters below assign without taking that
     * lock.
     */
    private static class AutoFlushContext {
        /** The size of the buffer in bytes. */
        int bufferSize = WRITE_BUFFER_SIZE_DEFAULT;
        /** Keep track of the size of the buffer */
        AtomicInteger currentBufferSize = new AtomicInteger(0);
        /** Drop the buffered puts when a flush fails if set to true */
        boolean clearBufferOnFailure = CLEAR_BUFFER_ON_FAILURE_DEFAULT;
        /** Table is auto-flush if set to true */
        boolean autoFlush = AUTO_FLUSH_DEFAULT;
        /** Write buffer */     
        ArrayList<WPut> writeBuffer = new ArrayList<>();
        /**
         * A fresh context starts with auto-flush on, so creating one through setWriteBufferSize
         * alone does not start buffering; puts are held back only after setAutoFlush(table,
         * false).
         */
        static final boolean AUTO_FLUSH_DEFAULT = true;
        static final boolean CLEAR_BUFFER_ON_FAILURE_DEFAULT = true;
        /**
         * 2097152 bytes is 2 × 1024 × 1024, so a buffer is sent once its estimated size goes past
         * 2 MiB unless setWriteBufferSize changes the limit.
         */
        static final int WRITE_BUFFER_SIZE_DEFAULT = 2097152;
    }
    /**
     * Maps table name to its buffer state. Entries are created only by getAutoFlushContext(table,
     * true), which setWriteBufferSize and setAutoFlush call, and this class never removes them.
     * Being a concurrent sorted map, it lets close() walk table names in sorted order while other
     * threads add entries.
     */
    private ConcurrentMap<String, AutoFlushContext> autoFlushContexts = 
            new ConcurrentSkipListMap<>();
    
    /**
     * null means errors in get are never silenced. The field is volatile because onConfigChange
     * may replace it while get runs on other threads; get reads it only once per call.
     */
    private volatile SilenceRequestLimiter silenceRequestLimiter = null;
    
    /**
     * This constructor runs no setup of its own, so the connection is not configured here and
     * silenceRequestLimiter stays null until onConfigChange loads it.
     */
    public LindormWideColumnService() {
    }

    public LindormWideColumnService(LindormClientConfig config) throws LindormException {
        // Each call takes the next counter value, so two services created this way never share a
        // default name.
        this(config, "WideColumnService" + wideColumnServiceCount.incrementAndGet());
    }

    public LindormWideColumnService(LindormClientConfig config, String serviceName)
                                                                                   throws LindormException {
        // The superclass must build the connection first, because the prefetch below and the later
        // data calls go through getLConnection().
        super(config, serviceName);
        // Route-cache prefetching is opt-in: it runs only when lindorm.client.prefetch.routecache
        // is true, and the default is false.
        if (config.getBoolean("lindorm.client.prefetch.routecache", false)) {
            prefetchRouteCache(null);
        }
        // Reads the silence ratio and buffer settings, preferring the keys scoped to this
        // serviceName, so get may silence errors from the very first request.
        loadSilenceRequestLimiter(config);
    }

    /**
     * Flushes the buffer of every table that has a context before closing the connection. With
     * auto-flush on the swapped buffer is empty and nothing is sent. A LindormException for one
     * table is only logged, so every table is still tried and super.close() still runs.
     */
    @Override
    public void close() {
        for (String tableName : autoFlushContexts.keySet()) {
            try {
                flushCommits(tableName);
            } catch (LindormException e) {
                LOG.warn("Failed to flush buffered puts for table " + tableName, e);
            }
        }
        super.close();
    }
    
    /**
     * Used by exists and every check-and-put, check-and-delete and check-and-mutate call. The
     * answer is true only when the first result slot is non-null; a null response, a null results
     * array or an empty one all give false. Slots after the first are ignored.
     */
    private boolean parseBooleanResult(WMutationResult wMutationResult) {
        if (wMutationResult == null || 
                wMutationResult.getResults() == null || 
                wMutationResult.getResults().length == 0) {
            return false;
        } else {
            if (wMutationResult.getResults()[0] == null) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Single-row calls return one result in slot 0. A missing response or an empty array gives
     * null, and so does the EmptyResult marker, so callers never receive an EmptyResult object.
     */
    private WResult parseSingleRResult(WMutationResult wMutationResult) {
        if (wMutationResult == null ||
                wMutationResult.getResults() == null ||
                wMutationResult.getResults().length == 0) {
            return null;
        } else {
            Object result = wMutationResult.getResults()[0];
            if(result instanceof EmptyResult) {
                return null;
            } 
            return (WResult) result;
        }
    }

    /**
     * Slot i of the returned array corresponds to slot i of the server's results, and the arrays
     * have the same length. EmptyResult slots are left null, so a batch of 3 whose second row is
     * missing comes back as {r0, null, r2}. A null response gives null, not an empty array.
     */
    private WResult[] parseRResultArray(WMutationResult wMutationResult) {
        if (wMutationResult == null) {
            return null;
        } 
        WResult[] wResults = new WResult[wMutationResult.getResults().length];
        for (int i = 0; i < wMutationResult.getResults().length; i++) {
            Object result = wMutationResult.getResults()[i];
            if (!(result instanceof EmptyResult)) {
                wResults[i] = (WResult) result;
            }
        }
        return wResults;
    }

    /**
     * Template every data call goes through. Subclasses only supply buildCall and parseResult, and
     * optionally the row count and time budget; execute or executeAsync then adds retries, tracing
     * hooks, metrics, meta-cache eviction and error wrapping. Each public method creates a fresh
     * anonymous instance per request.
     */
    protected abstract class RequestSender<Result, Response extends Attributes> {
        /**
         * These are set once in the constructor and are visible to subclasses; batchAppend's
         * buildCall, for example, reads the operationType field instead of a captured local.
         */
        protected String              tableName;
        protected WOperation          wOperation;
        protected OperationType operationType;

        public RequestSender(String tableName, WOperation wOperation,
                             OperationType operationType) {
            this.tableName = tableName;
            this.wOperation = wOperation;
            this.operationType = operationType;
        }

        /**
         * Called once per execute or executeAsync, before the retrying caller runs it; the
         * returned callable holds the request and its WOperation.
         */
        protected abstract LServerCallable<Response> buildCall();

        /**
         * Called only after a successful response, and only after
         * wOperation.handleResultAttributes has seen that response.
         */
        protected abstract Result parseResult(Response response);

        /**
         * Bridges the retrying caller's raw-response callback to the user's typed callback,
         * closing the async trace and recording metrics on both the success and the error path.
         */
        private class AsyncHandler extends AsyncCallback<Response> {
            private AsyncCallback<Result>      userCallback;
            protected Object traceContext;
            /**
             * Set when the request is issued; each metric records System.currentTimeMillis() minus
             * this value as the latency.
             */
            protected long                     startTime;
            private final RetryingCaller<Response> caller;

            public AsyncHandler(AsyncCallback<Result> userCallback,
                                Object traceContext,
                                long startTime, RetryingCaller<Response> caller) {
                this.userCallback = userCallback;
                this.traceContext = traceContext;
                this.startTime = startTime;
                this.caller = caller;
            }

            @Override
            public void onComplete(Response response) {
                // The async trace is closed first, so it is already finished when parsing runs and
                // before the user callback is invoked.
                endOperationAsyncSuccessfully(traceContext, tableName, caller);

                wOperation.handleResultAttributes(wOperation, response);
                Result result = parseResult(response);
                // Metrics always count at least one row. A single get reports 1, a batch sender
                // whose override returns 50 reports 50, and an override returning 0 still counts
                // 1.
                int rows = Math.max(1, getNumberOfRowsAffected(response));
                getLConnection().getTableMetricsManager().onOperationSuccess(namespace, tableName,
                    operationType, System.currentTimeMillis() - startTime, rows);
                userCallback.onComplete(result);
            }

            @Override
            public void onError(Throwable exception) {
                // Drops this table from the connection's meta cache, so the next call reloads
                // table meta and does not reuse an entry for a table the server no longer knows.
                if (exception instanceof TableNotFoundException) {
                   getLConnection().getTableMetaCache()
                        .removeTable(namespace, tableName);
                }
                endOperationAsyncExceptionally(traceContext, tableName, caller, exception);
                // The message is built by WOperation from the operation type, the failure, the
                // elapsed milliseconds and the initCauseBy setting; it is the only detail the user
                // gets when isInitCauseBy() is false.
                String msg = wOperation.buildErrorMsg(operationType, exception,
                                                      System.currentTimeMillis() - startTime,
                                                      initCauseBy);
                LindormException error = new LindormException(msg);
                // The original throwable is attached as the cause only when isInitCauseBy() is
                // true; otherwise the LindormException carries the message alone.
                if (isInitCauseBy()) {
                    error.initCause(exception);
                }
                getLConnection().getTableMetricsManager().onOperationError(namespace, tableName,
                    operationType, error);
                userCallback.onError(error);
            }
            
            /**
             * Whether the response is handled in a pool is decided by the user's callback; every
             * Future adapter in this class answers false.
             */
            @Override
            public boolean shouldProcessResultInPool() {
                return userCallback.shouldProcessResultInPool();
            }
        }

        /**
         * Default for single-row calls. Each batch sender overrides it to return the number of
         * requests in the batch, so throughput metrics count rows and not calls.
         */
        protected int getNumberOfRowsAffected(Response response) {
            return 1;
        }
        
        /**
         * The time budget given to the async retrying caller. By default it is the full operation
         * timeout; scanAsyncInternal overrides it so each scan page gets only what remains of the
         * whole scan's timeout.
         */
        protected int getRemainingTime() {
            return wOperation.getOperationTimeout();
        }

        /**
         * Blocking path: open the trace, build the retrying caller, run the callable, parse,
         * record metrics and close the trace. Every failure is turned into one LindormException
         * carrying the elapsed time.
         */
        public Result execute() throws LindormException {
            long start = System.currentTimeMillis();
            startOperation(tableName, operationType);
            // The synchronous path always uses wOperation.getOperationTimeout() and never calls
            // getRemainingTime(), so only executeAsync sees an override of it.
            RetryingCaller<Response> retryingCaller = getLConnection().
                getDMLRetryingCaller(wOperation.getOperationTimeout(), 
                    wOperation.getGlitchTimeout(), doAsUser);

            try {
                LServerCallable<Response> callable = buildCall();
                // Blocks until the server answers or the retrying caller gives up and throws.
                Response response = retryingCaller.withRetries(callable);
                wOperation.handleResultAttributes(wOperation, response);
                Result result = parseResult(response);
                // Success metrics are recorded before endOperationSuccessfully; the async handler
                // does these two steps in the opposite order.
                int rows = Math.max(1, getNumberOfRowsAffected(response));
                getLConnection().getTableMetricsManager().onOperationSuccess(namespace, tableName,
                    operationType, System.currentTimeMillis() - start, rows);
                endOperationSuccessfully(tableName, retryingCaller);
                return result;
            } catch (Throwable t) {
                // Eviction happens only when the thrown object is a TableNotFoundException itself;
                // a wrapped one does not match instanceof.
                if (t instanceof TableNotFoundException) {
                    getLConnection().getTableMetaCache()
                        .removeTable(namespace, tableName);
                }
                String msg = wOperation.buildErrorMsg(operationType, t,
                                                      System.currentTimeMillis() - start,
                                                      initCauseBy);
                LindormException error = new LindormException(msg);
                if (isInitCauseBy()) {
                    error.initCause(t);
                }
                getLConnection().getTableMetricsManager().onOperationError(namespace, tableName,
                    operationType, error);
                endOperationExceptionally(tableName, retryingCaller, t);
                // A new LindormException is always thrown, never t itself, so callers see only
                // this type from execute.
                throw error;
            }
        }

        /**
         * Non-blocking path. A failure while building the retrying caller, building the callable
         * or starting the trace reaches callback.onError as the raw throwable, with no wrapping,
         * no metrics and no endOperation call, unlike failures later handled by AsyncHandler.
         */
        public void executeAsync(AsyncCallback<Result> callback) {
            try {
                RetryingCaller<Response> retryingCaller = getLConnection().
                    getDMLRetryingCaller(getRemainingTime(), 
                        wOperation.getGlitchTimeout(), doAsUser);

                LServerCallable<Response> callable = buildCall();
                // The trace opens only after buildCall succeeds, so a buildCall failure leaves no
                // async trace open.
                Object context = startOperationAsync(tableName, operationType);
                AsyncHandler asyncHandler = new AsyncHandler(callback, context,
                                                             System.currentTimeMillis(),
                                                             retryingCaller);
                // Once handed over, completion or failure is reported through AsyncHandler on the
                // thread the retrying caller chooses.
                retryingCaller.withRetriesAsync(callable, asyncHandler);
            } catch (Throwable t) {
                callback.onError(t);
            }
        }
    }

    /**
     * Asks the server whether the row of the WGet exists, returning true when the first result
     * slot is non-null. It uses the get's row key and timeouts and records the call as WEXIST.
     */
    @Override
    public boolean exists(String tableName, WGet get) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), 
            tableName, get.getRowKey(), get.getOperationTimeout(), 
            get.getGlitchTimeout());
        OperationType operationType = OperationType.WEXIST;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
                                                                                      tableName,
                                                                                      wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildExistsCallable(operationType, get, wOperation);
            }

            @Override
            protected Boolean parseResult(WMutationResult response) {
                return parseBooleanResult(response);
            }
        };
        return requestSender.execute();
    }

    /**
     * Callback form of exists: same callable and parsing, but errors reach the callback either as
     * LindormException from AsyncHandler or as a raw throwable if setup fails.
     */
    @Override
    public void existsAsync(String tableName, WGet get, AsyncCallback<Boolean> callback)
                                                                                        throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), 
            tableName, get.getRowKey(), get.getOperationTimeout(), 
            get.getGlitchTimeout());
        OperationType operationType = OperationType.WEXIST;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
                                                                                      tableName,
                                                                                      wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildExistsCallable(operationType, get, wOperation);
            }

            @Override
            protected Boolean parseResult(WMutationResult response) {
                return parseBooleanResult(response);
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Wraps the callback form in a ClientCompletableFuture. A result completes the future normally
     * and any error completes it exceptionally; answering false to shouldProcessResultInPool makes
     * AsyncHandler pass false on to the retrying caller.
     */
    @Override
    public java.util.concurrent.Future<Boolean> existsAsync(String tableName,
                                                             WGet get) throws LindormException {
        ClientCompletableFuture<Boolean> future = new ClientCompletableFuture<>();
        existsAsync(tableName, get, new AsyncCallback<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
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

    /**
     * The captured WGet and WOperation are sent as they are to server.exists each time the
     * retrying caller invokes call().
     */
    private LServerCallable<WMutationResult> buildExistsCallable(OperationType operationType, final WGet rGet,
                                                         final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.exists(rGet, wOperation);
            }
        };
    }
    
    /**
     * Reads recent data first. Example: with a boundary of 86400000 ms and a current time of
     * 1000000000000, boundaryTs is 999913600000; if the get's time range contains that instant,
     * the first read asks only for [999913600000, max), and only when that returns nothing does a
     * second read use the full range.
     */
    private WResult hotColdMergeGet(String tableName, WGet oldGet) throws LindormException {
        try {
            // The copy leaves the caller's WGet untouched while its time range is changed, and
            // turning auto-merge off stops the get() calls below from coming back here.
            WGet newGet = new WGet(oldGet);
            newGet.setHotColdAutoMerge(false);

            Long boundary = getColdHotBoundary(tableName, oldGet.getFamilyMap().keySet());

            // Families with no cold/hot boundary fall back to one plain get with the copied
            // request.
            if (boundary == null) {
                return get(tableName, newGet);
            }

            long boundaryTs = System.currentTimeMillis() - boundary;

            if (newGet.getTimeRange().withinTimeRange(boundaryTs)) {
                WTimeRange oldTr = newGet.getTimeRange();

                // Keeps the old upper bound and raises the lower bound to the boundary, so this
                // read covers only data newer than the boundary.
                newGet.setTimeRange(boundaryTs, oldTr.getMax());

                WResult result = get(tableName, newGet);

                // The full-range read also covers the hot part again, so its result replaces the
                // empty hot-only result and does not merge with it.
                if (result == null || result.isEmpty()){
                    newGet.setTimeRange(oldTr.getMin(), oldTr.getMax());

                    result = get(tableName, newGet);
                }

                return result;
            } else {
                // A time range that does not contain boundaryTs lies entirely on one side of it,
                // so a single read with the original range is enough.
                return get(tableName, newGet);
            }
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    /**
     * Auto-merge requests go to hotColdMergeGet, whose inner calls come back here with the flag
     * off, so silencing still applies to each inner read. Plain requests run one WGET and, when
     * the limiter allows it, a failure is answered with an empty placeholder result instead of an
     * exception.
     */
    @Override
    public WResult get(String tableName, WGet get) throws LindormException {
        if (get.isHotColdAutoMerge()) {
            return hotColdMergeGet(tableName, get);
        }
        // The row key and timeouts of this WOperation come from the WGet, so routing follows
        // get.getRowKey().
        final WOperation op = new WOperation(this, getNamespace(), tableName, get.getRowKey(), get.getOperationTimeout(), get.getGlitchTimeout());
        // Read into a local once, so the catch and finally blocks use the same limiter even if
        // onConfigChange replaces the field during the call.
        SilenceRequestLimiter limiter = silenceRequestLimiter;
        PassiveMetrics metrics = getLConnection().getPassiveMetrics();
        boolean hasError = false;
        boolean silenced = false;
        try {
            OperationType operationType = OperationType.WGET;
            RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
                                                                                          tableName,
                                                                                          op,
                                                                                          operationType) {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildGetCallable(operationType, get, wOperation);
                }
    
                @Override
                protected WResult parseResult(WMutationResult response) {
                    return parseSingleRResult(response);
                }
            };
            return requestSender.execute();
        } catch (LindormException e) {
            // Only LindormException is silenced; execute turns every failure into that type, so
            // any server, network or parse error can qualify.
            hasError = true;
            // The limiter decides per failure; when it refuses, or when no limiter is configured,
            // the exception propagates to the caller.
            if (limiter != null && limiter.shouldSilence()) {
                silenced = true;
                WGET_LOG.warn("Silence error for " + get + " , error=" + e.getMessage());
                // The caller receives a WSilenceResult holding only the requested row key instead
                // of an exception, and WGET_LOG records the message.
                return constructSilenceRequest(get);
            }
            throw e;
        } finally {
            if (limiter != null) {
                limiter.onRequest();
            }
            if (metrics != null) {
                metrics.onSilenceRequest(hasError, silenced);
            }
        }
    }
    
    private WResult constructSilenceRequest(WGet get) {
        return new WSilenceResult(new WRow(get.getRowKey()));
    }
        
    /**
     * Unlike get, this path neither merges hot and cold reads nor silences errors; failures always
     * reach the callback.
     */
    @Override
    public void getAsync(String tableName, WGet get, AsyncCallback<WResult> callback) 
                                                                 throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, get.getRowKey(), get.getOperationTimeout(), get.getGlitchTimeout());
        OperationType operationType = OperationType.WGET;
        RequestSender<WResult, WMutationResult> requestSender = 
                new RequestSender<WResult, WMutationResult>(tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildGetCallable(operationType, get, wOperation);
            }
            
            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of getAsync: a missing row or EmptyResult completes the future with null.
     */
    @Override
    public java.util.concurrent.Future<WResult> getAsync(String tableName, WGet get)
                                                                                    throws LindormException {
        ClientCompletableFuture<WResult> future = new ClientCompletableFuture<>();
        getAsync(tableName, get, new AsyncCallback<WResult>() {
            @Override
            public void onComplete(WResult result) {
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

    /**
     * Wraps server.get with the request and its WOperation, so every retry sends the same WGet.
     */
    private LServerCallable<WMutationResult> buildGetCallable(OperationType operationType, final WGet rGet,
                                                         final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.get(rGet, wOperation);
            }
        };
    }

    /**
     * Sends all gets as one call and returns their results in one array. A null or empty list
     * returns null without contacting the server.
     */
    @Override
    public WResult[] batchGet(String tableName, List<WGet> gets) throws LindormException {
        if (gets == null || gets.size() == 0) {
            return null;
        }
        // One element, chosen at a random index by Threads.getFastRandom, supplies the routing row
        // key and both timeouts for the whole batch, so different calls with the same list may
        // route and time out differently.
        WGet g = gets.get(Threads.getFastRandom(gets.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, g.getRowKey(), 
            g.getOperationTimeout(), g.getGlitchTimeout());
        OperationType operationType = OperationType.WGET;
        RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchGetCallable(operationType, gets, wOperation);
            }
            
            @Override
            protected WResult[] parseResult(WMutationResult response) {
                return parseRResultArray(response);
            }

            // Counts one row per requested get, whatever the server returned.
            @Override
            protected int  getNumberOfRowsAffected(WMutationResult wMutationResult) {
                return gets.size();
            }
        };
        return requestSender.execute();
    }

    /**
     * An empty or null list is answered by calling onComplete(null) at once on the caller's
     * thread. Otherwise the first get, not a random one, supplies the row key and timeouts.
     */
    @Override
    public void batchGetAsync(String tableName, List<WGet> gets,
                              AsyncCallback<WResult[]> callback)
                                                                throws LindormException {
        if (gets == null || gets.size() == 0) {
            callback.onComplete(null);
            return;
        }
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, gets.get(0).getRowKey(),
                                               gets.get(0).getOperationTimeout(), gets.get(0).getGlitchTimeout());
        OperationType operationType = OperationType.WGET;
        RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
                                                                                      tableName,
                                                                                      wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchGetCallable(operationType, gets, wOperation);
            }

            @Override
            protected WResult[] parseResult(WMutationResult response) {
                return parseRResultArray(response);
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
               return gets.size();
            }
        };
        requestSender.executeAsync(callback);
    }

    @Override
    public java.util.concurrent.Future<WResult[]> batchGetAsync(String  tableName, 
                                                                List<WGet> gets) throws LindormException {
        ClientCompletableFuture<WResult[]> future = new ClientCompletableFuture<>();
        batchGetAsync(tableName, gets, new AsyncCallback<WResult[]>() {
            @Override
            public void onComplete(WResult[] result) {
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

    /**
     * The whole list goes to server.batchGet in one request under the shared WOperation.
     */
    private LServerCallable<WMutationResult> buildBatchGetCallable(OperationType operationType, final List<WGet> rGets,
                                                         final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.batchGet(rGets, wOperation);
            }
        };
    }
    
    /**
     * Get the cold/hot boundary in ms of the column families specified
     * 
     * @param tableName
     * @param familySet
     * @return the boundary given by the table meta, or null if there is none
     * @throws LindormException
     */
    private Long getColdHotBoundary(String tableName, Set<byte[]> familySet) throws LindormException {
        try {
            // fall back to loading the meta when it is not cached
            TableMeta meta = getLConnection().getTableMetaCache().getTable(getNamespace(), tableName);
            if (meta == null) {
                meta = getTableMeta(tableName);
            }

            // The boundary is asked for only the requested families; a null answer makes both
            // hotColdMergeGet and getHotColdMergeScanner fall back to a plain read.
            return meta.getColdHotBoundary(familySet);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }
    
    /**
     * Picks the scanner type for an auto-merge scan: a HotColdMergeScanner with boundaryTs = now
     * minus the boundary when the scan's time range contains that instant, and a plain WScanner
     * otherwise. The original scan object is passed on unchanged.
     */
    private WScanner getHotColdMergeScanner(String tableName, WScan scan) throws LindormException {
        Long boundary = getColdHotBoundary(tableName, scan.getFamilyMap().keySet());

        if ( boundary == null) {
            if(LOG.isDebugEnabled()) {
                LOG.debug(HotColdMergeScanner.class.getSimpleName() + 
                    " for table:" + tableName + " scan:" + scan + " not take effect");
            }
            return new WScanner(this, scan, tableName);
        }

        // Example: a boundary of 3600000 ms with a current time of 5000000 gives boundaryTs
        // 1400000; a time range containing 1400000 gets the merge scanner.
        long boundaryTs = System.currentTimeMillis() - boundary;

        if (scan.getTimeRange().withinTimeRange(boundaryTs)) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("use :" + HotColdMergeScanner.class.getSimpleName()
                          + " for table:" + tableName + " scan:" + scan);
            }
            return new HotColdMergeScanner(this, scan, tableName, boundaryTs);
        } else {
            return new WScanner(this, scan, tableName);
        }
    }

    /**
     * Auto-merge scans go through getHotColdMergeScanner; every other scan gets a plain WScanner
     * built over this service.
     */
    @Override
    public WScanner getScanner(String tableName, WScan scan) throws LindormException {
        if (scan.isHotColdAutoMerge()) {
            return getHotColdMergeScanner(tableName, scan);
        }
        WScanner scanner = new WScanner(this, scan, tableName);
        
        return scanner;
    }

    /**
     * A put is held in the table's buffer only when a context exists and its auto-flush is off;
     * otherwise it is sent at once with doPut. Buffered puts may be sent later by a later put, by
     * flushCommits or by close.
     */
    @Override
    public void put(String tableName, WPut put) throws LindormException {
        AutoFlushContext context = getAutoFlushContext(tableName, false);
        if (context != null && !context.autoFlush) {
            // checkBufferSize is true, so this put stays buffered until the buffered estimate goes
            // past bufferSize.
            writeToBufferOrCommit(tableName, context, Arrays.asList(put), 
                    true /* flush if reach buffer size*/);
        } else {
            doPut(tableName, put);
        }
    }

    /**
     * Sends one put right away as a WPUT, routed by the put's row key; the server's response is
     * discarded.
     */
    private void doPut(String tableName, WPut put) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), 
            tableName, put.getRowKey(), put.getOperationTimeout(), 
            put.getGlitchTimeout());
        OperationType operationType = OperationType.WPUT;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
                                                                                      tableName,
                                                                                      wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildPutCallable(operationType, put, wOperation);
            }
            
            @Override
            protected Void parseResult(WMutationResult response) {
                // no return value for put
                return null;
            }
        };
        requestSender.execute();
    }

    /**
     * Always sends directly, even when the table's auto-flush is off, so async puts skip the write
     * buffer and can reach the server before earlier buffered puts.
     */
    @Override
    public void putAsync(String tableName, WPut put, AsyncCallback<Void> callback)
                                                                                  throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), 
            tableName, put.getRowKey(), put.getOperationTimeout(), 
            put.getGlitchTimeout());
        OperationType operationType = OperationType.WPUT;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(
                                                                                      tableName,
                                                                                      wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildPutCallable(operationType, put, wOperation);
            }
            
            @Override
            protected Void parseResult(WMutationResult response) {
                return null;
            }
        };
        requestSender.executeAsync(callback);
    }

    @Override
    public java.util.concurrent.Future<Void> putAsync(String tableName, WPut put) throws LindormException {
        ClientCompletableFuture<Void> future = new ClientCompletableFuture<>();
        putAsync(tableName, put, new AsyncCallback<Void>() {
            @Override
            public void onComplete(Void result) {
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

    /**
     * The same WPut and WOperation are handed to server.put on every retry.
     */
    private LServerCallable<WMutationResult> buildPutCallable(OperationType operationType, final WPut put, 
            final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.put(put,wOperation);
            }
        };
    }

    /**
     * Sends the puts in one call and copies the server's per-row outcomes into results, whose
     * length must equal the number of puts. It then throws the first outcome found that is an
     * exception. An empty or null list returns without touching results.
     */
    @Override
    public void batchPut(String tableName, List<WPut> puts, Object[] results)
                                                                            throws LindormException {
        if (puts == null || puts.size() == 0) {
            return;
        }
        if (results.length != puts.size()) {
            throw new LindormException("Results size is not equal with puts size, tableName=" +
                                       tableName);
        }
        // A random element supplies the routing row key and timeouts for the batch.
        WPut p = puts.get(Threads.getFastRandom(puts.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, p.getRowKey(), 
            p.getOperationTimeout(), p.getGlitchTimeout());
        // Asks for per-row failures to come back inside the results array instead of failing the
        // whole call; the checks below depend on this.
        wOperation.setReturnExceptionInResults(true);
        OperationType operationType = OperationType.WPUT;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchPutCallable(operationType, puts, wOperation);
            }

            @Override
            protected Void parseResult(WMutationResult response) {
                // Copies slot by slot. Slots the server did not return stay as the caller left
                // them.
                Object[] retFromServer = response.getResults();
                for (int i = 0; i < retFromServer.length; i++) {
                    results[i] = retFromServer[i];
                }
                return null;
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
               return puts.size();
            }
        };
        // If the call itself fails, every slot still null gets the LindormException from execute,
        // so each put has an outcome; slots the server already filled keep their own values.
        try {
            requestSender.execute();
        } catch (LindormException e) {
            for (int i = 0; i < results.length; i++) {
                if (results[i] == null) {
                    results[i] = e;
                }
            }
        }

        // Walks results in order and throws on the first exception. Example: results {null,
        // IOException, LindormException} throw a LindormException wrapping the IOException at
        // index 1, and the one at index 2 is never reached. A LindormException is rethrown as is.
        for (int i = 0; i < results.length; i++) {
            if (results[i] instanceof LindormException) {
                throw (LindormException) results[i];
            }
            if (results[i] instanceof Throwable) {
                throw new LindormException((Throwable) results[i]);
            }
        }
    }

    /**
     * List form of put: buffered when a context exists with auto-flush off, otherwise sent at once
     * through doBatchPut.
     */
    @Override
    public void batchPut(String tableName, List<WPut> puts) throws LindormException {
        AutoFlushContext context = getAutoFlushContext(tableName, false);
        if (context != null && !context.autoFlush) {
            writeToBufferOrCommit(tableName, context, puts, true);
        } else {
            doBatchPut(tableName, puts);
        }
    }
    
    /**
     * Adds puts to the table buffer and, when the buffer must go out, swaps the whole buffer for a
     * new list under the context lock and sends the swapped list after releasing it. Example: with
     * bufferSize 2097152 and 2000000 bytes buffered, adding a put estimated at 100000 bytes gives
     * 2100000, which is over the limit, so every buffered put is sent together.
     */
    private void writeToBufferOrCommit(String tableName, AutoFlushContext context, List<WPut> puts, 
            boolean checkBufferSize) throws LindormException {
        // Checked only when assertions are enabled; callers always pass a context they have
        // already tested for null.
        assert context != null;
        long heapSize = 0;
        for (WPut put : puts) {
            // The buffer's size is the sum of the puts' estimated sizes, not their serialized
            // bytes.
            heapSize += put.getEstimateSize();
        }
        ArrayList<WPut> goingToCommits = null;
        int newSize = -1;
        synchronized(context) {
            // The long total is cast to int before being added, and newSize is the buffer size
            // after this addition.
            newSize = context.currentBufferSize.addAndGet((int)heapSize);
            context.writeBuffer.addAll(puts);
            // A send happens in three cases: a forced flush (checkBufferSize false), the context
            // having switched back to auto-flush, or the new size being over bufferSize; an exact
            // match with bufferSize is not over.
            if (!checkBufferSize || context.autoFlush || newSize > context.bufferSize) {
                // Going to commit writeBuffer
                goingToCommits = context.writeBuffer;
                // A new list replaces the buffer, so puts arriving from other threads during the
                // send go into the new buffer and not into the batch being sent.
                context.writeBuffer = new ArrayList<>();
                context.currentBufferSize.set(0);
            }
        }
        // Do the real work without holding the context lock
        if (goingToCommits != null && !goingToCommits.isEmpty()) {
            boolean success = false;
            try {
                doBatchPut(tableName, goingToCommits);
                success = true;
            } finally {
                // On failure, the unsent puts and newSize are added back only when
                // clearBufferOnFailure is false; by default they are dropped. Either way the
                // exception from doBatchPut propagates.
                if (!success && !context.clearBufferOnFailure) {
                    synchronized(context) {
                        context.currentBufferSize.addAndGet(newSize);
                        context.writeBuffer.addAll(goingToCommits);
                    }
                }
            }
        }
    }

    /**
     * Sends a list of puts as one WPUT batch without a results array, so any failure surfaces only
     * as the exception from execute. An empty or null list is a no-op.
     */
    private void doBatchPut(String tableName, List<WPut> puts) throws LindormException {
        if (puts == null || puts.size() == 0) {
            return;
        }

        WPut p = puts.get(Threads.getFastRandom(puts.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, p.getRowKey(), 
            p.getOperationTimeout(), p.getGlitchTimeout());
        OperationType operationType = OperationType.WPUT;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchPutCallable(operationType, puts, wOperation);
            }

            @Override
            protected Void parseResult(WMutationResult response) {
                // no return value for put
                return null;
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
               return puts.size();
            }
        };
        requestSender.execute();
    }

    /**
     * Always sends directly, skipping the write buffer even when auto-flush is off. An empty or
     * null list calls onComplete(null) at once.
     */
    @Override
    public void batchPutAsync(String tableName, List<WPut> puts, AsyncCallback<Void> callback)
                                                                                               throws LindormException {
        if (puts == null || puts.size() == 0) {
            callback.onComplete(null);
            return;
        }

        WPut p = puts.get(Threads.getFastRandom(puts.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName,p.getRowKey(), 
            p.getOperationTimeout(), p.getGlitchTimeout());
        OperationType operationType = OperationType.WPUT;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation, operationType)
            {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildBatchPutCallable(operationType, puts, 
                        wOperation);
                }

                @Override
                protected Void parseResult(WMutationResult response) {
                    // no return value for put
                    return null;
                }
                
                @Override
                protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
                   return puts.size();
                }
            };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of batchPutAsync; a null or empty list yields a future that is already complete
     * with null.
     */
    @Override
    public java.util.concurrent.Future<Void> batchPutAsync(String tableName, List<WPut> puts) throws LindormException {
        ClientCompletableFuture<Void> future = new ClientCompletableFuture<>();
        batchPutAsync(tableName, puts, new AsyncCallback<Void>() {
            @Override
            public void onComplete(Void result) {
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

    /**
     * Wraps server.batchPut for the whole list under the WOperation chosen from one random
     * element.
     */
    private LServerCallable<WMutationResult> buildBatchPutCallable(OperationType operationType, 
            final List<WPut> puts, final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.batchPut(puts, wOperation);
            }
        };
    }

    /**
     * Shorthand that uses CompareOp.EQUAL: the put is applied only if the checked cell equals
     * value.
     */
    @Override
    public boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier,
                               byte[] value, WPut put) throws LindormException {
        return checkAndPut(tableName, row, family, qualifier, CompareOp.EQUAL, value,
            put);
    }

    /**
     * Sends the condition and the put together as CHECKANDPUT. Routing and timeouts come from
     * put.getRowKey() and not from the row argument, and the answer is true when the server's
     * first result slot is non-null.
     */
    @Override
    public boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier,
                               WCompareFilter.CompareOp compareOp,
                               byte[] value, WPut put) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, put.getRowKey(), 
            put.getOperationTimeout(), put.getGlitchTimeout());
        OperationType operationType = OperationType.CHECKANDPUT;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(tableName, wOperation, operationType)
            {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildCheckAndPutCallable(operationType, row,
                        family, qualifier, compareOp, value, put, wOperation);
                }

                @Override
                protected Boolean parseResult(WMutationResult response) {
                   return parseBooleanResult(response);
                }
            };
        return requestSender.execute();
    }

    /**
     * Callback shorthand for the EQUAL comparison.
     */
    @Override
    public void checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                 byte[] value, WPut put, AsyncCallback<Boolean> callback)
                                                                                         throws LindormException {
        checkAndPutAsync(tableName, row, family, qualifier, CompareOp.EQUAL, value,
            put, callback);
    }

    /**
     * Callback form of the conditional put with any CompareOp; like the sync form, it routes by
     * the put's row key.
     */
    @Override
    public void checkAndPutAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                 WCompareFilter.CompareOp compareOp,
                                 byte[] value, WPut put, AsyncCallback<Boolean> callback)
                                                                                         throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, put.getRowKey(), 
            put.getOperationTimeout(), put.getGlitchTimeout());
        OperationType operationType = OperationType.CHECKANDPUT;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(tableName, wOperation, operationType)
            {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildCheckAndPutCallable(operationType, row, family, qualifier, compareOp, value, put, wOperation);
                }

                @Override
                protected Boolean parseResult(WMutationResult response) {
                    return parseBooleanResult(response);
                }
            };
        requestSender.executeAsync(callback);
    }

    /**
     * Future shorthand for the EQUAL comparison.
     */
    @Override
    public java.util.concurrent.Future<Boolean> checkAndPutAsync(String tableName, byte[] row,
                                                                  byte[] family, byte[] qualifier,
                                                                  byte[] value,
                                                                  WPut put) throws LindormException {
        return checkAndPutAsync(tableName, row, family, qualifier, CompareOp.EQUAL, value,
            put);
    }

    /**
     * Future form of the conditional put; its value is the same boolean that parseBooleanResult
     * gives the sync form.
     */
    @Override
    public java.util.concurrent.Future<Boolean> checkAndPutAsync(String tableName, byte[] row,
                                                                  byte[] family, byte[] qualifier,
                                                                  WCompareFilter.CompareOp compareOp,
                                                                  byte[] value, WPut put)
                                                                                         throws LindormException {
        ClientCompletableFuture<Boolean> future = new ClientCompletableFuture<>();
        checkAndPutAsync(tableName, row, family, qualifier, compareOp, value, put,
            new AsyncCallback<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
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

    /**
     * The row, family, qualifier, operator, value and put all go to the server in one request, so
     * the check and the put are carried out by the server.
     */
    private LServerCallable<WMutationResult> buildCheckAndPutCallable(OperationType operationType, final byte[] row, final byte[] family, final byte[] qualifier, final WCompareFilter.CompareOp compareOp, final byte[] value, final WPut put, final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.checkAndPut(row, family, qualifier, compareOp, value, put, wOperation);
            }
        };
    }

    /**
     * Deletes one row's cells as described by the WDelete, routed by its row key; no value is
     * returned.
     */
    @Override
    public void delete(String tableName, WDelete delete) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(), 
            delete.getOperationTimeout(), delete.getGlitchTimeout());
        OperationType operationType = OperationType.WDELETE;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildDeleteCallable(operationType, delete, wOperation);
            }

            @Override
            protected Void parseResult(WMutationResult response) {
                // no return value for delete
                return null;
            }
        };
        requestSender.execute();
    }

    /**
     * Callback form of delete; the callback receives null on success.
     */
    @Override
    public void deleteAsync(String tableName, WDelete delete, AsyncCallback<Void> callback)
                                                                                           throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(), 
            delete.getOperationTimeout(), delete.getGlitchTimeout());
        OperationType operationType = OperationType.WDELETE;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation, operationType)
            {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildDeleteCallable(operationType, delete,
                        wOperation);
                }

                @Override
                protected Void parseResult(WMutationResult response) {
                    // no return value for delete
                    return null;
                }
            };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of delete.
     */
    @Override
    public java.util.concurrent.Future<Void> deleteAsync(String tableName, WDelete delete) throws LindormException {
        ClientCompletableFuture<Void> future = new ClientCompletableFuture<>();
        deleteAsync(tableName, delete, new AsyncCallback<Void>() {
            @Override
            public void onComplete(Void result) {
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

    /**
     * Wraps server.delete with the request and its WOperation.
     */
    private LServerCallable<WMutationResult> buildDeleteCallable(OperationType operationType, final WDelete delete, final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.delete(delete, wOperation);
            }
        };
    }

    /**
     * Sends all deletes as one WDELETE call, routed by a random element's row key. Empty or null
     * input returns without a call, and per-row outcomes are not returned.
     */
    @Override
    public void batchDelete(String tableName, List<WDelete> deletes) throws LindormException {
        if (deletes == null || deletes.size() == 0) {
            return;
        }

        WDelete d = deletes.get(Threads.getFastRandom(deletes.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, d.getRowKey(), 
            d.getOperationTimeout(), d.getGlitchTimeout());
        OperationType operationType = OperationType.WDELETE;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation, operationType)
            {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildBatchDeleteCallable(operationType,
                        deletes, wOperation);
                }

                @Override
                protected Void parseResult(WMutationResult response) {
                    return null;
                }
                
                @Override
                protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
                   return deletes.size();
                }
            };
        requestSender.execute();
    }

    /**
     * Async batch delete; an empty or null list calls onComplete(null) at once.
     */
    @Override
    public void batchDeleteAsync(String tableName, List<WDelete> deletes, AsyncCallback<Void> callback)
                                                                                            throws LindormException {
        if (deletes == null || deletes.size() == 0) {
            callback.onComplete(null);
            return;
        }

        WDelete d = deletes.get(Threads.getFastRandom(deletes.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, d.getRowKey(), 
            d.getOperationTimeout(), d.getGlitchTimeout());
        OperationType operationType = OperationType.WDELETE;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation, operationType)
        {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchDeleteCallable(operationType, deletes, wOperation);
            }

            @Override
            protected Void parseResult(WMutationResult response) {
                return null;
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult response) {
                return deletes.size();
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of batchDeleteAsync.
     */
    @Override
    public java.util.concurrent.Future<Void> batchDeleteAsync(String tableName, List<WDelete> deletes) throws LindormException {
        ClientCompletableFuture<Void> future = new ClientCompletableFuture<>();
        batchDeleteAsync(tableName, deletes, new AsyncCallback<Void>() {
            @Override
            public void onComplete(Void result) {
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

    /**
     * The whole list goes to server.batchDelete in one request.
     */
    private LServerCallable<WMutationResult> buildBatchDeleteCallable(OperationType operationType, final List<WDelete> deletes, final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.batchDelete(deletes, wOperation);
            }
        };
    }

    /**
     * Shorthand using CompareOp.EQUAL.
     */
    @Override
    public boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                  byte[] value, WDelete delete) throws LindormException {
        return checkAndDelete(tableName, row, family, qualifier, CompareOp.EQUAL, value,
            delete);
    }

    /**
     * Conditional delete recorded as CHECKANDDELETE, routed by the delete's row key; the answer is
     * true when the first result slot is non-null.
     */
    @Override
    public boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                  WCompareFilter.CompareOp compareOp,
                                  byte[] value,
                                  WDelete delete) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(), 
            delete.getOperationTimeout(), delete.getGlitchTimeout());
        OperationType operationType = OperationType.CHECKANDDELETE;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(tableName, wOperation, operationType)
            {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildCheckAndDeleteCallable(operationType,
                        row, family, qualifier, compareOp, value, delete,
                        wOperation);
                }

                @Override
                protected Boolean parseResult(WMutationResult response) {
                    return parseBooleanResult(response);
                }
            };
        return requestSender.execute();
    }

    /**
     * Callback shorthand for the EQUAL comparison.
     */
    @Override
    public void checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                    byte[] value, WDelete delete, AsyncCallback<Boolean> callback)
                                                                                                   throws LindormException {
        checkAndDeleteAsync(tableName, row, family, qualifier, CompareOp.EQUAL, value,
            delete, callback);
    }

    /**
     * Callback form of the conditional delete with any CompareOp.
     */
    @Override
    public void checkAndDeleteAsync(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                    WCompareFilter.CompareOp compareOp, byte[] value,
                                    WDelete delete, AsyncCallback<Boolean> callback)
                                                                                                   throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, delete.getRowKey(), 
            delete.getOperationTimeout(), delete.getGlitchTimeout());
        OperationType operationType = OperationType.CHECKANDDELETE;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(tableName, wOperation, operationType)
            {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildCheckAndDeleteCallable(operationType, row,
                        family, qualifier, compareOp, value, delete,
                        wOperation);
                }

                @Override
                protected Boolean parseResult(WMutationResult response) {
                    return parseBooleanResult(response);
                }
            };
        requestSender.executeAsync(callback);
    }

    /**
     * Future shorthand for the EQUAL comparison.
     */
    @Override
    public java.util.concurrent.Future<Boolean> checkAndDeleteAsync(String tableName, byte[] row,
                                                                     byte[] family, byte[] qualifier,
                                                                     byte[] value,
                                                                     WDelete delete) throws LindormException {
        return checkAndDeleteAsync(tableName, row, family, qualifier, CompareOp.EQUAL, value,
            delete);
    }

    /**
     * Future form of the conditional delete.
     */
    @Override
    public java.util.concurrent.Future<Boolean> checkAndDeleteAsync(String tableName, byte[] row,
                                                                     byte[] family, byte[] qualifier,
                                                                     WCompareFilter.CompareOp compareOp,
                                                                     byte[] value,
                                                                     WDelete delete) throws LindormException {
        ClientCompletableFuture<Boolean> future = new ClientCompletableFuture<>();
        checkAndDeleteAsync(tableName, row, family, qualifier, compareOp, value, delete,
            new AsyncCallback<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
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

    /**
     * Sends condition and delete together in one server request.
     */
    private LServerCallable<WMutationResult> buildCheckAndDeleteCallable(OperationType operationType, final byte[] row,
            final byte[] family, final byte[] qualifier, final WCompareFilter.CompareOp compareOp,
            final byte[] value, final WDelete delete,
            final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.checkAndDelete(row, family, qualifier, compareOp, value, delete,
                    wOperation);
            }
        };
    }
    
    /**
     * Sends one WMutation, recorded under OperationType.WMUATE, and returns the single result from
     * slot 0, or null when the server returns nothing or an EmptyResult.
     */
    public WResult mutate(String tableName, WMutation mutation) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, mutation.getRowKey(),
            mutation.getOperationTimeout(), mutation.getGlitchTimeout());
        OperationType operationType = OperationType.WMUATE;
        RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildMutateCallable(operationType, mutation, wOperation);
            }

            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        return requestSender.execute();
    }

    /**
     * Callback form of mutate, with the same routing and parsing.
     */
    public void mutateAsync(String tableName, WMutation mutation, AsyncCallback<WResult> callback)
        throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, mutation.getRowKey(),
            mutation.getOperationTimeout(), mutation.getGlitchTimeout());
        OperationType operationType = OperationType.WMUATE;
        RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildMutateCallable(operationType, mutation, wOperation);
            }
            
            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of mutateAsync.
     */
    public java.util.concurrent.Future<WResult> mutateAsync(String tableName, WMutation mutation) throws LindormException {
        ClientCompletableFuture<WResult> future = new ClientCompletableFuture<>();
        mutateAsync(tableName, mutation, new AsyncCallback<WResult>() {
            @Override
            public void onComplete(WResult result) {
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

    /**
     * Wraps server.mutate for one mutation.
     */
    private LServerCallable<WMutationResult> buildMutateCallable(OperationType operationType, final WMutation mutation,
        final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.mutate(mutation, wOperation);
            }
        };
    }

    /**
     * Sends the mutations as one call and returns their per-slot results, with EmptyResult slots
     * as null. A null or empty list returns null without contacting the server.
     */
    public WResult[] batchMutate(String tableName, List<WMutation> mutations) throws LindormException {
        if (mutations == null || mutations.size() == 0) {
            return null;
        }
        WMutation m = mutations.get(Threads.getFastRandom(mutations.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, m.getRowKey(), 
            m.getOperationTimeout(), m.getGlitchTimeout());
        OperationType operationType = OperationType.WMUATE;
        RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchMutateCallable(operationType, mutations, wOperation);
            }

            @Override
            protected WResult[] parseResult(WMutationResult response) {
                return parseRResultArray(response);
            }
            
            @Override
            protected int  getNumberOfRowsAffected(WMutationResult wMutationResult) {
                return mutations.size();
            }
        };
        return requestSender.execute();
    }

    /**
     * Copies the server's per-mutation outcomes, exceptions included, into results. Unlike
     * batchPut, it neither fills empty slots nor throws for an exception found in a slot; the
     * caller must inspect results, and only a failure of the whole call throws.
     */
    public void batchMutate(String tableName, List<WMutation> mutations, Object[] results)
                                                                            throws LindormException {
        if (mutations == null || mutations.size() == 0) {
            return;
        }
        if (results.length != mutations.size()) {
            throw new LindormException("Results size is not equal with mutations size, tableName=" +
                                       tableName);
        }
        WMutation m = mutations.get(Threads.getFastRandom(mutations.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, m.getRowKey(), 
            m.getOperationTimeout(), m.getGlitchTimeout());
        // Asks for per-row failures to come back as entries of results instead of failing the
        // whole call.
        wOperation.setReturnExceptionInResults(true);
        OperationType operationType = OperationType.WMUATE;
        RequestSender<Void, WMutationResult> requestSender = new RequestSender<Void, WMutationResult>(tableName, wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchMutateCallable(operationType, mutations, wOperation);
            }

            @Override
            protected Void parseResult(WMutationResult response) {
                Object[] retFromServer = response.getResults();
                for (int i = 0; i < retFromServer.length; i++) {
                    results[i] = retFromServer[i];
                }
                return null;
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
               return mutations.size();
            }
        };
        requestSender.execute();
    }

    /**
     * Async batch mutate; an empty or null list calls onComplete(null) at once.
     */
    public void batchMutateAsync(String tableName, List<WMutation> mutations, 
                                 AsyncCallback<WResult[]> callback) 
            throws LindormException {
        if (mutations == null || mutations.size() == 0) {
            callback.onComplete(null);
            return;
        }
        WMutation m = mutations.get(Threads.getFastRandom(mutations.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, m.getRowKey(), 
            m.getOperationTimeout(), m.getGlitchTimeout());
        OperationType operationType = OperationType.WMUATE;
        RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(tableName, wOperation,
                                                                                      operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchMutateCallable(operationType, mutations, wOperation);
            }
            
            @Override
            protected WResult[] parseResult(WMutationResult response) {
                return parseRResultArray(response);
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
               return mutations.size();
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of batchMutateAsync.
     */
    public java.util.concurrent.Future<WResult[]> batchMutateAsync(String tableName, List<WMutation> mutations) throws LindormException {
        ClientCompletableFuture<WResult[]> future = new ClientCompletableFuture<>();
        batchMutateAsync(tableName, mutations, new AsyncCallback<WResult[]>() {
            @Override
            public void onComplete(WResult[] result) {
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

    /**
     * Wraps server.batchMutate for the whole list.
     */
    private LServerCallable<WMutationResult> buildBatchMutateCallable(OperationType operationType, final List<WMutation> mutations,
        final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation,
            operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.batchMutate(mutations, wOperation);
            }
        };
    }

    /**
     * Sends the mutations together with the raw conditions in one MUTATEROWS call and returns the
     * server's WMutateRowsResult as it is. A null or empty mutation list returns null even when
     * conditions are given.
     */
    public WMutateRowsResult mutateRows(String tableName, List<WMutation> mutations,
                                        List<WRawCondition> conditions) throws LindormException {
        if (mutations == null || mutations.size() == 0) {
            return null;
        }
        WMutation m = mutations.get(Threads.getFastRandom(mutations.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, m.getRowKey(), 
            m.getOperationTimeout(), m.getGlitchTimeout());
        OperationType operationType = OperationType.MUTATEROWS;

        RequestSender<WMutateRowsResult, WMutateRowsResult> requestSender = new RequestSender<WMutateRowsResult, WMutateRowsResult>(
                tableName, wOperation, operationType) {

            @Override
            protected LServerCallable<WMutateRowsResult> buildCall() {
                return buildMutateRowsCallable(operationType, mutations, conditions, wOperation);
            }

            @Override
            protected WMutateRowsResult parseResult(WMutateRowsResult response) {
                return response;
            }

            @Override
            protected int getNumberOfRowsAffected(WMutateRowsResult response) {
                return mutations.size();
            }
        };

        return requestSender.execute();
    }

    /**
     * Captures mutations, conditions and the WOperation, so each retry sends the same request.
     */
    private LServerCallable<WMutateRowsResult> buildMutateRowsCallable(
                                                               final OperationType operationType,
                                                               final List<WMutation> mutations,
                                                               final List<WRawCondition> conditions,
                                                               final WOperation wOperation) {
        return new LServerCallable<WMutateRowsResult>(wOperation, operationType) {

            @Override
            public WMutateRowsResult call() throws Exception {
                return server.mutateRows(mutations, conditions, wOperation);
            }
        };
    }

    /**
     * Deletes by scan in one BULKDELETE call, routed by the scan's start row key, and returns the
     * server's result as it is.
     */
    public WBulkDeleteResult bulkDelete(String tableName, final WBulkDelete bulkDelete)
                                                                                       throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, bulkDelete.getScan().getStartRowKey(),
                                               bulkDelete.getOperationTimeout(),
                                               bulkDelete.getGlitchTimeout());

        // The WOperation is already built at this point, but the request is rejected before any
        // server call when its getRow() is null.
        if (bulkDelete.getRow() == null) {
            throw new LindormException("bulk delete route key is null, tableName = " + tableName);
        }

        OperationType operationType = OperationType.BULKDELETE;
        RequestSender<WBulkDeleteResult, WBulkDeleteResult> requestSender = new RequestSender<WBulkDeleteResult, WBulkDeleteResult>(
                                                                                                    tableName,
                                                                                                    wOperation,
                                                                                                    operationType) {

            @Override
            protected LServerCallable<WBulkDeleteResult> buildCall() {
                return buildBulkDeleteCallable(operationType, bulkDelete, wOperation);
            }

            @Override
            protected WBulkDeleteResult parseResult(WBulkDeleteResult response) {
                return response;
            }
        };

        return requestSender.execute();
    }

    /**
     * Wraps server.bulkDelete with the request and its WOperation.
     */
    private LServerCallable<WBulkDeleteResult> buildBulkDeleteCallable(
                                                               final OperationType operationType,
                                                               final WBulkDelete bulkDelete,
                                                               final WOperation wOperation) {
        return new LServerCallable<WBulkDeleteResult>(wOperation, operationType) {

            @Override
            public WBulkDeleteResult call() throws Exception {
                return server.bulkDelete(bulkDelete, wOperation);
            }
        };
    }

    /**
     * Applies a WRowMutations only when the cell check passes. Unlike checkAndPut, routing uses
     * the row argument, while the timeouts come from rowMutations; the answer is true when the
     * first result slot is non-null.
     */
    @Override
    public boolean checkAndMutate(String tableName, byte[] row, byte[] family, byte[] qualifier,
                                  WCompareFilter.CompareOp compareOp,
                                  byte[] value, WRowMutations rowMutations) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, row,
            rowMutations.getOperationTimeout(), rowMutations.getGlitchTimeout());
        OperationType operationType = OperationType.CHECKANDMUTATE;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildCheckAndMutationCallable(operationType, row,
                    family, qualifier, compareOp, value, rowMutations, wOperation);
            }

            @Override
            protected Boolean parseResult(WMutationResult response) {
                return parseBooleanResult(response);
            }
        };
        return requestSender.execute();
    }

    /**
     * Callback form of checkAndMutate with the same routing and parsing.
     */
    @Override
    public void checkAndMutateAsync(final String tableName, final byte[] row, final byte[] family,
                                    final byte[] qualifier, final WCompareFilter.CompareOp compareOp, final byte[] value,
                                    final WRowMutations rowMutations, final AsyncCallback<Boolean> callback) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, row,
            rowMutations.getOperationTimeout(), rowMutations.getGlitchTimeout());
        OperationType operationType = OperationType.CHECKANDMUTATE;
        RequestSender<Boolean, WMutationResult> requestSender = new RequestSender<Boolean, WMutationResult>(
            tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildCheckAndMutationCallable(operationType, row, family, qualifier, compareOp, value, rowMutations, wOperation);
            }

            @Override
            protected Boolean parseResult(WMutationResult response) {
                return parseBooleanResult(response);
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of checkAndMutateAsync.
     */
    @Override
    public java.util.concurrent.Future<Boolean> checkAndMutateAsync(String tableName, byte[] row,
                                                                     byte[] family, byte[] qualifier,
                                                                     WCompareFilter.CompareOp compareOp,
                                                                     byte[] value,
                                                                     WRowMutations rowMutations)
                                                                                                throws LindormException {
        ClientCompletableFuture<Boolean> future = new ClientCompletableFuture<>();
        checkAndMutateAsync(tableName, row, family, qualifier, compareOp, value, rowMutations,
            new AsyncCallback<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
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

    /**
     * All check arguments and the row mutations go to the server in one request.
     */
    private LServerCallable<WMutationResult> buildCheckAndMutationCallable(OperationType operationType, final byte[] row, final byte[] family, final byte[] qualifier,
            final WCompareFilter.CompareOp compareOp, final byte[] value,
            final WRowMutations rowMutations,
            final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.checkAndMutate(row, family, qualifier, compareOp, value,
                    rowMutations, wOperation);
            }
        };
    }

    /**
     * Appends to cells of one row as a WAPPEND call and returns the slot-0 result, or null.
     */
    @Override
    public WResult append(String tableName, WAppend append) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, append.getRowKey(),
            append.getOperationTimeout(), append.getGlitchTimeout());
        OperationType operationType = OperationType.WAPPEND;
        RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildAppendCallable(operationType, append, wOperation);
            }

            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        return requestSender.execute();
    }

    /**
     * Callback form of append.
     */
    @Override
    public void appendAsync(String tableName, WAppend append, AsyncCallback<WResult> callback)
        throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, append.getRowKey(),
            append.getOperationTimeout(), append.getGlitchTimeout());
        OperationType operationType = OperationType.WAPPEND;
        RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, wOperation, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildAppendCallable(operationType, append, wOperation);
            }
            
            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of appendAsync.
     */
    @Override
    public java.util.concurrent.Future<WResult> appendAsync(String tableName, WAppend append)
        throws LindormException {
        ClientCompletableFuture<WResult> future = new ClientCompletableFuture<>();
        appendAsync(tableName, append, new AsyncCallback<WResult>() {
            @Override
            public void onComplete(WResult result) {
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

    /**
     * Sends the appends as one call and returns per-slot results; null or empty input returns
     * null. This synchronous form records the call under OperationType.APPEND, while
     * batchAppendAsync uses WAPPEND, so metrics and traces file them under different types.
     */
    @Override
    public WResult[] batchAppend(String tableName, List<WAppend> appends) throws LindormException {
        if (appends == null || appends.isEmpty()) {
            return null;
        }
        WAppend a = appends.get(Threads.getFastRandom(appends.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, a.getRowKey(),
            a.getOperationTimeout(), a.getGlitchTimeout());
        OperationType type = OperationType.APPEND;
        RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, type) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                // operationType here is RequestSender's field, which was set from the local type
                // through the constructor.
                return buildBatchAppendCallable(operationType, appends, wOperation);
            }

            @Override
            protected WResult[] parseResult(WMutationResult response) {
                return parseRResultArray(response);
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
               return appends.size();
            }
        };
        return requestSender.execute();
    }

    /**
     * Async batch append; an empty or null list calls onComplete(null) at once.
     */
    @Override
    public void batchAppendAsync(String tableName, List<WAppend> appends,
                                 AsyncCallback<WResult[]> callback) throws LindormException {
        if (appends == null || appends.isEmpty()) {
            callback.onComplete(null);
            return;
        }

        WAppend a = appends.get(Threads.getFastRandom(appends.size()));
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, a.getRowKey(),
            a.getOperationTimeout(), a.getGlitchTimeout());
        OperationType type = OperationType.WAPPEND;
        RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
            tableName, wOperation, type) {

            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildBatchAppendCallable(operationType, appends, wOperation);
            }

            @Override
            protected WResult[] parseResult(WMutationResult response) {
                return parseRResultArray(response);
            }
            
            @Override
            protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
               return appends.size();
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of batchAppendAsync.
     */
    @Override
    public java.util.concurrent.Future<WResult[]> batchAppendAsync(String tableName,
                                                                   List<WAppend> appends)
                                                                                         throws LindormException {
        ClientCompletableFuture<WResult[]> future = new ClientCompletableFuture<>();
        batchAppendAsync(tableName, appends, new AsyncCallback<WResult[]>() {
            @Override
            public void onComplete(WResult[] result) {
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

    /**
     * Wraps server.append for one WAppend.
     */
    private LServerCallable<WMutationResult> buildAppendCallable(final OperationType operationType,
                                                         final WAppend append,
                                                         final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.append(append, wOperation);
            }
        };
    }

    /**
     * Wraps server.batchAppend for the whole list.
     */
    private LServerCallable<WMutationResult> buildBatchAppendCallable(final OperationType operationType,
                                                              final List<WAppend> appends,
                                                              final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.batchAppend(appends, wOperation);
            }
        };
    }

    /**
     * Increments cells of one row as a WINCREMENT call and returns the slot-0 result, or null.
     */
    @Override
    public WResult increment(String tableName, WIncrement increment) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName,
            increment.getRowKey(), increment.getOperationTimeout(), 
            increment.getGlitchTimeout());
        OperationType operationType = OperationType.WINCREMENT;
        RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
                                                                                             tableName,
                                                                                             wOperation,
                                                                                             operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildIncrementCallable(
                    operationType, increment, wOperation);
            }
            
            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        return requestSender.execute();
    }

    /**
     * Callback form of increment.
     */
    @Override
    public void incrementAsync(String tableName, WIncrement increment,
                                  AsyncCallback<WResult> callback) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, 
            increment.getRowKey(), increment.getOperationTimeout(), 
            increment.getGlitchTimeout());
        OperationType operationType = OperationType.WINCREMENT;
        RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
                                                                                             tableName,
                                                                                             wOperation,
                                                                                             operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildIncrementCallable(
                    operationType, increment, wOperation);
            }

            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        requestSender.executeAsync(callback);
    }

    /**
     * Future form of incrementAsync.
     */
    @Override
    public java.util.concurrent.Future<WResult> incrementAsync(String tableName, WIncrement increment)
            throws LindormException {
        ClientCompletableFuture<WResult> future = new ClientCompletableFuture<>();
        incrementAsync(tableName, increment, new AsyncCallback<WResult>() {
            @Override
            public void onComplete(WResult result) {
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

    /**
     * Sends the increments as one call and returns per-slot results, with EmptyResult slots as
     * null. Null or empty input returns null without a call.
     */
    @Override
    public WResult[] batchIncrement(String tableName, List<WIncrement> increments)
            throws LindormException {
        if (increments != null && !increments.isEmpty()) {
            WIncrement i = increments.get(Threads.getFastRandom(increments.size()));
            WOperation wOperation = new WOperation(this, getNamespace(), tableName, i.getRowKey(),
                i.getOperationTimeout(), i.getGlitchTimeout());
            OperationType type = OperationType.WINCREMENT;
            RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
                tableName, wOperation, type) {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildBatchIncrementCallable(
                        operationType, increments, wOperation);
                }

                @Override
                protected WResult[] parseResult(WMutationResult response) {
                    return parseRResultArray(response);
                }
                
                @Override
                protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
                   return increments.size();
                }
            };
            return requestSender.execute();
        }
        return null;
    }

    /**
     * Async batch increment; an empty or null list skips the server and calls onComplete(null).
     */
    @Override
    public void batchIncrementAsync(String tableName, List<WIncrement> increments,
                                    AsyncCallback<WResult[]> callback) throws LindormException {
        if (increments != null && !increments.isEmpty()) {
            WIncrement i = increments.get(Threads.getFastRandom(increments.size()));
            WOperation wOperation = new WOperation(this, getNamespace(), tableName, i.getRowKey(),
                i.getOperationTimeout(), i.getGlitchTimeout());
            OperationType type = OperationType.WINCREMENT;
            RequestSender<WResult[], WMutationResult> requestSender = new RequestSender<WResult[], WMutationResult>(
                tableName, wOperation, type) {
                @Override
                protected LServerCallable<WMutationResult> buildCall() {
                    return buildBatchIncrementCallable(
                        operationType, increments, wOperation);
                }
                
                @Override
                protected WResult[] parseResult(WMutationResult response) {
                    return parseRResultArray(response);
                }
                
                @Override
                protected int getNumberOfRowsAffected(WMutationResult wMutationResult) {
                   return increments.size();
                }
            };
            requestSender.executeAsync(callback);
            return;
        }
        callback.onComplete(null);
    }

    /**
     * Future form of batchIncrementAsync.
     */
    @Override
    public java.util.concurrent.Future<WResult[]> batchIncrementAsync(String tableName, List<WIncrement> increments)
            throws LindormException {
        ClientCompletableFuture<WResult[]> future = new ClientCompletableFuture<>();
        batchIncrementAsync(tableName, increments, new AsyncCallback<WResult[]>() {
            @Override
            public void onComplete(WResult[] result) {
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

    /**
     * Wraps server.increment for one request.
     */
    private LServerCallable<WMutationResult> buildIncrementCallable(OperationType operationType, final WIncrement increment,
            final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                return server.increment(increment, wOperation);
            }
        };
    }

    /**
     * Wraps server.batchIncrement for the whole list.
     */
    private LServerCallable<WMutationResult> buildBatchIncrementCallable(OperationType operationType,
            final List<WIncrement> increments,
                                                                   final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
               return server.batchIncrement(increments, wOperation);
            }
        };
    }

    /**
     * Asks the server for a row given a key and family, in one GETROWORBEFORE call. With no
     * request object to supply them, the timeouts are this service's getOperationTimeout() and
     * getGlitchTimeout(). The result is slot 0, or null.
     */
    public WResult getRowOrBefore(String tableName, byte[] row, byte[] family) throws LindormException {
        final WOperation op = new WOperation(this, getNamespace(), tableName, row, getOperationTimeout(), getGlitchTimeout());
        OperationType operationType = OperationType.GETROWORBEFORE;
        RequestSender<WResult, WMutationResult> requestSender = new RequestSender<WResult, WMutationResult>(
            tableName, op, operationType) {
            @Override
            protected LServerCallable<WMutationResult> buildCall() {
                return buildGetRowOrBeforeCallable(operationType,
                    row, family, wOperation);
            }

            @Override
            protected WResult parseResult(WMutationResult response) {
                return parseSingleRResult(response);
            }
        };
        return requestSender.execute();
    }

    private LServerCallable<WMutationResult> buildGetRowOrBeforeCallable(OperationType operationType,
            final byte[] row,
            final byte[] family, final WOperation wOperation) {
        return new LServerCallable<WMutationResult>(wOperation, operationType) {
            @Override
            public WMutationResult call() throws Exception {
                // Sends the row key and family as they are.
                return server.getRowOrBefore(row, family, wOperation);
            }
        };
    }

    /**
     * Fetches a single page of a scan in one WSCAN call, routed by the scan's start row key, and
     * returns the WPartialResult as it is, so the caller must resume from it for more rows.
     */
    public WPartialResult scan(String tableName, final WScan wScan) throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, wScan.getStartRowKey(), 
            wScan.getOperationTimeout(), wScan.getGlitchTimeout());
        OperationType operationType = OperationType.WSCAN;
        RequestSender<WPartialResult, WPartialResult> requestSender = new RequestSender<WPartialResult, WPartialResult>(tableName, wOperation,
                                                                                            operationType) {
            @Override
            protected LServerCallable<WPartialResult> buildCall() {
                return buildScanCallable(operationType, wScan, wOperation);
            }

            @Override
            protected WPartialResult parseResult(WPartialResult response) {
                return response;
            }
        };
        return requestSender.execute();
    }

    /**
     * Collects every page of a scan into one list. AsyncScanner copies the scan, and the first
     * page gets the scanner's whole remaining budget.
     */
    @Override
    public void scanAsync(String tableName, WScan wScan, AsyncCallback<List<WResult>> callback) throws LindormException {
        AsyncScanner asyncScanner = new AsyncScanner(callback, wScan, tableName);
        scanAsyncInternal(tableName, wScan, asyncScanner, asyncScanner.getRemainingTime());
    }

    /**
     * Future form of the full async scan; the value is the list of all collected rows.
     */
    @Override
    public java.util.concurrent.Future<List<WResult>> scanAsync(String tableName, WScan wScan) throws LindormException {
        ClientCompletableFuture<List<WResult>> future = new ClientCompletableFuture<>();
        scanAsync(tableName, wScan, new AsyncCallback<List<WResult>>() {
            @Override
            public void onComplete(List<WResult> result) {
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

    /**
     * Drives a multi-page async scan. Each page's result goes through onComplete, which adds rows,
     * moves the scan copy forward and issues the next page with the time still left, until there
     * are no more rows, the limit is reached or an error occurs; the user callback is then called
     * exactly once.
     */
    private class AsyncScanner extends AsyncCallback<WPartialResult> {
        /**
         * Rows from all pages so far; this same list is handed to the user callback when the scan
         * ends.
         */
        private List<WResult> wResults = new ArrayList<>();
        private WScan wScan;
        private String tableName;
        /**
         * Set when the scanner is built, so time spent on every page counts against one budget.
         */
        protected long startTime = System.currentTimeMillis();
        private AsyncCallback<List<WResult>>  callback;
        // a scan without its own timeout has the service's, as each page's operation does
        private final int operationTimeout;

        public AsyncScanner(AsyncCallback<List<WResult>> callback,
                WScan wScan, String tableName) throws LindormException {
            this.callback = callback;
            this.tableName = tableName;
            try {
                // The copy is the one whose start key, offset, limit and select context change
                // from page to page, so the caller's WScan keeps its original values.
                this.wScan = new WScan(wScan);
            } catch (IOException e) {
                throw new LindormException("failed to deep copy WScan while init AsyncScanner",e);
            }
            // Example: a scan with timeout 0 on a service whose operation timeout is 30000 gets a
            // 30000 ms budget for all pages together.
            this.operationTimeout = wScan.getOperationTimeout() > 0 ? wScan.getOperationTimeout()
                    : LindormWideColumnService.this.getOperationTimeout();
        }
        
        @Override
        public void onComplete(WPartialResult result) {
            // Adds this page's rows to wResults and updates the copy's limit; the returned flag is
            // true once the limit has been reached.
            boolean reachLimit = WideColumnUtils.loadLimitResultsAndUpdateLimitOfWScan(wResults, wScan, result);
            if (result != null && result.getSelectContext() != null) {
                LQueryResults.SelectContext selectContext = result.getSelectContext();
                wScan.setSelectContext(selectContext);
                // When a select context is present, paging follows it: the context is stored on
                // the scan copy for the next request, and the scan stops when it reports no more
                // data or the limit was reached.
                if (!LQueryResults.hasMore(selectContext) || reachLimit) {
                    callback.onComplete(wResults);
                    return;
                }
            } else if (result == null || result.getNextStartKey() == null || reachLimit) {
                callback.onComplete(wResults);
                return;
            } else {
                // The next page starts at the key the server gave, resumes within that row as the
                // server reported, and counts the rows it skipped against the offset.
                wScan.setStartRowKey(result.getNextStartKey());
                wScan.setResumeRow(result.getResumeRow());
                // Example: an offset of 100 with 40 rows skipped on this page leaves an offset of
                // 60 for the next request.
                wScan.setOffset(wScan.getOffset() - result.getSkipped());
            } 
            try {
                // Each later page is given only what is left of the overall budget; a failure to
                // issue it is passed to onError, which ends the scan through the user callback.
                scanAsyncInternal(tableName, wScan, this, getRemainingTime());
            } catch (Throwable t) {
                onError(t);
            }
        }

        @Override
        public void onError(Throwable exception) {
            // Passes the error on unchanged; rows already collected are not delivered.
            callback.onError(exception);
        }

        @Override
        public boolean shouldProcessResultInPool() {
            return callback.shouldProcessResultInPool();
        }
        
        /**
         * Example: a 30000 ms budget with 12000 ms used gives 18000; once the budget is used up it
         * stays at 0 and never goes negative.
         */
        public int getRemainingTime() {
            return (int) Math.max(0, operationTimeout - 
                    (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Issues one async scan page. The WOperation still takes its timeout from wScan, but the
     * overridden getRemainingTime makes the retrying caller use the budget passed in.
     */
    private void scanAsyncInternal(String tableName, WScan wScan,
                                   AsyncCallback<WPartialResult> callback, int remainingTime)
                                                                                             throws LindormException {
        WOperation wOperation = new WOperation(this, getNamespace(), tableName, wScan.getStartRowKey(), 
            wScan.getOperationTimeout(), wScan.getGlitchTimeout());
        OperationType operationType = OperationType.WSCAN;
        RequestSender<WPartialResult, WPartialResult> requestSender = new RequestSender<WPartialResult, WPartialResult>(tableName, wOperation,
                                                                                         operationType) {
            @Override
            protected LServerCallable<WPartialResult> buildCall() {
                return buildScanCallable(operationType,wScan, wOperation);
            }

            @Override
            protected WPartialResult parseResult(WPartialResult response) {
                return response;
            }
            
            @Override
            protected int getRemainingTime() {
                return remainingTime;
            }
        };
        requestSender.executeAsync(callback);
    }

    private LServerCallable<WPartialResult> buildScanCallable(OperationType operationType, final WScan wScan,
                                                      final WOperation wOperation) {
        return new LServerCallable<WPartialResult>(wOperation, operationType) {
            @Override
            public WPartialResult call() throws Exception {
                // Caps rows per fetch at the limit when both are non-negative; caching 100 with
                // limit 10 sends caching 10. Because this runs inside call(), every retry applies
                // the cap again, and the change stays on the WScan object.
                if (wScan.getCaching() >= 0 && wScan.getLimit() >= 0) {
                    wScan.setCaching(Math.min(wScan.getCaching(), wScan.getLimit()));
                }
                return server.scan(wScan, wOperation);
            }
        };
    }
    
    /**
     * Every wide-column table has the same first primary key, ROW of type VARBINARY, whatever the
     * descriptor holds.
     */
    @Override
    protected PrimaryKeySchema getFirstPkSchema(LindormTableDescriptor descriptor) {
        return new PrimaryKeySchema(UNIFIED_PK_COLUMN_NAME, DataType.VARBINARY);
    }

    /** the entity calls take a namespace, as WideColumnService documents them */
    @Override
    protected boolean entityCallsNameNamespace() {
        return true;
    }

    /**
     * Turns a user's create-table descriptor into the wide-column layout: the user must give no
     * columns and at least one family, and this method then adds the ROW primary key and the COL
     * column, enables dynamic columns, and runs the system-family property check. It changes the
     * descriptor in place.
     */
    public static void validateWideColumnTableDescriptorForCreateTable(LindormTableDescriptor desc)
        throws IllegalArgumentException {
        // Columns are fixed by this method, so a user-defined primary key is rejected rather than
        // merged.
        if (desc.getPkColumns() != null && !desc.getPkColumns().isEmpty()) {
            throw new IllegalArgumentException("Shouldn't specified pk columns for RowColumn model table");
        }

        if (desc.getNonPkColumns() != null && !desc.getNonPkColumns().isEmpty()) {
            throw new IllegalArgumentException("Shouldn't specified non-pk columns for RowColumn model table");
        }

        List<ColumnFamilyDescriptor> families = desc.getFamilies();
        // getFamilies() is used without a null check, so it is expected to return a list.
        if (families.isEmpty()) {
            throw new IllegalArgumentException("At least create one column family for RowColumn model table");
        }

        desc.addPkColumn(new PrimaryKeySchema(UNIFIED_PK_COLUMN_NAME, DataType.VARBINARY));
        
        byte[] firstFamilyName = desc.getFamilies().get(0).getName();
        // COL has no family when the first family is the default family; otherwise it is qualified
        // with the first family's name.
        if(SchemaUtils.isDefaultFamily(firstFamilyName)) {
            desc.addNonPkcolumn(new ColumnSchema(UNIFIED_NON_PK_COLUMN_NAME, DataType.VARBINARY));
        } else {
            desc.addNonPkcolumn(new ColumnSchema(families.get(0).getNameAsString(),
                UNIFIED_NON_PK_COLUMN_NAME, DataType.VARBINARY));
        }
        // Dynamic columns are switched on here, whereas the modify validator requires them already
        // to be on.
        desc.setDynamicColumnsEnabled(true);
        FeedStreamUtils.validateSystemFamilyProperty(desc);
    }

    /**
     * Checks a modify-table descriptor against the wide-column layout: at least one family, at
     * most one primary key named ROW of type VARBINARY, at most one non-key column named COL of
     * type VARBINARY, and dynamic columns enabled. A missing key or column is filled in, and
     * anything else throws IllegalArgumentException.
     */
    public static void validateWideColumnTableDescriptorForModifyTable(LindormTableDescriptor desc)
            throws IllegalArgumentException {
        List<ColumnFamilyDescriptor> families = desc.getFamilies();
        if (families.isEmpty()) {
            throw new IllegalArgumentException("At least create one column family for RowColumn model table");
        }

        List<PrimaryKeySchema> pks = desc.getPkColumns();
        if (pks == null || pks.isEmpty()) {
            // An empty key list is completed with ROW instead of being rejected, so attribute-only
            // descriptors pass.
            desc.addPkColumn(new PrimaryKeySchema(UNIFIED_PK_COLUMN_NAME, DataType.VARBINARY));
        } else if (pks.size() != 1) {
            throw new IllegalArgumentException("WideColumn table should have only one PK column, but has " + pks);
        } else {
            PrimaryKeySchema pk = pks.get(0);
            if (!pk.getNameAsString().equals(UNIFIED_PK_COLUMN_NAME)) {
                throw new IllegalArgumentException("Should not modify PK column name for WideColumn table, should be ["
                        + UNIFIED_PK_COLUMN_NAME + "], but has [" + pk.getNameAsString() + "]");
            }

            if (pk.getDataType() != DataType.VARBINARY) {
                throw new IllegalArgumentException("Should not modify PK column data type for WideColumn table, should be "
                        + DataType.VARBINARY + ", but has " + pk.getDataType());
            }
        }

        List<ColumnSchema> nonPks = desc.getNonPkColumns();
        if (nonPks == null || nonPks.isEmpty()) {
            // Unlike the create path, the added COL is always qualified with the first family's
            // name, even when that is the default family.
            desc.addNonPkcolumn(new ColumnSchema(families.get(0).getNameAsString(), UNIFIED_NON_PK_COLUMN_NAME, DataType.VARBINARY));
        } else if (nonPks.size() != 1) {
            throw new IllegalArgumentException("WideColumn table should have only one non-PK column, but has " 
                    + nonPks);
        } else {
            ColumnSchema col = nonPks.get(0);
            if (!col.getColumnNameAsString().equals(UNIFIED_NON_PK_COLUMN_NAME)) {
                throw new IllegalArgumentException("Should not modify non-PK column name for WideColumn table, should be ["
                        + UNIFIED_NON_PK_COLUMN_NAME + "], but has ["
                        + col.getColumnNameAsString() + "]");
            }

            if (col.getDataType() != DataType.VARBINARY) {
                throw new IllegalArgumentException("Should not modify non-PK column data type for WideColumn table, should be "
                        + DataType.VARBINARY + ", but has " + col.getDataType());
            }
        }
        
        // This check throws; it does not turn dynamic columns on as the create path does.
        if (!desc.isDynamicColumnsEnabled()) {
            throw new IllegalArgumentException("Should always enabled dynamic columns for WideColumn tables.");
        }
        FeedStreamUtils.validateSystemFamilyProperty(desc);
     }

    /**
     * Validation runs first and adds the ROW and COL columns to desc before the superclass sends
     * the create request.
     */
    @Override
    public void createTableAsync(final LindormTableDescriptor desc, byte[][] splitKeys) throws LindormException {
        validateWideColumnTableDescriptorForCreateTable(desc);
        super.createTableAsync(desc, splitKeys);
    }

    /**
     * Blocking form with no practical time limit: Integer.MAX_VALUE is passed as the timeout.
     */
    @Override
    public void deleteFamily(String tableName, String family) throws LindormException {
        deleteFamily(tableName, family, Integer.MAX_VALUE);
    }

    /**
     * Submits the change, then blocks until the ALTER completes or the timeout passes.
     */
    @Override
    public void deleteFamily(String tableName, String family, int timeout) throws LindormException {
        checkOpen();
        deleteFamilyAsync(tableName, family);
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, timeout);
    }

    /**
     * Removes a family from the table's meta and submits the change without waiting. It refuses
     * null names, index tables, unknown families and the last remaining family, and if the COL
     * column lived in the removed family it is moved to the new first family.
     */
    @Override
    public void deleteFamilyAsync(String tableName, String family) throws LindormException {
        if (tableName == null || family == null) {
            throw new IllegalRequestException("Table name:" + tableName + " or family:" + family
                    + " is illegal.");
        }

        checkOpen();
        try {
            // Works on the TableMeta returned here; the edits below are made to that object and
            // then submitted.
            TableMeta meta = getTableMeta(tableName);

            if (meta.isIndex()) {
                throw new IllegalRequestException("Cannot delete family to index table: " 
                        + meta.getIndexName());
            }

            // check if family exists
            byte[] familyToDelete = Bytes.toBytes(family);
            if (meta.getFamilyDescriptorByName(familyToDelete) == null) {
                throw new IllegalRequestException("Family " + family + " not found for table " + tableName);
            }

            // check if there is at least one family left
            if (meta.getFamilies().size() == 1) {
                // A table must keep at least one family, so deleting the only one is refused
                // before anything is edited.
                throw new IllegalRequestException("There's only one family, "
                        + "should add a new family before deleting this one");
            }

            // remove the family from families
            Iterator<ColumnFamilyDescriptor> iterator = meta.getFamilies().iterator();
            // Names are compared as strings, and every descriptor with the matching name is
            // removed.
            while (iterator.hasNext()) {
                ColumnFamilyDescriptor cf = iterator.next();
                if (cf.getNameAsString().equals(family)) {
                    iterator.remove();
                }
            }
            
            // re-set the family name in non-pk column
            LColumn nonPK = meta.getNonPkColumns().get(0);
            // The column is re-pointed only when its family was the deleted one; the new family is
            // whatever is now first in the meta's list.
            if (Bytes.equals(familyToDelete, nonPK.getFamilyName())) {
                byte[] firstFamilyAfterDelete = meta.getFamilies().get(0).getName();
                nonPK.setFamilyName(firstFamilyAfterDelete);
            }

            // now update table schema
            internalModifyTableAsync(meta, ModifySchemaOperation.DELETE_FAMILY);
        } catch (IOException e) {
            throw new LindormException(e);
        }
    }

    /**
     * Blocking form; Integer.MAX_VALUE is passed as the timeout.
     */
    @Override
    public void modifyTableAttributes(LindormTableDescriptor desc) throws LindormException {
        modifyTableAttributes(desc, Integer.MAX_VALUE);
    }

    /**
     * Validation may add ROW and COL to desc and throws IllegalArgumentException for layouts that
     * do not fit before anything is sent.
     */
    @Override
    public void modifyTableAttributesAsync(LindormTableDescriptor desc) throws LindormException {
        validateWideColumnTableDescriptorForModifyTable(desc);
        super.modifyTableAttributesAsync(desc);
    }

    /**
     * Wide-column tables keep exactly the ROW and COL columns enforced above, so each addColumn
     * overload throws UnsupportedOperationException.
     */
    @Override
    public void addColumn(String tableName, ColumnSchema col) throws LindormException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addColumn(String tableName, List<ColumnSchema> columns) throws LindormException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addColumn(String tableName, ColumnSchema col, int timeout) throws LindormException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addColumn(String tableName, List<ColumnSchema> columns, int timeout) throws LindormException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addColumnAsync(String tableName, ColumnSchema col) throws LindormException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addColumnAsync(String tableName, List<ColumnSchema> columns) throws LindormException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the table's context, or null when none exists and createIfAbsent is false. With
     * creation on, the first putIfAbsent inserts a context if none exists and the second returns
     * whatever instance is now mapped, so racing callers all get the same context.
     */
    private AutoFlushContext getAutoFlushContext(String tableName, boolean createIfAbsent) {
        AutoFlushContext context = autoFlushContexts.get(tableName);
        if (context == null && createIfAbsent) {
            autoFlushContexts.putIfAbsent(tableName, new AutoFlushContext());
            context = autoFlushContexts.putIfAbsent(tableName, new AutoFlushContext());
        }
        return context;
    }

    /**
     * Creates the context if needed and sets only the size limit, without taking the context lock;
     * because a new context has auto-flush on, this alone does not start buffering.
     */
    @Override
    public void setWriteBufferSize(String tableName, int writeBufferSize) {
        AutoFlushContext context = getAutoFlushContext(tableName, true);
        context.bufferSize = writeBufferSize;
    }

    /**
     * Tables without a context report true, the same as the context default.
     */
    @Override
    public boolean getClearBufferOnFailure(String tableName) {
        AutoFlushContext context = getAutoFlushContext(tableName, false);
        if (context == null) {
            // As default value
            return true;
        } else {
            return context.clearBufferOnFailure;
        }
    }

    /**
     * Tables without a context report 0 even though a new context starts at 2097152, so the value
     * changes once a setter creates the context.
     */
    @Override
    public int getWriteBufferSize(String tableName) {
        AutoFlushContext context = getAutoFlushContext(tableName, false);
        if (context == null) {
            // As default value
            return 0;
        } else {
            return context.bufferSize;
        }
    }

    /**
     * Creates the context if needed. Turning auto-flush back on does not send puts already
     * buffered, because later puts then go straight to doPut; they leave only through
     * flushCommits, close, or a later buffered write that triggers a send.
     */
    @Override
    public void setAutoFlush(String tableName, boolean autoFlush, boolean clearBufferOnFailure) {
        AutoFlushContext context = getAutoFlushContext(tableName, true);
        context.autoFlush = autoFlush;
        context.clearBufferOnFailure = clearBufferOnFailure;
    }

    /**
     * Clear-on-failure follows auto-flush: false buffers puts and keeps them after a failed flush,
     * true sends directly and drops them.
     */
    @Override
    public void setAutoFlush(String tableName, boolean autoFlush) {
        setAutoFlush(tableName, autoFlush, autoFlush);
    }
    
    /**
     * Tables without a context report true, matching the direct-send path that put takes for them.
     */
    @Override
    public boolean getAutoFlush(String tableName) {
        AutoFlushContext context = getAutoFlushContext(tableName, false);
        if (context == null) {
            // As default value
            return true;
        } else {
            return context.autoFlush;
        } 
    }
    
    /**
     * Shared empty list handed to writeToBufferOrCommit by flushCommits; it is only read, since
     * addAll of it adds nothing.
     */
    private final static List<WPut> EMPTY_WPUT_LIST = new ArrayList<>(0);

    /**
     * Forces a send of whatever the table has buffered by passing checkBufferSize false. Nothing
     * is sent when the buffer is empty or the table has no context.
     */
    @Override
    public void flushCommits(String tableName) throws LindormException {
        AutoFlushContext context = getAutoFlushContext(tableName, false);
        if (context != null) {
            writeToBufferOrCommit(tableName, context, EMPTY_WPUT_LIST, 
                    false /* just do commit ! */);
        }
    }
    
    /**
     * Without useCache this passes false, so region locations are looked up with the non-cache
     * server call.
     */
    @Override
    public byte[][] getStartKeys(String tableName) throws IOException {
        return getStartEndKeys(tableName, false).getFirst();
    }

    @Override
    public byte[][] getStartKeys(String tableName, boolean useCache) throws IOException {
        return getStartEndKeys(tableName, useCache).getFirst();
    }

    @Override
    public byte[][] getEndKeys(String tableName) throws IOException {
        return getStartEndKeys(tableName, false).getSecond();
    }

    @Override
    public byte[][] getEndKeys(String tableName, boolean useCache) throws IOException {
        return getStartEndKeys(tableName, useCache).getSecond();
    }

    /**
     * Defaults useCache to false.
     */
    @Override
    public Pair<byte[][], byte[][]> getStartEndKeys(String tableName) throws LindormException {
        return getStartEndKeys(tableName, false);
    }
    
    /**
     * Lists region boundaries for the table in the first IDC that the connection reports. The two
     * returned arrays are parallel, so index i of each holds the start and end key of the same
     * region, in the order the server listed them.
     */
    @Override
    public Pair<byte[][], byte[][]> getStartEndKeys(String tableName, final boolean useCache) throws LindormException {
        List<String> idcNames = lconnection.getAllIDC();
        String idcName = idcNames.get(0);

        try {
            OperationType operationType = OperationType.SYSTEM;
            // A SYSTEM callable that runs on a retrying caller tied to that IDC and uses
            // systemOperationTimeout, not the data timeouts.
            LServerCallable<List<LDRegionLocation>> callable = new LServerCallable<List<LDRegionLocation>>(operationType) {
                @Override
                public List<LDRegionLocation> call() throws Exception {
                    // The cache flag picks the server overload: true calls the four-argument form
                    // with useCache, false the three-argument one.
                    if (useCache) {
                        return server.getZoneTableRegionLocations(idcName, LindormWideColumnService.this.namespace, tableName, useCache);
                    } else {
                        return server.getZoneTableRegionLocations(idcName, LindormWideColumnService.this.namespace, tableName);
                    }
                }
            };

            List<LDRegionLocation> regions = lconnection.getIdcSpecifiedRetryingCaller(systemOperationTimeout, idcName).withRetries(callable);
            
            List<byte[]> startKeyList = new ArrayList<>(regions.size());
            List<byte[]> endKeyList = new ArrayList<>(regions.size());
            for (LDRegionLocation region : regions) {
                startKeyList.add(region.getRegionInfo().getStartKey());
                endKeyList.add(region.getRegionInfo().getEndKey());
            }
            
            return new Pair<>(startKeyList.toArray(new byte[startKeyList.size()][]),
                              endKeyList.toArray(new byte[endKeyList.size()][]));
        } catch (LindormException t) {
            throw t;
        } catch (Throwable e) {
            throw new LindormException(e);
        }
    }

    /**
     * Lets the superclass apply the config first, then rebuilds or keeps the silence limiter from
     * the same config.
     */
    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        super.onConfigChange(config);
        loadSilenceRequestLimiter(config);
    }
    
    /**
     * Looks up the ratio and buffer with the serviceName-scoped key first, then the global key,
     * then the library default. Either value at or below zero disables silencing (null). The
     * current limiter is kept when both values are unchanged, so its counted state survives, and a
     * new one is built otherwise.
     */
    private void loadSilenceRequestLimiter(LindormClientConfig config) {
        String ratioKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.client.widecolumn.error.silence.ratio");
        String bufferKey = ConfigUtil.createServiceConfKey(serviceName, "lindorm.client.widecolumn.error.silence.buffer");
        // Example: a global ratio of 0.1 and a scoped ratio of 0.2 give 0.2 for this service.
        double ratio = config.getDouble(ratioKey, config.getDouble("lindorm.client.widecolumn.error.silence.ratio", LindormClientConstants.WIDECOLUMN_ERROR_SILENCE_RATIO_DEFAULT));
        int buffer = config.getInt(bufferKey, config.getInt("lindorm.client.widecolumn.error.silence.buffer", LindormClientConstants.WIDECOLUMN_ERROR_SILENCE_BUFFER_DEFAULT));
        SilenceRequestLimiter newOne = null;
        if (ratio <= 0 || buffer <= 0) {
            newOne = null;
        } else {
            if (silenceRequestLimiter == null) {
                newOne = new SilenceRequestLimiter(ratio, buffer);
            } else {
                if (ratio == silenceRequestLimiter.getRatio() && 
                        buffer == silenceRequestLimiter.getMaxBuffered()) {
                    newOne = silenceRequestLimiter;
                } else {
                    newOne = new SilenceRequestLimiter(ratio, buffer);
                }
            }
        }
        // Logs only when the instance changes, which includes turning silencing on or off.
        if (newOne != silenceRequestLimiter) {
            LOG.info("Service " + serviceName + "Configuration changed , "
                    + "silence request ratio: " + ratio + ", "
                    + "silence request buffered: " + buffer);
        }
        // One volatile write publishes the new limiter; a get already in progress keeps the
        // instance it read.
        silenceRequestLimiter = newOne;
    }

    /**
     * Builds an ExternalIndexConfig from the index name, type and row formatter, then uses the
     * config-based overload, which sends the request and waits for the ALTER to finish.
     */
    @Override
    public void addExternalIndex(final String tableName, final String targetIndexName, 
            final ExternalIndexType indexType, final ExternalIndexRowFormatterType rowFormatterType, 
            List<ExternalIndexField> fields) throws IOException {
        checkOpen();
        final ExternalIndexConfig config = new ExternalIndexConfig(targetIndexName, indexType, rowFormatterType);
        addExternalIndex(tableName, config, fields);
    }

    /**
     * Varargs form: copies the fields into a list and delegates.
     */
    @Override
    public void addExternalIndex(final String tableName, final String targetIndexName, final ExternalIndexType indexType, final ExternalIndexRowFormatterType rowFormatterType, ExternalIndexField...fields)
            throws IOException {
        List<ExternalIndexField> list = new ArrayList<ExternalIndexField>();
        for (ExternalIndexField field : fields) {
            list.add(field);
        }
        addExternalIndex(tableName, targetIndexName, indexType, rowFormatterType, list);
    }

    /**
     * A null config sends only the field list to the server.
     */
    @Override
    public void addExternalIndex(final String tableName, List<ExternalIndexField> fields) throws IOException {
        addExternalIndex(tableName, null, fields);
    }

    /**
     * Varargs form with a null config; the null resolves to the ExternalIndexConfig overload.
     */
    @Override
    public void addExternalIndex(final String tableName, ExternalIndexField... fields) throws IOException {
        addExternalIndex(tableName, null, fields);
    }

    /**
     * Sends the index definition as a DDL call with retries under ddlOperationTimeout, wraps any
     * failure in LindormException, then blocks until the table's ALTER finishes within the same
     * timeout. Null config or null fields are passed to the server as they are.
     */
    @Override
    public void addExternalIndex(final String tableName, final ExternalIndexConfig config, List<ExternalIndexField> fields) throws IOException {
        checkOpen();
        try {
            OperationType operationType = OperationType.CREATE;
            LServerCallable<Void> callable = new LServerCallable<Void>(operationType) {
                @Override
                public Void call() throws Exception {
                    server.addExternalIndex(LindormWideColumnService.this.namespace, tableName, config, fields);
                    return null;
                }
            };

            // Runs on the DDL retrying caller as doAsUser, not on the data-path caller.
            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
        // The wait happens only after the server accepted the request, so the call returns once
        // the change has completed or the wait has ended.
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    /**
     * Varargs form for a given config.
     */
    @Override
    public void addExternalIndex(final String tableName, final ExternalIndexConfig config, ExternalIndexField... fields)
            throws IOException {
        List<ExternalIndexField> list = new ArrayList<ExternalIndexField>();
        for (ExternalIndexField field : fields) {
            list.add(field);
        }
        addExternalIndex(tableName, config, list);
    }

    /**
     * Changes only the config by sending null fields through the add path, which includes the
     * ALTER wait.
     */
    @Override
    public void alterExternalIndex(String tableName, ExternalIndexConfig config) throws IOException {
        addExternalIndex(tableName, config, (List<ExternalIndexField>) null);
    }

    /**
     * Varargs form: copies the field names into a list.
     */
    @Override
    public void removeExternalIndex(String tableName, String... fields) throws IOException {
        List<String> list = new ArrayList<String>();
        for (String field : fields) {
            list.add(field);
        }
        removeExternalIndex(tableName, list);
    }

    /**
     * Removes index fields with a retried DDL call, then waits for the table's ALTER to finish
     * within ddlOperationTimeout.
     */
    @Override
    public void removeExternalIndex(final String tableName, final List<String> fields) throws IOException {
        checkOpen();
        try {
            OperationType operationType = OperationType.CREATE;
            LServerCallable<Void> callable = new LServerCallable<Void>(operationType) {
                @Override
                public Void call() throws Exception {
                    server.removeExternalIndex(LindormWideColumnService.this.namespace, tableName, fields);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    /**
     * Starts building the external index. Unlike add and remove, it neither calls checkOpen nor
     * waits for the ALTER, and returns as soon as the server accepts the request.
     */
    @Override
    public void buildExternalIndex(final String tableName) throws IOException {
        try {
            OperationType operationType = OperationType.CREATE;
            LServerCallable<Void> callable = new LServerCallable<Void>(operationType) {
                @Override
                public Void call() throws Exception {
                    server.buildExternalIndex(LindormWideColumnService.this.namespace, tableName);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Asks the server to cancel an index build; returns after the call, with no ALTER wait and no
     * checkOpen.
     */
    @Override
    public void cancelBuildExternalIndex(final String tableName) throws IOException {
        try {
            OperationType operationType = OperationType.CREATE;
            LServerCallable<Void> callable = new LServerCallable<Void>(operationType) {
                @Override
                public Void call() throws Exception {
                    server.cancelBuildExternalIndex(LindormWideColumnService.this.namespace, tableName);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    /**
     * Sends a raw JSON definition in a retried DDL call, then waits for the table's ALTER to
     * finish within ddlOperationTimeout.
     */
    @Override
    public void alterExternalIndex(final String tableName, final String json) throws IOException {
        try {
            OperationType operationType = OperationType.CREATE;
            LServerCallable<Void> callable = new LServerCallable<Void>(operationType) {
                @Override
                public Void call() throws Exception {
                    server.alterExternalIndex(LindormWideColumnService.this.namespace, tableName, json);
                    return null;
                }
            };

            lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
        } catch (Throwable t) {
            throw new LindormException(t);
        }
        blockingAndWaitForSuccess(tableName, AsyncDDLType.ALTER, ddlOperationTimeout);
    }

    /**
     * Returns the server's description string; the call is recorded under OperationType.CREATE
     * like the other external-index calls, and any failure is wrapped in LindormException.
     */
    @Override
    public String describeExternalIndex(final String tableName) throws IOException {
        try {
            OperationType operationType = OperationType.CREATE;
            LServerCallable<String> callable = new LServerCallable<String>(operationType) {
                @Override
                public String call() throws Exception {
                    return server.describeExternalIndex(LindormWideColumnService.this.namespace, tableName);
                }
            };

            return lconnection.getDDLRetryingCaller(ddlOperationTimeout, doAsUser).withRetries(callable);
         } catch (Throwable t) {
            throw new LindormException(t);
        }
    }
    
    /**
     * Registration is handled by SchemaUtils, with this service passed as the source of table meta
     * changes.
     */
    @Override
    public void registerTableMetaChangedEventHandler(final TableMetaChangeEventHandler handler) 
            throws LindormException {
        SchemaUtils.registerTableMetaChangedEventHandler(this, handler);
    }
}
