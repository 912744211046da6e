/*
 * Runs each HBase get, put, delete, batch call or scanner step against an active table and a
 * standby table through two bounded thread pools, and returns the result that a shared DualContext
 * settles on. Each public dual method builds a DualContext, asks AutoSwitch for an execute
 * strategy, stores it on the context, wraps both sides in callables and hands them to
 * doDualOperation. That method submits the preferred side first and waits up to the glitch
 * timeout. Only if that does not settle the call does it submit the other side and wait up to the
 * operation timeout. When both pools' queues are at or above 60 percent of capacity, it calls the
 * preferred side directly on the caller's thread instead.
 */
package com.alibaba.hbase.haclient.dualservice;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;

public class DualExecutor {

    private final static Log LOG = LogFactory.getLog(DualExecutor.class);

    private Configuration conf;
    /**
     * Both pools are fixed-size, with core equal to max, and have bounded queues and AbortPolicy.
     * A submit to a full queue therefore throws RejectedExecutionException, which doDualOperation
     * catches and records as that side's error.
     */
    private ThreadPoolExecutor dualActiveThreadPool = null;
    private ThreadPoolExecutor dualStandbyThreadPool = null;
    private int activeDualThreads;
    private int standbyDualThreads;
    private int activeQueueSize;
    private int standbyQueueSize;
    /**
     * Fraction of each queue's capacity below which doDualOperation still uses the pools. With the
     * default queue size of 256 the limit is 153.6, so up to 153 queued tasks still allow pooled
     * execution.
     */
    private float queueRate = 0.6f;
    /**
     * When false, no DualMetrics is fetched and the metrics argument of doDualOperation stays
     * null. Every metrics call there is guarded by this flag.
     */
    private boolean traceEnable;
    private AutoSwitch autoSwitch;

    /**
     * Passed to each DualCallable. For the single-row kinds it is also stored in the DualContext
     * together with the row's region location.
     */
    public enum ActionType {
        GET,
        PUT,
        DELETE,
        BATCHGET,
        BATCHPUT,
        BATCHDELETE
    };

    /**
     * Tells each callable which of the two tables or scanners it runs against.
     */
    public enum Role {
        ACTIVE,
        STANDBY
    };

    /**
     * Reads thread counts and queue sizes from conf, defaulting to 100 threads and 256 slots for
     * active and 10 threads and 256 slots for standby. Both pools use daemon threads, so idle
     * workers do not keep the JVM alive; close shuts the pools down.
     */
    public DualExecutor(Configuration conf, AutoSwitch autoSwitch) {
        this.conf = conf;
        activeDualThreads = conf.getInt("hbase.dualservice.active.executor.thread", 100);
        activeQueueSize = conf.getInt("hbase.dualservice.active.executor.queue", 256);
        standbyDualThreads = conf.getInt("hbase.dualservice.standby.executor.thread", 10);
        standbyQueueSize = conf.getInt("hbase.dualservice.standby.executor.queue", 256);
        this.dualActiveThreadPool = new ThreadPoolExecutor(activeDualThreads, activeDualThreads, 60,
                TimeUnit.SECONDS, new ArrayBlockingQueue(activeQueueSize),
                new ThreadFactoryBuilder().setNameFormat("DualService-Active-Executor-%d").setDaemon(true).build(),
                new ThreadPoolExecutor.AbortPolicy());
        this.dualStandbyThreadPool = new ThreadPoolExecutor(standbyDualThreads, standbyDualThreads, 60,
            TimeUnit.SECONDS, new ArrayBlockingQueue(standbyQueueSize),
            new ThreadFactoryBuilder().setNameFormat("DualService-Standby-Executor-%d").setDaemon(true).build(),
            new ThreadPoolExecutor.AbortPolicy());
        traceEnable = conf.getBoolean("hbase.dualservice.trace.enable", true);
        this.autoSwitch = autoSwitch;
    }

    /**
     * Prefixes a config key with a table name and a dot. For example, table "t1" and key "k" give
     * "t1.k".
     */
    public static String createTableConfKey(String tableName, String confKey) {
        return tableName + "." + confKey;
    }

