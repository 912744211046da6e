/*
 * Drives RetryingCaller through a real LConnectionImplementation whose seed server is a loopback
 * socket. The socket answers just enough to build the connection and is then closed. Each test
 * wraps a Failing callable that logs the IDC of every connect and throws a chosen error. The test
 * then reads the thrown exception and the number of attempts. This checks which errors are retried
 * until the 3 configured retries run out, which end at once, how running out of time ends
 * retrying, and how IDCs are picked across attempts. All tests share one connection, and
 * attempts() swaps its locator only inside a try/finally.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.OperationContext.OperationType;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.exception.ConnectionResetException;
import com.alibaba.lindorm.client.exception.DeadServerException;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.NotServingRegionException;
import com.alibaba.lindorm.client.exception.OperationTimeoutException;
import com.alibaba.lindorm.client.exception.QuotaExceededException;
import com.alibaba.lindorm.client.exception.RetriesExhaustedException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * What RetryingCaller retries, gives up on and throws, and the order it tries IDCs in, on a real
 * connection (3 retries, 1 ms pause). The callables throw the error under test, so the decision is
 * what is checked; one test goes over the network to the seed server after it has gone away.
 */
public class RetryingCallerDecisionTest {

    /**
     * Built once before the class and closed after it; every test uses it.
     */
    private static LConnectionImplementation conn;

