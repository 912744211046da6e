/*
 * Keeps the owning connection's dual-table list in step with a ZooKeeper node under the HA base
 * path. The constructor connects to the quorum with this object as watcher. Each SyncConnected
 * event, and each creation or data change on a path starting with dualTableNode, runs
 * updateDualConfig. That method re-reads the node, re-arms the watches and passes the parsed table
 * list to the connection. On session expiry, a daemon thread closes the old handle and reconnects
 * with pauses between tries. The zooKeeper field is shared by the watcher thread, that
 * reconnection thread and stop.
 */
package com.alibaba.hbase.haclient.dualservice;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.AliHBaseMultiClusterConnectionImpl;
import com.alibaba.hbase.haclient.ClusterSwitchUtil;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.RecoverableZooKeeper;
import org.apache.hadoop.hbase.zookeeper.ZKConfig;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Instantiate a ZooKeeper connection and watcher.
 */
public class DualConfigTracker implements Watcher {
    private static final Log LOG = LogFactory.getLog(DualConfigTracker.class);
    // The zookeeper address of the hbase cluster
    private String quorum;
    // The zookeeper connection of the hbase cluster
    private RecoverableZooKeeper zooKeeper;
    // The node to watch
    public String dualTableNode;
    // The zookeeper connection identifier
    private String identifier;
    // Weather we are stop
    private volatile boolean stopped = false;
    // Whether we are ever connected
    private boolean everConnected = false;
    // All connection will be managed by this connection
    private final AliHBaseMultiClusterConnectionImpl connection;
    // Configuration
    private Configuration conf;
    // expire time of the zookeeper session
    private int expireTime;
    // Retry count
    private final int RETRYCOUNT = 10;
    // Lock used for reconnecting zk
    private Lock zkConnectionLock = new ReentrantLock();

    /**
     * Create a ZooKeeper connection with a custom dualTableNode
     * @param conf
     * @param connection
     * @throws IOException
     */
    public DualConfigTracker(Configuration conf, AliHBaseMultiClusterConnectionImpl connection) throws IOException {
        this.conf = conf;
        this.connection = connection;
        // This is the address of main hbase cluster
        this.quorum = ZKConfig.getZKQuorumServersString(conf);
        // The node path is the HA base node for this cluster ID joined with the configured
        // dual-table child name; both parts have defaults.
        this.dualTableNode = ZNodePaths.joinZNode(ClusterSwitchUtil.getBaseNode(conf.get("haclient.base.node", "/haclient"),
                        AliHBaseConstants.getHaClusterID(conf)),
                conf.get(
                        ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE,
                        ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE_DEFAULT));
        this.expireTime = conf.getInt("zookeeper.session.timeout", 90 * 1000);
        this.identifier = this.quorum + "_DualConfigTracker" + "0x0";
        // The SyncConnected event can arrive before this assignment finishes, which is why
        // connectionEvent waits for the field to become non-null.
        this.zooKeeper = ZKUtil.connect(conf, this.quorum, this, this.identifier);
    }

    /**
     * 获取双活 table 配置所在的 zk 节点
     *
     * @return
     */
    public String getDualTableNode() {
        return dualTableNode;
    }

    /**
     * Get quorum
     * @return
     */
    public String getQuorum() {
        return quorum;
    }

    /**
     * Watcher function
     * @param event
     */
    @Override
    public void process(WatchedEvent event) {
        LOG.trace(this.toString() + "Received ZooKeeper Event, " +
                "type=" + event.getType() + ", " +
                "state=" + event.getState() + ", " +
                "path=" + event.getPath());

        // Type None carries session-state changes. Node events are filtered only by path prefix,
        // so any path beginning with dualTableNode triggers a refresh. Any other event type, such
        // as NodeChildrenChanged, throws from the watcher.
        switch(event.getType()) {
            // If our zk is reconnected
            case None: {
                connectionEvent(event);
                break;
            }
            // If the dual table node is created
            case NodeCreated: {
                if (event != null && event.getPath() != null && event.getPath().startsWith(this.dualTableNode)) {
                    updateDualConfig();
                }
                break;
            }
            // Deletion is ignored, so the last table list passed to the connection stays in
            // effect.
            case NodeDeleted:{
                break;
            }
            // If the dual table node is modified
            case NodeDataChanged:{
                if (event != null && event.getPath() != null && event.getPath().startsWith(this.dualTableNode)) {
                    updateDualConfig();
                }
                break;
            }

            default:{
                throw new IllegalStateException("Received event is not valid: " + event.getState());
            }
        }
    }

