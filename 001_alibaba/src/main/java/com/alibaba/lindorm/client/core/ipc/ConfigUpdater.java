/*
 * Keeps the client's configuration, server list and server-issued commands in step with the
 * cluster by polling a server for a DynamicConfig. The constructor reads its settings through
 * onConfigChange, fetches once synchronously (construction fails if that fetch fails), then starts
 * a daemon refresh thread and a CommandExecutor that drains a bounded command queue. Each fetch
 * sends attributes (pending command result, last command id, version, connection hash, last config
 * hash and timestamp, metrics snapshot), merges the reply into the active config, refreshes the
 * server locator, closes connections it expires and queues any command in the reply. Results
 * travel back on a later fetch through the shared commandResult field.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.command.Command;
import com.alibaba.lindorm.client.core.command.CommandExecuteInfo;
import com.alibaba.lindorm.client.core.command.CommandExecutor;
import com.alibaba.lindorm.client.core.command.CommandResult;
import com.alibaba.lindorm.client.core.metrics.PassiveMetrics;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ConnectionUtils;
import com.alibaba.lindorm.client.core.utils.ExceptionUtils;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.NetUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.Version;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * to use dynamic lindorm config.
 */
public class ConfigUpdater implements ConfigObserver {

    private static final Log                LOG                        = LogFactory
                                                                           .getLog(ConfigUpdater.class
                                                                               .getName());
    /**
     * Shared across instances only to give each refresh thread a distinct name suffix.
     */
    private static final AtomicLong         CONFIG_UPDATER_ID          = new AtomicLong();

    // user defined query attributes fields
    public static final String              COMMANDID                  = "COMMANDID";
    /**
     * A command is read from a reply only when COMMAND, COMMANDTYPE and COMMANDID are all present;
     * COMMANDID is also sent back on every request carrying the last command id received.
     */
    public static final String              COMMAND                    = "COMMAND";
    public static final String              COMMANDTYPE                = "COMMANDTYPE";
    public static final String              VERSION                    = "VERSION";
    public static final String              HASH                       = "HASH";
    /**
     * CONFIGHASH and CONFIGTS are copied from the latest reply that has them and echoed on later
     * requests.
     */
    public static final String              CONFIGHASH                 = "CONFIGHASH";
    public static final String              CONFIGTS                   = "CONFIGTS";
    public static final String              COMMANDRESULT              = "CMDRESULT";
    public static final String              PASSIVEMETRICS             = "PASSIVEMETRICS";

    /**
     * Separates seed server entries; each entry is host:port, with surrounding whitespace trimmed.
     */
    private static String                   DELIMITER                  = ",";
    /**
     * Sent as VERSION unless the system property lindorm.is.sql is true, in which case
     * SQL_VERSIONINFO is sent instead.
     */
    private static final byte[]             VERSIONINFO                = Bytes.toBytes(Version
                                                                           .getVersion());
    private static final byte[]             SQL_VERSIONINFO            = Bytes
                                                                           .toBytes("SQL-CORE-"
                                                                                    + Version
                                                                                        .getVersion());
    private final LConnection               lConnection;
    private ConfigUpdaterBackgroundThread   backgroundThread;
    private boolean                         isStopped                  = false;
    /**
     * Monitor the refresh thread waits on between polls; updateNow notifies it to cut the wait
     * short.
     */
    private Object                          updateLock                 = new Object();
    private CommandExecutor                 commandExecutor;
    /**
     * Bounded by lindorm.rpc.configupdater.commandqueue.limit; when offer fails, an ERROR result
     * is queued for the server instead.
     */
    private LinkedBlockingQueue<CommandExecuteInfo> commandQueue;
    private long                            currentCommandID           = 0;
    /**
     * Fixed for the connection's lifetime and sent as HASH on each request.
     */
    private final byte[]                    hashcode;
    /**
     * Null until a reply carries CONFIGHASH; while null the attribute is not sent.
     */
    private byte[]                          configHashCode             = null;
    private byte[]                          configTs                   = null;
    /**
     * At most one pending result: sendMessageBack only fills it when empty, setCommandResult
     * overwrites it, and a successful server call clears it.
     */
    private volatile CommandResult          commandResult;

