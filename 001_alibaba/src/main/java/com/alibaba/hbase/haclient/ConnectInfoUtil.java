package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.KeeperException;

/**
 * Reads the connect info of an HA cluster from the connect node under the base node on the HA
 * ZooKeeper, or from the local copy written by flushConnectInfo. Both hold the same Hadoop XML
 * configuration: hbase.haclient.connect.active and hbase.haclient.connect.standby (connect keys,
 * see ClusterSwitchUtil.isValidConnectKey), and optionally hbase.haclient.zk.active and
 * hbase.haclient.zk.standby (each cluster's ZooKeeper, by default its connect key),
 * hbase.haclient.watch.master (by default the active ZooKeeper) and hbase.haclient.watch.slaves
 * (comma-separated, by default the standby ZooKeeper).
 */
public class ConnectInfoUtil {
  private static final Log LOG = LogFactory.getLog(ConnectInfoUtil.class);

  public final static String CONNECTINFO_DIR = "hbase.haclient.connectinfo.dir";
  public final static String CONNECTINFO_DIR_DEFAULT = "/alihbase/connectinfo/";
  public final static String CONNECTINFO_FILE = "hbase.haclient.connectinfo.filename";
  public final static String CONNECTINFO_FILE_DEFAULT = "connectinfo.xml";

  public final static String CONNECT_ACTIVE = "hbase.haclient.connect.active";
  public final static String CONNECT_STANDBY = "hbase.haclient.connect.standby";
  public final static String ZK_ACTIVE = "hbase.haclient.zk.active";
  public final static String ZK_STANDBY = "hbase.haclient.zk.standby";
  public final static String WATCH_MASTER = "hbase.haclient.watch.master";
  public final static String WATCH_SLAVES = "hbase.haclient.watch.slaves";

  /**
   * A copy of conf whose ZooKeeper is the endpoint ("host:port").
   */
  public static Configuration getConfFromEndpoint(String endpoint, Configuration conf)
      throws IOException {
    if (!ClusterSwitchUtil.isValidEndpoint(endpoint)) {
      throw new IOException("Endpoint " + endpoint + " has invalid format, vaild format is hostname:port");
    }
    Configuration newConf = new Configuration(conf);
    newConf.set(HConstants.ZOOKEEPER_QUORUM, endpoint.split(":")[0]);
    newConf.set(HConstants.ZOOKEEPER_CLIENT_PORT, endpoint.split(":")[1]);
    return newConf;
  }

  /**
   * Throws when the connect node is missing or holds no valid active connect key. A separate
   * watcher is built for this call and closed in the finally block.
   */
  public static ConnectInfo getConnectInfoFromZK(String endpoint, Configuration clientConf)
      throws IOException, KeeperException {
    Configuration conf = getConfFromEndpoint(endpoint, new Configuration());
    ZKWatcher zk = new ZKWatcher(conf, "GetConnectInfo", null, false);
    try {
      String baseNode = ClusterSwitchUtil.getBaseNode(clientConf.get("haclient.base.node", "/haclient"),
          AliHBaseConstants.getHaClusterID(clientConf));
      String connectNode = ZNodePaths.joinZNode(baseNode, clientConf.get(
          ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE, ClusterSwitchUtil.ZOOKEEPER_CONNECT_NODE_DEFAULT));
      if (ZKUtil.checkExists(zk, connectNode) == -1) {
        throw new IOException("connect node " + connectNode + " is not exist");
      }
      byte[] data = ZKUtil.getDataNoWatch(zk, connectNode, null);
      if (data == null || data.length == 0) {
        throw new IOException("connect node " + connectNode + " is empty");
      }
      Configuration connectConf = new Configuration(false);
      connectConf.addResource(new ByteArrayInputStream(data), connectNode);
      ConnectInfo connectInfo = toConnectInfo(connectConf);
      if (connectInfo == null) {
        throw new IOException("connect node " + connectNode + " has no valid active connect key");
      }
      return connectInfo;
    } finally {
      zk.close();
    }
  }

  /**
   * Returns null when the file is missing, unreadable or holds no valid active connect key.
   */
  public static ConnectInfo getConnectInfoFromXML(Configuration clientConf) {
    String fileName = getConnectInfoFileName(clientConf);
    try {
      if (!new File(fileName).exists()) {
        LOG.warn("Connect info file " + fileName + " is not exist");
        return null;
      }
      Configuration connectConf = new Configuration(false);
      connectConf.addResource(new Path(fileName));
      return toConnectInfo(connectConf);
    } catch (Exception e) {
      LOG.error("Get connect info from xml failed, " + e);
      return null;
    }
  }

