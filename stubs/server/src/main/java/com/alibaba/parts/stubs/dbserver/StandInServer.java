/*
 * A STAND-IN for the database server that the 001_alibaba client talks to: the real server can't be
 * had here. It is a small in-memory server for tests and the shell, not the product: it speaks the
 * client's own RPC (the "hrpc" preamble and ConnectionHeader, the getProtocolVersion handshake,
 * framed requests and responses, remote errors) with the client's own classes, and answers the
 * protocol methods that the jobs call from namespaces, tables, rows and users kept in memory.
 * Data is lost when it stops. It binds to the loopback only.
 */
package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.ipc.Invocation;
import com.alibaba.lindorm.client.core.ipc.LindormObjectSerializer;
import com.alibaba.lindorm.client.core.ipc.ResponseFlag;
import com.alibaba.lindorm.client.core.ipc.RpcOptionalParams;
import com.alibaba.lindorm.client.core.ipc.Serializer;
import com.alibaba.lindorm.client.core.ipc.Status;
import com.alibaba.lindorm.client.core.utils.Text;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server: accepts the client's TCP connections on the loopback, reads the preamble of each, then
 * serves its framed requests one after the other and writes one response per request.
 *
 * <pre>
 * preamble : 'h' 'r' 'p' 'c' 6 | int length | ConnectionHeader (Text string: the protocol name)
 * request  : int length (bytes after it) | int id | Invocation | RpcOptionalParams
 * response : int id | byte flag | int length (whole frame) | int state | payload | RpcOptionalParams
 * </pre>
 *
 * Start it with {@code java ... com.alibaba.parts.stubs.dbserver.StandInServer PORT} (0 picks a
 * free port; the port is printed as "PORT=n"), or from a test with {@link #start()} and
 * {@link #stop()}. The client reaches it with {@code lindorm.client.seedserver=localhost:PORT}.
 */
public class StandInServer {
    private static final Logger LOG = Logger.getLogger(StandInServer.class.getName());

    static final byte[] PREAMBLE = { 'h', 'r', 'p', 'c', 6 };
    /** id, flag, length and state: the header bytes that the response length counts */
    static final int RESPONSE_HEADER_LENGTH = 4 + 1 + 4 + 4;

    private final int requestedPort;
    private final String hostName;
    private final StandInProtocol protocol;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket serverSocket;
    private volatile boolean running;

    public StandInServer(int port) {
        this(port, "localhost");
    }

    /**
     * @param port     the port to bind on the loopback, 0 for a free one
     * @param hostName the name under which the server lists itself to clients (the locator's server
     *                 list); it must resolve to the loopback
     */
    public StandInServer(int port, String hostName) {
        this.requestedPort = port;
        this.hostName = hostName;
        this.protocol = new StandInProtocol(this);
    }

    public synchronized StandInServer start() throws IOException {
        if (running) {
            return this;
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        this.serverSocket = socket;
        this.running = true;
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-acceptor-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "close", e);
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException e) {
                LOG.log(Level.FINE, "close", e);
            }
        }
        clients.clear();
    }

    public int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    public String getHostName() {
        return hostName;
    }

    /** host:port as the client's lindorm.client.seedserver takes it */
    public String getSeedServer() {
        return hostName + ":" + getPort();
    }

    /** The in-memory state, for a test that wants to look behind the client. */
    public StandInProtocol getProtocol() {
        return protocol;
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = serverSocket.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "stand-in-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    LOG.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    private void serve(Socket s) {
        CallContext context = new CallContext(s.getRemoteSocketAddress().toString());
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            readPreamble(in, context);
            while (running) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                byte[] response = handle(frame, context);
                out.write(response);
                out.flush();
            }
        } catch (SocketException | EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            LOG.log(Level.WARNING, "connection " + context.remote + " failed", e);
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                LOG.log(Level.FINE, "close", e);
            }
        }
    }

    private static void readPreamble(DataInputStream in, CallContext context) throws IOException {
        byte[] magic = new byte[PREAMBLE.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, PREAMBLE)) {
            throw new IOException("Not a client connection: preamble " + Arrays.toString(magic));
        }
        byte[] header = new byte[in.readInt()];
        in.readFully(header);
        context.protocolName = Text.readString(new DataInputStream(new ByteArrayInputStream(header)));
    }

    /**
     * Decodes one request frame (after its length), runs it and builds the response frame.
     */
    byte[] handle(byte[] frame, CallContext context) throws IOException {
        long receiveTs = System.currentTimeMillis();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        int id = in.readInt();
        Object result;
        Throwable error = null;
        Class<?> returnType = void.class;
        Serializer serializer = new LindormObjectSerializer();
        try {
            Invocation invocation = new Invocation(serializer);
            invocation.readFrom(in);
            RpcOptionalParams params = new RpcOptionalParams();
            params.readFrom(in);
            context.begin(params);
            returnType = protocol.returnType(invocation);
            result = protocol.call(invocation, context);
        } catch (Throwable t) {
            result = null;
            error = t;
        } finally {
            context.end();
        }

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload);
        byte flag = ResponseFlag.LENGTH;
        int state = Status.SUCCESS.getState();
        if (error == null) {
            try {
                serializer.serialize(p, result, returnType);
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "can't write the result " + result, t);
                payload.reset();
                error = t;
            }
        }
        if (error != null) {
            if (!(error instanceof IOException)) {
                LOG.log(Level.WARNING, "stand-in fault in a call", error);
            }
            flag |= ResponseFlag.ERROR;
            state = Status.ERROR.getState();
            WritableUtils.writeString(p, StandInProtocol.remoteClassName(error));
            WritableUtils.writeString(p, StandInProtocol.remoteMessage(error));
        }
        RpcOptionalParams reply = new RpcOptionalParams();
        reply.setServerReceiveTimestmp(receiveTs);
        reply.setServerExecutionTime((int) (System.currentTimeMillis() - receiveTs));
        reply.writeTo(p);
        p.flush();

        ByteArrayOutputStream frameOut = new ByteArrayOutputStream(payload.size() + RESPONSE_HEADER_LENGTH);
        DataOutputStream f = new DataOutputStream(frameOut);
        f.writeInt(id);
        f.writeByte(flag);
        f.writeInt(payload.size() + RESPONSE_HEADER_LENGTH);
        f.writeInt(state);
        payload.writeTo(f);
        f.flush();
        return frameOut.toByteArray();
    }

    /**
     * Runs until killed. Arguments: [port [host-name]]; port 0 (the default) picks a free port.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String host = args.length > 1 ? args[1] : "localhost";
        StandInServer server = new StandInServer(port, host).start();
        System.out.println("Stand-in database server (in memory, not the product) listening on the loopback");
        System.out.println("PORT=" + server.getPort());
        System.out.println("lindorm.client.seedserver=" + server.getSeedServer());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