    // should use origin config as base, active config will be different after change
    private LindormClientConfig             originConfig;
    // should update new config after config changes
    private LindormClientConfig             activeConfig;
    // lindorm client config
    private String                          seedServersStr;
    /**
     * Maximum time in milliseconds the refresh thread waits before polling again.
     */
    private long                            updateWaitTime;
    private int                             pause;
    private int                             updateConfigRetry;
    /**
     * Epoch milliseconds; while the current time is before it, every update goes to seed servers
     * only.
     */
    private long                            useSeedServerUntil;
    /**
     * Results whose string is longer than this are not sent, and are dropped by the next
     * successful call.
     */
    private int                             commandResultSizeThreshold;
    private boolean                         onlyUseSeedServer;
    /**
     * Set on the first seed parse so that, with onlyUseSeedServer, the parsed list is logged once.
     */
    private boolean                         seedServerPrinted          = false;
    /**
     * Per-call timeout placed in the OperationContext for update calls.
     */
    private int                             updateConfigOpTimeout;

    public ConfigUpdater(LindormClientConfig config, LConnection connection) throws LindormException {
        this.originConfig = config;
        this.activeConfig = config;
        this.lConnection = connection;
        // The connection's hashCode serialized once, identifying this connection to the server.
        this.hashcode = Bytes.toBytes(lConnection.hashCode());
        this.commandQueue = new LinkedBlockingQueue<CommandExecuteInfo>(config.getInt(
            "lindorm.rpc.configupdater.commandqueue.limit", LindormClientConstants.RPC_CONFIGUPDATER_COMMANDQUEUE_LIMIT_DEFAULT));
        // Must run before the first fetch: it sets seedServersStr, the retry count and the
        // timeout; with the retry count still 0, neither retry loop would run and construction
        // would fail. If it calls updateNow here, no thread is waiting yet, so the notify has no
        // effect.
        onConfigChange(config);

        try {
            // A failure here aborts construction before either thread is started.
            updateConfigWithRetries(updateConfigRetry);
        } catch (IOException ioe) {
            LOG.error("fail construct " + ConfigUpdater.class.getSimpleName(), ioe);
            throw new LindormException(ioe);
        }

        // Daemon threads, so they do not keep the JVM alive if close is never called.
        backgroundThread = new ConfigUpdaterBackgroundThread();
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        this.commandExecutor = new CommandExecutor(lConnection, this.commandQueue);
        this.commandExecutor.setDaemon(true);
        this.commandExecutor.start();

    }

    /**
     * Refreshes only the cached settings; the seed check throws before any other field changes, so
     * a config without seed servers leaves the previous values in place.
     */
    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {

        this.seedServersStr = config.get("lindorm.client.seedserver");
        if (StringUtils.isNullOrEmpty(this.seedServersStr)) {
            throw new LindormException("No seed server provided!");
        }

        this.updateWaitTime = config.getInt("lindorm.client.serverlist.refresh.sleep", LindormClientConstants.SERVERLIST_REFRESH_SLEEP_DEFAULT);
        this.pause = config.getInt("lindorm.rpc.pause.time", LindormClientConstants.RPC_PAUSE_TIME_DEFAULT);
        this.updateConfigRetry = config.getInt("lindorm.rpc.update.config.retry", LindormClientConstants.RPC_UPDATE_CONFIG_RETRY_DEFAULT);
        this.useSeedServerUntil = config.getLong("lindorm.rpc.use.seedserver.until", LindormClientConstants.RPC_USE_SEEDSERVER_UNTIL_DEFAULT);
        // While the seed-server window is still open, wakes the refresh thread for an immediate
        // poll instead of waiting the full interval.
        if (this.useSeedServerUntil > System.currentTimeMillis()) {
            updateNow();
        }
        this.commandResultSizeThreshold = config.getInt("lindorm.rpc.command.result.threshold",
            LindormClientConstants.RPC_COMMAND_RESULT_THRESHOLD_DEFAULT);
        this.onlyUseSeedServer = config.getBoolean("lindorm.rpc.only.use.seedserver", false);
        // prefer config updateConfigOpTimeout first, else use default lindorm.rpc.timeout or 60 seconds;
        this.updateConfigOpTimeout = config.getInt("lindorm.client.updateconfig.timeout", LindormClientConstants.UPDATE_CONFIG_TIMEOUT_DEFAULT);
        // A non-positive update timeout means unset, so the general RPC timeout is used.
        if (this.updateConfigOpTimeout <= 0) {
            this.updateConfigOpTimeout = config.getInt("lindorm.rpc.timeout", LindormClientConstants.RPC_TIMEOUT_DEFAULT);
        }

    }

