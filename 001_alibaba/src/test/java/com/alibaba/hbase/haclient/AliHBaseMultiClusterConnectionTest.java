/*
 * Tests the HA connection against two HBase clusters that share one ZooKeeper, by writing the HA
 * nodes under /haclient/<haId> that the connection watches. haConf seeds the connectinfo node with
 * the active and standby keys before any connection is made. The tests then write redirect to
 * switch clusters and dualtable to set up dual reads. When DDL goes through the HA admin, it
 * leaves create and modify records that the tests decode with AdminUtil and replay on cluster 2 by
 * hand. plain1 and plain2 bypass HA and show which cluster a write reached, and zk edits and reads
 * the HA nodes. Each test has its own haId and table names, so records and tables from different
 * tests never mix, although the clusters and static fields are shared.
 */
package com.alibaba.hbase.haclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.hbase.haclient.dualservice.DualUtil;
import com.alibaba.hbase.protobuf.generated.ClusterSwitchProto;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hbase.ChildHBaseHost;
import stubs.hbase.HBaseHost;

/**
 * The HA connection against two real HBase clusters sharing one ZooKeeper (which is also the HA
 * ZooKeeper): cluster 1 ("/hbase", in this JVM) is the active one, cluster 2 ("/hbase2", a child
 * JVM) the standby one.
 */
public class AliHBaseMultiClusterConnectionTest {
    private static final byte[] F = Bytes.toBytes("f");
    private static final byte[] Q = Bytes.toBytes("q");
    /**
     * Written by the test thread and read on cluster 1's region server threads. Cluster 1 runs in
     * this JVM, so both sides see the same static field.
     */
    private static volatile boolean slowGets = false;
    /**
     * The real home directory, restored in stopHosts.
     */
    private static String userHome;
    private static HBaseHost host1;
    private static ChildHBaseHost host2;
    private static String endpoint;
    /**
     * Connect keys have the form host:port:parent, one per cluster.
     */
    private static String key1;
    private static String key2;
    private static Connection plain1;
    private static Connection plain2;
    private static ZKWatcher zk;

    /** Makes gets on cluster 1 slow while slowGets is set. */
    public static class SlowGets implements RegionCoprocessor, RegionObserver {
        @Override
        public Optional<RegionObserver> getRegionObserver() {
            return Optional.of(this);
        }

        @Override
        public void preGetOp(ObserverContext<RegionCoprocessorEnvironment> c, Get get,
                List<Cell> result) {
            if (slowGets) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @BeforeClass
    public static void startHosts() throws Exception {
        File dir = Files.createTempDirectory("ha-hosts").toFile();
        // the connection keeps local copies of its HA settings under the user's home
        userHome = System.getProperty("user.home");
        // Points the connection's local copies at the temp directory so the real home is never
        // written.
        System.setProperty("user.home", dir.getAbsolutePath());
        int zkPort;
        // Both hosts get this one port. They differ only by parent node, /hbase and /hbase2, so
        // the two clusters share one ZooKeeper.
        try (ServerSocket socket = new ServerSocket(0)) {
            zkPort = socket.getLocalPort();
        }
        host1 = new HBaseHost(new File(dir, "c1"), zkPort, true, "/hbase");
        host2 = new ChildHBaseHost(new File(dir, "c2"), zkPort, "/hbase2");
        endpoint = "localhost:" + zkPort;
        key1 = endpoint + ":/hbase";
        key2 = endpoint + ":/hbase2";
        // createConfWithConnectKey binds each connection to a single cluster key, so these never
        // follow a switch.
        plain1 = ConnectionFactory.createConnection(ClusterSwitchUtil.createConfWithConnectKey(key1,
            HBaseConfiguration.create()));
        plain2 = ConnectionFactory.createConnection(ClusterSwitchUtil.createConfWithConnectKey(key2,
            HBaseConfiguration.create()));
        // Watcher on the shared ZooKeeper, used by setNode and by the tests to read the records.
        zk = new ZKWatcher(ConnectInfoUtil.getConfFromEndpoint(endpoint, new Configuration()), "test",
            null, false);
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        // Connections are closed before the clusters they talk to. Entries that startHosts never
        // reached are null and are skipped.
        for (AutoCloseable closeable : new AutoCloseable[] { zk, plain1, plain2, host2, host1 }) {
            if (closeable != null) {
                closeable.close();
            }
        }
        System.setProperty("user.home", userHome);
    }

    /** The user's conf of the HA cluster haId, after seeding its connect info on the HA ZooKeeper. */
    private static Configuration haConf(String haId) throws Exception {
        // Built with false so no default resources load; the XML holds only the two keys.
        Configuration info = new Configuration(false);
        info.set(ConnectInfoUtil.CONNECT_ACTIVE, key1);
        info.set(ConnectInfoUtil.CONNECT_STANDBY, key2);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        info.writeXml(xml);
        // Written before the connection is made from the returned conf. The connection finds its
        // keys here, so haConf must run before createConnection.
        setNode(haId, "connectinfo", xml.toByteArray());
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.client.connection.impl", AliHBaseMultiClusterConnectionImpl.class.getName());
        conf.set("hbase.client.endpoint", endpoint);
        conf.set("haclient.cluster.id", haId);
        // Must match the prefix used by node, or the connection and the tests would watch
        // different paths.
        conf.set("haclient.base.node", "/haclient");
        return conf;
    }

    private static String node(String haId, String name) {
        return "/haclient/" + haId + "/" + name;
    }

    private static void setNode(String haId, String name, byte[] data) throws Exception {
        // Creates the node and its parents only if they are missing. setData then overwrites, so
        // redirect can be rewritten many times.
        ZKUtil.createWithParents(zk, node(haId, name));
        ZKUtil.setData(zk, node(haId, name), data);
    }

    /** Creates the table on both clusters with value "active" in row r on cluster 1, "standby" on 2. */
    private static void createOnBoth(TableName name, boolean slowOnActive) throws Exception {
        for (Connection plain : new Connection[] { plain1, plain2 }) {
            TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F));
            // The slow coprocessor goes only on cluster 1, so only reads from the active are
            // delayed.
            if (slowOnActive && plain == plain1) {
                builder.setCoprocessor(SlowGets.class.getName());
            }
            try (Admin admin = plain.getAdmin()) {
                admin.createTable(builder.build());
            }
            try (Table table = plain.getTable(name)) {
                // Row r holds a different value on each cluster, so reading it shows which cluster
                // served a read.
                table.put(new Put(Bytes.toBytes("r")).addColumn(F, Q,
                    Bytes.toBytes(plain == plain1 ? "active" : "standby")));
            }
        }
    }

