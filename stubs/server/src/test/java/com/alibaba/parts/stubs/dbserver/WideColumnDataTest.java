/*
 * JUnit tests that start one server before the class runs and open two clients to it: a
 * wide-column service and an HBase Connection. Every test shares these clients, so each test
 * creates tables under its own names. stop closes whichever clients were created before it stops
 * the server. The helper createTable gives each row two cells, f1:q = "1-row" and f2:q = "2-row",
 * and keeps up to three versions in f1. The assertions on surviving values and on cell counts
 * depend on that layout. The tests cover bulk deletes, snapshots, filters, and an HFile bulk load
 * with batched and inverted scans through the HBase API.
 */
package com.alibaba.parts.stubs.dbserver;

import com.alibaba.hbase.client.AliHBaseUEClientService;
import com.alibaba.hbase.client.AliHBaseUEConnection;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.core.LindormWideColumnService;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDeleteResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyValueMatchingQualifiersFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFuzzyRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WNonPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WOrderPageFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRandomRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnTimestampFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueNumFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WUserDefinedFilter;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.FuzzyRowFilter;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hadoop.hbase.shaded.protobuf.RequestConverter;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.RegionSpecifier.RegionSpecifierType;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Bulk delete, snapshot restore and clone, bulk load of an HFile, fuzzy, random and other row and
 * column filters (a user-defined one too), inverted scan ranges and scan batches, through the
 * client's WideColumnService and the HBase API.
 */
public class WideColumnDataTest {
    private static final String NS = Store.DEFAULT_NAMESPACE;
    private static final byte[] F1 = b("f1");
    private static final byte[] F2 = b("f2");
    private static final byte[] Q = b("q");

    private static StandInServer server;
    private static LindormWideColumnService service;
    private static Connection connection;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        service = (LindormWideColumnService) LindormServiceProvider.WideColumnServiceProvider.create(
            WideColumnServiceTest.config(server));
        connection = HBaseApiDirectTest.connect(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (connection != null) {
            connection.close();
        }
        if (service != null) {
            service.close();
        }
        server.stop();
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    private static void createTable(String name, String... rows) throws Exception {
        LindormTableDescriptor descriptor = new LindormTableDescriptor(name);
        descriptor.addFamily(new ColumnFamilyDescriptor(F1).setMaxVersions(3));
        descriptor.addFamily(new ColumnFamilyDescriptor(F2));
        service.createTable(descriptor);
        for (String row : rows) {
            service.put(name, new WPut(b(row)).add(F1, Q, b("1-" + row)).add(F2, Q, b("2-" + row)));
        }
    }

    private static List<String> rows(String table, WScan scan) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (WResult r : service.getScanner(table, scan)) {
            rows.add(Bytes.toString(r.getRowKey()));
        }
        return rows;
    }

    private static WScan scan(WFilter filter) {
        WScan scan = new WScan();
        scan.setFilter(filter);
        return scan;
    }

    private static WBulkDeleteResult bulkDelete(String table, WScan scan, WBulkDelete.DeleteType type) throws Exception {
        WBulkDelete delete = new WBulkDelete(scan, type);
        delete.setRow(scan.getStartRowKey());
        return service.bulkDelete(table, delete);
    }

    @Test
    public void bulkDeleteByType() throws Exception {
        createTable("bd", "a1", "a2", "a3", "b1");
        service.put("bd", new WPut(b("a1")).add(F1, Q, b("new")));

        WScan newest = new WScan(b("a1"), b("a2"));
        newest.addColumn(F1, Q);
        WBulkDeleteResult result = bulkDelete("bd", newest, WBulkDelete.DeleteType.VERSION);
        assertEquals(1, result.getRowsDeleted());
        assertEquals(1, result.getVersionsDeleted());
        assertArrayEquals(b("1-a1"), service.get("bd", new WGet(b("a1"))).getValue(F1, Q));

        WScan columns = new WScan(b("a1"), b("a3"));
        columns.addColumn(F1, Q);
        assertEquals(2, bulkDelete("bd", columns, WBulkDelete.DeleteType.COLUMN).getRowsDeleted());
        WResult a1 = service.get("bd", new WGet(b("a1")));
        assertNull(a1.getValue(F1, Q));
        assertArrayEquals(b("2-a1"), a1.getValue(F2, Q));

        WScan family = new WScan(b("a3"), b("a4"));
        family.addFamily(F2);
        bulkDelete("bd", family, WBulkDelete.DeleteType.FAMILY);
        WResult a3 = service.get("bd", new WGet(b("a3")));
        assertNull(a3.getValue(F2, Q));
        assertArrayEquals(b("1-a3"), a3.getValue(F1, Q));

        // start past stop: nothing selected, nothing deleted
        assertEquals(0, bulkDelete("bd", new WScan(b("b"), b("a")), WBulkDelete.DeleteType.ROW).getRowsDeleted());
        WScan prefixA = scan(new WPrefixFilter(b("a")));
        prefixA.setStartRowKey(b("a"));
        assertEquals(3, bulkDelete("bd", prefixA, WBulkDelete.DeleteType.ROW).getRowsDeleted());
        assertEquals(Arrays.asList("b1"), rows("bd", new WScan()));
        assertEquals(2, service.get("bd", new WGet(b("b1"))).raw().size());
    }