    public void close() {
        // Set before interrupting so the loop sees the stop flag whether it is waiting or
        // mid-update.
        this.isStopped = true;
        if (this.backgroundThread != null) {
            this.backgroundThread.interrupt();
            try {
                // Waits for the thread to exit so no refresh runs after the executor is closed.
                this.backgroundThread.join();
            } catch (InterruptedException ie) {
                // ignore, stop waiting for the background thread
            }
        }
        this.commandExecutor.close();
    }

    public CommandResult getCommandResult() {
        return this.commandResult;
    }

    public void setCommandResult(CommandResult commandResult) {
        this.commandResult = commandResult;
    }

    /**
     * For "h1:10, h2:20" it yields h1:10 and h2:20; with reverse lookup each host expands to all
     * its resolved IP addresses on the same port. Duplicates, as judged by equals, are skipped and
     * order of first appearance is kept. An entry without a port or with a non-numeric port raises
     * inside the try and is rethrown as LindormException.
     */
    public static List<LDServerAddress> parseSeedServers(String seedServersStr, boolean doDNSReverseLookUp) throws LindormException {
        try {
            List<LDServerAddress> seedServers = new ArrayList<LDServerAddress>();
            String[] seedServerArray = seedServersStr.split(DELIMITER);
            for (String hostAndPort : seedServerArray) {
                String[] pair = hostAndPort.trim().split(":");
                String host = pair[0];
                int port = Integer.parseInt(pair[1]);
                // localhost is never resolved; it is added by name.
                if (doDNSReverseLookUp && !host.equals("localhost")) {
                    InetAddress[] addresses = null;
                    try {
                        addresses = NetUtils.getAllAddressByName(host);
                    } catch (Throwable t) {
                        LOG.debug("Error happened when get address from dns for host " + host, t);
                    }
                    // When resolution fails or throws, the host name itself is used so the entry
                    // is not lost.
                    if (addresses == null) {
                        LOG.debug("Failed to parse address from host: " + host);
                        LDServerAddress serverAddress = LDServerAddress.valueOf(host, port);
                        if (!seedServers.contains(serverAddress)) {
                            seedServers.add(serverAddress);
                        }
                    } else {
                        for (InetAddress address : addresses) {
                            LDServerAddress serverAddress = LDServerAddress.valueOf(address.getHostAddress(), port);
                            if (!seedServers.contains(serverAddress)) {
                                seedServers.add(serverAddress);
                            }
                        }
                    }
                } else {
                    LDServerAddress serverAddress = LDServerAddress.valueOf(host, port);
                    if (!seedServers.contains(serverAddress)) {
                        seedServers.add(serverAddress);
                    }
                }
            }
            return seedServers;
        } catch (Throwable t) {
            throw new LindormException("Failed to parse seed Server from " + seedServersStr, t);
        }
    }

