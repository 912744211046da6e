/*
 * Watches one ZooKeeper quorum for the HA redirect node and forwards its content to a Switchable.
 * The node path is built from haclient.base.node, the HA cluster id and the redirect node name. On
 * connection, and whenever the node is created, deleted or changed, the watch callback re-reads
 * the node, which re-arms the watches. It passes the node's bytes to onNodeChange, or null when
 * the node is absent. An optional latch is released after the first read, and an expired session
 * triggers a background reconnect that runs until stop.
 */
package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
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
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class ClusterSwitchTracker implements Watcher {
  private static final Log LOG = LogFactory.getLog(ClusterSwitchTracker.class);
  private String quorum;
  private CountDownLatch syncLatch;
  /**
   * Set by the constructor and the reconnect thread, and nulled by closeZookeeper; watcher
   * callbacks may run before it is first assigned.
   */
  private RecoverableZooKeeper zooKeeper;
  public String redirectNode;
  private String identifier;
  private final Switchable switchable;
  private Configuration conf;
  private volatile boolean stopped = false;
  /**
   * Becomes true after the first SyncConnected handling; until then each completed read counts
   * down syncLatch.
   */
  private boolean everConnected = false;
  private int expireTime;
  private Lock zkConnectionLock = new ReentrantLock();

  public ClusterSwitchTracker(Configuration conf, Switchable connection) throws IOException {
    this(conf, connection, null);
  }

  public ClusterSwitchTracker(Configuration conf, Switchable connection, CountDownLatch syncLatch)
      throws IOException {
    this.conf = conf;
    this.switchable = connection;
    this.syncLatch = syncLatch;
    this.quorum = ZKConfig.getZKQuorumServersString(conf);
    this.redirectNode = ZNodePaths.joinZNode(
        ClusterSwitchUtil.getBaseNode(conf.get("haclient.base.node",
            "/haclient"), AliHBaseConstants.getHaClusterID(conf)),
        conf.get(ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE,
            ClusterSwitchUtil.ZOOKEEPER_REDIRECT_NODE_DEFAULT));
    expireTime = conf.getInt("zookeeper.session.timeout", 90000);
    identifier = this.quorum + "_ClusterSwitchTracker0x0";
    // ZKUtil.connect registers this object as the watcher, so process may be called before this
    // assignment completes; connectionEvent waits for it.
    this.zooKeeper = ZKUtil.connect(conf, quorum, this, identifier);
  }

  /**
   * Both exists and getData pass watch=true. exists arms a creation watch when the node is missing
   * and getData arms a change watch, so each event leads to the next read. A NoNode between the
   * two calls is treated as an absent node. Other KeeperExceptions are only logged and leave the
   * latch untouched.
   */
  private void fetchKeyAndSwitch() {
    try {
      if (zooKeeper.exists(redirectNode, true) != null) {
        byte[] bytes = zooKeeper.getData(redirectNode, true, null);
        switchable.onNodeChange(bytes);
      } else {
        switchable.onNodeChange(null);
      }
      if (!everConnected && (syncLatch != null)) {
        syncLatch.countDown();
      }
    } catch (KeeperException.NoNodeException noNodeEx) {
      switchable.onNodeChange(null);
      if (!everConnected && (syncLatch != null)) {
        syncLatch.countDown();
      }
    } catch (KeeperException keeperException) {
      LOG.warn("Switch failed since", keeperException);
    } catch (InterruptedException ie) {
      LOG.error(toString() + " is interrupted", ie);
      Thread.currentThread().interrupt();
    }
  }

  public String getRedirectNode() { return redirectNode; }

  public String getQuorum() { return quorum; }

  /**
   * Connection state changes arrive with type None, and node events on the watched path trigger a
   * re-read. Any other event type, such as a child change, throws.
   */
  @Override public void process(WatchedEvent event) {
    LOG.trace(this.toString() + "Received ZooKeeper Event, " + "type=" + event.getType() + ", "
        + "state=" + event.getState() + ", " + "path=" + event.getPath());

    switch (event.getType()) {
      case None: {
        connectionEvent(event);
        break;
      }
      case NodeCreated:
      case NodeDeleted:
      case NodeDataChanged:
        fetchKeyAndSwitch();
        break;
      default:
        throw new IllegalStateException("Received event is not valid: " + event.getState());
    }
  }

  public void connectionEvent(WatchedEvent event) {
    switch (event.getState()) {
      case SyncConnected:
        // Now, this callback can be invoked before the this.zookeeper is set.
        // Wait a little while.
        if (zooKeeper == null) {
          // Polls every 1 ms for up to hbase.zookeeper.watcher.sync.connected.wait ms (default
          // 2000), then fails if the handle is still unset.
          long finished = System.currentTimeMillis() + this.conf
              .getLong("hbase.zookeeper.watcher.sync.connected.wait", 2000);
          while (System.currentTimeMillis() < finished) {
            try {
              if (zooKeeper != null) { break; }
              Thread.sleep(1);
            } catch (InterruptedException e) {
              LOG.warn("Interrupted while sleeping");
              throw new RuntimeException(
                  "Interrupted while waiting for recoverableZooKeeper is set");
            }
          }
          if (zooKeeper == null) {
            LOG.error("ZK is null on connection event for " + this.quorum);
            throw new NullPointerException("ZK is null for " + this.quorum);
          }
        }
        // The session id is appended to the identifier, which toString puts into log lines.
        identifier += "-0x" + Long.toHexString(zooKeeper.getSessionId());
        LOG.debug(this.identifier + " connected");
        fetchKeyAndSwitch();
        if (!everConnected) { everConnected = true; }
        break;
      // The ZooKeeper client reconnects on its own while the session is alive, so only Expired
      // needs a new handle.
      case Disconnected:
        LOG.debug(this.toString() + "Received Disconnected from ZooKeeper, ignoring");
        break;
      case Expired:
        LOG.debug(this.toString() + " received expired from ZooKeeper, " + "reconnecting");
        startThreadForZKReconnection();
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
   * Synchronized with the reconnect thread's stopped check, so a handle opened while stop runs is
   * closed by that thread.
   */
  public synchronized void stop() {
    if (!this.stopped) {
      this.stopped = true;
      LOG.info("Stopping tracker on cluster " + this.quorum);
      closeZookeeper();
    }
  }

  private void closeZookeeper() {
    if (this.zooKeeper != null) {
      try {
        if (this.zooKeeper != null) { this.zooKeeper.close(); }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      this.zooKeeper = null;
    }
  }

  /**
   * A null handle means stop ran or another reconnect already closed it, so no thread is started.
   * tryLock lets only one reconnect thread do the work, and any others exit at once. Failed
   * connects are retried every 30 s until stopped.
   */
  private void startThreadForZKReconnection() {
    if (this.zooKeeper == null) { return; }
    Thread t = new Thread() {
      public void run() {
        if (!zkConnectionLock.tryLock()) { return; }
        try {
          closeZookeeper();
          while (!stopped) {
            try {
              if (zooKeeper == null) {
                zooKeeper =
                    ZKUtil.connect(ClusterSwitchTracker.this.conf, ClusterSwitchTracker.this.quorum,
                        ClusterSwitchTracker.this, ClusterSwitchTracker.this.identifier);
                synchronized (ClusterSwitchTracker.this) {
                  if (stopped) {
                    closeZookeeper();
                    break;
                  }
                }
              }
              LOG.info("Successfully reconnected to cluster switch tracker on zk '" + quorum + "'");
              break;
            } catch (Throwable t) {
              LOG.warn("Failed reconnecting to cluster switch tracker on zk '" + quorum + "'"
                  + ", will retry again...", t);
              Threads.sleep(30 * 1000);
            }
          }
        } finally {
          zkConnectionLock.unlock();
        }
      }
    };
    t.setDaemon(true);
    t.setName("ClusterSwitchTracker-ZK-Reconnection-" + System.currentTimeMillis());
    t.start();
  }

  @VisibleForTesting public RecoverableZooKeeper getZooKeeper() { return zooKeeper; }

  @Override public String toString() { return identifier + ", trackNode=" + redirectNode + " "; }
}
