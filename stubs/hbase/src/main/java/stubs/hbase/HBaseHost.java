package stubs.hbase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.thrift.Constants;
import org.apache.hadoop.hbase.thrift2.ThriftServer;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * Launcher of real HBase 2.4.17 hosts on this machine's loopback, for the HBase-API (thrift) and
 * HA jobs: optionally a ZooKeeper ({@code MiniZooKeeperCluster}), one HBase cluster
 * ({@code LocalHBaseCluster}: a master and a region server in this JVM, its root dir on the local
 * file system, web UIs off) under its own {@code zookeeper.znode.parent}, and thrift2 servers in
 * plain and HTTP mode. It prints one line per host it started and runs until killed.
 *
 * <pre>
 * HBaseHost --dir DIR --zk-port PORT [--start-zk] [--parent /hbase]
 *           [--thrift-port PORT] [--thrift-http-port PORT]
 * </pre>
 * A second cluster for the HA jobs is a second JVM with the same --zk-port, no --start-zk and
 * another --parent.
 */
public class HBaseHost implements AutoCloseable {
    private final Configuration conf;
    private MiniZooKeeperCluster zk;
    private LocalHBaseCluster cluster;
    private final List<ThriftServer> thriftServers = new ArrayList<>();

    public HBaseHost(File dir, int zkPort, boolean startZk, String parent) throws Exception {
        conf = HBaseConfiguration.create();
        if (startZk) {
            zk = new MiniZooKeeperCluster(conf);
            zk.setDefaultClientPort(zkPort);
            zkPort = zk.startup(new File(dir, "zk"));
        }
        conf.set(HConstants.ZOOKEEPER_QUORUM, "localhost");
        conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zkPort);
        conf.set(HConstants.ZOOKEEPER_ZNODE_PARENT, parent);
        conf.set(HConstants.HBASE_DIR, new File(dir, "root").toURI().toString());
        conf.set("hbase.tmp.dir", new File(dir, "tmp").getAbsolutePath());
        conf.setInt(HConstants.MASTER_INFO_PORT, -1);
        conf.setInt(HConstants.REGIONSERVER_INFO_PORT, -1);
        conf.setBoolean(LocalHBaseCluster.ASSIGN_RANDOM_PORTS, true);
        // the local file system has no hflush/hsync; the WAL must not insist on them
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        conf.set("hbase.coprocessor.region.classes",
            "org.apache.hadoop.hbase.coprocessor.AggregateImplementation");
        cluster = new LocalHBaseCluster(conf, 1, 1);
        cluster.startup();
        try (Connection connection = ConnectionFactory.createConnection(conf);
            Admin admin = connection.getAdmin()) {
            long deadline = System.currentTimeMillis() + 120_000;
            while (true) {
                try {
                    admin.listTableNames();
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
        }
    }

    public Configuration getConfiguration() {
        return conf;
    }

    public int getZkPort() {
        return conf.getInt(HConstants.ZOOKEEPER_CLIENT_PORT, -1);
    }

    /** Starts a thrift2 server on the port (plain binary sockets, or HTTP) and waits until it listens. */
    public void startThrift(int port, boolean http) throws Exception {
        Configuration thriftConf = new Configuration(conf);
        thriftConf.setInt(Constants.PORT_CONF_KEY, port);
        thriftConf.setBoolean(Constants.USE_HTTP_CONF_KEY, http);
        thriftConf.set(Constants.BIND_CONF_KEY, "127.0.0.1");
        thriftConf.setInt(Constants.THRIFT_INFO_SERVER_PORT, -1);
        ThriftServer server = new ThriftServer(thriftConf);
        Thread thread = new Thread(() -> {
            try {
                server.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "thrift2-" + port);
        thread.setDaemon(true);
        thread.start();
        thriftServers.add(server);
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline || !thread.isAlive()) {
                    throw new IllegalStateException("thrift2 server did not start on " + port, e);
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() throws Exception {
        for (ThriftServer server : thriftServers) {
            server.stop();
        }
        if (cluster != null) {
            cluster.shutdown();
            cluster.join();
        }
        if (zk != null) {
            zk.shutdown();
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = null;
        int zkPort = 2181;
        boolean startZk = false;
        String parent = "/hbase";
        int thriftPort = -1;
        int thriftHttpPort = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir": dir = new File(args[++i]); break;
                case "--zk-port": zkPort = Integer.parseInt(args[++i]); break;
                case "--start-zk": startZk = true; break;
                case "--parent": parent = args[++i]; break;
                case "--thrift-port": thriftPort = Integer.parseInt(args[++i]); break;
                case "--thrift-http-port": thriftHttpPort = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (dir == null) {
            dir = java.nio.file.Files.createTempDirectory("hbase-host").toFile();
        }
        HBaseHost host = new HBaseHost(dir, zkPort, startZk, parent);
        System.out.println("hbase: zookeeper localhost:" + host.getZkPort() + " parent " + parent);
        if (thriftPort > 0) {
            host.startThrift(thriftPort, false);
            System.out.println("thrift2: localhost:" + thriftPort);
        }
        if (thriftHttpPort > 0) {
            host.startThrift(thriftHttpPort, true);
            System.out.println("thrift2 http: http://localhost:" + thriftHttpPort);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