    /**
     * Tries the shuffled seeds in full rounds and returns the first success; with 3 seeds and
     * retryLimit 2 that is up to 6 attempts, each failure followed by a sleep of pause ms. Only
     * the last error is kept as the cause of the final IOException.
     */
    private DynamicConfig updateConfigUsingSeedServer(int retryLimit) throws IOException {
        List<LDServerAddress> seedServers = parseSeedServers(seedServersStr, true);

        if (seedServers == null || seedServers.isEmpty()) {
            throw new LindormException("No seed server found in config:" + seedServersStr);
        }

        // when only seed servers are used, print the parsed list only the first time
        if (!onlyUseSeedServer || !seedServerPrinted) {
            LOG.info("Parsed Seed servers from seedServerStr=[" + seedServersStr + "], servers= "
                     + seedServers);
            if (!seedServerPrinted) {
                seedServerPrinted = true;
            }
        }

        Throwable lastError = null;
        // Shuffling spreads first attempts from many clients across the seeds.
        Collections.shuffle(seedServers);
        for (int retries = 0; retries < retryLimit; retries++) {
            for (LDServerAddress address : seedServers) {
                try {
                    return updateConfigFromServer(address, true);
                } catch (Throwable t) {
                    lastError = t;
                    try {
                        Thread.sleep(this.pause);
                    } catch (InterruptedException ie) {
                        // Converted to InterruptedIOException so the refresh thread recognises it
                        // and stops.
                        throw new InterruptedIOException(
                            "Interrupted when update config from server");
                    }
                }
            }
        }
        throw new IOException("Retry exhausted when update config from seedserver:"
                              + seedServersStr + " , " + seedServers, lastError);
    }

    /**
     * Called before each periodic poll so the snapshot that buildAttributes sends reflects current
     * metrics.
     */
    protected void triggerPassiveMetricsSnapshot() {
        // trigger passive metrics snapshot
        PassiveMetrics passiveMetrics;
        if ((passiveMetrics = lConnection.getPassiveMetrics()) != null) {
            passiveMetrics.createSnapshot();
        } 
    }

    /**
     * Inside the seed-server window only seeds are used; otherwise up to retryLimit random servers
     * per IDC are tried once each, with no pause between attempts, and seeds are the fallback when
     * all fail or no IDC is known.
     */
    public DynamicConfig updateConfigWithRetries(int retryLimit) throws IOException {
        long now = System.currentTimeMillis();
        if (now < useSeedServerUntil) {
            return updateConfigUsingSeedServer(retryLimit);
        } else {

            List<String> availableIDC = lConnection.getAllIDC();

            Collections.shuffle(availableIDC);
            // Slot k*n+i holds the k-th server of IDC i, with n IDCs. With IDCs A and B and
            // retryLimit 3, A fills slots 0, 2, 4 and B fills 1, 3, 5, so attempts alternate
            // between IDCs and every IDC is tried before any gets a second attempt. An IDC with
            // fewer servers leaves null slots, skipped below.
            LDServerAddress[] checkBench = new LDServerAddress[availableIDC.size() * retryLimit];
            for (int i = 0; i < availableIDC.size(); i++) {
                String idc = availableIDC.get(i);
                List<LDServerAddress> serversOfIDC = lConnection.getLdServerLocator().getServersOfIDC(idc);
                Collections.shuffle(serversOfIDC);
                List<LDServerAddress> serversToCheck = serversOfIDC.subList(0,
                    Math.min(retryLimit, serversOfIDC.size()));
                assert serversToCheck.size() <= retryLimit;
                for (int k = 0; k < serversToCheck.size(); k++) {
                    checkBench[k * availableIDC.size() + i] = serversToCheck.get(k);
                }
            }

            int failedRetries = 0;
            // Errors are grouped by host:port only to build the debug message.
            Map<String, List<Throwable>> errors = new HashMap<String, List<Throwable>>();
            for (LDServerAddress server : checkBench) {
                if (server == null)
                    continue;
                try {
                    return updateConfigFromServer(server, false);
                } catch (Throwable t) {
                    failedRetries++;

                    String location = server.getHostAndPort();
                    List<Throwable> locationExceptions = errors.get(location);
                    if (locationExceptions == null) {
                        locationExceptions = new LinkedList<Throwable>();
                        errors.put(location, locationExceptions);
                    }
                    locationExceptions.add(t);
                }
            }
            if (failedRetries > 0) {
                String msg = ExceptionUtils.getDesc(ExceptionUtils.classifyExs(errors), true);
                if (LOG.isDebugEnabled())
                    LOG.debug("Failed update config from LDServers " + failedRetries
                              + " times, with errors= " + msg);
            }
            return updateConfigUsingSeedServer(retryLimit);
        }
    }

