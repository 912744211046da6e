package com.alibaba.parts.stubs.dbserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.lindorm.client.ConfigPairs;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.SystemService;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.meta.LDRegionInfo;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.CreateTableLikeOptions;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Regions (presplit tables, split, merge, leaders), createTableLike, modifyTableAttributes and the
 * cluster settings through SystemService, WideColumnService, TableService and the HBase API.
 */
public class RegionSettingsTest {
    private static final String IDC = SystemHandler.IDC;
    private static StandInServer server;
    private static SystemService system;
    private static WideColumnService wide;
    private static TableService tables;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        LindormClientConfig config = WideColumnServiceTest.config(server);
        system = LindormServiceProvider.SystemServiceProvider.create(config);
        wide = LindormServiceProvider.WideColumnServiceProvider.create(config);
        tables = LindormServiceProvider.TableServiceProvider.create(config);
    }

    @AfterClass
    public static void stop() throws Exception {
        tables.close();
        wide.close();
        system.close();
        server.stop();
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    private static List<LDRegionInfo> regions(String ns, String table) throws Exception {
        List<LDRegionInfo> infos = new ArrayList<LDRegionInfo>();
        for (LDRegionLocation location : system.getZoneTableRegionLocations(IDC, ns, table)) {
            infos.add(location.getRegionInfo());
        }
        return infos;
    }

    private static List<String> starts(List<LDRegionInfo> regions) {
        List<String> starts = new ArrayList<String>();
        for (LDRegionInfo region : regions) {
            starts.add(Bytes.toString(region.getStartKey()));
        }
        return starts;
    }

    private static void createWide(String name, byte[][] splitKeys) throws Exception {
        LindormTableDescriptor descriptor = new LindormTableDescriptor(name);
        descriptor.addFamily(new ColumnFamilyDescriptor("f"));
        wide.createTable(descriptor, splitKeys);
    }

    private static void put(String table, String... rows) throws Exception {
        for (String row : rows) {
            wide.put(table, new WPut(b(row)).add(b("f"), b("q"), b("v")));
        }
    }

    @Test
    public void presplitSplitMergeAndLeaders() throws Exception {
        createWide("rt", new byte[][] { b("p"), b("g") });
        assertEquals(Arrays.asList("", "g", "p"), starts(regions("default", "rt")));
        assertArrayEquals(b("p"), regions("default", "rt").get(1).getEndKey());
        assertArrayEquals(b("g"), system.getZoneTableRegionLocation(IDC, "default", "rt", b("k"), false)
            .getRegionInfo().getStartKey());
        assertEquals(2, system.getZoneTableRegionLocations(IDC, "default", "rt", b("a"), b("h")).size());

        put("rt", "a1", "a2", "a3", "h1");
        assertEquals(3, system.estimateRegionRowCount(IDC, regions("default", "rt").get(0).getEncodedName()));
        system.disableSplit("default", "rt");
        try {
            system.split("default", "rt", "c");
            fail("split is disabled");
        } catch (LindormException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Split is disabled"));
        }
        system.enableSplit("default", "rt");
        system.split("default", "rt", "c");
        assertEquals(Arrays.asList("", "c", "g", "p"), starts(regions("default", "rt")));
        // by region name, without a point: at the middle one of the region's rows
        String first = Bytes.toString(regions("default", "rt").get(0).getRegionName());
        system.splitTableOrRegion(first, null, IDC);
        List<LDRegionInfo> split = regions("default", "rt");
        assertEquals(Arrays.asList("", "a2", "c", "g", "p"), starts(split));
        assertEquals(2, system.estimateRegionRowCount(IDC, split.get(1).getEncodedName()));

        try {
            system.mergeRegions("default.rt", split.get(0).getEncodedName(), split.get(2).getEncodedName(), IDC);
            fail("not adjacent");
        } catch (LindormException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("adjacent"));
        }
        system.mergeRegions("default.rt", split.get(1).getEncodedName(), split.get(0).getEncodedName(), IDC);
        assertEquals(Arrays.asList("", "c", "g", "p"), starts(regions("default", "rt")));
        // empty regions merge pairwise down to the minimum of regions left
        system.mergeTable("default.rt", 2, 0, 3, 1, 0);
        assertEquals(Arrays.asList("", "g", "p"), starts(regions("default", "rt")));

        // leaders: every region of the table, then one back
        system.switchTableLeader("default", "rt", IDC, "zone-b", false);
        String region = Bytes.toString(regions("default", "rt").get(1).getRegionName());
        assertEquals("zone-b", system.getRegionLeadingZone("default.rt", IDC, region));
        assertEquals("FOLLOWER", system.getAuthState(region));
        system.switchRegionLeader(region, "zone-b", IDC, false);
        assertEquals(IDC, system.getRegionLeadingZone("default.rt", IDC, region));
        assertEquals("LEADER", system.getAuthState(region));
        assertEquals("zone-b", system.getRegionLeadingZone("default.rt", IDC,
            regions("default", "rt").get(0).getEncodedName()));

        byte[] encoded = b(regions("default", "rt").get(2).getEncodedName());
        try {
            system.moveRegionLocation(IDC, encoded, LDServerAddress.valueOf("elsewhere", 1));
            fail("unknown server");
        } catch (LindormException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("elsewhere"));
        }
        system.moveRegionLocation(IDC, encoded, system.getActiveLDServers(IDC).get(0));

        wide.offlineTable("rt");
        wide.truncateTable("rt", true);
        assertEquals(3, regions("default", "rt").size());
        wide.offlineTable("rt");
        wide.truncateTable("rt", false);
        assertEquals(1, regions("default", "rt").size());
    }

    @Test
    public void hbaseAdminRegions() throws Exception {
        try (Connection connection = HBaseApiDirectTest.connect(server); Admin admin = connection.getAdmin()) {
            admin.createNamespace(NamespaceDescriptor.create("hr").build());
            TableName name = TableName.valueOf("hr", "t");
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build(), new byte[][] { b("m") });
            List<RegionInfo> regions = admin.getRegions(name);
            assertEquals(2, regions.size());
            assertArrayEquals(b("m"), regions.get(0).getEndKey());

            admin.split(name, b("t"));
            // the adapter's own region names: the region is found by table and start key
            admin.splitRegionAsync(admin.getRegions(name).get(0).getRegionName(), b("d")).get();
            assertEquals(Arrays.asList("", "d", "m", "t"), starts(regions("hr", "t")));

            List<LDRegionInfo> infos = regions("hr", "t");
            admin.mergeRegionsAsync(new byte[][] { infos.get(2).getRegionName(), infos.get(3).getRegionName() }, false)
                .get();
            assertEquals(3, admin.getRegions(name).size());
            assertArrayEquals(b("m"), admin.getRegions(name).get(2).getStartKey());
        }
    }

    @Test
    public void createTableLikeAndTableAttributes() throws Exception {
        createWide("tpl", new byte[][] { b("b"), b("c"), b("d") });
        CreateTableLikeOptions options = new CreateTableLikeOptions();
        options.setWithSplit(true);
        options.setMaxRegionNumber(2);
        wide.createTableLike("like2", "tpl", options);
        assertEquals(Arrays.asList("", "c"), starts(regions("default", "like2")));
        assertTrue(wide.describeTable("like2").getFamilies().get(0).getNameAsString().equals("f"));
        wide.createTableLike("like1", "tpl");
        assertEquals(1, regions("default", "like1").size());

        LindormTableDescriptor items = new LindormTableDescriptor("items");
        items.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        items.addNonPkcolumn(new ColumnSchema("name", DataType.STRING));
        tables.createTable(items);
        LindormIndexDescriptor index = new LindormIndexDescriptor("by_name", "items");
        index.addIndexedColumns(new IndexedColumnSchema(Bytes.toBytes("name")));
        tables.createIndex(index);
        options = new CreateTableLikeOptions();
        options.setWithIndex(true);
        tables.createTableLike("items2", "items", options);
        assertEquals("by_name", tables.describeTable("items2").getIndexes().get(0).getIndexName());
        assertEquals("items2", tables.describeTable("items2").getIndexes().get(0).getDataTableName());
        assertEquals(IndexState.ACTIVE, tables.getIndexState("items2", "by_name"));
        tables.createTableLike("items3", "items");
        List<LindormIndexDescriptor> none = tables.describeTable("items3").getIndexes();
        assertTrue(none == null || none.isEmpty());

        tables.modifyTableAttributes("items2", Arrays.asList(new LindormAttribute("MUTABILITY", "IMMUTABLE"),
            new LindormAttribute("owner", "ops")));
        assertEquals("IMMUTABLE", tables.describeTable("items2").getTableAttributes().getMutability().toString());
        assertEquals("ops", tables.describeTable("items2").getTableAttributes().getAttribute("owner", (String) null));
        tables.modifyTableAttributes("items2", Arrays.asList(new LindormAttribute("owner", null)));
        assertFalse(tables.describeTable("items2").getTableAttributes().hasAttribute("owner"));
    }

    @Test
    public void clusterSettings() throws Exception {
        system.registerBDSCluster("src1", "zk1:2181", "seed1:30020", "u", "p");
        system.registerSolrCluster("solr1", "zk:2181/solr");
        Map<String, String> lts = system.getLTSConfiguration(IDC);
        assertEquals("zk1:2181", lts.get("lts.src1.clusterkey"));
        assertEquals("seed1:30020", lts.get("lts.src1.seedserver"));
        try {
            system.registerSolrCluster("solr1", "zk:2181/other");
            fail("registered already");
        } catch (LindormException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("already registered"));
        }
        system.unregisterSolrCluster(false, "solr1");
        try {
            system.unregisterSolrCluster(false, "solr1");
            fail("unregistered already");
        } catch (LindormException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not registered"));
        }
        system.unregisterSolrCluster(true, "solr1");
        system.unregisterBDSCluster(false, "src1");
        try {
            system.getLTSConfiguration(IDC);
            fail("no BDS cluster left");
        } catch (LindormException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no BDS/LTS cluster"));
        }

        ConfigPairs conf = new ConfigPairs();
        conf.put("fs.defaultFS", "hdfs://nn:8020");
        conf.put("other.key", "x");
        system.setServerDynamicalConf(conf);
        assertEquals("hdfs://nn:8020", system.getZoneFSConfiguration(IDC).get("fs.defaultFS"));
        assertFalse(system.getZoneFSConfiguration(IDC, true).containsKey("other.key"));

        long before = System.currentTimeMillis();
        assertTrue(system.getReplicaconsensusSyncTime().getSyncTimes().get(IDC + "->" + IDC) >= before);
        assertTrue(system.getReplicaconsensusSyncTime(IDC, IDC) >= before);
    }
}