    private static String value(Connection connection, TableName name, String row) throws Exception {
        try (Table table = connection.getTable(name)) {
            // Bytes.toString of a missing value returns null, which is what the assertNull checks
            // rely on.
            return Bytes.toString(table.get(new Get(Bytes.toBytes(row))).getValue(F, Q));
        }
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 30 s, then fails with an AssertionError naming what it
        // waited for.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void testSwitch() throws Exception {
        String haId = "ha-switch";
        TableName name = TableName.valueOf("sw");
        createOnBoth(name, false);
        try (Connection ha = ConnectionFactory.createConnection(haConf(haId));
             Table table = ha.getTable(name)) {
            table.put(new Put(Bytes.toBytes("r1")).addColumn(F, Q, Bytes.toBytes("one")));
            assertEquals("one", value(ha, name, "r1"));
            assertEquals("one", value(plain1, name, "r1"));
            // Before any switch, writes through HA land only on cluster 1.
            assertNull(value(plain2, name, "r1"));

            // The value is the target key, then '#', then the current time, so each redirect
            // differs from the last one.
            setNode(haId, "redirect", Bytes.toBytes(key2 + "#" + System.currentTimeMillis()));
            // The switch shows up as the connection's own conf taking cluster 2's parent node.
            waitFor("switch to cluster 2", () -> "/hbase2".equals(
                ha.getConfiguration().get(HConstants.ZOOKEEPER_ZNODE_PARENT)));
            table.put(new Put(Bytes.toBytes("r2")).addColumn(F, Q, Bytes.toBytes("two")));
            // The Table opened before the switch now reads cluster 2, where row r holds "standby".
            assertEquals("standby", Bytes.toString(table.get(new Get(Bytes.toBytes("r"))).getValue(F, Q)));
            assertEquals("two", value(plain2, name, "r2"));
            assertNull(value(plain1, name, "r2"));

            // "master#..." sends the connection back to cluster 1, the active one in connectinfo.
            setNode(haId, "redirect", Bytes.toBytes("master#" + System.currentTimeMillis()));
            waitFor("switch back to cluster 1", () -> "/hbase".equals(
                ha.getConfiguration().get(HConstants.ZOOKEEPER_ZNODE_PARENT)));
            assertEquals("active", Bytes.toString(table.get(new Get(Bytes.toBytes("r"))).getValue(F, Q)));
            table.put(new Put(Bytes.toBytes("r3")).addColumn(F, Q, Bytes.toBytes("three")));
            assertEquals("three", value(plain1, name, "r3"));
            // r3 goes only to cluster 1 once it is back, just as r2 went only to cluster 2.
            assertNull(value(plain2, name, "r3"));
        }
    }