    // byte[0] is start key
    private <T> DualContext<T> generateDualContext(HTable activeTable, byte[] tableName,
                             int glitchTimeout, int operationTimeout, ActionType actionType, byte[] row) {
        // Locates the row's region only when auto-switch is enabled and needs key info, and stores
        // the region start key and location in the context. A failed lookup marks location as
        // unavailable on AutoSwitch and returns a context with an empty key and no location or
        // action type. A null location also falls back to an empty key. In every other case the
        // context carries only the table name and the timeouts.
        DualContext<T> dualContext = null;
        if (autoSwitch.isAutoSwitchEnable() && autoSwitch.needKeyInfo()) {
            HRegionLocation location = null;
            try {
                location = activeTable.getRegionLocator().getRegionLocation(row);
            } catch (IOException e) {
                autoSwitch.setLocateAvaliable(false);
                return new DualContext(tableName, glitchTimeout, operationTimeout, new byte[0], null, null);
            }
            byte[] key = null;
            if (location != null) {
                key = location.getRegionInfo().getStartKey();
            } else {
                key = new byte[0];
            }
            dualContext = new DualContext(tableName, glitchTimeout, operationTimeout, key, location, actionType);
        } else {
            dualContext = new DualContext(tableName, glitchTimeout, operationTimeout);
        }
        return dualContext;
    }

    // return standby result, but active throw exception.
    public Result dualGet(HTable activeTable, HTable standbyTable, byte[] tableName, Get get,
    int glitchTimeout, int operationTimeout) throws IOException {
        // Single-row calls pass their row so the context can carry its region. The strategy must
        // be set on the context before doDualOperation reads it back.
        DualContext<Result> dualContext = this.generateDualContext(activeTable, tableName, glitchTimeout, operationTimeout, ActionType.GET, get.getRow());
        AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(dualContext);
        dualContext.setExecuteStrategy(strategy);
        Callable<Result> activeCallable = new DualCallable<Result>(dualContext, activeTable, get, ActionType.GET, Role.ACTIVE);
        Callable<Result> standbyCallable = new DualCallable<Result>(dualContext, standbyTable, get, ActionType.GET, Role.STANDBY);
        DualMetrics getMetrics = null;
        // Metrics are fetched per operation kind from the DualTrace singleton, and only when
        // tracing is on.
        if (traceEnable) getMetrics = DualTrace.getInstance().getMetrics(DualTrace.GET);
        return this.doDualOperation(activeCallable, standbyCallable, dualContext, getMetrics);
    }

    // return null, but active throw exception.
    public Void dualPut(HTable activeTable, HTable standbyTable, byte[] tableName, Put put,
    int glitchTimeout, int operationTimeout) throws IOException {
        // Same flow as dualGet: the put's row picks the region, and the result is Void.
        DualContext<Void> dualContext = this.generateDualContext(activeTable, tableName,
                glitchTimeout, operationTimeout, ActionType.PUT, put.getRow());
        AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(dualContext);
        dualContext.setExecuteStrategy(strategy);
        Callable<Void> activeCallable = new DualCallable<Void>(dualContext, activeTable, put, ActionType.PUT, Role.ACTIVE);
        Callable<Void> standbyCallable = new DualCallable<Void>(dualContext, standbyTable, put, ActionType.PUT, Role.STANDBY);
        DualMetrics putMetrics = null;
        if (traceEnable) putMetrics = DualTrace.getInstance().getMetrics(DualTrace.PUT);
        return this.doDualOperation(activeCallable, standbyCallable, dualContext, putMetrics);
    }

    // return null, but active throw exception.
    public Void dualDelete(HTable activeTable, HTable standbyTable, byte[] tableName, Delete delete,
    int glitchTimeout, int operationTimeout) throws IOException {
        // Same flow as dualPut, keyed by the delete's row.
        DualContext<Void> dualContext = this.generateDualContext(activeTable, tableName,
                glitchTimeout, operationTimeout, ActionType.DELETE, delete.getRow());
        AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(dualContext);
        dualContext.setExecuteStrategy(strategy);
        Callable<Void> activeCallable = new DualCallable<Void>(dualContext, activeTable, delete, ActionType.DELETE, Role.ACTIVE);
        Callable<Void> standbyCallable = new DualCallable<Void>(dualContext, standbyTable, delete, ActionType.DELETE, Role.STANDBY);
        DualMetrics deleteMetrics = null;
        if (traceEnable) deleteMetrics = DualTrace.getInstance().getMetrics(DualTrace.DELETE);
        return this.doDualOperation(activeCallable, standbyCallable, dualContext, deleteMetrics);
    }

