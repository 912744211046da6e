/*
 * Provides an HBase connection that follows a switch command published in ZooKeeper and moves
 * between an active and a standby cluster. The constructor loads the cluster layout from the
 * endpoint's ZooKeeper, or from XML if that fails. It then starts one ClusterSwitchTracker per
 * watched quorum and blocks until the first tracker has read its redirect node. Trackers call back
 * into onNodeChange, which decides whether to switch and where to. Each switch passes the new
 * active and standby confs to the parent, records the command and key, and starts a background
 * thread that creates an ephemeral link node on the target quorum. Dual-service settings are
 * stored per table in both the live configuration and the original one.
 */
package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.dualservice.AutoSwitch;
import com.alibaba.hbase.haclient.dualservice.DualConfigTracker;
import com.alibaba.hbase.haclient.dualservice.DualExecutor;
import com.alibaba.hbase.haclient.dualservice.DualTrace;
import com.alibaba.hbase.haclient.dualservice.DualUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.AliHBaseMultiClusterConnection;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.CreateMode;

public class AliHBaseMultiClusterConnectionImpl
    extends AliHBaseMultiClusterConnection implements Switchable {
  private static final Log LOG = LogFactory.getLog(AliHBaseMultiClusterConnectionImpl.class);
  private ClusterSwitchTracker masterClusterSwitchTracker;
  private List<ClusterSwitchTracker> slaveClusterSwitchTrackers = new ArrayList<ClusterSwitchTracker>();
  /**
   * Last applied command. Its timestamp gates later commands. Null means no switch has completed
   * yet, and several failure paths then fall back to the active cluster.
   */
  private volatile SwitchCommand currentSwitchCommand = null;
  /**
   * Snapshot of the caller's conf taken in the constructor; every switch builds its target confs
   * from it.
   */
  private final Configuration originalConf;
  private final String masterClusterKey;
  /**
   * Connect key of the cluster currently in use; null until the first switch completes.
   */
  private volatile String currentClusterKey = null;
  private volatile ConnectInfo connectInfo = null;
  /**
   * Watcher that holds the ephemeral link node on the current target; it is replaced on each
   * switch and guarded by linkZookeeperLock inside the link threads.
   */
  private ZKWatcher linkZooKeeper = null;
  private Lock linkZookeeperLock = new ReentrantLock();
  /**
   * Newest link thread; older threads compare themselves with it and stop retrying once they have
   * been replaced.
   */
  private volatile Thread linkThread = null;
  private DualConfigTracker dualConfigTracker;

  public AliHBaseMultiClusterConnectionImpl(Configuration conf, ExecutorService pool, User user)
      throws IOException {
    super(conf, pool, user);
    this.originalConf = new Configuration(conf);

    // The endpoint falls back to the ZooKeeper quorum; if both are blank, construction fails
    // before any tracker is started.
    String endpoint = originalConf.get("hbase.client.endpoint");
    if (StringUtils.isBlank(endpoint)){
      endpoint = originalConf.get("hbase.zookeeper.quorum");
      if (StringUtils.isBlank(endpoint)){
        throw new IOException("hbase ha address can not be blank");
      }
    }

    if (StringUtils.isBlank(AliHBaseConstants.getHaClusterID(originalConf))) {
      throw new IOException("haclient cluster id can not be blank");
    }

    // Connect info read from the endpoint is also passed to flushConnectInfo. Any failure in
    // either call falls back to the XML copy, which may itself yield null.
    try {
      connectInfo = ConnectInfoUtil.getConnectInfoFromZK(endpoint, conf);
      ConnectInfoUtil.flushConnectInfo(connectInfo, conf);
    } catch (Exception e) {
      LOG.warn("Get connect info from endpoint failed, " + e);
      connectInfo = ConnectInfoUtil.getConnectInfoFromXML(conf);
    }

    if (null == connectInfo) {
      throw new IOException("Get connect info failed.");
    }
    this.masterClusterKey = connectInfo.getMasterWatchZK();

    // A single latch with count 1 is shared by all trackers. Each tracker counts it down after its
    // first read of the redirect node, so the await returns as soon as the quickest tracker has
    // delivered its initial command, or null when the node is absent.
    CountDownLatch countDownLatch = new CountDownLatch(1);
    try {
      Configuration masterConf = ClusterSwitchUtil.createConfWithConnectKey(masterClusterKey, conf);
      masterClusterSwitchTracker = new ClusterSwitchTracker(masterConf, this, countDownLatch);
      List<String> slaveClusterKeys = connectInfo.getSlaveWatchZKList();
      if (!slaveClusterKeys.isEmpty()) {
        Thread.sleep(10);
        for (String slaveKey : slaveClusterKeys) {
          Configuration slaveConf = ClusterSwitchUtil.createConfWithConnectKey(slaveKey, conf);
          ClusterSwitchTracker slaveTracker = new ClusterSwitchTracker(slaveConf, this, countDownLatch);
          slaveClusterSwitchTrackers.add(slaveTracker);
        }
      }
      countDownLatch.await();

      // dualServiceEnable, autoSwitch and dualExecutor are inherited. The executor uses the live
      // conf, while AutoSwitch gets the original copy.
      if (dualServiceEnable){
        autoSwitch = new AutoSwitch(originalConf);
        dualExecutor = new DualExecutor(this.conf, autoSwitch);
        dualConfigTracker = new DualConfigTracker(ConnectInfoUtil.getConfFromEndpoint(endpoint, originalConf), this);
        if (conf.getBoolean("hbase.dualservice.trace.enable", true)) {
          DualTrace.init(endpoint, conf);
        }
      }
    } catch (InterruptedException ie) {
      LOG.error("Interrupted during init", ie);
      closeAfterFailedInit();
      Thread.currentThread().interrupt();
      throw new IOException(ie);
    } catch (IOException | RuntimeException e) {
      closeAfterFailedInit();
      throw e;
    }
  }

  /**
   * close() null-checks each resource, so it can run on a partially built instance.
   */
  private void closeAfterFailedInit() {
    try {
      close();
    } catch (IOException e) {
      LOG.warn("Close after failed init failed : " + e);
    }
  }

  /**
   * The timestamp must be strictly newer. A command with ts 100 arriving after one with ts 100 is
   * ignored, so redelivering the same node data does not switch twice.
   */
  private boolean isNeedToSwitch(SwitchCommand command) {
    if (currentSwitchCommand == null) { return true; }
    return command.getTs() > currentSwitchCommand.getTs();
  }

  /**
   * The parent switch runs first. The command and key are recorded only if it returns normally, so
   * a thrown IOException leaves the previous state for onNodeChange's fallback.
   */
  private void onChangeCluster(Configuration activeConf, Configuration standbyConf,
                               SwitchCommand command, String targetkey) throws IOException {
    onChangeCluster(activeConf, standbyConf);
    this.currentSwitchCommand = command;
    this.currentClusterKey = targetkey;
    LOG.info("Switch successfully to " + command);

    String targetZk = ConnectInfoUtil.getZkFromConnectInfo(connectInfo, targetkey);
    LOG.info("Create link node to " + targetZk);
    try {
      // Link creation runs asynchronously, with up to hbase.link.retry.count attempts (default
      // 10).
      startThreadForCreateLinkNode(targetZk, conf.getInt("hbase.link.retry.count", 10));
    } catch (Exception e) {
      LOG.warn("Create link node failed : " + e);
    }
    LOG.info("Create link node to " + targetZk + " success");
  }

  /**
   * Records NOCOMMAND as the applied command; in dual mode the standby cluster is paired with the
   * active one as the secondary.
   */
  private void switchToActiveWithNoCommand() throws IOException {
    String activeKey = connectInfo.getActiveConnectKey();
    SwitchCommand command = SwitchCommand.NOCOMMAND;
    Configuration activeConf = ClusterSwitchUtil.createConfWithConnectKey(activeKey, originalConf);
    Configuration standbyConf = null;

    if (dualServiceEnable){
      standbyConf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getStandbyConnectKey(), originalConf);
    }

    onChangeCluster(activeConf, standbyConf, command, activeKey);
  }

  /**
   * Every tracker calls this, so it is synchronized to apply commands one at a time. Checks run in
   * this order: stale timestamp, switch back to master, malformed key, key outside the
   * active/standby pair, same key as current, then the switch itself. Every throwable is caught
   * and logged, so the tracker's watcher thread keeps running.
   */
  @Override public synchronized void onNodeChange(byte[] bytes) {
    try {
      SwitchCommand command = ClusterSwitchUtil.toSwitchCommand(bytes);
      LOG.info("Received " + command + ", current=" + currentSwitchCommand);
      if (!isNeedToSwitch(command)) {
        LOG.info("Ignore switch command since current command is newer");
        return;
      }

      // Skipped when already on the active cluster; in that case it returns without touching
      // currentSwitchCommand.
      if (command.isSwitchBackToMaster()) {
        String activeKey = connectInfo.getActiveConnectKey();
        if ((currentClusterKey != null) && (currentClusterKey.equals(activeKey))) {
          LOG.info("Current is connect to active, skip switch");
          return;
        }
        LOG.info("From current " + currentClusterKey + ", Switch back to master cluster: "
            + activeKey);
        switchToActiveWithNoCommand();
        return;
      }

      // A malformed key matters only before the first switch; the connection then goes to the
      // active cluster instead of staying unconnected.
      if (!ClusterSwitchUtil.isValidConnectKey(command.getClusterKey())) {
        if (currentSwitchCommand != null) {
          LOG.info("Ignore switch command since invalid cluster key");
          return;
        }
        String activeKey = connectInfo.getActiveConnectKey();
        LOG.info("Invalid cluster key; From current " + currentClusterKey
            + ", switch back to master cluster: " + activeKey);
        switchToActiveWithNoCommand();
        return;
      }

      try {
        String connectKey = command.getClusterKey();
        // The target must be the active or standby key from connect info; otherwise the same
        // first-switch fallback applies.
        if (!ConnectInfoUtil.isVaildTargetConnectKey(connectInfo, connectKey)) {
          LOG.warn("Invalid target cluster key " + connectKey + ", is not active "
              + connectInfo.getConnectConf().getActive() + " or standby "
              + connectInfo.getConnectConf().getStandby());
          if (currentSwitchCommand == null) {
            LOG.info("Current SwitchCommand is null, switch to active");
            switchToActiveWithNoCommand();
          }
          return;
        }
        if (connectKey.equals(currentClusterKey)) {
          LOG.info("Target connect key " + command.getClusterKey()
                  + " is same with current cluster key " + currentClusterKey + ", skip switch");
          return;
        }

        String lastConnectKey = currentClusterKey;
        Configuration activeConf =
            ClusterSwitchUtil.createConfWithConnectKey(connectKey, originalConf);
        Configuration standbyConf = null;

        // In dual mode the standby conf is always the other member of the pair: targeting active
        // pairs it with standby, and targeting standby pairs it with active.
        if (dualServiceEnable){
          if (connectKey.equals(connectInfo.getActiveConnectKey())){
            standbyConf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getStandbyConnectKey(), originalConf);
          }else {
            standbyConf = ClusterSwitchUtil.createConfWithConnectKey(connectInfo.getActiveConnectKey(), originalConf);
          }
        }

        onChangeCluster(activeConf, standbyConf, command, connectKey);
        LOG.info("From current " + lastConnectKey + ",Switch to cluster: "
                + command.getClusterKey());
      } catch (IOException ioE) {
        if (currentSwitchCommand == null) {
          String activeKey = connectInfo.getActiveConnectKey();
          LOG.error("Failed to switch to " + command + ", switch back to master cluster "
              + activeKey + " since no cluster is connected ever.", ioE);
          switchToActiveWithNoCommand();
        } else {
          throw ioE;
        }
      }
    } catch (Throwable t) {
      LOG.error("Error happened when switching cluster, switch not finished", t);
    }
  }

  /**
   * The previous link watcher is closed first, so only the newest target keeps an ephemeral link
   * node. If a create thread already holds the lock, the new thread waits for it; an older thread
   * stops retrying once a newer one has started.
   */
  private void startThreadForCreateLinkNode(final String zk, final int retryCount) {
    if (linkZooKeeper != null){
      try {
        linkZooKeeper.close();
        linkZooKeeper = null;
      } catch (Exception e){
        LOG.warn("old link zookeeper close failed : " + e);
      }
    }

    Thread t = new Thread() {
      public void run() {
        linkZookeeperLock.lock();

        try {
          // A thread that waited on the lock may find a watcher created meanwhile by an older
          // thread; the newest thread closes it so its own node replaces it.
          if (this == linkThread && linkZooKeeper != null) {
            try {
              linkZooKeeper.close();
            } catch (Exception e) {
              LOG.warn("old link zookeeper close failed : " + e);
            }
            linkZooKeeper = null;
          }
          int count = 0;
          // Ends after retryCount attempts, on success, or as soon as a newer thread is assigned
          // to linkThread. Each failed attempt sleeps 30 s while holding the lock.
          while (count < retryCount && this == linkThread) {
            count ++;
            try {
              if (linkZooKeeper == null) {
                Configuration linkConf = ClusterSwitchUtil.createConfWithConnectKey(zk, conf);
                linkZooKeeper = new ZKWatcher(linkConf, "Link", null, false);

                // The base and link parents are persistent and created only if missing. The
                // per-client child is ephemeral and has a random 5-character name, so it
                // disappears when this watcher's session ends.
                String baseNode = ClusterSwitchUtil.getBaseNode(linkConf.get("haclient.base.node", "/haclient"), AliHBaseConstants.getHaClusterID(linkConf));
                String linkNodeName = linkConf.get(ClusterSwitchUtil.ZOOKEEPER_LINK_NODE, ClusterSwitchUtil.ZOOKEEPER_LINK_NODE_DEFAULT);
                String linkNode = ZNodePaths.joinZNode(baseNode, linkNodeName);
                ZKUtil.createNodeIfNotExistsNoWatch(linkZooKeeper, baseNode, null,
                  CreateMode.PERSISTENT);
                ZKUtil.createNodeIfNotExistsNoWatch(linkZooKeeper, linkNode, null,
                  CreateMode.PERSISTENT);
                String node = ZNodePaths.joinZNode(linkNode, StrUtil.generateRandomString(5));
                boolean result = ZKUtil.createEphemeralNodeAndWatch(linkZooKeeper, node, null);
                if (!result) {
                  String message = "create link node failed with " + count;
                  LOG.warn(message);
                  throw new Exception(message);
                }
              }

              LOG.info("Successfully set link node on zk '" + linkZooKeeper.getQuorum() + "'");
              break;
            } catch (Throwable t) {
              LOG.warn("Failed set link node on zk '" + zk + "'" + ", will retry again...", t);
              Threads.sleep(30 * 1000);
            }
          }
        } finally {
          linkZookeeperLock.unlock();
        }
      }

    };
    t.setDaemon(true);
    t.setName("LinkNode-" + System.currentTimeMillis());
    // linkThread is assigned before start, so the new thread sees itself as the newest.
    linkThread = t;
    t.start();
  }

  /**
   * On a daemon thread, fetches the dual-table list from the endpoint's ZooKeeper and passes it to
   * flushDualTables. On any failure it reads the XML copy instead, then applies the result through
   * updateDualConfig.
   */
  private void startThreadForUpdateDualConfig(final String endpoint, final Configuration clientConf){
    Thread t = new Thread() {
      public void run() {
        List<String> dualTables = null;
        try {
          dualTables = DualUtil.getDualTablesFromZK(endpoint, clientConf);
          DualUtil.flushDualTables(dualTables, clientConf);
        }catch (Exception e){
          LOG.warn("Get dual tables from endpoint failed, " + e);
          dualTables = DualUtil.getDualTablesFromXML(conf);
        }
        updateDualConfig(dualTables);
      }
    };
    t.setDaemon(true);
    t.setName("UpdateDualTable-" + System.currentTimeMillis());
    t.start();
  }

  /**
   * A plain table name enables dual service for that table. name#n sets that table's glitch
   * timeout, glitchtimeout#n sets the connection-wide timeout, and autoswitch#1 or autoswitch#0
   * toggles AutoSwitch. Entries that do not split into exactly two parts, or whose n is not an
   * integer, are logged and skipped: t1#50 sets timeout 50 for t1, while t1#x and a#b#c are
   * skipped. Null or empty input does nothing.
   */
  public void updateDualConfig(List<String> dualTables) {
    if ((null == dualTables) || dualTables.isEmpty()){ return;}

    for (String dualTable : dualTables) {
      if (!dualTable.contains("#")) {
        enableTableDualService(dualTable);
        continue;
      }

      int glitchtimeout = 30;
      String[] confs = dualTable.split("#");
      if (confs.length != 2) {
        LOG.warn("Wrong dual table conf " + dualTable);
        continue;
      }

      try {
        glitchtimeout = Integer.valueOf(confs[1]);
      } catch (Exception e) {
        LOG.warn("Wrong dual table conf " + dualTable);
        continue;
      }

      // The prefix checks run after parsing, so glitchtimeout#n and autoswitch#n never become
      // per-table settings; autoswitch values other than 0 and 1 change nothing.
      if (dualTable.startsWith("glitchtimeout#")) {
        this.conf.setInt("hbase.dualservice.glitchtimeout", glitchtimeout);
      } else if (dualTable.startsWith("autoswitch#")){
        if (this.autoSwitch != null){
          if (glitchtimeout == 1){
            autoSwitch.setAutoSwitchEnable(true);
          } else if (glitchtimeout == 0){
            autoSwitch.setAutoSwitchEnable(false);
          }
        }
      } else{
        setTableGlitchTimeout(confs[0], glitchtimeout);
      }
    }
    LOG.info("Successfully update dual table conf for " + StringUtils.join(dualTables, ","));
  }

  /**
   * Written to both confs: conf for the current connection, and originalConf, the base passed to
   * createConfWithConnectKey on later switches.
   */
  private void enableTableDualService(String dualTable){
    if (this.conf != null){
      this.conf.setBoolean(DualExecutor.createTableConfKey(dualTable, "hbase.dualservice.enable"), true);
    }
    if (this.originalConf != null){
      this.originalConf.setBoolean(DualExecutor.createTableConfKey(dualTable, "hbase.dualservice.enable"), true);
    }
  }

  /**
   * Same dual write as enableTableDualService, keyed per table through
   * DualExecutor.createTableConfKey.
   */
  private void setTableGlitchTimeout(String dualTable, int glitchTimeout){
    if (this.conf != null){
      this.conf.setInt(DualExecutor.createTableConfKey(dualTable, "hbase.dualservice.glitchtimeout"), glitchTimeout);
    }
    if (this.originalConf != null){
      this.originalConf.setInt(DualExecutor.createTableConfKey(dualTable, "hbase.dualservice.glitchtimeout"), glitchTimeout);
    }
  }

  /**
   * The parent is closed first, then the trackers, the dual config tracker and the link watcher.
   * closed is set only at the end, so a second call after completion returns at once.
   */
  @Override public void close() throws IOException {
    if (this.closed) { return; }
    super.close();
    if (masterClusterSwitchTracker != null) {
      masterClusterSwitchTracker.stop();
    }
    if (slaveClusterSwitchTrackers != null) {
      for (ClusterSwitchTracker slaveClusterSwitchTracker : slaveClusterSwitchTrackers) {
        if (slaveClusterSwitchTracker != null) {
          slaveClusterSwitchTracker.stop();
        }
      }
    }

    if (dualConfigTracker != null) {
      dualConfigTracker.stop();
    }
    if (linkZooKeeper != null) {
      try {
        linkZooKeeper.close();
      } catch (Exception e) {
        LOG.warn("link zookeeper close failed : " + e);
      }
    }
    this.closed = true;
  }

  /**
   * Returns the constructor's snapshot, which updateDualConfig may have changed since with
   * per-table settings.
   */
  @Override public Configuration getOriginalConf() {
    return this.originalConf;
  }
}
