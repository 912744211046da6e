/*
 * Runs the HBase-API connection end to end against one local HBase that has two thrift servers,
 * one per test. startHost brings up the host and both servers once for the class. Each test builds
 * a Configuration that points at one port and runs the same job. That job uses the transport's
 * name as its namespace, so the two runs never share a table. runJob creates the namespace and a
 * table, does reads, writes, conditional writes, counters, appends, a batch, a scan and a delete,
 * then drops the table and the namespace.
 */
package com.alibaba.hbase.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.hbase.HBaseHost;

/**
 * The HBase-API connection in thrift mode against a real HBase with thrift2 servers in HTTP and
 * plain socket mode.
 */
public class AliHBaseThriftConnectionTest {
    private static final byte[] F = Bytes.toBytes("f");
    private static final byte[] Q = Bytes.toBytes("q");
    /**
     * Shared by both tests; set once in startHost and closed in stopHost.
     */
    private static HBaseHost host;
    private static int plainPort;
    private static int httpPort;

    @BeforeClass
    public static void startHost() throws Exception {
        File dir = Files.createTempDirectory("thrift-host").toFile();
        // Every port comes from freePort, which has closed its probing socket by the time a server
        // binds. A port taken by another process in between makes startup fail.
        host = new HBaseHost(dir, freePort(), true, "/hbase");
        plainPort = freePort();
        // startThrift gets false for the port the socket test uses and true for the one the HTTP
        // test uses.
        host.startThrift(plainPort, false);
        httpPort = freePort();
        host.startThrift(httpPort, true);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        // host stays null if startHost failed before assigning it, and closing is skipped then.
        if (host != null) {
            host.close();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick any free port. try-with-resources closes the socket before the
        // number is used, so the port is free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Configuration conf(int port) {
        Configuration conf = HBaseConfiguration.create();
        // Makes ConnectionFactory build AliHBaseUEConnection, which runJob checks at its start.
        conf.set("hbase.client.connection.impl", AliHBaseUEConnection.class.getName());
        // The endpoint is an http URL for both tests; the socket test tells them apart by adding
        // hbase.client.use.thrift.
        conf.set("hbase.client.endpoint", "http://localhost:" + port);
        return conf;
    }

    @Test
    public void testHttpTransport() throws Exception {
        runJob(conf(httpPort), "http");
    }

    @Test
    public void testSocketTransport() throws Exception {
        Configuration conf = conf(plainPort);
        conf.setBoolean("hbase.client.use.thrift", true);
        runJob(conf, "plain");
    }

    private void runJob(Configuration conf, String ns) throws Exception {
        TableName name = TableName.valueOf(ns, "t");
        byte[] r1 = Bytes.toBytes("r1");
        byte[] r2 = Bytes.toBytes("r2");
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            assertTrue(connection instanceof AliHBaseUEConnection);
            // The namespace must exist before a table can be created in it.
            admin.createNamespace(NamespaceDescriptor.create(ns).build());
            assertEquals(ns, admin.getNamespaceDescriptor(ns).getName());
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(F).setMaxVersions(3).build()).build());
            assertTrue(admin.tableExists(name));
            assertEquals(3, admin.getDescriptor(name).getColumnFamily(F).getMaxVersions());
            assertArrayEquals(new TableName[] {name}, admin.listTableNamesByNamespace(ns));

            try (Table table = connection.getTable(name)) {
                table.put(new Put(r1).addColumn(F, Q, Bytes.toBytes("a")));
                assertEquals("a", Bytes.toString(table.get(new Get(r1)).getValue(F, Q)));
                // A row that was never written comes back as an empty Result, not null.
                assertTrue(table.get(new Get(r2)).isEmpty());

                // r1 holds "a", not "x", so the condition fails and "b" is never written.
                assertFalse(table.checkAndMutate(r1, F).qualifier(Q).ifEquals(Bytes.toBytes("x"))
                        .thenPut(new Put(r1).addColumn(F, Q, Bytes.toBytes("b"))));
                // r2 does not exist yet, so the put goes through and r2 becomes "c".
                assertTrue(table.checkAndMutate(r2, F).qualifier(Q).ifNotExists()
                        .thenPut(new Put(r2).addColumn(F, Q, Bytes.toBytes("c"))));
                // The stored "a" sorts below the given "b", and HBase compares the given value
                // against the cell. So the check passes and r1 becomes "a2", which the batch Get
                // reads back below.
                assertTrue(table.checkAndMutate(r1, F).qualifier(Q).ifMatches(CompareOperator.GREATER, Bytes.toBytes("b"))
                        .thenPut(new Put(r1).addColumn(F, Q, Bytes.toBytes("a2"))));

                // Column n was never written, so the increment starts from zero and returns 5 as
                // an 8-byte long.
                assertEquals(5L, Bytes.toLong(table.increment(new Increment(r1).addColumn(F, Bytes.toBytes("n"), 5L))
                        .getValue(F, Bytes.toBytes("n"))));
                // Appending "!" to the "c" stored by checkAndMutate gives "c!".
                assertEquals("c!", Bytes.toString(table.append(new Append(r2).addColumn(F, Q, Bytes.toBytes("!")))
                        .getValue(F, Q)));

                List<Row> actions = Arrays.asList(new Put(Bytes.toBytes("r3")).addColumn(F, Q, Bytes.toBytes("d")),
                        new Get(r1), new Delete(r2));
                // results lines up with actions by index, so slot 1 holds the Result of the Get on
                // r1.
                Object[] results = new Object[actions.size()];
                table.batch(actions, results);
                assertEquals("a2", Bytes.toString(((Result) results[1]).getValue(F, Q)));

                StringBuilder rows = new StringBuilder();
                // With caching 1 the scanner fetches one row per call to the server, so a loop
                // over several rows crosses several fetches.
                try (ResultScanner scanner = table.getScanner(new Scan().setCaching(1))) {
                    for (Result result : scanner) {
                        rows.append(Bytes.toString(result.getRow())).append(' ');
                    }
                }
                // r2 was deleted by the batch and r3 added, so the scan sees r1 and r3 in key
                // order, each followed by a space.
                assertEquals("r1 r3 ", rows.toString());

                table.delete(new Delete(r1));
                assertFalse(table.exists(new Get(r1)));
            }

            // HBase drops only disabled tables, and a namespace only once it has no tables left,
            // so these steps must run in this order.
            admin.disableTable(name);
            admin.deleteTable(name);
            assertFalse(admin.tableExists(name));
            admin.deleteNamespace(ns);
        }
    }
}
