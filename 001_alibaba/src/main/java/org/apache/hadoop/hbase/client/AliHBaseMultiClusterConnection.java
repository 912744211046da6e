package org.apache.hadoop.hbase.client;

import com.alibaba.hbase.haclient.AdminUtil;
import com.alibaba.hbase.haclient.dualservice.AutoSwitch;
import com.alibaba.hbase.haclient.dualservice.DualExecutor;
import com.alibaba.hbase.haclient.dualservice.DualScannerResult;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.security.User;

/**
 * An HBase connection to whichever cluster of a two-cluster HA pair is active now. It holds an
 * HBase connection to the active cluster, and to the standby one while dual service is on;
 * onChangeCluster replaces both. Tables and admins handed out follow the switch: each call goes
 * to the connections of the moment. Calls on a table whose dual service is on (the conf key
 * "TABLE.hbase.dualservice.enable") go through the DualExecutor to both clusters.
 */
public abstract class AliHBaseMultiClusterConnection implements Connection {
  private static final Log LOG = LogFactory.getLog(AliHBaseMultiClusterConnection.class);

  /**
   * Glitch timeout in ms when neither the table nor the connection sets one.
   */
  private static final int DEFAULT_GLITCH_TIMEOUT = 30;

  /**
   * The conf of the active cluster; the caller's conf until the first switch.
   */
  protected volatile Configuration conf;
  protected volatile boolean closed = false;
  protected boolean dualServiceEnable;
  protected volatile AutoSwitch autoSwitch;
  protected volatile DualExecutor dualExecutor;

  private final ExecutorService pool;
  private final User user;
  private volatile boolean aborted = false;
  private volatile ClusterConnections clusters = null;

  /**
   * The connections in use; replaced as a whole on every switch.
   */
  private static class ClusterConnections {
    private final Connection active;
    private final Connection standby;

    ClusterConnections(Connection active, Connection standby) {
      this.active = active;
      this.standby = standby;
    }
  }

  public AliHBaseMultiClusterConnection(Configuration conf, ExecutorService pool, User user)
      throws IOException {
    this.conf = conf;
    this.pool = pool;
    this.user = user == null ? User.getCurrent() : user;
    this.dualServiceEnable = conf.getBoolean("hbase.dualservice.enable", false);
  }

  /**
   * The caller's conf, from which the conf of each cluster is built.
   */
  public abstract Configuration getOriginalConf();

  /**
   * Connects to the active cluster, and to the standby one when standbyConf is not null, then
   * puts the new connections in place and closes the old ones. Nothing changes when the active
   * connection can't be made; a standby that can't be reached leaves dual service off until the
   * next switch. Called from the trackers' threads, possibly before the subclass is built.
   */
  protected synchronized void onChangeCluster(Configuration activeConf, Configuration standbyConf)
      throws IOException {
    if (closed) {
      throw new IOException("Connection is closed");
    }
    Connection active = new ConnectionImplementation(activeConf, pool, user);
    Connection standby = null;
    if (standbyConf != null) {
      try {
        standby = new ConnectionImplementation(standbyConf, pool, user);
      } catch (IOException e) {
        LOG.warn("Connect to standby cluster failed, dual service is off until next switch", e);
      }
    }
    ClusterConnections old = this.clusters;
    this.clusters = new ClusterConnections(active, standby);
    this.conf = activeConf;
    // The counters were kept for the old pair of clusters.
    if (autoSwitch != null) {
      autoSwitch.reset();
    }
    closeConnections(old);
  }

  private ClusterConnections getClusters() throws IOException {
    ClusterConnections current = this.clusters;
    if (closed || current == null) {
      throw new IOException(closed ? "Connection is closed" : "No cluster is connected");
    }
    return current;
  }

  private static void closeConnections(ClusterConnections connections) {
    if (connections == null) {
      return;
    }
    closeQuietly(connections.active);
    closeQuietly(connections.standby);
  }

  private static void closeQuietly(java.io.Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (Exception e) {
      LOG.warn("Close failed : " + e);
    }
  }

