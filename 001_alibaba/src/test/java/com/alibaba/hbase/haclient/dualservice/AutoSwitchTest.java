/*
 * Drives AutoSwitch through the cycle each client call follows: ask for a strategy, record it on a
 * DualContext, report the active or standby outcome, then pass the context to update. The
 * configuration uses small fail and success limits and a zero switch interval, so a few calls
 * cross each threshold. The tests cover connection, table and key levels, a disabled switch, and
 * whether close stops the threads that refresh the counters.
 */
package com.alibaba.hbase.haclient.dualservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class AutoSwitchTest {

  /**
   * The counters are cleared only every ten minutes, so no count is lost while a test runs, and
   * the zero interval lets a switch take effect on the next call.
   */
  private static Configuration conf(String level) {
    Configuration conf = new Configuration(false);
    conf.setBoolean("hbase.autoswitch.enable", true);
    conf.set("hbase.autoswitch.switch.level", level);
    conf.setInt("connection.autoswitch.active.fail.limit", 2);
    conf.setInt("connection.autoswitch.standby.success.limit", 1);
    conf.setInt("table.autoswitch.active.fail.limit", 1);
    conf.setLong("autoswitch.interval", 0);
    conf.setLong("hbase.autoswitch.counter.clear.interval", 600000);
    return conf;
  }

  /**
   * Asks for the strategy of one call on the table, then counts its outcome.
   */
  private static AutoSwitch.ExecuteStrategy call(AutoSwitch autoSwitch, String table,
      boolean activeAnswers) {
    return call(autoSwitch, new DualContext<String>(Bytes.toBytes(table), 10, 100), activeAnswers);
  }

  private static AutoSwitch.ExecuteStrategy call(AutoSwitch autoSwitch, DualContext<String> context,
      boolean activeAnswers) {
    // The strategy is stored on the context before any outcome is reported, so update knows which
    // side the call ran on.
    AutoSwitch.ExecuteStrategy strategy = autoSwitch.getExecuteStrategy(context);
    context.setExecuteStrategy(strategy);
    if (activeAnswers) {
      context.onActiveComplete("a");
    } else {
      // A failed call is modelled as an active error that the standby covers with a successful
      // answer.
      context.onActiveError(new IOException("active down"));
      context.onStandbyComplete("s");
    }
    // Only update changes the counts; getExecuteStrategy reads them.
    autoSwitch.update(context);
    return strategy;
  }

  @Test
  public void connectionSwitchesAfterFailuresAndBackAfterSuccesses() throws Exception {
    AutoSwitch autoSwitch = new AutoSwitch(conf("CONNECTION"));
    // The limit is 2 failures, so the fourth call is the first to run on the standby.
    for (int i = 0; i < 3; i++) {
      assertEquals(AutoSwitch.ExecuteStrategy.DEFAULT, call(autoSwitch, "t1", false));
    }
    // Connection level applies to every table, so t2, which never failed, runs on the standby as
    // well.
    assertEquals(AutoSwitch.ExecuteStrategy.SWITCH, call(autoSwitch, "t2", true));
    assertEquals(AutoSwitch.ExecuteStrategy.SWITCH, call(autoSwitch, "t2", true));
    // The sleep makes sure some time has passed since the switch before the next strategy is
    // chosen.
    Thread.sleep(5);
    // Two answers of the old active (limit 1) once the interval is over: back to it.
    assertEquals(AutoSwitch.ExecuteStrategy.DEFAULT, call(autoSwitch, "t1", true));
  }

  @Test
  public void tableLevelSwitchesOnlyTheFailingTable() {
    AutoSwitch autoSwitch = new AutoSwitch(conf("TABLE"));
    // With a table limit of 1, two failures of t1 exceed it, so the third call on t1 switches.
    call(autoSwitch, "t1", false);
    call(autoSwitch, "t1", false);
    assertEquals(AutoSwitch.ExecuteStrategy.SWITCH, call(autoSwitch, "t1", true));
    // t2 has no failures of its own and keeps the default strategy.
    assertEquals(AutoSwitch.ExecuteStrategy.DEFAULT, call(autoSwitch, "t2", true));
  }

  @Test
  public void keyLevelCountsFailuresInTheLastRegion() {
    Configuration conf = conf("KEY");
    conf.setInt("key.autoswitch.active.fail.limit", 1);
    AutoSwitch autoSwitch = new AutoSwitch(conf);
    // the table's only region, which has no end key
    HRegionLocation location = new HRegionLocation(
        RegionInfoBuilder.newBuilder(TableName.valueOf("t1")).build(), ServerName.valueOf("h,1,1"));
    // Limit 1 at key level: calls 0 and 1 fail on the active and run by default, and call 2 is the
    // first to switch.
    for (int i = 0; i < 3; i++) {
      // A new context is made for every call, since each context holds the outcome of one call
      // only.
      DualContext<String> context = new DualContext<String>(Bytes.toBytes("t1"), 10, 100,
          Bytes.toBytes("k"), location, DualExecutor.ActionType.GET);
      assertEquals(i < 2 ? AutoSwitch.ExecuteStrategy.DEFAULT : AutoSwitch.ExecuteStrategy.SWITCH,
          call(autoSwitch, context, false));
    }
  }

  @Test
  public void closeStopsTheCountersRefresh() throws Exception {
    for (String level : new String[] { "CONNECTION", "TABLE" }) {
      // Comparing the live threads before and after construction and reset finds the threads they
      // started.
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      AutoSwitch autoSwitch = new AutoSwitch(conf(level));
      // replacing the counters stops the refresh of the replaced ones
      autoSwitch.reset();
      List<Thread> started = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
      started.removeAll(before);
      // At least one new thread must exist, or the checks below would prove nothing.
      assertFalse(started.isEmpty());
      autoSwitch.close();
      for (Thread thread : started) {
        // The join is bounded so the test can't hang; a thread still alive after close means a
        // refresh kept running.
        thread.join(5000);
        assertFalse(level + " " + thread.getName(), thread.isAlive());
      }
    }
  }

  @Test
  public void disabledNeverSwitches() {
    Configuration conf = conf("CONNECTION");
    // With switching disabled, five failures, well over the limit of 2, still leave the default
    // strategy.
    conf.setBoolean("hbase.autoswitch.enable", false);
    AutoSwitch autoSwitch = new AutoSwitch(conf);
    for (int i = 0; i < 5; i++) {
      assertEquals(AutoSwitch.ExecuteStrategy.DEFAULT, call(autoSwitch, "t1", false));
    }
  }
}
