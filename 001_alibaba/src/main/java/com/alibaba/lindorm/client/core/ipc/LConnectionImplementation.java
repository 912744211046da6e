/*
 * Holds one client's connection state to the LD servers. It reads retry, timeout and IDC settings
 * from the config, and onConfigChange applies them again on every update. It chooses the kind of
 * LDServerLocator at construction and caches one LindormClientProtocol proxy per server address.
 * Callers get RetryingCaller instances loaded with the current pause, retry and timeout values,
 * and an IDCRequestSequence that puts a preferred IDC first. Responses come back through
 * handleAttributes, which refreshes the locator's route cache and ban list. close either shuts
 * everything down at once or, for a managed instance, hands off to LConnectionManager's reference
 * count.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.meta.RangeRouter;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableKey;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaCache;
import com.alibaba.lindorm.client.core.metrics.PassiveMetrics;
import com.alibaba.lindorm.client.core.metrics.TableMetricsManager;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ClientEnvLogUtil;
import com.alibaba.lindorm.client.core.utils.ClientLoadInfo;
import com.alibaba.lindorm.client.core.utils.ConnectionUtils;
import com.alibaba.lindorm.client.core.utils.Threads;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LConnectionImplementation implements LConnection {
    private static final Log LOG = LogFactory.getLog(LConnectionImplementation.class.getName());
    
    /**
     * Used both to build proxies in getLdServerConnection and to identify RPC connections in
     * closeConnection, so the two paths refer to the same connections.
     */
    private static final Class<?> serverInterfaceClass = LindormClientProtocol.class;

    /**
     * Proxies keyed by LDServerAddress.toString(). getLdServerConnection fills it lazily,
     * onConfigChange reconfigures its entries and close empties it.
     */
    private final Map<String, LindormClientProtocol> servers = new ConcurrentHashMap<>();

    /**
     * One lock object per address string, so building proxies for different servers does not
     * serialize. Entries are only ever added here.
     */
    private final ConcurrentHashMap<String, String> connectionLock = new ConcurrentHashMap<>();
    
    /**
     * Registered services, each of which is passed every config change.
     */
    private final ConcurrentHashMap<String, LindormBasicService> serviceMap = 
            new ConcurrentHashMap<>();
    
    /**
     * Tables whose routes prefetchRouteCache has already loaded, so later calls for the same table
     * return without asking the servers.
     */
    private final Set<TableKey> preCachedTable = Collections.newSetFromMap(
            new ConcurrentHashMap<TableKey, Boolean>());
    
    private final TableMetaCache tableMetaCache = new TableMetaCache();
    
    /**
     * Created on the first onConfigChange and only resized after that.
     */
    private ScheduledThreadPoolExecutor delayRetryPool;
    
    private PassiveMetrics passiveMetrics;

    /**
     * Number of getLConnection callers holding this instance. LConnectionManager changes it while
     * holding its instances map lock.
     */
    private int refCount;
    
    private volatile boolean closed;
    
    /**
     * True when created by LConnectionManager. It decides whether close releases a reference or
     * shuts down directly.
     */
    private final boolean managed;
    
    /**
     * Fixed at construction, so hashCode stays the same for the instance's whole life.
     */
    private int hashcode = generateHashcode();
    
    private String userName;
    
    private String password;
    
    private LindormClientConfig config;
    
    /**
     * These settings are volatile because onConfigChange may rewrite them while other threads read
     * them through the getters and caller factories.
     */
    private volatile int rpcTimeout;

    private volatile int pause;

    private volatile int numRetries;

    private volatile int dmlRequestMaxIDCNums;
    
    private volatile int maxVMPauseDelayInMS;
    
    private volatile boolean skipConsistencyCheck;
    
    private volatile boolean retryIfQuotaExceeded;
    
    private volatile boolean mergeColumnsInClient;
    
    private volatile boolean useInPredicateOptimization;
    
    private LDServerLocator ldServerLocator;
    
    private ConfigUpdater configUpdater;
    
    private TableMetricsManager tableMetricsManager;
    
    /**
     * Returns false without parsing when no seed server is set. Otherwise it parses the seed
     * server list and leaves the decision to ConnectionUtils.
     */
    private boolean isServerlessMode(LindormClientConfig config) throws LindormException {
        String seedServerStr = config.getSeedServer();
        if (seedServerStr == null || seedServerStr.isEmpty()) {
            return false;
        }
        List<LDServerAddress> serverAddresses = ConfigUpdater.parseSeedServers(seedServerStr, false);
        return ConnectionUtils.isServerlessMode(config, serverAddresses);
    }

    public LConnectionImplementation(LindormClientConfig config, boolean managed)
                                                                                       throws LindormException {
        this.closed = false;
        this.managed = managed;
        
        this.userName = config.get("lindorm.client.username");
        this.password = config.get("lindorm.client.password");

        // At this point ldServerLocator, configUpdater, tableMetricsManager and passiveMetrics are
        // still null. Their null checks inside onConfigChange skip them, so this call only sets
        // the scalar settings and creates delayRetryPool before the locator is built.
        this.onConfigChange(config);

        LDServerLocator.LocatorType locatorType = LDServerLocator.LocatorType.DEFAULT;
        // Either the explicit flag or a serverless seed server list restricts the locator to seed
        // servers.
        if (config.getBoolean("lindorm.rpc.only.use.seedserver", false) || isServerlessMode(config)) {
            locatorType = LDServerLocator.LocatorType.SEED_SERVER_ONLY;
        }
        this.ldServerLocator = LDServerLocatorFactory.create(this, locatorType, config);
        
        // If ConfigUpdater fails, the locator that was already created is closed before
        // rethrowing, so it is not left running.
        try {
            this.configUpdater = new ConfigUpdater(config, this);
        } catch (LindormException e) {
            ldServerLocator.close();
            throw e;
        }
        this.passiveMetrics = new PassiveMetrics(config);
        this.tableMetricsManager = new TableMetricsManager(config);
        this.mergeColumnsInClient = config.getBoolean("lindorm.upsert.merge.columns.in.client",
            false);

        ClientLoadInfo.updateConfig(config);
    }

    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        this.rpcTimeout = config.getInt("lindorm.rpc.timeout", LindormClientConstants.RPC_TIMEOUT_DEFAULT);
        this.pause = config.getInt("lindorm.rpc.pause.time", LindormClientConstants.RPC_PAUSE_TIME_DEFAULT);
        this.numRetries = config.getInt("lindorm.client.retries.number", LindormClientConstants.RETRIES_NUMBER_DEFAULT);
        this.dmlRequestMaxIDCNums = config.getInt("lindorm.client.dml.request.maxidc.nums", LindormClientConstants.DML_REQUEST_MAX_IDC_NUMS_DEFAULT);
        this.maxVMPauseDelayInMS = config.getInt("lindorm.rpc.max.vmpause.timeout.delay",
            LindormClientConstants.RPC_MAX_VMPAUSE_TIMEOUT_DELAY_DEFAULT);
        this.skipConsistencyCheck = config.getBoolean("lindorm.client.rpc.skip.consistency.check",
            false);
        this.useInPredicateOptimization = config.getBoolean(
            "lindorm.client.compiler.use.in.predicate.optimization", true);
        
        if (this.ldServerLocator != null) {
            this.ldServerLocator.onConfigChange(config);
        }
        
        if (this.configUpdater != null) {
            this.configUpdater.onConfigChange(config);
        }

        if (this.tableMetricsManager != null) {
            this.tableMetricsManager.onConfigChange(config);
        }
        
        ClientLoadInfo.updateConfig(config);

        for (LindormBasicService service : serviceMap.values()) {
            service.onConfigChange(config);
        }

        // The default size is 20. On later calls only the core size changes, and the existing pool
        // keeps its queued tasks.
        int delayRetryPoolSize = config.getInt("lindorm.client.delay.retry.thread.pool", LindormClientConstants.CLIENT_DELAY_RETRY_THREAD_POOL_SIZE_DEFAULT);
        if (this.delayRetryPool == null) {
            this.delayRetryPool = new ScheduledThreadPoolExecutor(delayRetryPoolSize,
                Threads.getNamedThreadFactory("DELAY_RETRY"));
        } else {
            this.delayRetryPool.setCorePoolSize(delayRetryPoolSize);
        }
        
        if (this.passiveMetrics != null) {
            this.passiveMetrics.onConfigChange(config);
        }

        this.retryIfQuotaExceeded = config.getBoolean("lindorm.client.retry.if.quota.exceeded", true);
        this.mergeColumnsInClient = config.getBoolean("lindorm.upsert.merge.columns.in.client",
            false);

        // Proxies that are already open receive the new settings here. Proxies created later read
        // this.config, which is assigned after this loop.
        for (LindormClientProtocol i : servers.values()) {
            ClientProtocolEngine.updateProxyConfiguration(i, config);
        }
        
        // Assigned near the end, so getConfig returns the previous config while the steps above
        // run.
        this.config = config;
        
        ClientEnvLogUtil.resetLoggerLevel(config);

        LOG.info("Connection Configuration, rpcTimeout: " + this.rpcTimeout + ", rpc pause "
                 + this.pause + ", retries " + this.numRetries + " dmlRequestMaxIDCNums "
                 + this.dmlRequestMaxIDCNums);
    }

    /**
     * Picks the IDC to try first for one row operation. It returns null when there is no operation
     * or no cached table meta. For strong-consistency tables it keeps the cached leader location
     * with the newest timestamp: with IDC a as leader at ts 5 and IDC b as leader at ts 9, it
     * returns b. For other tables the table's RangeRouter chooses by row key, or null is returned
     * if there is none.
     */
    private String getPriorityIDCForOperation(DmlOperation operation, List<String> idcs) {
        if (operation == null) {
            return null;
        }
        
        TableMeta tableMeta = this.getTableMetaCache().getTable(operation.getNamespace(),
            operation.getTableName());
        if (tableMeta == null) {
            return null;
        }

        if (tableMeta.getConsistencyType() == TableAttributes.ConsistencyType.Strong) {
            String leaderIDC = null;
            // Because this starts at 0, a leader location whose ts is 0 or less is never chosen.
            long ts = 0;

            for (String idc : idcs) {
                LocationCache.Location location = ldServerLocator
                        .getCachedLocation(idc, operation);

                if (location != null && location.isLeader() && location.getTs() > ts) {
                    leaderIDC = idc;
                    ts = location.getTs();
                }
            }

            return leaderIDC;
        } else {
            RangeRouter rangeRouter = tableMeta.getRangeRouter();
            if (rangeRouter == null) {
                return null;
            }
            return rangeRouter.getPriorityIDCOfRow(operation.getKey());
        }
    }

    public int getPause() {
        return pause;
    }

    public int getNumRetries() {
        return numRetries;
    }
    
    public boolean isRetryIfQuotaExceeded() {
        return retryIfQuotaExceeded;
    }

    public int getMaxVMPauseDelayInMS() {
        return maxVMPauseDelayInMS;
    }

    public boolean isSkipConsistencyCheck() {
        return skipConsistencyCheck;
    }
    
    @Override
    public boolean isUseInPredicateOptimization() {
        return useInPredicateOptimization;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public ConfigUpdater getConfigUpdater() {
        return configUpdater;
    }
    
    @Override
    public LDServerLocator getLdServerLocator() {
        return ldServerLocator;
    }
    
    @Override
    public void setLdServerLocator(LDServerLocator newLocator) {
        this.ldServerLocator = newLocator;
    }

    @Override
    public List<String> getAvailableIDCs() {
        return this.ldServerLocator.getAvailableIDCs(false);
    }

    @Override
    public List<String> getAllIDC() {
        return this.ldServerLocator.getAllIDC();
    }
    
    @Override
    public String getSingleRequestIDC() {
        return this.ldServerLocator.getSingleRequestIDC();
    }

    /**
     * Returns a new list with priorityIDC first and the others in their original order without it,
     * e.g. [a, b, c] with b gives [b, a, c]. A priority IDC missing from the input is still placed
     * at the front. A null priority returns the input list itself.
     */
    private List<String> addPriorityIDC(List<String> idcs, String priorityIDC) {
        if (priorityIDC == null) {
            return idcs;
        }
        
        List<String> newIdcLists = new ArrayList<String>();
        newIdcLists.add(priorityIDC);
        for (String idc : idcs) {
            if (!idc.equals(priorityIDC)) {
                newIdcLists.add(idc);
            }
        }
        return newIdcLists;
    }
    
    /**
     * The route-derived priority is moved to the front last, so it wins over the request's
     * priority. With available [a, b, c], request priority c and operation leader b, the order
     * becomes [b, c, a]. The list goes to DefaultIDCRequestSequence together with
     * dmlRequestMaxIDCNums.
     */
    @Override
    public IDCRequestSequence getIDCRequestSequence(DmlOperation operation,
                                                    String priorityIDCSpecifiedByRequest) {
        List<String> idcs = this.ldServerLocator.getAvailableIDCs(true);
        if (priorityIDCSpecifiedByRequest != null) {
            idcs = addPriorityIDC(idcs, priorityIDCSpecifiedByRequest);
        }

        if (operation == null) {
            return new DefaultIDCRequestSequence(idcs, this.dmlRequestMaxIDCNums);
        }

        String priorityIDCForOperation = getPriorityIDCForOperation(operation, idcs);
        if (priorityIDCForOperation == null) {
            return new DefaultIDCRequestSequence(idcs, this.dmlRequestMaxIDCNums);
        }

        List<String> newIdcLists = addPriorityIDC(idcs, priorityIDCForOperation);
        return new DefaultIDCRequestSequence(newIdcLists, this.dmlRequestMaxIDCNums);
    }
    
    @Override
    public boolean registerService(String serviceName, LindormBasicService service) {
        // Returns true only when nothing was registered under the name. An existing service is
        // kept, not replaced.
        LindormBasicService exist = serviceMap.putIfAbsent(serviceName, service);

        return exist == null;
    }

    @Override
    public boolean unregisterService(String serviceName) {
        LindormBasicService exist = serviceMap.remove(serviceName);
        
        return exist != null;
    }

    /**
     * Each caller captures the current pause, retry and quota settings by value, so a later config
     * change does not reach callers already handed out. DDL callers pass zero for the glitch
     * timeout and VM pause delay and never skip the consistency check.
     */
    @Override
    public <T> RetryingCaller<T> getDDLRetryingCaller(int callTimeout, String doAsUser)
                                                                                       throws LindormException {
        checkOpen();
        return new RetryingCaller<T>(this, pause, numRetries, callTimeout, 0,
            retryIfQuotaExceeded, 0, doAsUser, false);
    }
    

    @Override
    public <T> RetryingCaller<T> getDMLRetryingCaller(int callTimeout, int glitchTimeout,
                                                      String doAsUser) throws LindormException {
        checkOpen();
        return new RetryingCaller<T>(this, pause, numRetries, callTimeout, glitchTimeout,
            retryIfQuotaExceeded, maxVMPauseDelayInMS, doAsUser, skipConsistencyCheck);
    }
    
    /**
     * Exporter and IDC-specified callers use the shorter constructor and pin every request to the
     * given IDC.
     */
    @Override
    public <T> RetryingCaller<T> getExporterRetryingCaller(int callTimeout, String idcSpecified)
                                                                                                throws LindormException {
        checkOpen();
        RetryingCaller retryingCaller = new RetryingCaller<T>(this, pause, numRetries, callTimeout,
            retryIfQuotaExceeded);
        retryingCaller.setIdcToRequest(idcSpecified);
        return retryingCaller;
    }

    @SuppressWarnings("unchecked")
	@Override
    public <T> RetryingCaller<T> getIdcSpecifiedRetryingCaller(int callTimeout, String idc)
    																							throws LindormException {
        checkOpen();
        RetryingCaller retryingCaller = new RetryingCaller<T>(this, pause, numRetries, callTimeout,
            retryIfQuotaExceeded);
        retryingCaller.setIdcToRequest(idc);
        return retryingCaller;
    }

    @Override
    public void prefetchRouteCache(String namespace, String table) throws IOException {
        if (table != null && preCachedTable.contains(new TableKey(namespace, table))) {
            return;
        }

        List<String> idcs = this.ldServerLocator.getAllIDC();

        for (String idc : idcs) {
            LDServerAddress address = this.ldServerLocator.locateServer(idc, null, false);
            LindormClientProtocol server = this.getLdServerConnection(address);
            List<LocationCache.Location> locations = server.prefetchRouteCache(namespace, table);

            byte[] lastTableName = LindormClientConstants.EMPTY_BYTE_ARRAY;
            for (LocationCache.Location location : locations) {
                this.ldServerLocator.cacheLocation(location);

                if (!Bytes.equals(lastTableName, location.getTableName())) {
                    preCachedTable.add(new TableKey(namespace, Bytes.toString(location
                        .getTableName())));
                    lastTableName = location.getTableName();
                }
            }
        }
    }
    
    @Override
    public TableMetaCache getTableMetaCache() {
        return tableMetaCache;
    }

    @Override
    public LDServerAddress locateServer(String idc, DmlOperation operation, boolean useCache)
                                                                                             throws IOException {
        return this.ldServerLocator.locateServer(idc, operation, useCache);
    }

    @Override
    public LindormClientProtocol getLdServerConnection(LDServerAddress ldServerAddress)
                                                                                      throws IOException {
        // Address strings are the key for both servers and connectionLock, so equal strings share
        // one proxy.
        String rsName = ldServerAddress.toString();
        LindormClientProtocol server = null;

        server = this.servers.get(rsName);
        // The lock-free get serves the common case. On a miss, the map is read again inside the
        // per-address lock, so only one thread builds the proxy for an address.
        if (server == null) {
            //we double check the connection, connection creation is expensive
            this.connectionLock.putIfAbsent(rsName, rsName);
            // connectionLock.get returns the one string stored by whichever putIfAbsent won, so
            // every thread for this address locks the same object.
            synchronized (this.connectionLock.get(rsName)) {
                server = this.servers.get(rsName);
                if (server == null) {
                    // The proxy is built from the current config, credentials and rpcTimeout.
                    server = (LindormClientProtocol) ClientProtocolEngine.getProxy(serverInterfaceClass, config,
                        getUserName(), getPassword(), ldServerAddress, rpcTimeout);
                    this.servers.put(rsName, server);
                }
            }
        }
        return server;
    }
    
    @Override
    public void handleAttributes(LDServerAddress address, Object o) {
        try {
            this.ldServerLocator.cleanErrorLocation(address);

            if (!(o instanceof Attributes)) {
                return;
            }

            Attributes attributes = (Attributes) o;

            if (attributes.hasAttribute(Attributes.ROUTECACHEKEY)) {
                byte[] routeInfo = attributes.getAttribute(Attributes.ROUTECACHEKEY);
                LocationCache.LocationList locationList = LocationCache.LocationList
                        .fromBytes(routeInfo);
                if (locationList != null && locationList.getLocations() != null) {
                    List<LocationCache.Location> locations = locationList.getLocations();
                    if (!locations.isEmpty()) {
                        // The first location is the location of the target server hit by request.
                        // Its indicates that the target server are in healthy state.
                        LDServerAddress successLocation = locations.get(0).getAddress();
                        // Try to unban this server.
                        this.ldServerLocator.unbanServer(successLocation);

                        for (LocationCache.Location location : locations) {
                            this.ldServerLocator.cacheLocation(location);
                        }
                    }
                }
            }
            
            if (attributes.hasAttribute(Attributes.SERVERBANLIST)) {
                byte[] data = attributes.getAttribute(Attributes.SERVERBANLIST);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int n = WritableUtils.readVInt(in);
                for (int i = 0; i < n; ++i) {
                    LDServerAddress server = new LDServerAddress();
                    server.readFrom(in);
                    if (!this.ldServerLocator.isServerBanned(server)) {
                        LOG.info("Ban server " + server);
                        this.ldServerLocator.banServer(server);
                    }
                }
            }
        } catch (Throwable t) {
            LOG.debug("Error happened when handle attributes from server " + o, t);
        }
    }

    @Override
    public LindormClientConfig getConfig() {
        return this.config;
    }
    
    @Override
    public void updateConfigNow() {
        this.configUpdater.updateNow();
    }

    /**
     * Not synchronized itself. LConnectionManager calls it while holding its instances map lock.
     */
    void incCount() {
        ++refCount;
    }

    /**
     * Never lets the count drop below zero.
     */
    void decCount() {
        if (refCount > 0) {
            --refCount;
        }
    }

    boolean isZeroReference() {
        return refCount == 0;
    }
    
    /**
     * A managed connection only releases one reference, and LConnectionManager calls close(true)
     * when the last one is released. An unmanaged connection shuts down at once.
     */
    @Override
    public void close() {
        if (managed) {
            LConnectionManager.deleteConnection(this);
        } else {
            close(true);
        }
    }

    /**
     * Synchronized and guarded by closed, so a second call does nothing. It stops the updater,
     * locator, table metrics and retry pool in that order. Proxies are stopped only when stopProxy
     * is true, but the servers map is cleared either way.
     */
    synchronized void close(boolean stopProxy) {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.configUpdater.close();
        this.ldServerLocator.close();
        this.tableMetricsManager.close();
        
        this.delayRetryPool.shutdown();
        if (stopProxy) {
            for (LindormClientProtocol i : this.servers.values()) {
                ClientProtocolEngine.stopProxy(i);
            }
        }
        this.servers.clear();
    }
    
    @Override
    public void closeConnection(LDServerAddress serverAddress) {
        RpcClient rpcClient = ClientProtocolEngine.getCachedRpcClient();
        if (rpcClient != null) {
            RpcClient.ConnectionId connectionId = new RpcClient.ConnectionId(serverAddress,
                    LConnectionImplementation.serverInterfaceClass, this.userName, this.password);
            rpcClient.disconnect(connectionId);
        }
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    /**
     * Adds random ints to the identity hash until the sum is non-zero, then returns its absolute
     * value.
     */
    private int generateHashcode() {
        Random random = new Random();
        int hashcode = super.hashCode();
        do {
            hashcode += random.nextInt();
        } while (hashcode == 0);
        return Math.abs(hashcode);
    }
    
    @Override
    public TableMetricsManager getTableMetricsManager() {
        return tableMetricsManager;
    }

    /**
     * Every caller factory calls this, so no new RetryingCaller is handed out after close has set
     * closed.
     */
    public void checkOpen() throws LindormException {
        if (this.closed) {
            throw new LindormException("Connection already closed");
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isUpsertMergeColumnsInClient() {
        return this.mergeColumnsInClient;
    }
    
    @Override
    public ScheduledExecutorService getDelayRetryPool() {
        return this.delayRetryPool;
    }
    
    @Override
    public PassiveMetrics getPassiveMetrics() {
        return this.passiveMetrics;
    }
}