    /**
     * Built fresh for every request; the system property is read on each call.
     */
    private VersionedObjectWithAttributes buildAttributes() {
        VersionedObjectWithAttributes attributes = new VersionedObjectWithAttributes();
        attributes.setAttribute(COMMANDID, Bytes.toBytes(currentCommandID));
        boolean isSql = Boolean.valueOf(System.getProperty("lindorm.is.sql", "false"));
        if (isSql) {
            attributes.setAttribute(VERSION, SQL_VERSIONINFO);
        } else {
            attributes.setAttribute(VERSION, VERSIONINFO);
        }

        attributes.setAttribute(HASH, hashcode);
        if (configHashCode != null) {
            attributes.setAttribute(CONFIGHASH, configHashCode);
        }
        if (configTs != null) {
            attributes.setAttribute(CONFIGTS, configTs);
        }
        
        // set passive metrics
        PassiveMetrics passiveMetrics = lConnection.getPassiveMetrics();
        if (passiveMetrics != null) {
            PassiveMetrics.PassiveMetricsSnapshot snapshot = passiveMetrics.getSnapshot();
            if (snapshot != null) {
                // Serialization failure only drops the metrics from this request.
                try {
                    attributes.setAttribute(PASSIVEMETRICS, LindormObjectUtils.getBytes(snapshot));
                } catch (IOException ioe) {
                    // metrics are optional, skip on serialization failure
                }
            }
        }

        // set important message here;
        try {
            if (commandResult != null) {
                // An oversized result is logged and omitted, but it is still cleared after the
                // next successful call, so it is never sent.
                if (commandResult.getResult() != null
                    && commandResult.getResult().length() > commandResultSizeThreshold) {
                    LOG.debug("Failed to send command result since too big, threshold="
                              + commandResultSizeThreshold + ", commandResult=" + commandResult);
                } else {
                    attributes.setAttribute(COMMANDRESULT, WritableUtils.getBytes(commandResult));
                }
            }
        } catch (Throwable t) {
            LOG.debug("Error set COMMANDRESULT attribute.", t);
        }

        return attributes;
    }

    private void cleanSuccessAttributes() {
        this.commandResult = null;
    }

