package com.alibaba.hbase.haclient;

/**
 * A command read from the redirect node: the cluster to connect to and the time the command was
 * given. Commands are ordered by that time only.
 */
public class SwitchCommand {

  /**
   * Stands for "no usable command": no cluster key and time 0, so any real command is newer.
   */
  public static final SwitchCommand NOCOMMAND = new SwitchCommand(null, 0L, false);

  private final String clusterKey;
  private final long ts;
  private final boolean switchBackToMaster;

  public SwitchCommand(String clusterKey, long ts, boolean switchBackToMaster) {
    this.clusterKey = clusterKey;
    this.ts = ts;
    this.switchBackToMaster = switchBackToMaster;
  }

  public String getClusterKey() {
    return clusterKey;
  }

  public long getTs() {
    return ts;
  }

  public boolean isSwitchBackToMaster() {
    return switchBackToMaster;
  }

  @Override
  public String toString() {
    if (this == NOCOMMAND) {
      return "SwitchCommand{NOCOMMAND}";
    }
    return "SwitchCommand{clusterKey=" + clusterKey + ", ts=" + ts
        + ", switchBackToMaster=" + switchBackToMaster + "}";
  }
}