    @Test
    public void snapshotRestoreCloneAndDelete() throws Exception {
        createTable("snapt", "r1", "r2");
        service.snapshot(NS, "snapt", "s1", null);
        service.snapshot(NS, "snapt", "s2", null);
        service.snapshot(NS, "snapt", "keep", null);
        service.put("snapt", new WPut(b("r2")).add(F2, Q, b("changed")));
        service.put("snapt", new WPut(b("r3")).add(F1, Q, b("later")));
        service.delete("snapt", new WDelete(b("r1")));
        service.modifyFamilyAttributes("snapt", new ColumnFamilyDescriptor(F1).setMaxVersions(5));
        assertEquals(5, service.describeTable("snapt").getFamily(F1).getMaxVersions());

        service.restoreSnapshot(NS, "s1");
        assertEquals(Arrays.asList("r1", "r2"), rows("snapt", new WScan()));
        assertArrayEquals(b("2-r2"), service.get("snapt", new WGet(b("r2"))).getValue(F2, Q));
        assertEquals(3, service.describeTable("snapt").getFamily(F1).getMaxVersions());

        service.put("snapt", new WPut(b("r9")).add(F1, Q, b("after restore")));
        service.cloneSnapshot(NS, "s1", NS, "snapc");
        assertEquals(Arrays.asList("r1", "r2"), rows("snapc", new WScan()));
        assertArrayEquals(b("1-r1"), service.get("snapc", new WGet(b("r1"))).getValue(F1, Q));
        assertEquals(3, service.describeTable("snapc").getFamily(F1).getMaxVersions());

        service.deleteTableSnapshots(NS, "snapt", "s\\d");
        List<String> left = new ArrayList<String>();
        for (LindormSnapshotDescriptor d : service.listTableSnapshots(NS, "snapt", null)) {
            left.add(d.getSnapshotName());
        }
        assertEquals(Arrays.asList("keep"), left);
    }

    @Test
    public void fuzzyAndRandomRowFilters() throws Exception {
        createTable("flt", "a1x", "a2x", "a2y", "b1x", "a3");
        List<Pair<byte[], byte[]>> keys = new ArrayList<Pair<byte[], byte[]>>();
        keys.add(new Pair<byte[], byte[]>(b("a?x"), new byte[] { 0, 1, 0 }));
        assertEquals(Arrays.asList("a1x", "a2x", "a3"), rows("flt", scan(new WFuzzyRowFilter(keys))));

        assertTrue(rows("flt", scan(new WRandomRowFilter(0f))).isEmpty());
        assertEquals(5, rows("flt", scan(new WRandomRowFilter(1f))).size());
        createTable("rnd");
        for (int i = 0; i < 100; i++) {
            service.put("rnd", new WPut(b("r" + i)).add(F1, Q, b("v")));
        }
        int kept = rows("rnd", scan(new WRandomRowFilter(0.5f))).size();
        assertTrue("kept " + kept, kept > 0 && kept < 100);
    }