    /**
     * Sends the attributes to one server, applies the returned config, server list and command,
     * and returns the reply, which may be null. Any exception propagates to the retry loop.
     */
    public DynamicConfig updateConfigFromServer(LDServerAddress address,
                                                boolean isUpdateFromSeedServer)
            throws IOException {
        LindormClientProtocol server = lConnection.getLdServerConnection(address);
        // set operation context here;
        OperationContext context = new OperationContext(OperationContext.OperationType.UPDATECONFIG, updateConfigOpTimeout, null);
        // The thread-local context carries the update timeout into the call; the finally block
        // resets it so it does not leak into other work on this thread.
        OperationContext.curOperationContext.set(context);
        try {
            // The result is cleared only after the call returns, so a failed call resends the same
            // result on the next attempt.
            DynamicConfig dynamicConfig = server.updateConfigFromServer(buildAttributes());
            // the pending command result has been sent, clear it
            cleanSuccessAttributes();

            // update operations
            // logger errors inside apply or restore config, and user may callback to ldserver with command result
            if (dynamicConfig != null) {
                // Config is applied before the server list so the locator switch below can read
                // the merged activeConfig.
                applyOrRestoreConfig(dynamicConfig);
                List<LDServerAddress> expireServers = null;
                if (isUpdateFromSeedServer) {
                    // switch LD server locator type to static seed servers if lindorm.rpc.only.use.seedserver
                    // is set, or the client/server is in serverless mode.
                    LDServerLocator.LocatorType newLocatorType = LDServerLocator.LocatorType.DEFAULT;
                    // Seed-only mode is chosen by the merged config, by ConnectionUtils for this
                    // address, or by the reply itself.
                    if (activeConfig.getBoolean("lindorm.rpc.only.use.seedserver", false) ||
                            ConnectionUtils.isServerlessMode(activeConfig, address) || dynamicConfig.isFromServerLessServer()) {
                        newLocatorType = LDServerLocator.LocatorType.SEED_SERVER_ONLY;
                    }
                    if (!newLocatorType.equals(lConnection.getLdServerLocator().getLocatorType())) {
                        // The new locator is filled from the reply before it replaces the old one,
                        // and the old one is closed only after the swap.
                        LDServerLocator newLDServerLocator = LDServerLocatorFactory.create(lConnection,
                                newLocatorType, lConnection.getConfig());
                        expireServers = newLDServerLocator.updateServerList(dynamicConfig,
                                    dynamicConfig.getServerList(), address);
                        LDServerLocator oldLDServerLocater = lConnection.getLdServerLocator();
                        lConnection.setLdServerLocator(newLDServerLocator);
                        oldLDServerLocater.close();
                    } else {
                        expireServers = lConnection.getLdServerLocator().updateServerList(dynamicConfig,
                                dynamicConfig.getServerList(), address);
                    }
                } else {
                    expireServers = lConnection.getLdServerLocator().updateServerList(dynamicConfig,
                            dynamicConfig.getServerList(), address);
                }
                // Servers the locator dropped get their connections closed.
                if (expireServers != null) {
                    for (LDServerAddress expireServer : expireServers) {
                        lConnection.closeConnection(expireServer);
                    }
                }
                // Commands are queued last, after config and server list are in place.
                executeCommand(dynamicConfig);
            }
            return dynamicConfig;
        } finally {
            OperationContext.curOperationContext.set(null);
        }
    }

    /**
     * The first result wins until cleared; later messages are discarded while one is pending.
     */
    private void sendMessageBack(final String msg, Command.Type type, long commandID) {
        CommandResult result = new CommandResult(msg, type, commandID);
        // set result only if no other result pending
        if (this.commandResult == null) {
            commandResult = result;
        }
    }

    private void executeCommand(DynamicConfig dynamicConfig) {
        // Stays 0 if parsing fails before the id is read, so the error result then carries id 0.
        long commandID = 0;
        try {
            if (dynamicConfig != null) {
                // get command;
                if (dynamicConfig.hasAttribute(COMMAND) && dynamicConfig.hasAttribute(COMMANDTYPE)
                    && dynamicConfig.hasAttribute(COMMANDID)) {
                    commandID = Bytes.toLong(dynamicConfig.getAttribute(COMMANDID));
                    // Recorded before queuing so the next request reports this id even if the
                    // queue rejects the command.
                    this.currentCommandID = commandID;
                    int type = Bytes.toInt(dynamicConfig.getAttribute(COMMANDTYPE));
                    CommandExecuteInfo executeInfo = new CommandExecuteInfo(commandID, type,
                        dynamicConfig.getAttribute(COMMAND));
                    LOG.info("Receive command: " + executeInfo.toString());
                    boolean success = this.commandQueue.offer(executeInfo);
                    if (!success) {
                        String msg = "Fail to execute " + executeInfo.toString()
                                     + " since command queue is full";
                        LOG.info(msg);
                        sendMessageBack(msg, Command.Type.ERROR, commandID);
                    }
                }
            }
        } catch (Throwable t) {
            LOG.debug("Failed to parse command info form dynamicConfig.", t);
            sendMessageBack(StringUtils.stringifyException(t), Command.Type.ERROR, commandID);
        }
    }

