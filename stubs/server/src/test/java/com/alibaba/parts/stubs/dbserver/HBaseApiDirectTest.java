package com.alibaba.parts.stubs.dbserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.hbase.client.AliHBaseUEClientService;
import com.alibaba.hbase.client.AliHBaseUEConnection;
import com.alibaba.lindorm.client.schema.IndexState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.AliHBaseUEAdmin;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.client.coprocessor.AggregationClient;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.filter.BinaryPrefixComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.RequestConverter;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos.MutationProto.MutationType;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.RegionSpecifier.RegionSpecifierType;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HBase-API connection in direct mode (ConnectionFactory with AliHBaseUEConnection) against the
 * stand-in: admin, table, buffered mutator, aggregation, index and client-service jobs.
 */
public class HBaseApiDirectTest {
    private static final byte[] F1 = Bytes.toBytes("f1");
    private static final byte[] F2 = Bytes.toBytes("f2");
    private static final byte[] Q = Bytes.toBytes("q");

    private static StandInServer server;
    private static Connection connection;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        connection = connect(server);
        try (Admin admin = connection.getAdmin()) {
            admin.createNamespace(NamespaceDescriptor.create("hb").build());
        }
    }

    /** an HBase-API connection in direct mode to the stand-in, as the README sets it up */
    static Connection connect(StandInServer server) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.client.connection.impl", AliHBaseUEConnection.class.getName());
        conf.set("hbase.client.endpoint", "localhost:" + server.getPort());
        conf.set("hbase.client.username", Store.ROOT_USER);
        conf.set("hbase.client.password", Store.ROOT_USER);
        conf.set("lindorm.client.serverlist.refresh.sleep", "200");
        return ConnectionFactory.createConnection(conf);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (connection != null) {
            connection.close();
        }
        server.stop();
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    private static TableName createTable(Admin admin, String name) throws Exception {
        TableName table = TableName.valueOf("hb", name);
        admin.createTable(TableDescriptorBuilder.newBuilder(table)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(F1).setMaxVersions(3).build())
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F2)).build());
        return table;
    }

    @Test
    public void adminJob() throws Exception {
        try (Admin admin = connection.getAdmin()) {
            assertEquals("hb", admin.getNamespaceDescriptor("hb").getName());
            TableName name = createTable(admin, "adm");
            assertTrue(admin.tableExists(name));
            assertTrue(Arrays.asList(admin.listTableNamesByNamespace("hb")).contains(name));
            assertTrue(Arrays.asList(admin.listTableNames()).contains(name));
            TableDescriptor descriptor = admin.getDescriptor(name);
            assertEquals(3, descriptor.getColumnFamily(F1).getMaxVersions());
            assertEquals(2, descriptor.getColumnFamilyCount());

            admin.addColumnFamily(name, ColumnFamilyDescriptorBuilder.of("f3"));
            admin.modifyColumnFamily(name, ColumnFamilyDescriptorBuilder.newBuilder(b("f3")).setMaxVersions(5).build());
            assertEquals(5, admin.getDescriptor(name).getColumnFamily(b("f3")).getMaxVersions());
            admin.deleteColumnFamily(name, b("f3"));
            assertNull(admin.getDescriptor(name).getColumnFamily(b("f3")));

            try (Table table = connection.getTable(name)) {
                table.put(new Put(b("r")).addColumn(F1, Q, b("v")));
                admin.disableTable(name);
                assertTrue(admin.isTableDisabled(name));
                admin.truncateTable(name, false);
                assertTrue(admin.isTableEnabled(name));
                assertTrue(table.get(new Get(b("r"))).isEmpty());
            }
            admin.snapshot(new SnapshotDescription("snap", name));
            assertTrue(admin.isSnapshotFinished(new SnapshotDescription("snap", name)));
            List<SnapshotDescription> snapshots = admin.listSnapshots();
            assertEquals(1, snapshots.size());
            assertEquals(name, snapshots.get(0).getTableName());
            admin.deleteSnapshot("snap");
            assertTrue(admin.listSnapshots().isEmpty());

            admin.disableTable(name);
            admin.deleteTable(name);
            assertFalse(admin.tableExists(name));
        }
    }

    @Test
    public void tableJob() throws Exception {
        try (Admin admin = connection.getAdmin()) {
            TableName name = createTable(admin, "tab");
            try (Table table = connection.getTable(name)) {
                List<Put> puts = new ArrayList<Put>();
                for (String row : Arrays.asList("a1", "a2", "b1", "c1")) {
                    puts.add(new Put(b(row)).addColumn(F1, Q, b("v-" + row)).addColumn(F2, Q, b(row.substring(1))));
                }
                table.put(puts);
                table.put(new Put(b("a1")).addColumn(F1, Q, b("v-a1-new")));

                Result a1 = table.get(new Get(b("a1")).addFamily(F1).readVersions(2));
                assertEquals(2, a1.getColumnCells(F1, Q).size());
                assertNull(a1.getValue(F2, Q));
                assertEquals("v-a1-new", Bytes.toString(a1.getValue(F1, Q)));
                long newest = a1.getColumnLatestCell(F1, Q).getTimestamp();
                Result older = table.get(new Get(b("a1")).addColumn(F1, Q).setTimeRange(0, newest));
                assertEquals("v-a1", Bytes.toString(older.getValue(F1, Q)));
                Result[] two = table.get(Arrays.asList(new Get(b("a2")).addColumn(F2, Q), new Get(b("zz"))));
                assertEquals("2", Bytes.toString(two[0].getValue(F2, Q)));
                assertTrue(two[1].isEmpty());

                Scan scan = new Scan().withStartRow(b("a2")).withStopRow(b("c1"))
                    .setFilter(new SingleColumnValueFilter(F2, Q, CompareOperator.EQUAL, b("1")));
                List<String> rows = new ArrayList<String>();
                try (ResultScanner scanner = table.getScanner(scan)) {
                    for (Result r : scanner) {
                        rows.add(Bytes.toString(r.getRow()));
                    }
                }
                assertEquals(Arrays.asList("b1"), rows);

                table.delete(new Delete(b("a2")));
                assertFalse(table.exists(new Get(b("a2"))));
                assertEquals(5L, table.incrementColumnValue(b("n"), F2, Q, 5L));
                assertEquals(7L, Bytes.toLong(table.increment(new Increment(b("n")).addColumn(F2, Q, 2L)).getValue(F2, Q)));
                assertEquals("v-b1!", Bytes.toString(table.append(new Append(b("b1")).addColumn(F1, Q, b("!"))).getValue(F1, Q)));

                assertFalse(table.checkAndMutate(b("b1"), F2).qualifier(Q).ifEquals(b("x"))
                    .thenPut(new Put(b("b1")).addColumn(F2, Q, b("y"))));
                assertTrue(table.checkAndMutate(b("b1"), F2).qualifier(Q).ifEquals(b("1"))
                    .thenPut(new Put(b("b1")).addColumn(F2, Q, b("y"))));
                RowMutations both = new RowMutations(b("b1"));
                both.add(new Put(b("b1")).addColumn(F1, b("q2"), b("z")));
                both.add(new Delete(b("b1")).addColumns(F2, Q));
                assertFalse(table.checkAndMutate(b("b1"), F2).qualifier(Q).ifNotExists().thenMutate(both));
                assertTrue(table.checkAndMutate(b("b1"), F2).qualifier(Q).ifEquals(b("y")).thenMutate(both));
                Result b1 = table.get(new Get(b("b1")));
                assertEquals("z", Bytes.toString(b1.getValue(F1, b("q2"))));
                assertNull(b1.getValue(F2, Q));

                RowMutations rm = new RowMutations(b("c1"));
                rm.add(new Put(b("c1")).addColumn(F2, b("q3"), b("w")));
                rm.add(new Delete(b("c1")).addColumns(F1, Q));
                table.mutateRow(rm);
                Result c1 = table.get(new Get(b("c1")));
                assertNull(c1.getValue(F1, Q));
                assertEquals("w", Bytes.toString(c1.getValue(F2, b("q3"))));

                List<Row> actions = Arrays.<Row>asList(new Put(b("d1")).addColumn(F1, Q, b("d")), new Get(b("c1")),
                    new Put(b("d2")).addColumn(b("nofamily"), Q, b("x")));
                Object[] results = new Object[actions.size()];
                try {
                    table.batch(actions, results);
                    fail("a put to a family the table doesn't have");
                } catch (RetriesExhaustedWithDetailsException expected) {
                    assertEquals(1, expected.getNumExceptions());
                    assertArrayEquals(b("d2"), expected.getRow(0).getRow());
                }
                assertEquals("w", Bytes.toString(((Result) results[1]).getValue(F2, b("q3"))));
                assertTrue(results[2] instanceof Throwable);
                assertEquals("d", Bytes.toString(table.get(new Get(b("d1"))).getValue(F1, Q)));
            }
        }
    }

    @Test
    public void bufferedMutatorJob() throws Exception {
        TableName name;
        try (Admin admin = connection.getAdmin()) {
            name = createTable(admin, "buf");
        }
        try (BufferedMutator mutator = connection.getBufferedMutator(name); Table table = connection.getTable(name)) {
            mutator.mutate(new Put(b("m1")).addColumn(F1, Q, b("1")));
            mutator.mutate(Arrays.asList(new Put(b("m2")).addColumn(F1, Q, b("2")), new Delete(b("m1"))));
            assertFalse(table.exists(new Get(b("m2"))));
            mutator.flush();
            assertEquals("2", Bytes.toString(table.get(new Get(b("m2"))).getValue(F1, Q)));
            assertFalse(table.exists(new Get(b("m1"))));
        }
    }

    @Test
    public void aggregationJob() throws Throwable {
        TableName name;
        try (Admin admin = connection.getAdmin()) {
            name = createTable(admin, "agg");
        }
        byte[] n = b("n");
        try (Table table = connection.getTable(name); AggregationClient aggregation = new AggregationClient(connection)) {
            long[] values = { 4, 10, 1, 9 };
            for (int i = 0; i < values.length; i++) {
                table.put(new Put(b("r" + i)).addColumn(F1, n, Bytes.toBytes(values[i])).addColumn(F2, Q, b("k" + (i % 2))));
            }
            table.put(new Put(b("r9")).addColumn(F2, Q, b("k0")));
            LongColumnInterpreter ci = new LongColumnInterpreter();
            Scan all = new Scan().addColumn(F1, n);
            assertEquals(24L, (long) aggregation.sum(table, ci, all));
            assertEquals(10L, (long) aggregation.max(table, ci, new Scan().addColumn(F1, n)));
            assertEquals(1L, (long) aggregation.min(table, ci, new Scan().addColumn(F1, n)));
            // the service averages and answers in the interpreter's type, here a long
            assertEquals(6.0, aggregation.avg(table, ci, new Scan().addColumn(F1, n)), 1e-9);
            assertEquals(5L, aggregation.rowCount(table, ci, new Scan()));
            assertEquals(4L, aggregation.rowCount(table, ci, new Scan().addColumn(F1, n)));
            // HBase's bounds: the start row is in, the stop row out
            assertEquals(2L, aggregation.rowCount(table, ci, new Scan().withStartRow(b("r1")).withStopRow(b("r3"))));
            // reversed, the start row is the upper bound
            assertEquals(2L, aggregation.rowCount(table, ci, new Scan().withStartRow(b("r1")).setReversed(true)));
            Scan range = new Scan().addColumn(F1, n).withStartRow(b("r0")).withStopRow(b("r2"))
                .setFilter(new SingleColumnValueFilter(F2, Q, CompareOperator.EQUAL, b("k0")));
            assertEquals(4L, (long) aggregation.sum(table, ci, range));
            // a condition compares plain bytes, so a prefix comparator is refused, not compared
            try {
                aggregation.rowCount(table, ci,
                    new Scan().setFilter(new RowFilter(CompareOperator.EQUAL, new BinaryPrefixComparator(b("r")))));
                fail();
            } catch (Throwable expected) {
                assertTrue(expected.toString(), expected.toString().contains("Filter unsupported"));
            }
        }
    }

    @Test
    public void indexJob() throws Exception {
        try (AliHBaseUEAdmin admin = (AliHBaseUEAdmin) connection.getAdmin()) {
            TableName name = createTable(admin, "idx");
            admin.createIndex(new AliHBaseIndexDescriptor("byq", name).addIndexedColumn(F1, Q).addCoveredColumn(F2, Q));
            List<AliHBaseIndexDescriptor> indexes = admin.describeIndex(name);
            assertEquals(1, indexes.size());
            assertEquals("byq", indexes.get(0).getIndexName());
            assertEquals(name, indexes.get(0).getDataTable());
            assertEquals(IndexState.ACTIVE, indexes.get(0).getIndexState());
            admin.offlineIndex("byq", name);
            assertEquals(IndexState.DISABLED, admin.describeIndex(name).get(0).getIndexState());
            admin.deleteIndex("byq", name);
            assertTrue(admin.describeIndex(name).isEmpty());
        }
    }

    @Test
    public void clientServiceMulti() throws Exception {
        TableName name;
        try (Admin admin = connection.getAdmin()) {
            name = createTable(admin, "cs");
        }
        try (Table table = connection.getTable(name)) {
            table.put(new Put(b("x")).addColumn(F1, Q, b("old")));
        }
        AliHBaseUEClientService service = new AliHBaseUEClientService((AliHBaseUEConnection) connection);
        byte[] region = RegionInfoBuilder.newBuilder(name).build().getRegionName();
        ClientProtos.RegionAction.Builder actions = ClientProtos.RegionAction.newBuilder()
            .setRegion(RequestConverter.buildRegionSpecifier(RegionSpecifierType.REGION_NAME, region));
        actions.addAction(ClientProtos.Action.newBuilder().setIndex(0)
            .setMutation(ProtobufUtil.toMutation(MutationType.PUT, new Put(b("y")).addColumn(F1, Q, b("new")))));
        actions.addAction(ClientProtos.Action.newBuilder().setIndex(1).setGet(ProtobufUtil.toGet(new Get(b("x")))));
        ClientProtos.MultiResponse response = service.multi(null,
            ClientProtos.MultiRequest.newBuilder().addRegionAction(actions).build());

        List<ClientProtos.ResultOrException> results = response.getRegionActionResult(0).getResultOrExceptionList();
        assertEquals(2, results.size());
        assertFalse(results.get(0).hasException());
        assertEquals("old", Bytes.toString(ProtobufUtil.toResult(results.get(1).getResult()).getValue(F1, Q)));
        try (Table table = connection.getTable(name)) {
            assertEquals("new", Bytes.toString(table.get(new Get(b("y"))).getValue(F1, Q)));
        }

        // A batch with a failing action answers each action under its own index, and the
        // increment that went through with its result, so that it is not sent again.
        actions.clearAction();
        actions.addAction(ClientProtos.Action.newBuilder().setIndex(3)
            .setMutation(ProtobufUtil.toMutation(MutationType.INCREMENT, new Increment(b("c")).addColumn(F1, Q, 1))));
        actions.addAction(ClientProtos.Action.newBuilder().setIndex(4)
            .setMutation(ProtobufUtil.toMutation(MutationType.PUT, new Put(b("c")).addColumn(b("nofamily"), Q, b("v")))));
        results = service.multi(null, ClientProtos.MultiRequest.newBuilder().addRegionAction(actions).build())
            .getRegionActionResult(0).getResultOrExceptionList();
        assertEquals(2, results.size());
        for (ClientProtos.ResultOrException result : results) {
            assertEquals(result.getIndex() == 4, result.hasException());
            assertTrue(result.getIndex() == 3 || result.getIndex() == 4);
        }
        try (Table table = connection.getTable(name)) {
            assertEquals(1L, Bytes.toLong(table.get(new Get(b("c"))).getValue(F1, Q)));
        }
    }
}