    @Test
    public void testDdlPropagation() throws Exception {
        String haId = "ha-ddl";
        TableName name = TableName.valueOf("ddl");
        byte[][] splits = { Bytes.toBytes("m") };
        try (Connection ha = ConnectionFactory.createConnection(haConf(haId));
             Admin admin = ha.getAdmin()) {
            // One split key "m" gives two regions, and the standby is checked for the same count
            // below.
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(F).setMaxVersions(2).build())
                .build(), splits);
            // the create record, as the other side reads it
            List<String> created = ZKUtil.listChildrenNoWatch(zk, node(haId, "create"));
            // Only this test's haId is listed, so exactly one create record is expected.
            assertEquals(1, created.size());
            String createNode = node(haId, "create/" + created.get(0));
            byte[] data = ZKUtil.getData(zk, createNode);
            ClusterSwitchProto.CreateInfo info = ClusterSwitchProto.CreateInfo.parseFrom(
                Arrays.copyOfRange(data, ProtobufUtil.lengthOfPBMagic(), data.length));
            assertEquals(Arrays.asList("m"), info.getSplitKeysList());
            Pair<TableDescriptor, byte[][]> createInfo =
                AdminUtil.getCreateInfoFromZk(endpoint, new Configuration(), createNode);
            assertEquals(name, createInfo.getFirst().getTableName());
            assertArrayEquals(splits, createInfo.getSecond());
            try (Admin standby = plain2.getAdmin()) {
                // The HA admin did not create the table on cluster 2; it exists there only because
                // this replays the record.
                standby.createTable(createInfo.getFirst(), createInfo.getSecond());
                assertEquals(2, standby.getRegions(name).size());
                assertEquals(2, standby.getDescriptor(name).getColumnFamily(F).getMaxVersions());

                admin.modifyTable(TableDescriptorBuilder.newBuilder(admin.getDescriptor(name))
                    .modifyColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(F).setMaxVersions(5)
                        .build()).build());
                // Raising max versions to 5 leaves exactly one modify record, and replaying it
                // brings the standby to 5.
                List<String> modified = ZKUtil.listChildrenNoWatch(zk, node(haId, "modify"));
                assertEquals(1, modified.size());
                TableDescriptor modifyInfo = AdminUtil.getModifyInfoFromZk(endpoint,
                    new Configuration(), node(haId, "modify/" + modified.get(0)));
                standby.modifyTable(modifyInfo);
                assertEquals(5, standby.getDescriptor(name).getColumnFamily(F).getMaxVersions());
            }
        }
    }

    /** The create and modify records of the range and family forms, applied to the standby. */
    @Test
    public void testDdlRecordsOfOtherForms() throws Exception {
        String haId = "ha-ddl-forms";
        TableName name = TableName.valueOf("ddlforms");
        byte[] g = Bytes.toBytes("g");
        try (Connection ha = ConnectionFactory.createConnection(haConf(haId));
             Admin admin = ha.getAdmin();
             Admin standby = plain2.getAdmin()) {
            // Start "a", end "z" and 4 regions make HBase compute the split keys; the record must
            // carry them so both clusters get the same region starts.
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build(),
                Bytes.toBytes("a"), Bytes.toBytes("z"), 4);
            List<String> created = ZKUtil.listChildrenNoWatch(zk, node(haId, "create"));
            Pair<TableDescriptor, byte[][]> createInfo = AdminUtil.getCreateInfoFromZk(endpoint,
                new Configuration(), node(haId, "create/" + created.get(0)));
            standby.createTable(createInfo.getFirst(), createInfo.getSecond());
            try (Admin active = plain1.getAdmin()) {
                assertEquals(4, active.getRegions(name).size());
                for (int i = 0; i < 4; i++) {
                    // Compares the start keys of the two clusters' tables region by region.
                    assertArrayEquals(active.getRegions(name).get(i).getStartKey(),
                        standby.getRegions(name).get(i).getStartKey());
                }
            }

            admin.addColumnFamily(name, ColumnFamilyDescriptorBuilder.of(g));
            // Adding g and dropping F each leave one modify record. Each is replayed and deleted
            // before the next DDL, so every listing sees just one.
            applyNewModifyRecord(haId, standby);
            assertEquals(2, standby.getDescriptor(name).getColumnFamilyCount());
            admin.deleteColumnFamily(name, F);
            applyNewModifyRecord(haId, standby);
            // After f is dropped, g is the only family left on the standby.
            assertArrayEquals(new byte[][] { g }, standby.getDescriptor(name).getColumnFamilyNames()
                .toArray(new byte[0][]));
        }
    }

    /** Applies the one modify record to the standby cluster, then deletes it. */
    private static void applyNewModifyRecord(String haId, Admin standby) throws Exception {
        List<String> records = ZKUtil.listChildrenNoWatch(zk, node(haId, "modify"));
        // Holds only because each earlier record is deleted once replayed.
        assertEquals(1, records.size());
        String record = node(haId, "modify/" + records.get(0));
        standby.modifyTable(AdminUtil.getModifyInfoFromZk(endpoint, new Configuration(), record));
        ZKUtil.deleteNode(zk, record);
    }

    /** An admin taken before a switch: each call goes to the cluster active at the time, and DDL still writes its record. */
    @Test
    public void testAdminFollowsSwitch() throws Exception {
        String haId = "ha-admin";
        TableName onlyOn2 = TableName.valueOf("only2");
        TableName created = TableName.valueOf("admin2");
        try (Admin admin2 = plain2.getAdmin()) {
            admin2.createTable(TableDescriptorBuilder.newBuilder(onlyOn2)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
        }
        Configuration conf = haConf(haId);
        // One retry keeps each admin call on a single attempt.
        conf.setInt(HConstants.HBASE_CLIENT_RETRIES_NUMBER, 1);
        try (Connection ha = ConnectionFactory.createConnection(conf);
             Admin admin = ha.getAdmin();
             Admin admin1 = plain1.getAdmin();
             Admin admin2 = plain2.getAdmin()) {
            // Before the switch, the admin asks cluster 1, where only2 does not exist.
            assertFalse(admin.tableExists(onlyOn2));
            setNode(haId, "redirect", Bytes.toBytes(key2 + "#" + System.currentTimeMillis()));
            waitFor("switch to cluster 2", () -> "/hbase2".equals(
                ha.getConfiguration().get(HConstants.ZOOKEEPER_ZNODE_PARENT)));
            // The same Admin object, after the switch, sees the table that exists only on cluster
            // 2.
            assertTrue(admin.tableExists(onlyOn2));
            admin.createTable(TableDescriptorBuilder.newBuilder(created)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
            // The new table reaches cluster 2 only, and the HA admin still writes one create
            // record under this haId.
            assertTrue(admin2.tableExists(created));
            assertFalse(admin1.tableExists(created));
            assertEquals(1, ZKUtil.listChildrenNoWatch(zk, node(haId, "create")).size());
        }
    }

    @Test
    public void testDualService() throws Exception {
        String haId = "ha-dual";
        TableName dual = TableName.valueOf("dual");
        TableName other = TableName.valueOf("dual2");
        createOnBoth(dual, true);
        createOnBoth(other, false);
        // dual service for both tables with their glitch timeouts, auto switch on
        setNode(haId, "dualtable", DualUtil.toDualTablesBytes(
            Arrays.asList("autoswitch#1", "dual", "dual2", "dual#300", "dual2#2000")));
        Configuration conf = haConf(haId);
        // Dual reads are turned on, switching works per table, two active failures are allowed,
        // and the trace period is 1000 ms.
        conf.setBoolean("hbase.dualservice.enable", true);
        conf.set("hbase.autoswitch.switch.level", "TABLE");
        conf.setInt("table.autoswitch.active.fail.limit", 2);
        conf.setLong("hbase.dualservice.trace.period", 1000);
        try (Connection ha = ConnectionFactory.createConnection(conf);
             Table table = ha.getTable(dual)) {
            // Waits until the dualtable node has reached the connection's conf; dual2's 2000 ms
            // timeout becomes the key read here.
            waitFor("dual table config", () -> ha.getConfiguration().getInt(
                "dual2.hbase.dualservice.glitchtimeout", 0) == 2000);
            // With slowGets off, table dual is still read from the active.
            assertEquals("active", value(ha, dual, "r"));

            // three reads time out on the active and are served by the standby ...
            slowGets = true;
            for (int i = 0; i < 3; i++) {
                long start = System.currentTimeMillis();
                assertEquals("standby", Bytes.toString(table.get(new Get(Bytes.toBytes("r")))
                    .getValue(F, Q)));
                // The active sleeps 2000 ms, yet each read must finish within 1500 ms. So the
                // standby's answer was taken after dual's 300 ms timeout, without waiting for the
                // active.
                assertTrue(System.currentTimeMillis() - start < 1500);
            }
            slowGets = false;
            // ... which is over the table's limit: its reads now go to the standby first, while
            // the other table stays on the active
            assertEquals("standby", value(ha, dual, "r"));
            assertEquals("active", value(ha, other, "r"));

            String traceNode = node(haId, "dualtrace");
            // Waits for any trace child whose get metrics count a dual execution. The child list
            // is null until the dualtrace node exists, and it is read as empty then.
            waitFor("dual get metrics", () -> {
                List<String> children = ZKUtil.listChildrenNoWatch(zk, traceNode);
                for (String child : children == null ? Arrays.<String>asList() : children) {
                    String metrics = DualUtil.getDualTraceMetrics(ZKUtil.getData(zk,
                        traceNode + "/" + child));
                    JsonObject get = JsonParser.parseString(metrics).getAsJsonObject()
                        .getAsJsonObject("get");
                    if (get.getAsJsonObject("execute").get("dualExecute_sum").getAsLong() > 0) {
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