    /**
     * if state is sync connected. then update dual config;
     * elseif state is expired, then start zk reconnect thread
     *
     * @param event
     */
    public void connectionEvent(WatchedEvent event) {
        switch(event.getState()) {
            case SyncConnected:
                if (this.zooKeeper == null) {
                    // Polls every 1 ms, for up to hbase.zookeeper.watcher.sync.connected.wait ms
                    // (default 2000), for the constructor to assign zooKeeper. If it is still null
                    // afterwards, the event fails with NullPointerException.
                    long finished = System.currentTimeMillis() + this.conf.getLong("hbase.zookeeper.watcher.sync.connected.wait", 2000L);
                    while(System.currentTimeMillis() < finished) {
                        try {
                            if (this.zooKeeper == null) {
                                Thread.sleep(1L);
                                continue;
                            }
                        } catch (InterruptedException e) {
                            LOG.warn("Interrupted while sleeping");
                            throw new RuntimeException("Interrupted while waiting for recoverableZooKeeper is set");
                        }
                        break;
                    }
                    if (this.zooKeeper == null) {
                        LOG.error("ZK is null on connection event for " + this.quorum);
                        throw new NullPointerException("ZK is null for " + this.quorum);
                    }
                }

                // A suffix is appended on every connect, so after two sessions the identifier
                // carries two session-id suffixes.
                this.identifier = this.identifier + "-0x" + Long.toHexString(this.zooKeeper.getSessionId());
                LOG.debug(this.identifier + " connected");
                // Reading on connect loads the current list and registers watches on this handle.
                // A handle created by the reconnection thread therefore also gets notified of
                // later changes.
                this.updateDualConfig();
                if (!this.everConnected) {
                    this.everConnected = true;
                }
                break;
            case Disconnected:
                // Only Expired needs a new handle; after Disconnected the ZooKeeper client keeps
                // trying to resume the same session.
                LOG.debug(this.toString() + "Received Disconnected from ZooKeeper, ignoring");
                break;
            case Expired:
                LOG.debug(this.toString() + " received expired from ZooKeeper, reconnecting");
                this.startThreadForZKReconnection();
                break;
            case ConnectedReadOnly:
            case SaslAuthenticated:
            case AuthFailed:
                break;
            default:
                throw new IllegalStateException("Received event is not valid: " + event.getState());
        }
    }

    /**
     * Check if the dual table node exist, then update the dual config for the connection
     */
    public void updateDualConfig() {
        try {
            // exists with watch=true also leaves a watch. So a missing node loads nothing, and the
            // connection keeps its current list until a later creation fires NodeCreated.
            if (this.zooKeeper.exists(this.dualTableNode, true) != null) {
                List<String> dualTables = null;
                try {
                    // getData with watch=true re-arms the data watch that produces
                    // NodeDataChanged.
                    byte[] data = this.zooKeeper.getData(this.dualTableNode, true, null);

                    // if get data fail, dual tables from zk may not readable, we should use dual table xml. just log it
                    dualTables = DualUtil.toDualTables(data);
                    // Runs only after parsing succeeded; a failure in either step drops to the XML
                    // fallback below.
                    DualUtil.flushDualTables(dualTables, connection.getConfiguration());

                } catch (Exception e) {
                    LOG.warn("Get dual tables from zk failed, " + e);
                    // The XML-configured list replaces the node data after any read or parse
                    // failure, and the connection is still updated with it.
                    dualTables = DualUtil.getDualTablesFromXML(conf);
                }

                connection.updateDualConfig(dualTables);
            }
        } catch (Exception e) {
            // Failures of exists or of the connection update are only logged, so the watcher
            // thread keeps running.
            LOG.warn("Get data from dual table node " + dualTableNode + " failed " + e);
        }
    }

    /**
     * Stop the zookeeper
     */
    public synchronized void stop() {
        // Shares the tracker's monitor with the reconnection thread's stopped check, so a handle
        // opened while stop runs is closed by that thread.
        if(!stopped) {
            stopped = true;
            LOG.info("Stopping tracker on cluster " + this.quorum);
            closeZookeeper();
        }
    }

    private void closeZookeeper() {
        if (this.zooKeeper != null) {
            try {
                if (this.zooKeeper != null) {
                    this.zooKeeper.close();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the field is still cleared so later callers see no
                // handle.
                Thread.currentThread().interrupt();
            }
            this.zooKeeper = null;
        }
    }

    private void startThreadForZKReconnection() {
        // Returns when there is no handle, which is the case after stop or while another
        // reconnection thread has already closed the old one.
        if (this.zooKeeper == null) {
            return;
        }

        Thread t = new Thread() {
            private int retryCount = RETRYCOUNT;

            @Override
            public void run() {
                if (!zkConnectionLock.tryLock()) {
                    return;
                }
                try {
                    closeZookeeper();
                    // Each failed attempt sleeps 30 s and decrements retryCount, so with
                    // RETRYCOUNT 10 the thread gives up after about 300 s of waiting. A successful
                    // connect or stop ends the loop earlier.
                    while (!stopped && retryCount > 0) {
                        try {
                            if (zooKeeper == null) {
                                zooKeeper = ZKUtil.connect(conf, quorum, DualConfigTracker.this, identifier);
                                // Checked under the tracker's monitor after connecting, so if stop
                                // ran in the meantime the new handle is closed here.
                                synchronized (DualConfigTracker.this) {
                                    if (stopped) {
                                        closeZookeeper();
                                        break;
                                    }
                                }
                            }
                            LOG.info("Successfully reconnected to dual config tracker on zk '" + quorum
                                    + "'");
                            break;
                        } catch (Throwable t) {
                            LOG.warn("Failed reconnecting to dual config tracker on zk '" + quorum
                                    + "', will retry again...", t);
                            // 30 s
                            Threads.sleep(30000);
                            retryCount--;
                        }
                    }

                    if (zooKeeper == null && retryCount == 0) {
                        LOG.warn("Failed reconnecting to dual config tracker on zk '" + quorum
                                + " after " + RETRYCOUNT + " times");
                    }
                } finally {
                    zkConnectionLock.unlock();
                }
            }
        };
        // Daemon, so a pending reconnection does not keep the JVM alive.
        t.setDaemon(true);
        t.setName("DualConfigTracker-ZK-Reconnection-" + System.currentTimeMillis());
        t.start();
    }

    /**
     * for test purpose
     * @return
     */
    @VisibleForTesting
    public RecoverableZooKeeper getZooKeeper() {
        return zooKeeper;
    }

    @Override
    public String toString() {
        return this.identifier + ", trackNode=" + this.dualTableNode + " ";
    }
}