    @Test
    public void moreRowAndColumnFilters() throws Exception {
        createTable("mf", "a1", "a2", "b1", "c1");
        service.put("mf", new WPut(b("a1")).add(F1, b("n"), 50L, Bytes.toBytes(-5L)).add(F1, b("x"), b("x1")));
        service.put("mf", new WPut(b("a2")).add(F1, b("n"), 250L, Bytes.toBytes(7L)));
        service.put("mf", new WPut(b("b1")).add(F1, b("n"), 150L, Bytes.toBytes(300L)).add(F1, b("xy"), b("x2")));
        service.put("mf", new WPut(b("c1")).add(F1, b("n"), 200L, Bytes.toBytes(3)));

        assertEquals(Arrays.asList("b1", "c1"), rows("mf", scan(new WNonPrefixFilter(b("a")))));
        WScan page = scan(new WOrderPageFilter(2, 1));
        page.setCaching(1);
        assertEquals(Arrays.asList("a2", "b1"), rows("mf", page));

        // numbers, not bytes: -5 (8 bytes) and 3 (4 bytes) are below 10, 300 is not
        WSingleColumnValueNumFilter num = new WSingleColumnValueNumFilter(F1, b("n"), WCompareFilter.CompareOp.LESS,
            Bytes.toBytes(10L));
        assertEquals(Arrays.asList("a1", "a2", "c1"), rows("mf", scan(num)));

        WSingleColumnTimestampFilter ts = new WSingleColumnTimestampFilter(F1, b("n"),
            WCompareFilter.CompareOp.GREATER_OR_EQUAL, 150L);
        assertEquals(Arrays.asList("a2", "b1", "c1"), rows("mf", scan(ts)));

        // the cells up to the first with a given qualifier: a1 has f1:n, f1:q, f1:x, f2:q
        WResult a1 = service.getScanner("mf", scan(new WFirstKeyValueMatchingQualifiersFilter(
            Collections.singleton(b("q"))))).next();
        assertEquals(2, a1.raw().size());
        assertArrayEquals(b("1-a1"), a1.getValue(F1, Q));

        // an HBase filter on the stand-in's class path, run from its serialized form
        WUserDefinedFilter user = new WUserDefinedFilter(ColumnPrefixFilter.class.getName(),
            new ColumnPrefixFilter(b("x")).toByteArray());
        List<String> values = new ArrayList<String>();
        for (WResult r : service.getScanner("mf", scan(user))) {
            values.add(Bytes.toString(r.getRowKey()) + "=" + r.raw().size());
        }
        assertEquals(Arrays.asList("a1=1", "b1=1"), values);
    }

    @Test
    public void hbaseBulkLoadBatchAndInvertedScan() throws Exception {
        TableName name = TableName.valueOf("default", "hbl");
        try (Admin admin = connection.getAdmin()) {
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F1)).build());
        }
        try (Table table = connection.getTable(name)) {
            table.put(new Put(b("k0")).addColumn(F1, Q, 100L, b("old")));

            File dir = Files.createTempDirectory("hfile").toFile();
            Configuration conf = HBaseConfiguration.create();
            Path path = new Path(new File(dir, "load").getAbsolutePath());
            HFile.Writer writer = HFile.getWriterFactory(conf, new CacheConfig(conf))
                .withPath(FileSystem.getLocal(conf), path).withFileContext(new HFileContextBuilder().build()).create();
            writer.append(new KeyValue(b("k0"), F1, Q, 200L, KeyValue.Type.DeleteColumn));
            for (int i = 1; i <= 2; i++) {
                for (int q = 0; q < 5; q++) {
                    writer.append(new KeyValue(b("k" + i), F1, b("q" + q), 300L, b("v" + i + q)));
                }
            }
            writer.close();
            ClientProtos.BulkLoadHFileRequest request = ClientProtos.BulkLoadHFileRequest.newBuilder()
                .setRegion(RequestConverter.buildRegionSpecifier(RegionSpecifierType.REGION_NAME,
                    RegionInfoBuilder.newBuilder(name).build().getRegionName()))
                .addFamilyPath(ClientProtos.BulkLoadHFileRequest.FamilyPath.newBuilder()
                    .setFamily(ByteString.copyFrom(F1))
                    .setPath(path.toString()))
                .build();
            assertTrue(new AliHBaseUEClientService((AliHBaseUEConnection) connection).bulkLoadHFile(null, request)
                .getLoaded());
            assertTrue(table.get(new Get(b("k0"))).isEmpty());
            Result k2 = table.get(new Get(b("k2")));
            assertEquals(5, k2.size());
            assertEquals("v23", Bytes.toString(k2.getValue(F1, b("q3"))));
            assertEquals(300L, k2.getColumnLatestCell(F1, b("q3")).getTimestamp());

            List<Integer> sizes = new ArrayList<Integer>();
            try (ResultScanner scanner = table.getScanner(new Scan().setBatch(2).setCaching(1))) {
                for (Result r : scanner) {
                    sizes.add(r.size());
                }
            }
            assertEquals(Arrays.asList(2, 2, 1, 2, 2, 1), sizes);

            try (ResultScanner scanner = table.getScanner(new Scan().withStartRow(b("k2")).withStopRow(b("k1")))) {
                assertNull(scanner.next());
            }
            Scan fuzzy = new Scan().setFilter(new FuzzyRowFilter(Arrays.asList(
                new org.apache.hadoop.hbase.util.Pair<byte[], byte[]>(b("k?"), new byte[] { 0, 1 }))));
            try (ResultScanner scanner = table.getScanner(fuzzy)) {
                assertEquals(2, scanner.next(5).length);
            }
        }
    }
}