    /**
     * Merges the reply using the original config as base and the active one as current; a null
     * merge result means nothing changes. Failures are logged and reported as an ERROR result
     * rather than thrown.
     */
    private void applyOrRestoreConfig(DynamicConfig dynamicConfig) {

        try {
            if (dynamicConfig != null) {
                LindormClientConfig newConfig = dynamicConfig.mergeConfig(this.originConfig,
                    this.activeConfig);
                // Hash and timestamp are stored even when the merge yields nothing new.
                if (dynamicConfig.hasAttribute(CONFIGHASH)) {
                    configHashCode = dynamicConfig.getAttribute(CONFIGHASH);
                }
                if (dynamicConfig.hasAttribute(CONFIGTS)) {
                    configTs = dynamicConfig.getAttribute(CONFIGTS);
                }

                if (newConfig != null) {

                    // The connection is updated first; if that throws, activeConfig keeps its old
                    // value.
                    lConnection.onConfigChange(newConfig);
                    // after config change, update self's config;
                    this.activeConfig = newConfig;
                    LOG.info("Applied config: "
                             + dynamicConfig.toString(false)
                             + (configTs == null ? "" : "config ts " + Bytes.toLong(configTs)));
                    // Reports the applied config to the server as a MESSAGE with id 0, unless a
                    // result is already pending.
                    sendMessageBack(dynamicConfig.toString(false), Command.Type.MESSAGE, 0);
                }
            }
        } catch (Throwable t) {
            LOG.error("Failed to update config: " + dynamicConfig.toString(false), t);
            sendMessageBack(StringUtils.stringifyException(t), Command.Type.ERROR, 0);
        }
    }

    /**
     * Effective only while the refresh thread is inside wait; a notify at any other moment is
     * lost, and the next poll waits the full interval.
     */
    public void updateNow() {
        synchronized (this.updateLock) {
            this.updateLock.notify();
        }
    }

    private class ConfigUpdaterBackgroundThread extends Thread {

        public ConfigUpdaterBackgroundThread() {
            setName("ConfigUpdaterBackgroundThread:" + CONFIG_UPDATER_ID.incrementAndGet());
        }

        @Override
        public void run() {
            // Each cycle waits, snapshots metrics, polls with retries, then lets the locator purge
            // expired error entries.
            while (isStopped == false) {
                try {
                    synchronized (updateLock) {
                        // Returns after updateWaitTime ms, on updateNow, or on a spurious wakeup;
                        // an interrupt here throws InterruptedException and ends the loop.
                        updateLock.wait(updateWaitTime);
                    }

                    // close sets the flag before interrupting, so a wakeup after close exits
                    // without polling.
                    if (isStopped) {
                        break;
                    }
                    // before update config, trigger passive metrics snapshot;
                    // so that the sent passive metrics snapshot will be with current metrics, not with older ones.
                    triggerPassiveMetricsSnapshot();

                    updateConfigWithRetries(updateConfigRetry);
                    if (lConnection != null && lConnection.getLdServerLocator() != null) {
                        lConnection.getLdServerLocator().cleanExpiredErrorLocations();
                    }

                } catch (Throwable t) {
                    // Only interruption ends the thread; any other failure is dropped and the loop
                    // polls again after the next wait.
                    if (t instanceof InterruptedException || t instanceof InterruptedIOException) {
                        LOG.warn("ServerListRefreshBackgroundThread is interrupted");
                        break;
                    }
                }
            }
        }

    }
}