    // return standby result, but active throw exception.
    public Result[] dualBatchGet(HTable activeTable, HTable standbyTable, byte[] tableName, List<Get> gets,
    int glitchTimeout, int operationTimeout) throws IOException {
        // Batch calls have no single row, so the context is built without region info even when
        // auto-switch needs key info.
        DualContext<Result[]> dualContext = new DualContext(tableName, glitchTimeout, operationTimeout);
        AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(dualContext);
        dualContext.setExecuteStrategy(strategy);
        Callable<Result[]> activeCallable = new DualCallable<Result[]>(dualContext, activeTable, gets, ActionType.BATCHGET, Role.ACTIVE);
        Callable<Result[]> standbyCallable = new DualCallable<Result[]>(dualContext, standbyTable, gets, ActionType.BATCHGET, Role.STANDBY);
        DualMetrics batchGetMetrics = null;
        if (traceEnable) batchGetMetrics = DualTrace.getInstance().getMetrics(DualTrace.BATCHGET);
        return this.doDualOperation(activeCallable, standbyCallable, dualContext, batchGetMetrics);
    }

    // return null, active throw exception.
    public Void dualBatchPut(HTable activeTable, HTable standbyTable, byte[] tableName, List<Put> puts,
    int glitchTimeout, int operationTimeout) throws IOException {
        // Same flow as dualBatchGet for a list of puts, with no region lookup.
        DualContext<Void> dualContext = new DualContext(tableName, glitchTimeout, operationTimeout);
        AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(dualContext);
        dualContext.setExecuteStrategy(strategy);
        Callable<Void> activeCallable = new DualCallable<Void>(dualContext, activeTable, puts, ActionType.BATCHPUT, Role.ACTIVE);
        Callable<Void> standbyCallable = new DualCallable<Void>(dualContext, standbyTable, puts, ActionType.BATCHPUT, Role.STANDBY);
        DualMetrics batchPutMetrics = null;
        if (traceEnable) batchPutMetrics = DualTrace.getInstance().getMetrics(DualTrace.BATCHPUT);
        return this.doDualOperation(activeCallable, standbyCallable, dualContext, batchPutMetrics);
    }

    // return null, active throw exception.
    public Void dualBatchDelete(HTable activeTable, HTable standbyTable, byte[] tableName, List<Delete> deletes,
    int glitchTimeout, int operationTimeout) throws IOException {
        // Same flow as dualBatchPut for a list of deletes.
        DualContext<Void> dualContext = new DualContext(tableName, glitchTimeout, operationTimeout);
        AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(dualContext);
        dualContext.setExecuteStrategy(strategy);
        Callable<Void> activeCallable = new DualCallable<Void>(dualContext, activeTable, deletes, ActionType.BATCHDELETE, Role.ACTIVE);
        Callable<Void> standbyCallable = new DualCallable<Void>(dualContext, standbyTable, deletes, ActionType.BATCHDELETE, Role.STANDBY);
        DualMetrics batchDeleteMetrics = null;
        if (traceEnable) batchDeleteMetrics = DualTrace.getInstance().getMetrics(DualTrace.BATCHDELETE);
        return this.doDualOperation(activeCallable, standbyCallable, dualContext, batchDeleteMetrics);
    }

    // return standby result, but active throw execption.
    public DualScannerResult dualNext(ResultScanner activeScanner, ResultScanner standbyScanner,
    byte[] tableName, int glitchTimeout, int operationTimeout) throws IOException {
        // Scanner steps also build the context without region info and return whatever
        // DualScannerResult the accepted side yields.
        DualContext<DualScannerResult> dualContext = new DualContext(tableName, glitchTimeout, operationTimeout);
        AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(dualContext);
        dualContext.setExecuteStrategy(strategy);
        Callable<DualScannerResult> activeCallable = new DualScannerCallable<DualScannerResult>(dualContext, activeScanner, Role.ACTIVE);
        Callable<DualScannerResult> standbyCallable = new DualScannerCallable<DualScannerResult>(dualContext, standbyScanner, Role.STANDBY);
        DualMetrics scanMetrics = null;
        if (traceEnable) scanMetrics = DualTrace.getInstance().getMetrics(DualTrace.SCAN);
        return this.doDualOperation(activeCallable, standbyCallable, dualContext, scanMetrics);
    }

