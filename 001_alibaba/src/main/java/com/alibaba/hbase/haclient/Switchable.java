package com.alibaba.hbase.haclient;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * Something that follows the redirect node of the HA cluster: ClusterSwitchTracker hands it each
 * new value of the node, or null when the node is absent.
 */
public interface Switchable {

  void onNodeChange(byte[] bytes);

  void close() throws IOException;

  /**
   * The conf the caller gave, from which every per-cluster conf is built.
   */
  Configuration getOriginalConf();
}
