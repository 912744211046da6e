package com.alibaba.hbase.haclient;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;

/**
 * Names of the HA nodes under the base node, and the parsing of connect keys, endpoints and
 * switch commands.
 */
public class ClusterSwitchUtil {
  private static final Log LOG = LogFactory.getLog(ClusterSwitchUtil.class);

  // Children of the base node (haclient.base.node joined with the HA cluster id)
  public static final String ZOOKEEPER_REDIRECT_NODE = "haclient.zookeeper.redirect.node";
  public static final String ZOOKEEPER_REDIRECT_NODE_DEFAULT = "redirect";
  public static final String ZOOKEEPER_LINK_NODE = "haclient.zookeeper.link.node";
  public static final String ZOOKEEPER_LINK_NODE_DEFAULT = "link";
  public static final String ZOOKEEPER_CREATE_NODE = "haclient.zookeeper.create.node";
  public static final String ZOOKEEPER_CREATE_NODE_DEFAULT = "create";
  public static final String ZOOKEEPER_MODIFY_NODE = "haclient.zookeeper.modify.node";
  public static final String ZOOKEEPER_MODIFY_NODE_DEFAULT = "modify";
  public static final String ZOOKEEPER_DUAL_TABLE_NODE = "haclient.zookeeper.dualtable.node";
  public static final String ZOOKEEPER_DUAL_TABLE_NODE_DEFAULT = "dualtable";
  public static final String ZOOKEEPER_DUAL_TRACE_NODE = "haclient.zookeeper.dualtrace.node";
  public static final String ZOOKEEPER_DUAL_TRACE_NODE_DEFAULT = "dualtrace";
  public static final String ZOOKEEPER_CONNECT_NODE = "haclient.zookeeper.connect.node";
  public static final String ZOOKEEPER_CONNECT_NODE_DEFAULT = "connectinfo";

  /**
   * Cluster key of a redirect command that sends clients back to the active (master) cluster.
   */
  public static final String SWITCH_BACK_TO_MASTER = "master";
  public static final String COMMAND_SEP = "#";

  /**
   * For example "/haclient" and "ha-1" give "/haclient/ha-1".
   */
  public static String getBaseNode(String baseNode, String haClusterId) {
    return ZNodePaths.joinZNode(baseNode, haClusterId);
  }

  /**
   * A connect key names a cluster by its ZooKeeper: "quorum:port" or "quorum:port:/znodeParent",
   * where quorum is one host or a comma-separated list of hosts, e.g. "zk1,zk2:2181:/hbase".
   */
  public static boolean isValidConnectKey(String connectKey) {
    if (StringUtils.isBlank(connectKey)) {
      return false;
    }
    String[] parts = connectKey.trim().split(":");
    if (parts.length != 2 && parts.length != 3) {
      return false;
    }
    if (StringUtils.isBlank(parts[0]) || !StringUtils.isNumeric(parts[1])) {
      return false;
    }
    return parts.length == 2 || parts[2].startsWith("/");
  }

  /**
   * An endpoint is the HA ZooKeeper as "host:port"; the host may be a comma-separated list.
   */
  public static boolean isValidEndpoint(String endpoint) {
    if (StringUtils.isBlank(endpoint)) {
      return false;
    }
    String[] parts = endpoint.trim().split(":");
    return parts.length == 2 && StringUtils.isNotBlank(parts[0])
        && StringUtils.isNumeric(parts[1]);
  }

  /**
   * A copy of conf pointed at the cluster of the connect key: its quorum, client port and, when
   * the key has one, znode parent. Every other setting of conf carries over.
   */
  public static Configuration createConfWithConnectKey(String connectKey, Configuration conf)
      throws IOException {
    if (!isValidConnectKey(connectKey)) {
      throw new IOException("Connect key " + connectKey
          + " has invalid format, valid format is quorum:port[:/znodeParent]");
    }
    String[] parts = connectKey.trim().split(":");
    Configuration newConf = new Configuration(conf);
    newConf.set(HConstants.ZOOKEEPER_QUORUM, parts[0]);
    newConf.set(HConstants.ZOOKEEPER_CLIENT_PORT, parts[1]);
    if (parts.length == 3) {
      newConf.set(HConstants.ZOOKEEPER_ZNODE_PARENT, parts[2]);
    }
    return newConf;
  }

  /**
   * The redirect node holds "clusterKey#ts" in UTF-8, ts being the command's time in ms, e.g.
   * "zk2:2181:/hbase#1700000000000"; the key "master" ("master#ts") sends clients back to the
   * active cluster. A missing node or data that doesn't parse give NOCOMMAND.
   */
  public static SwitchCommand toSwitchCommand(byte[] data) {
    if (data == null || data.length == 0) {
      return SwitchCommand.NOCOMMAND;
    }
    String command = Bytes.toString(data).trim();
    int sep = command.lastIndexOf(COMMAND_SEP);
    if (sep <= 0) {
      LOG.warn("Wrong switch command " + command);
      return SwitchCommand.NOCOMMAND;
    }
    String clusterKey = command.substring(0, sep).trim();
    long ts;
    try {
      ts = Long.parseLong(command.substring(sep + 1).trim());
    } catch (NumberFormatException e) {
      LOG.warn("Wrong switch command " + command);
      return SwitchCommand.NOCOMMAND;
    }
    if (SWITCH_BACK_TO_MASTER.equalsIgnoreCase(clusterKey)) {
      return new SwitchCommand(null, ts, true);
    }
    return new SwitchCommand(clusterKey, ts, false);
  }
}
