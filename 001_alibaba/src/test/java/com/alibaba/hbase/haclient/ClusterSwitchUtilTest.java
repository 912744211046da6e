/*
 * Checks the string parsing in ClusterSwitchUtil: which connect keys (quorum, port and an optional
 * parent znode) and endpoints (host and port) are accepted, how a connect key becomes a new
 * Configuration that keeps the caller's other settings, and how stored switch commands are read
 * back from bytes.
 */
package com.alibaba.hbase.haclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class ClusterSwitchUtilTest {

  @Test
  public void connectKeysAndEndpoints() {
    // The quorum may list several hosts, and the parent part may be left out; the rejected cases
    // below show the parent must start with a slash, the port must be numeric, the quorum can't be
    // empty and a fourth part is not allowed.
    assertTrue(ClusterSwitchUtil.isValidConnectKey("zk1,zk2:2181:/hbase"));
    assertTrue(ClusterSwitchUtil.isValidConnectKey("zk1:2181"));
    for (String bad : new String[] { null, " ", "zk1", "zk1:port", "zk1:2181:hbase",
        "zk1:2181:/hbase:x", ":2181" }) {
      assertFalse(bad, ClusterSwitchUtil.isValidConnectKey(bad));
    }
    // An endpoint is exactly host and numeric port, so a parent znode part makes it invalid.
    assertTrue(ClusterSwitchUtil.isValidEndpoint("zk1:2181"));
    for (String bad : new String[] { null, "zk1", "zk1:2181:/hbase", ":2181", "zk1:x" }) {
      assertFalse(bad, ClusterSwitchUtil.isValidEndpoint(bad));
    }
  }

  @Test
  public void confOfConnectKeyKeepsOtherSettings() throws IOException {
    Configuration conf = new Configuration(false);
    conf.set("haclient.cluster.id", "ha1");
    // Each of the key's three parts is copied onto its own ZooKeeper setting of the returned
    // configuration.
    Configuration c = ClusterSwitchUtil.createConfWithConnectKey("zk1,zk2:2182:/hbase2", conf);
    assertEquals("zk1,zk2", c.get("hbase.zookeeper.quorum"));
    assertEquals("2182", c.get("hbase.zookeeper.property.clientPort"));
    assertEquals("/hbase2", c.get("zookeeper.znode.parent"));
    assertEquals("ha1", c.get("haclient.cluster.id"));
    // The passed configuration is left unchanged, so the result is a separate object.
    assertNull(conf.get("hbase.zookeeper.quorum"));
    try {
      ClusterSwitchUtil.createConfWithConnectKey("zk1", conf);
      // Reaching this line means no IOException was thrown for a key without a port.
      assertTrue("invalid key accepted", false);
    } catch (IOException expected) {
    }
  }

  @Test
  public void switchCommands() {
    // The text before the '#' is the cluster key and the text after it is read as a long
    // timestamp.
    SwitchCommand command = ClusterSwitchUtil.toSwitchCommand(Bytes.toBytes("zk2:2181:/hbase#100"));
    assertEquals("zk2:2181:/hbase", command.getClusterKey());
    assertEquals(100L, command.getTs());
    assertFalse(command.isSwitchBackToMaster());

    // The word master in place of a cluster key marks a switch back.
    command = ClusterSwitchUtil.toSwitchCommand(Bytes.toBytes("master#200"));
    assertTrue(command.isSwitchBackToMaster());
    assertEquals(200L, command.getTs());

    // A null value, a missing timestamp and a non-numeric timestamp each give the shared NOCOMMAND
    // instance, which is checked by identity.
    assertSame(SwitchCommand.NOCOMMAND, ClusterSwitchUtil.toSwitchCommand(null));
    assertSame(SwitchCommand.NOCOMMAND, ClusterSwitchUtil.toSwitchCommand(Bytes.toBytes("zk2:2181")));
    assertSame(SwitchCommand.NOCOMMAND, ClusterSwitchUtil.toSwitchCommand(Bytes.toBytes("zk2:2181#x")));
  }
}
