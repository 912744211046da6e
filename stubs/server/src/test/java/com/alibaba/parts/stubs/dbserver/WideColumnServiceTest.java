/*
 * Drives the wide-column client against one StandInServer that is shared by every test in the
 * class. The config method builds the client settings from the server's seed server and default
 * namespace, and WideColumnDataTest reuses it. The tests cover buffered puts that are flushed on
 * close, how a ClientCompletableFuture wakes its waiters, a table's life from creation to
 * deletion, and the refusal of a duplicate table name.
 */
package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.ClientCompletableFuture;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter.CompareOp;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The wide-column job through the client's WideColumnService against the stand-in.
 */
public class WideColumnServiceTest {
    private static final byte[] F1 = Bytes.toBytes("f1");
    private static final byte[] F2 = Bytes.toBytes("f2");
    private static final byte[] Q = Bytes.toBytes("q");

    private static StandInServer server;
    private static WideColumnService service;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        service = LindormServiceProvider.WideColumnServiceProvider.create(config(server));
    }

    static LindormClientConfig config(StandInServer server) {
        LindormClientConfig config = new LindormClientConfig();
        config.setSeedServer(server.getSeedServer());
        config.setNamespace(Store.DEFAULT_NAMESPACE);
        config.set("lindorm.client.serverlist.refresh.sleep", "200");
        return config;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (service != null) {
            service.close();
        }
        server.stop();
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    private static void createTable(String name) throws LindormException {
        LindormTableDescriptor descriptor = new LindormTableDescriptor(name);
        descriptor.addFamily(new ColumnFamilyDescriptor(F1).setMaxVersions(3));
        descriptor.addFamily(new ColumnFamilyDescriptor(F2));
        service.createTable(descriptor);
    }

    @Test
    public void bufferedPutsLandWhenTheServiceCloses() throws Exception {
        createTable("buffered");
        WideColumnService writer = LindormServiceProvider.WideColumnServiceProvider.create(config(server));
        writer.setAutoFlush("buffered", false);
        writer.put("buffered", new WPut(b("r")).add(F1, Q, b("v")));
        assertNull(service.get("buffered", new WGet(b("r"))));
        writer.close();
        assertArrayEquals(b("v"), service.get("buffered", new WGet(b("r"))).getValue(F1, Q));
    }

    /** what every async call returns: each waiter wakes once it completes, a timed one in time */
    @Test
    public void asyncResultWakesEveryWaiter() throws Exception {
        ClientCompletableFuture<String> result = new ClientCompletableFuture<String>();
        ExecutorService waiters = Executors.newFixedThreadPool(4);
        try {
            // the first waiter parks and gives up; the others wait on the monitor meanwhile
            Future<String> parked = waiters.submit(() -> result.get(300, TimeUnit.MILLISECONDS));
            Thread.sleep(50);
            List<Future<String>> monitor = new ArrayList<Future<String>>();
            for (int i = 0; i < 2; i++) {
                monitor.add(waiters.submit(() -> result.get()));
            }
            Future<String> brief = waiters.submit(() -> result.get(1, TimeUnit.NANOSECONDS));
            assertTrue(thrown(brief) instanceof TimeoutException);
            assertTrue(thrown(parked) instanceof TimeoutException);
            result.complete("v");
            for (Future<String> waiter : monitor) {
                assertEquals("v", waiter.get(5, TimeUnit.SECONDS));
            }
        } finally {
            waiters.shutdownNow();
        }
    }

    private static Throwable thrown(Future<String> waiter) throws Exception {
        try {
            waiter.get(5, TimeUnit.SECONDS);
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }

    @Test
    public void tableLifeWithReadsAndWrites() throws Exception {
        createTable("wt");
        List<WPut> puts = new ArrayList<WPut>();
        for (String row : Arrays.asList("a1", "a2", "b1")) {
            puts.add(new WPut(b(row)).add(F1, Q, b("v-" + row)).add(F2, Q, b(row.substring(1))));
        }
        service.batchPut("wt", puts);
        service.put("wt", new WPut(b("a1")).add(F1, Q, b("v-a1-new")));

        WGet get = new WGet(b("a1"));
        get.setMaxVersions(2);
        WResult result = service.get("wt", get);
        assertEquals(2, result.getColumn(F1, Q).size());
        assertArrayEquals(b("v-a1-new"), result.getValue(F1, Q));
        WGet older = new WGet(b("a1"));
        older.setTimeRange(0, result.getColumn(F1, Q).get(0).getTs());
        assertArrayEquals(b("v-a1"), service.get("wt", older).getValue(F1, Q));
        assertNull(service.get("wt", new WGet(b("zz"))));

        WScan scan = new WScan();
        scan.setFilter(new WFilterList(WFilterList.Operator.MUST_PASS_ALL, new WPrefixFilter(b("a")),
            new WSingleColumnValueFilter(F2, Q, CompareOp.EQUAL, new WBinaryComparator(b("2")))));
        List<String> rows = new ArrayList<String>();
        for (WResult r : service.getScanner("wt", scan)) {
            rows.add(Bytes.toString(r.getRowKey()));
        }
        assertEquals(Arrays.asList("a2"), rows);

        WIncrement increment = new WIncrement(b("c"));
        increment.addColumn(F2, b("n"), 5);
        service.increment("wt", increment);
        assertEquals(7L, Bytes.toLong(service.increment("wt", new WIncrement(b("c")).addColumn(F2, b("n"), 2))
            .getValue(F2, b("n"))));
        assertArrayEquals(b("v-b1!"), service.append("wt", new WAppend(b("b1")).add(F1, Q, b("!"))).getValue(F1, Q));

        assertFalse(service.checkAndPut("wt", b("b1"), F2, Q, b("x"), new WPut(b("b1")).add(F2, Q, b("y"))));
        assertTrue(service.checkAndPut("wt", b("b1"), F2, Q, b("1"), new WPut(b("b1")).add(F2, Q, b("y"))));
        assertArrayEquals(b("y"), service.get("wt", new WGet(b("b1"))).getValue(F2, Q));
        WRowMutations both = new WRowMutations(b("b1"));
        both.add(new WPut(b("b1")).add(F1, b("q2"), b("z")));
        both.add(new WDelete(b("b1")).deleteColumns(F2, Q));
        assertFalse(service.checkAndMutate("wt", b("b1"), F2, Q, CompareOp.GREATER, b("y"), both));
        assertTrue(service.checkAndMutate("wt", b("b1"), F2, Q, CompareOp.LESS, b("x"), both));
        WResult b1 = service.get("wt", new WGet(b("b1")));
        assertArrayEquals(b("z"), b1.getValue(F1, b("q2")));
        assertNull(b1.getValue(F2, Q));

        service.delete("wt", new WDelete(b("a2")));
        assertNull(service.get("wt", new WGet(b("a2"))));

        service.addFamily("wt", new ColumnFamilyDescriptor("f3"));
        service.put("wt", new WPut(b("d")).add(b("f3"), Q, b("new family")));
        service.deleteFamily("wt", "f2");
        assertNull(service.get("wt", new WGet(b("c"))));
        assertArrayEquals(b("new family"), service.get("wt", new WGet(b("d"))).getValue(b("f3"), Q));
        assertEquals(1, service.getStartEndKeys("wt").getFirst().length);

        service.offlineTable("wt");
        service.onlineTable("wt");
        assertArrayEquals(b("z"), service.get("wt", new WGet(b("b1"))).getValue(F1, b("q2")));
        service.offlineTable("wt");
        service.deleteTable("wt");
        try {
            service.get("wt", new WGet(b("b1")));
            fail("the table was deleted");
        } catch (LindormException expected) {
            // the client wraps the server's table-not-found, naming its class
            assertTrue(expected.getMessage(), expected.getMessage().contains(TableNotFoundException.class.getName()));
        }
    }

    @Test
    public void duplicateTableIsRefused() throws Exception {
        createTable("dup");
        try {
            createTable("dup");
            fail("a second table of the same name");
        } catch (IllegalRequestException expected) {
            assertTrue(expected.getMessage().contains("already exists"));
        }
    }
}