  @Override
  public Configuration getConfiguration() {
    return this.conf;
  }

  @Override
  public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
    return getClusters().active.getBufferedMutator(tableName);
  }

  @Override
  public BufferedMutator getBufferedMutator(BufferedMutatorParams params) throws IOException {
    return getClusters().active.getBufferedMutator(params);
  }

  @Override
  public RegionLocator getRegionLocator(TableName tableName) throws IOException {
    return getClusters().active.getRegionLocator(tableName);
  }

  @Override
  public void clearRegionLocationCache() {
    ClusterConnections current = this.clusters;
    if (current == null) {
      return;
    }
    current.active.clearRegionLocationCache();
    if (current.standby != null) {
      current.standby.clearRegionLocationCache();
    }
  }

  @Override
  public String getClusterId() {
    ClusterConnections current = this.clusters;
    return current == null ? null : current.active.getClusterId();
  }

  /**
   * An admin whose every call goes to the cluster active at the time of the call. After a table
   * is created or modified through it, the create or modify record is written under the HA base
   * node (AdminUtil), so the DDL can be carried to the other cluster.
   */
  @Override
  public Admin getAdmin() throws IOException {
    getClusters();
    return (Admin) Proxy.newProxyInstance(Admin.class.getClassLoader(), new Class<?>[] { Admin.class },
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Admin admin = getClusters().active.getAdmin();
            Object result = invokeOn(admin, method, args);
            String name = method.getName();
            try {
              if (args != null && args.length > 0 && args[0] instanceof TableDescriptor) {
                TableDescriptor descriptor = (TableDescriptor) args[0];
                if (name.equals("createTable") || name.equals("createTableAsync")) {
                  // the split keys given, or those computed from start key, end key and region count
                  byte[][] splitKeys = args.length == 2 ? (byte[][]) args[1]
                      : args.length == 4
                          ? AliHBaseUEAdmin.splitKeys((byte[]) args[1], (byte[]) args[2], (Integer) args[3])
                          : null;
                  AdminUtil.setCreateInfoNode(getOriginalConf(), descriptor, splitKeys);
                } else if (name.equals("modifyTable") || name.equals("modifyTableAsync")) {
                  AdminUtil.setModifyInfoNode(getOriginalConf(), descriptor);
                }
              } else if (args != null && args.length == 2 && args[0] instanceof TableName
                  && name.matches("(modifyTable|(add|modify|delete)Column(Family)?)(Async)?")) {
                // the table's descriptor after the change, once an async change is done
                if (result instanceof Future) {
                  ((Future<?>) result).get();
                }
                AdminUtil.setModifyInfoNode(getOriginalConf(), admin.getDescriptor((TableName) args[0]));
              }
            } catch (Exception e) {
              LOG.warn("Set the " + name + " info of the other cluster failed : " + e);
            }
            return result;
          }
        });
  }

  @Override
  public TableBuilder getTableBuilder(final TableName tableName, final ExecutorService pool) {
    return new TableBuilder() {
      private Integer operationTimeout;
      private Integer rpcTimeout;
      private Integer readRpcTimeout;
      private Integer writeRpcTimeout;

      @Override
      public TableBuilder setOperationTimeout(int timeout) {
        this.operationTimeout = timeout;
        return this;
      }

      @Override
      public TableBuilder setRpcTimeout(int timeout) {
        this.rpcTimeout = timeout;
        return this;
      }

      @Override
      public TableBuilder setReadRpcTimeout(int timeout) {
        this.readRpcTimeout = timeout;
        return this;
      }

      @Override
      public TableBuilder setWriteRpcTimeout(int timeout) {
        this.writeRpcTimeout = timeout;
        return this;
      }

      @Override
      public Table build() {
        final Integer[] timeouts = { operationTimeout, rpcTimeout, readRpcTimeout, writeRpcTimeout };
        return (Table) Proxy.newProxyInstance(Table.class.getClassLoader(),
            new Class<?>[] { Table.class }, new MultiClusterTable(tableName, pool, timeouts));
      }
    };
  }

  @Override
  public synchronized void close() throws IOException {
    closed = true;
    if (dualExecutor != null) {
      dualExecutor.close();
    }
    if (autoSwitch != null) {
      autoSwitch.close();
    }
    ClusterConnections old = this.clusters;
    this.clusters = null;
    closeConnections(old);
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public void abort(String why, Throwable e) {
    LOG.error("Aborting connection: " + why, e);
    aborted = true;
    try {
      close();
    } catch (IOException ioe) {
      LOG.warn("Close on abort failed : " + ioe);
    }
  }

  @Override
  public boolean isAborted() {
    return aborted;
  }

  private static Object invokeOn(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * Behind each table handed out: on every call it takes the tables of the connections of the
   * moment (opened again after a switch), and sends get, put, delete, their batch forms and
   * getScanner(Scan) of a dual table to both clusters.
   */
  private class MultiClusterTable implements InvocationHandler {
    private final TableName tableName;
    private final ExecutorService pool;
    private final Integer[] timeouts;
    private ClusterConnections tablesOf = null;
    private Table activeTable = null;
    private Table standbyTable = null;

    MultiClusterTable(TableName tableName, ExecutorService pool, Integer[] timeouts) {
      this.tableName = tableName;
      this.pool = pool;
      this.timeouts = timeouts;
    }

    private Table build(Connection connection) {
      TableBuilder builder = connection.getTableBuilder(tableName, pool);
      if (timeouts[0] != null) builder.setOperationTimeout(timeouts[0]);
      if (timeouts[1] != null) builder.setRpcTimeout(timeouts[1]);
      if (timeouts[2] != null) builder.setReadRpcTimeout(timeouts[2]);
      if (timeouts[3] != null) builder.setWriteRpcTimeout(timeouts[3]);
      return builder.build();
    }

    private synchronized Table[] getTables() throws IOException {
      ClusterConnections current = getClusters();
      if (current != tablesOf) {
        closeTables();
        activeTable = build(current.active);
        standbyTable = current.standby == null ? null : build(current.standby);
        tablesOf = current;
      }
      return new Table[] { activeTable, standbyTable };
    }

    private synchronized void closeTables() {
      closeQuietly(activeTable);
      closeQuietly(standbyTable);
      activeTable = null;
      standbyTable = null;
      tablesOf = null;
    }

    private boolean isDualTable(Table active, Table standby) {
      return dualExecutor != null && active instanceof HTable && standby instanceof HTable
          && conf.getBoolean(DualExecutor.createTableConfKey(tableName.getNameAsString(),
              "hbase.dualservice.enable"), false);
    }

    private int getGlitchTimeout() {
      return conf.getInt(DualExecutor.createTableConfKey(tableName.getNameAsString(),
          "hbase.dualservice.glitchtimeout"),
          conf.getInt("hbase.dualservice.glitchtimeout", DEFAULT_GLITCH_TIMEOUT));
    }

    private int getOperationTimeout() {
      return timeouts[0] != null ? timeouts[0] : conf.getInt(
          HConstants.HBASE_CLIENT_OPERATION_TIMEOUT, HConstants.DEFAULT_HBASE_CLIENT_OPERATION_TIMEOUT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      int argc = args == null ? 0 : args.length;
      if (method.getDeclaringClass() == Object.class) {
        if (name.equals("equals")) {
          return proxy == args[0];
        }
        if (name.equals("hashCode")) {
          return System.identityHashCode(proxy);
        }
        return "MultiClusterTable{" + tableName + "}";
      }
      if (name.equals("getName") && argc == 0) {
        return tableName;
      }
      if (name.equals("close") && argc == 0) {
        closeTables();
        return null;
      }
      Table[] tables = getTables();
      Table active = tables[0];
      Table standby = tables[1];
      if (argc == 1 && isDualTable(active, standby)) {
        DualExecutor executor = dualExecutor;
        HTable activeHTable = (HTable) active;
        HTable standbyHTable = (HTable) standby;
        byte[] table = tableName.getName();
        Object arg = args[0];
        if (name.equals("get") && arg instanceof Get) {
          return executor.dualGet(activeHTable, standbyHTable, table, (Get) arg,
              getGlitchTimeout(), getOperationTimeout());
        } else if (name.equals("get") && arg instanceof List) {
          return executor.dualBatchGet(activeHTable, standbyHTable, table, (List<Get>) arg,
              getGlitchTimeout(), getOperationTimeout());
        } else if (name.equals("put") && arg instanceof Put) {
          return executor.dualPut(activeHTable, standbyHTable, table, (Put) arg,
              getGlitchTimeout(), getOperationTimeout());
        } else if (name.equals("put") && arg instanceof List) {
          return executor.dualBatchPut(activeHTable, standbyHTable, table, (List<Put>) arg,
              getGlitchTimeout(), getOperationTimeout());
        } else if (name.equals("delete") && arg instanceof Delete) {
          return executor.dualDelete(activeHTable, standbyHTable, table, (Delete) arg,
              getGlitchTimeout(), getOperationTimeout());
        } else if (name.equals("delete") && arg instanceof List) {
          return executor.dualBatchDelete(activeHTable, standbyHTable, table, (List<Delete>) arg,
              getGlitchTimeout(), getOperationTimeout());
        } else if (name.equals("getScanner") && arg instanceof Scan) {
          return getDualScanner(active, standby, (Scan) arg);
        }
      }
      return invokeOn(active, method, args);
    }

    /**
     * Opens the scan on both clusters; when only one side opens, its scanner is used alone.
     */
    private ResultScanner getDualScanner(Table active, Table standby, Scan scan)
        throws IOException {
      ResultScanner activeScanner = null;
      ResultScanner standbyScanner = null;
      IOException activeError = null;
      try {
        activeScanner = active.getScanner(scan);
      } catch (IOException e) {
        activeError = e;
      }
      try {
        // ClientScanner moves the start row of the Scan it is given, so each side has its own.
        standbyScanner = standby.getScanner(new Scan(scan));
      } catch (IOException e) {
        LOG.warn("Open scanner on standby cluster failed : " + e);
      }
      if (activeScanner == null && standbyScanner == null) {
        throw activeError;
      }
      if (activeScanner == null || standbyScanner == null) {
        return activeScanner != null ? activeScanner : standbyScanner;
      }
      return new DualResultScanner(activeScanner, standbyScanner, tableName.getName(),
          getGlitchTimeout(), getOperationTimeout());
    }
  }

  /**
   * The first next() goes to both scanners through the DualExecutor; the scan then stays on the
   * scanner that gave the first row, and the other one is closed.
   */
  private class DualResultScanner implements ResultScanner {
    private final ResultScanner activeScanner;
    private final ResultScanner standbyScanner;
    private final byte[] tableName;
    private final int glitchTimeout;
    private final int operationTimeout;
    private volatile ResultScanner scanner = null;

    DualResultScanner(ResultScanner activeScanner, ResultScanner standbyScanner, byte[] tableName,
        int glitchTimeout, int operationTimeout) {
      this.activeScanner = activeScanner;
      this.standbyScanner = standbyScanner;
      this.tableName = tableName;
      this.glitchTimeout = glitchTimeout;
      this.operationTimeout = operationTimeout;
    }

    @Override
    public Result next() throws IOException {
      if (scanner != null) {
        return scanner.next();
      }
      DualScannerResult result = dualExecutor.dualNext(activeScanner, standbyScanner, tableName,
          glitchTimeout, operationTimeout);
      scanner = (result == null || result.getScanner() == null) ? activeScanner
          : result.getScanner();
      (scanner == activeScanner ? standbyScanner : activeScanner).close();
      return result == null ? null : result.getResult();
    }

    @Override
    public void close() {
      activeScanner.close();
      standbyScanner.close();
    }

    @Override
    public boolean renewLease() {
      return (scanner != null ? scanner : activeScanner).renewLease();
    }

    @Override
    public ScanMetrics getScanMetrics() {
      return (scanner != null ? scanner : activeScanner).getScanMetrics();
    }
  }
}
