package com.alibaba.hbase.haclient;

import java.util.List;

/**
 * The two clusters of an HA cluster: the connect keys clients connect with, the ZooKeeper of each
 * cluster (where link nodes go), and the ZooKeepers whose redirect nodes clients watch.
 */
public class ConnectInfo {

  /**
   * An active/standby pair of values.
   */
  public static class ConnectConf {
    private final String active;
    private final String standby;

    public ConnectConf(String active, String standby) {
      this.active = active;
      this.standby = standby;
    }

    public String getActive() {
      return active;
    }

    public String getStandby() {
      return standby;
    }
  }

  private final ConnectConf connectConf;
  private final ConnectConf zkConf;
  private final String masterWatchZK;
  private final List<String> slaveWatchZKList;

  public ConnectInfo(ConnectConf connectConf, ConnectConf zkConf, String masterWatchZK,
      List<String> slaveWatchZKList) {
    this.connectConf = connectConf;
    this.zkConf = zkConf;
    this.masterWatchZK = masterWatchZK;
    this.slaveWatchZKList = slaveWatchZKList;
  }

  public ConnectConf getConnectConf() {
    return connectConf;
  }

  public ConnectConf getZkConf() {
    return zkConf;
  }

  public String getActiveConnectKey() {
    return connectConf.getActive();
  }

  public String getStandbyConnectKey() {
    return connectConf.getStandby();
  }

  public String getMasterWatchZK() {
    return masterWatchZK;
  }

  public List<String> getSlaveWatchZKList() {
    return slaveWatchZKList;
  }

  @Override
  public String toString() {
    return "ConnectInfo{active=" + connectConf.getActive() + ", standby=" + connectConf.getStandby()
        + ", activeZK=" + zkConf.getActive() + ", standbyZK=" + zkConf.getStandby()
        + ", masterWatchZK=" + masterWatchZK + ", slaveWatchZKList=" + slaveWatchZKList + "}";
  }
}
