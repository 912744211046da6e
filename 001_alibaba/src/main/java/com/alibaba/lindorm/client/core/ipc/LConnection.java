/*
 * Declares what the client core asks of a cluster connection. That covers credentials and flags,
 * IDC lists and the per-request IDC order, server lookup and a protocol proxy per server address,
 * retrying callers for DDL, DML, export and IDC-pinned calls, the table meta and route caches,
 * metrics, and a pool for delayed retries. Through ConfigObserver it also receives each client
 * config that gets applied.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.meta.TableMetaCache;
import com.alibaba.lindorm.client.core.metrics.PassiveMetrics;
import com.alibaba.lindorm.client.core.metrics.TableMetricsManager;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A client's connection to the servers of one cluster, shared by the services built from the same
 * settings: it finds servers, hands out protocol proxies and retrying callers, and keeps the route
 * cache and the dynamic configuration up to date.
 */
public interface LConnection extends ConfigObserver {

    boolean isUseInPredicateOptimization();

    String getUserName();

    String getPassword();

    ConfigUpdater getConfigUpdater();

    LDServerLocator getLdServerLocator();

    /**
     * The locator can be replaced, so the object returned by getLdServerLocator may change between
     * calls.
     */
    void setLdServerLocator(LDServerLocator locator);

    List<String> getAvailableIDCs();

    List<String> getAllIDC();

    String getSingleRequestIDC();

    /**
     * The order is built per operation, and the request may name an IDC it wants tried with
     * priority.
     */
    IDCRequestSequence getIDCRequestSequence(DmlOperation operation, String priorityIDCSpecifiedByRequest);

    boolean registerService(String serviceName, LindormBasicService service);

    boolean unregisterService(String serviceName);

    <T> RetryingCaller<T> getDDLRetryingCaller(int callTimeout, String doAsUser) throws LindormException;

    <T> RetryingCaller<T> getDMLRetryingCaller(int callTimeout, int glitchTimeout, String doAsUser)
                                                                                              throws LindormException;

    <T> RetryingCaller<T> getExporterRetryingCaller(int callTimeout, String idcSpecified) throws LindormException;

    <T> RetryingCaller<T> getIdcSpecifiedRetryingCaller(int callTimeout, String idc) throws LindormException;

    void prefetchRouteCache(String namespace, String table) throws IOException;

    TableMetaCache getTableMetaCache();

    /**
     * The useCache flag lets a caller skip any cached route of the operation.
     */
    LDServerAddress locateServer(String idc, DmlOperation operation, boolean useCache) throws IOException;

    LindormClientProtocol getLdServerConnection(LDServerAddress address) throws IOException;

    /**
     * This takes the server a result came from together with the result itself.
     */
    void handleAttributes(LDServerAddress address, Object result);

    LindormClientConfig getConfig();

    void updateConfigNow();

    void close();

    /**
     * Only the connection to the given server is closed, unlike close, which ends the whole
     * connection.
     */
    void closeConnection(LDServerAddress serverAddress);

    TableMetricsManager getTableMetricsManager();

    boolean isClosed();

    boolean isUpsertMergeColumnsInClient();

    ScheduledExecutorService getDelayRetryPool();

    PassiveMetrics getPassiveMetrics();
}