  /**
   * Writes the connect info to the local file, replacing it; a null info writes nothing. Write
   * errors are logged, not thrown.
   */
  public static void flushConnectInfo(ConnectInfo connectInfo, Configuration clientConf) {
    if (connectInfo == null) {
      return;
    }
    Configuration conf = new Configuration(false);
    setIfNotNull(conf, CONNECT_ACTIVE, connectInfo.getConnectConf().getActive());
    setIfNotNull(conf, CONNECT_STANDBY, connectInfo.getConnectConf().getStandby());
    setIfNotNull(conf, ZK_ACTIVE, connectInfo.getZkConf().getActive());
    setIfNotNull(conf, ZK_STANDBY, connectInfo.getZkConf().getStandby());
    setIfNotNull(conf, WATCH_MASTER, connectInfo.getMasterWatchZK());
    conf.set(WATCH_SLAVES, StringUtils.join(connectInfo.getSlaveWatchZKList(), ","));

    String fileName = getConnectInfoFileName(clientConf);
    File file = new File(fileName);
    if (file.getParentFile() != null && !file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      conf.writeXml(out);
      out.flush();
    } catch (Exception e) {
      LOG.warn("flush connect info failed : " + e);
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ioe) {
        LOG.debug("flush connect info FileOutputStream close failed");
      }
    }
  }

  /**
   * The ZooKeeper of the cluster that the connect key names; the key itself when it names neither
   * cluster of the info.
   */
  public static String getZkFromConnectInfo(ConnectInfo connectInfo, String connectKey) {
    if (connectKey == null) {
      return null;
    }
    if (connectKey.equals(connectInfo.getConnectConf().getActive())) {
      return connectInfo.getZkConf().getActive();
    }
    if (connectKey.equals(connectInfo.getConnectConf().getStandby())) {
      return connectInfo.getZkConf().getStandby();
    }
    return connectKey;
  }

  /**
   * True when the key is the active or the standby connect key.
   */
  public static boolean isVaildTargetConnectKey(ConnectInfo connectInfo, String connectKey) {
    if (connectKey == null) {
      return false;
    }
    return connectKey.equals(connectInfo.getConnectConf().getActive())
        || connectKey.equals(connectInfo.getConnectConf().getStandby());
  }

  private static ConnectInfo toConnectInfo(Configuration connectConf) {
    String active = StringUtils.trimToNull(connectConf.get(CONNECT_ACTIVE));
    if (!ClusterSwitchUtil.isValidConnectKey(active)) {
      LOG.warn("Invalid active connect key " + active);
      return null;
    }
    String standby = StringUtils.trimToNull(connectConf.get(CONNECT_STANDBY));
    String activeZk = StringUtils.trimToNull(connectConf.get(ZK_ACTIVE, active));
    String standbyZk = StringUtils.trimToNull(connectConf.get(ZK_STANDBY, standby));
    String masterWatchZk = StringUtils.trimToNull(connectConf.get(WATCH_MASTER, activeZk));
    List<String> slaveWatchZks = new ArrayList<String>();
    String slaves = connectConf.get(WATCH_SLAVES, standbyZk);
    if (slaves != null) {
      for (String slave : Arrays.asList(StringUtils.split(slaves, ","))) {
        if (StringUtils.isNotBlank(slave)) {
          slaveWatchZks.add(slave.trim());
        }
      }
    }
    return new ConnectInfo(new ConnectInfo.ConnectConf(active, standby),
        new ConnectInfo.ConnectConf(activeZk, standbyZk), masterWatchZk, slaveWatchZks);
  }

  private static void setIfNotNull(Configuration conf, String key, String value) {
    if (value != null) {
      conf.set(key, value);
    }
  }

  private static String getConnectInfoFileName(Configuration clientConf) {
    return System.getProperty("user.home")
        + clientConf.get(CONNECTINFO_DIR, CONNECTINFO_DIR_DEFAULT)
        + clientConf.get(CONNECTINFO_FILE, CONNECTINFO_FILE_DEFAULT);
  }
}