    /** A seed server that answers what building a connection asks (handshake, no dynamic config), then goes. */
    @BeforeClass
    public static void connectThenLoseTheServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the seed server address then
        // names.
        final ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final List<Socket> accepted = new CopyOnWriteArrayList<>();
        // Loops until the listener is closed, when accept throws and the thread ends. Each socket
        // gets its own answering thread and is kept in the list so setup can close it.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = listener.accept();
                    accepted.add(s);
                    new Thread(() -> answer(s)).start();
                }
            } catch (IOException closed) {
            }
        });
        // A daemon thread cannot keep the JVM running after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
        LindormClientConfig config = new LindormClientConfig();
        config.setSeedServer("localhost:" + listener.getLocalPort());
        config.set("lindorm.rpc.only.use.seedserver", "true");
        // 3 retries and a 1 ms pause let the retry tests expect exactly 3 attempts and still run
        // fast.
        config.set(LindormClientConstants.RETRIES_NUMBER, "3");
        config.set(LindormClientConstants.RPC_PAUSE_TIME, "1");
        // Building the connection talks to the listener, so it must finish before the listener and
        // sockets are closed below.
        conn = new LConnectionImplementation(config, false);
        // Closing the listener and each accepted socket leaves the connection naming a server that
        // is gone, which goneServerIsRetriedUntilRetriesRunOut relies on.
        listener.close();
        for (Socket s : accepted) {
            s.close();
        }
    }

    /**
     * Discards a fixed 5-byte preamble and one length-prefixed block, then answers each
     * length-prefixed frame that follows. The first frame gets LindormClientProtocol.VERSION
     * serialized as a Long, and later frames get a null DynamicConfig. Each reply starts with the
     * first int of the request frame, then ResponseFlag.LENGTH, a length, Status.SUCCESS and the
     * payload. The loop ends when a read or write fails because the socket closed.
     */
    private static void answer(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readFully(new byte[5]);
            in.readFully(new byte[in.readInt()]);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // handshake is true for the first frame only and false for each later one.
            for (boolean handshake = true;; handshake = false) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream p = new DataOutputStream(payload);
                new LindormObjectSerializer().serialize(p, handshake ? LindormClientProtocol.VERSION : null,
                    handshake ? Long.class : DynamicConfig.class);
                p.writeInt(0);
                out.writeInt(ByteBuffer.wrap(frame).getInt());
                out.writeByte(ResponseFlag.LENGTH);
                out.writeInt(payload.size() + 13);
                out.writeInt(Status.SUCCESS.getState());
                payload.writeTo(out);
                out.flush();
            }
        } catch (IOException closed) {
        }
    }

    @AfterClass
    public static void close() {
        conn.close();
    }

    /** Records the IDC of each attempt and fails with the given error. */
    private static class Failing extends LServerCallable<Object> {
        /**
         * One entry per connect, so its size is the number of attempts the caller made.
         */
        final List<String> idcs = new ArrayList<>();
        final Exception error;

        Failing(DmlOperation op, Exception error) {
            super(op, OperationType.UPSERT);
            this.error = error;
        }

        /**
         * The IDC is recorded before delegating, so an attempt is counted even if connecting
         * itself fails.
         */
        @Override
        public void connect(LConnection connection, String idc, boolean setLocation) throws IOException {
            idcs.add(idc);
            super.connect(connection, idc, setLocation);
        }

        @Override
        public Object call() throws Exception {
            throw error;
        }
    }

    /**
     * Builds a server-sent error that carries only a class name, so tests can check that the
     * caller judges it by the type it names.
     */
    private static LDRemoteException remote(Class<?> type) {
        return new LDRemoteException(type.getName(), "from server", "ld1:30020");
    }

    /**
     * Returns whatever withRetries throws. The AssertionError is thrown after the try, so the
     * catch cannot swallow it, and a normal return fails the test.
     */
    private static Throwable fails(RetryingCaller<Object> caller, Failing callable) {
        try {
            caller.withRetries(callable);
        } catch (Throwable t) {
            return t;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void goneServerIsRetriedUntilRetriesRunOut() throws Exception {
        final List<String> attempts = new ArrayList<>();
        RetryingCaller<Object> caller = conn.getDMLRetryingCaller(5000, -1, null);
        // Unlike other Failing callables, this one makes a real call to its location's server, so
        // the failure comes from the closed seed server rather than from a thrown error.
        Throwable t = fails(caller, new Failing(null, null) {
            @Override
            public Object call() throws Exception {
                attempts.add(location.getHostAndPort());
                return server.updateConfigFromServer(new VersionedObjectWithAttributes());
            }
        });
        // Each of the 3 attempts reaches call and fails with a connection reset, and the caller
        // keeps one trace per attempt.
        assertTrue(t.toString(), t instanceof RetriesExhaustedException);
        assertTrue(t.getCause() instanceof ConnectionResetException);
        assertEquals(3, attempts.size());
        assertEquals(3, caller.getTraces().size());
    }

    @Test
    public void serverTroubleIsRetriedUntilRetriesRunOut() throws Exception {
        // Each error here is retried, so every run uses all 3 attempts and ends in
        // RetriesExhaustedException whose cause has the error's type.
        for (Exception e : new Exception[] { new ConnectionResetException(null, "reset"),
                new DeadServerException("dead"), new NotServingRegionException("moved"),
                remote(NotServingRegionException.class), new QuotaExceededException("busy") }) {
            Failing callable = new Failing(null, e);
            Throwable t = fails(conn.getDMLRetryingCaller(5000, -1, null), callable);
            assertTrue(e + " gave " + t, t instanceof RetriesExhaustedException);
            assertEquals(e.toString(), 3, callable.idcs.size());
            // a remote error is judged, and reported, as the server's own exception type
            Class<?> expected = e instanceof LDRemoteException ? NotServingRegionException.class : e.getClass();
            assertSame(expected, t.getCause().getClass());
        }
    }

    @Test
    public void doNotRetryErrorsAndClientFaultsEndAtOnce() throws Exception {
        // These end after one attempt. A do-not-retry type, or a remote error naming one, is
        // thrown as that type. A plain runtime error from the callable is wrapped in
        // DoNotRetryIOException with the original as cause.
        for (Exception e : new Exception[] { new TableNotFoundException("t"), new IllegalRequestException("bad"),
                remote(TableNotFoundException.class), new IllegalStateException("client bug") }) {
            Failing callable = new Failing(null, e);
            Throwable t = fails(conn.getDMLRetryingCaller(5000, -1, null), callable);
            assertEquals(e.toString(), 1, callable.idcs.size());
            if (e instanceof IllegalStateException) {
                assertSame(DoNotRetryIOException.class, t.getClass());
                assertSame(e, t.getCause());
            } else {
                assertSame(e instanceof LDRemoteException ? TableNotFoundException.class : e.getClass(), t.getClass());
            }
        }
        // quota errors end at once when the caller is told not to retry them
        Failing quota = new Failing(null, new QuotaExceededException("busy"));
        assertTrue(fails(new RetryingCaller<Object>(conn, 1, 3, 5000, false), quota) instanceof QuotaExceededException);
        assertEquals(1, quota.idcs.size());
    }

    @Test
    public void runningOutOfTimeEndsRetriesWithTimeout() throws Exception {
        // Each attempt takes at least 30 ms, and the caller below ends with
        // OperationTimeoutException, caused by the last DeadServerException, after fewer than 5
        // attempts.
        Failing slow = new Failing(null, new DeadServerException("dead")) {
            @Override
            public Object call() throws Exception {
                Thread.sleep(30);
                throw error;
            }
        };
        Throwable t = fails(new RetryingCaller<Object>(conn, 10, 100, 50, true), slow);
        assertTrue(t.toString(), t instanceof OperationTimeoutException);
        assertTrue(t.getCause() instanceof DeadServerException);
        assertTrue(slow.idcs.size() < 5);
    }

    /** IDCs of the attempts of one failing request, on a locator knowing IDCs a, b, c with c preferred. */
    private static List<String> attempts(DmlOperation op, Exception error) throws Exception {
        // Saved so the finally block can restore it, since every other test shares conn.
        LDServerLocator seedLocator = conn.getLdServerLocator();
        LindormClientConfig config = new LindormClientConfig(conn.getConfig());
        // The priority IDC c is set on a new config object used only by the locator below.
        config.set("lindorm.client.priority.idc", "c");
        LDServerLocator locator = new LDServerLocator(LDServerLocator.LocatorType.DEFAULT, config);
        Map<String, List<LDServerAddress>> servers = new LinkedHashMap<>();
        // One address per IDC, with the IDC letter's char code as the port: a gives 97, b 98 and c
        // 99. Each IDC thus has its own address.
        for (String idc : Arrays.asList("a", "b", "c")) {
            servers.put(idc, Arrays.asList(LDServerAddress.valueOf("localhost", idc.charAt(0))));
        }
        // A LinkedHashMap keeps the IDCs in insertion order a, b, c.
        locator.updateServerList(null, servers, null);
        conn.setLdServerLocator(locator);
        try {
            Failing callable = new Failing(op, error);
            fails(conn.getDMLRetryingCaller(5000, -1, null), callable);
            return callable.idcs;
        } finally {
            conn.setLdServerLocator(seedLocator);
        }
    }

    /**
     * A minimal DML operation on ns.t with no row key, carrying the one attribute that sets the
     * IDC rule under test.
     */
    private static DmlOperation op(String attribute, String idc) {
        DmlOperation op = new DmlOperation() {
            {
                namespace = "ns";
                tableName = "t";
            }

            @Override
            protected byte[] computeRowKey(TableMeta tableMeta) {
                return null;
            }
        };
        op.setAttribute(attribute, idc);
        return op;
    }

    @Test
    public void idcsAreTriedInTurnFromThePreferredOne() throws Exception {
        DeadServerException dead = new DeadServerException("dead");
        // the configured priority IDC first, then the next; at most 2 IDCs per request by default
        assertEquals(Arrays.asList("c", "a", "c"), attempts(null, dead));
        // a request's priority IDC goes before the configured one
        assertEquals(Arrays.asList("b", "c", "b"), attempts(op(Attributes.PRIORITYIDC, "b"), dead));
        // a single-IDC request never leaves its IDC
        assertEquals(Arrays.asList("a", "a", "a"), attempts(op(Attributes.SINGLEIDC, "a"), dead));
        // an IDC over its quota is retried where it is, not switched away from
        assertEquals(Arrays.asList("c", "c", "c"), attempts(null, new QuotaExceededException("busy")));
    }
}