    // according to execute strategy, decide which Callable to submit to thread pool.
    // if use glitch timeout, then use dualContext.getResultInGlitchTimeout();
    // if use operation timeout, then use dualContext.waitOperationTimeout();
    private <T> T doDualOperation(Callable<T> activeCallable, Callable<T> standbyCallable,
             DualContext<T> dualContext, DualMetrics metrics) throws IOException {
        // Both futures are kept so the finally block can cancel whichever side is still running
        // once this method returns or throws.
        Future<T> activeFuture = null;
        Future<T> standbyFuture = null;
        AutoSwitch.ExecuteStrategy executeStrategy = dualContext.getExecuteStrategy();
        try {
            // thread pool not full, execute dual operation; otherwise call directly.
            if ((dualActiveThreadPool != null && dualActiveThreadPool.getQueue().size() < queueRate * activeQueueSize) ||
                (dualStandbyThreadPool != null && dualStandbyThreadPool.getQueue().size() < queueRate * standbyQueueSize)) {
                // Started before any submit, because the dual real latency recorded later is
                // measured from this start time.
                dualContext.start();
                T result = null;
                // The DEFAULT strategy tries the active side first, and any other strategy tries
                // the standby side first.
                if (executeStrategy == AutoSwitch.ExecuteStrategy.DEFAULT) {
                    try {
                        activeFuture = this.dualActiveThreadPool.submit(activeCallable);
                        // A Throwable from the submit or from the glitch-timeout wait is handed to
                        // the context as an active error instead of propagating.
                        result = dualContext.getResultInGlitchTimeout();
                    } catch (Throwable t) {
                        dualContext.onActiveError(t);
                    }
                    // If the context already accepts the active side, the standby is never
                    // submitted and AutoSwitch is updated before returning. A null from the wait
                    // falls back to the active result stored in the context.
                    if (dualContext.usePrimaryAsResult()) {
                        autoSwitch.update(dualContext);
                        if (result == null) result = dualContext.getActiveResult();
                        if (result == null) {
                            LOG.debug("result is null , context is " + dualContext.toString());
                        }
                        return result;
                    }
                } else {
                    try {
                        standbyFuture = this.dualStandbyThreadPool.submit(standbyCallable);
                        // Mirror of the DEFAULT branch, with standby as the first side.
                        result = dualContext.getResultInGlitchTimeout();
                    } catch (Throwable t) {
                        dualContext.onStandbyError(t);
                    }
                    // Returns the standby result without ever submitting the active side, once the
                    // context accepts it.
                    if (dualContext.useStandbyAsResult()) {
                        autoSwitch.update(dualContext);
                        if (result == null) result = dualContext.getStandbyResult();
                        if (result == null) {
                            LOG.debug("result is null , context is " + dualContext.toString());
                        }
                        return result;
                    }
                }
                // Reached only when the first side did not settle the call, so the other side is
                // submitted now. dualsubmit records whether that submit succeeded, so only real
                // dual runs are counted.
                boolean dualsubmit = false;
                if (executeStrategy == AutoSwitch.ExecuteStrategy.DEFAULT) {
                    try {
                        standbyFuture = this.dualStandbyThreadPool.submit(standbyCallable);
                        dualsubmit = true;
                    } catch (Throwable t) {
                        dualContext.onStandbyError(t);
                    }
                } else {
                    try {
                        activeFuture = this.dualActiveThreadPool.submit(activeCallable);
                        dualsubmit = true;
                    } catch (Throwable t) {
                        dualContext.onActiveError(t);
                    }
                }
                if (traceEnable && dualsubmit) metrics.addDualExecuteHistogram();
                // Waits up to the operation timeout. Elapsed time since start is recorded only
                // when the standby result is the one used.
                dualContext.waitOperationTimeout();
                if (traceEnable && dualContext.useStandbyAsResult()) {
                    metrics.addDualRealHistogram(System.currentTimeMillis() - dualContext.getStart());
                }
                // AutoSwitch sees the outcome, and the value returned is whatever the context
                // settled on after both sides had their chance.
                autoSwitch.update(dualContext);
                return dualContext.getResult();
            } else {
                // Under load, the preferred side runs synchronously on the caller's thread with no
                // timeout from this class, no AutoSwitch update and no metrics. Any exception,
                // IOException included, is wrapped in a new IOException.
                if (executeStrategy == AutoSwitch.ExecuteStrategy.DEFAULT) {
                    LOG.debug("dual active and standby thread pool is full, disable dual service use active call");
                    try {
                        return activeCallable.call();
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                } else {
                    LOG.debug("dual active and standby thread pool is full, disable dual service use standby call");
                    try {
                        return standbyCallable.call();
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            }
        } finally {
            // cancel(true) interrupts a side that is still running, so it stops holding a pool
            // thread after the caller has its answer. Futures that are already done are left
            // alone.
            if (activeFuture != null && !activeFuture.isDone()) activeFuture.cancel(true);
            if (standbyFuture != null && !standbyFuture.isDone()) standbyFuture.cancel(true);
        }
    }

    /**
     * shutdown lets queued and running tasks finish but accepts no new ones. A later submit is
     * rejected, and doDualOperation records it as that side's error.
     */
    public void close(){
        if(dualActiveThreadPool != null){
            dualActiveThreadPool.shutdown();
        }
        if(dualStandbyThreadPool != null){
            dualStandbyThreadPool.shutdown();
        }
    }
}
