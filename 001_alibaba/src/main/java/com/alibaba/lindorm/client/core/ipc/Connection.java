/*
 * Client side of one RPC connection, built as a Netty ReplayingDecoder so the same object both
 * decodes inbound responses and sends requests. When the channel becomes active it writes a
 * connection header and a protocol-version request. Only after that request succeeds does
 * becomeReady publish the channel and flush the requests queued meanwhile in requestPending. Each
 * outgoing request gets an id and stays in requestInFlight until decode matches a response to it,
 * removes the entry and fires its callback. A close, channel unregistration or failed handshake
 * all lead to cleanup, which runs once, marks the connection dead and fails every queued and
 * in-flight request.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.hbase.net.jpountz.lz4.LZ4Factory;
import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.auth.AuthenticationPassport;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.Version;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.ConnectionResetException;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.thirdparty.netty.buffer.ByteBuf;
import com.alibaba.lindorm.thirdparty.netty.buffer.ByteBufInputStream;
import com.alibaba.lindorm.thirdparty.netty.buffer.ByteBufOutputStream;
import com.alibaba.lindorm.thirdparty.netty.buffer.Unpooled;
import com.alibaba.lindorm.thirdparty.netty.channel.Channel;
import com.alibaba.lindorm.thirdparty.netty.channel.ChannelFuture;
import com.alibaba.lindorm.thirdparty.netty.channel.ChannelHandlerContext;
import com.alibaba.lindorm.thirdparty.netty.channel.EventLoopGroup;
import com.alibaba.lindorm.thirdparty.netty.handler.codec.ReplayingDecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * the connection used to do the IO operations.
 * Sends requests and receives the responses out of order, matched by rpc id.
 */
public class Connection extends ReplayingDecoder<Void> {
    private final static Log LOG = LogFactory.getLog(Connection.class.getName());

    /**
     * Magic prefix that getConnectionHeader writes first, before the length-prefixed
     * ConnectionHeader.
     */
    public final static byte[] HEADER = { 'h', 'r', 'p', 'c', 6 };
    /**
     * bytes of the response header that are counted in the response length
     */
    public static int RESPHEADERLENGTH = 4 + 8 + 1;

    /**
     * Null until the version handshake succeeds, and null again after cleanup; sendRequest treats
     * a non-null value as the signal to write directly instead of queuing.
     */
    private volatile Channel     chan;

    /**
     * Starts at -1 so that the first incrementAndGet in serialize hands out 0. After the counter
     * wraps, an id may still be in use, and serialize fails the older request in that case.
     */
    final AtomicInteger          requestID           = new AtomicInteger(-1);                       // counting starts with 0
    private RpcClient.ConnectionId      myConnectionId;                                            // connection address
    /**
     * Set by exceptionCaught and by a failed handshake; cleanup uses it as the cause when the
     * connect future supplies none.
     */
    private Throwable                   lastException       = null;
    /**
     * Once true it never goes back to false; from then on sendRequest fails new requests instead
     * of queuing them.
     */
    private volatile boolean            dead                = false;                              // is dead, when met exception or server side close.
    /** Keys are rpc ids. */
    private final ConcurrentHashMap<Integer, Request> requestInFlight     = new ConcurrentHashMap<Integer, Request>();

    /**
     * In-flight read and write counts used by isBlocked. Each increment in serialize is matched by
     * a decrement in removeRpc, in failRequests or in the duplicate-id branch of serialize, and
     * each decrement happens only after an actual map removal or replacement.
     */
    private final AtomicInteger inFlightWriteRequest = new AtomicInteger(0);
    private final AtomicInteger inFlightReadRequest = new AtomicInteger(0);

    /**
     * Wall-clock time of the latest matched response. It stays 0 until the first response, so a
     * connection that has had no responses yet is never exempted by isBlocked's time check.
     */
    private final AtomicLong lastCallBackTime = new AtomicLong(0);

    // requests queued until the channel becomes ready
    private ArrayList<Request>                 requestPending      = new ArrayList<Request>();
    private RpcClient                   rpcClient;
    /**
     * Set when the pending queue outgrows requestPendingLimit, which makes isWritable return false
     * until sendPendingRequests drains the queue.
     */
    private volatile boolean            pendingLimitReached = false;

    /**
     * Read in the constructor from lindorm.client.rpc.readall.after.error.
     */
    private boolean   isReadAllAfterError = false; // if true, skip the rest of the response when deserialization fails

    /**
     * When set, cleanup waits on it, takes its failure as the cause and closes its channel.
     */
    private volatile ChannelFuture connectFuture;
    public void setConnectFuture(ChannelFuture future){
        this.connectFuture = future;
    }

    /**
     * Parks the caller on this object's monitor for at most timeoutMs. notifyWaiting wakes it
     * early when a request completes, when pending requests are flushed or when the channel
     * becomes writable again. The guard matters because Object.wait(0) has no time limit, so a
     * zero or negative timeout returns at once.
     */
    void waitOnThrottle(long timeoutMs) throws InterruptedException {
        if(timeoutMs > 0) {
            synchronized(this) {
                this.wait(timeoutMs);
            }
        }
    }

    private void notifyWaiting() {
        synchronized(this) {
            this.notifyAll();
        }
    }

    /**
     * Owned by this connection: cleanup shuts it down and sets it to null.
     */
    private EventLoopGroup eventLoopGroup = null;

    /**
     * Used only by channelActive, which logs connects that take over one second.
     */
    private long connectionStartTs;

    public String getHostAndPort() {
        return myConnectionId.getAddress().getHostAndPort();
    }

    public RpcClient.ConnectionId getMyConnectionId() {
        return myConnectionId;
    }

    /**
     * Only stores its arguments and reads one setting; no network activity happens here.
     */
    public Connection(RpcClient rpcClient, RpcClient.ConnectionId myConnectionId, EventLoopGroup group) {
        this.rpcClient = rpcClient;
        this.myConnectionId = myConnectionId;
        this.eventLoopGroup = group;
        this.connectionStartTs = System.currentTimeMillis();
        this.isReadAllAfterError = rpcClient.getConf().getBoolean("lindorm.client.rpc.readall.after.error", false);
    }

    public RpcClient getRpcClient() {
        return rpcClient;
    }

    /**
     * Returns false in three cases: requests in flight exceed requestInFlightLimit (a limit of 0
     * or less disables this check), the pending queue hit its limit, or Netty reports the outbound
     * buffer full. A null channel passes the last check, so a connection that is not ready yet
     * still counts as writable while its pending queue is below the limit.
     */
    public boolean isWritable() {
        if (rpcClient.requestInFlightLimit > 0 && requestInFlight.size() > rpcClient.requestInFlightLimit)  {
            return false;
        }

        if(pendingLimitReached) {
            return false;
        }

        if(chan != null && !chan.isWritable()) {
            return false;
        }
        return true;
    }

    /**
     * A connection is never blocked if a response arrived within connectionBlockTime. Otherwise
     * only user reads and user writes are checked, each against its own limit. For example, with
     * readRequestInFlightLimit 100, 101 reads in flight and a last response older than
     * connectionBlockTime, a read is blocked, while a write is judged only by the write count.
     */
    public boolean isBlocked(OperationContext context) {
        if (context == null) {
            return false;
        }

        if (System.currentTimeMillis() - lastCallBackTime.get() <= rpcClient.connectionBlockTime) {
            return false;
        }

        OperationContext.OperationType type = context.getOperationType();
        if (OperationContext.isUserReadOperation(type)) {
            return rpcClient.readRequestInFlightLimit > 0
                && inFlightReadRequest.get() > rpcClient.readRequestInFlightLimit;
        } else if (OperationContext.isUserWriteOperation(type)) {
            return rpcClient.writeRequestInFlightLimit > 0
                && inFlightWriteRequest.get() > rpcClient.writeRequestInFlightLimit;
        }
        return false;
    }

    /**
     * True when the channel exists but its outbound buffer is gone, which Netty does once the
     * channel is closed; false while there is no channel at all.
     */
    public boolean isWriteDisabled() {
        return chan != null && this.chan.unsafe().outboundBuffer() == null;
    }

    /**
     * Inside a ReplayingDecoder, skipping past the available bytes makes Netty abandon this decode
     * pass and rerun it from the frame start when more data arrives. Restoring the reader index
     * means nothing is consumed when enough bytes are already there.
     */
    private static void ensureReadable(ByteBuf buf, int nBytes) {
        buf.markReaderIndex();
        buf.skipBytes(nBytes);
        buf.resetReaderIndex();
    }

    /**
     * Reads the remote exception as two strings, type then message, and tags it with this
     * connection's host and port. When the protocol is LindormClientProtocol or a supertype of it,
     * the exception is returned as is; otherwise unwrapRemoteException converts it.
     */
    IOException deserializeException(DataInput buf, Request request) throws IOException {
        String type = WritableUtils.readString(buf);
        String msg = WritableUtils.readString(buf);
        LDRemoteException exception = new LDRemoteException(type, msg, getHostAndPort());
        // if it is lindorm client protocol, the exception need not be unwrapped
        if (this.myConnectionId.getProtocol().isAssignableFrom(LindormClientProtocol.class)) {
            return exception;
        }
        return exception.unwrapRemoteException();
    }

    /**
     * One LZ4 factory shared by all connections; deserialize takes a fast decompressor from it for
     * each compressed response.
     */
    private static final LZ4Factory factory = LZ4Factory.fastestJavaInstance();
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        ByteBuf buf = in;
        // read header
        int id = buf.readInt();
        // The response is deserialized even when no request matches, so its bytes are consumed and
        // the next frame starts in the right place. If deserialize throws, the request stays in
        // requestInFlight; the error then closes the connection, and cleanup fails the request.
        final Request request = requestInFlight.get(id);
        Object decoded = deserialize(in, request);
        // A null match means the request was already removed, for example after a timeout or a
        // failed send.
        if (request == null) {
            // No matching request.
            if(LOG.isDebugEnabled()) {
                LOG.debug("Skipped timed out RPC ID "+ id + " with an response on client "+ this);
            }
        } else {
            assert request.getId() == id;

            // remember the latest time a response arrived
            long lastTs = this.lastCallBackTime.get();
            // The compare-and-set only moves the time forward. If another thread changed the value
            // in between, its update is kept and this one is dropped.
            long now = System.currentTimeMillis();
            if (now > lastTs) {
                this.lastCallBackTime.compareAndSet(lastTs, now);
            }
            // Removing before the callback frees the throttled waiters and the in-flight counters
            // before user code runs.
            removeRpc(request);
            request.callback(decoded);
        }
    }

    /**
     * The options are always read, even when there is no request, so that their bytes are
     * consumed. Only a positive receive timestamp and a non-negative execution time are copied
     * onto the request; missing or negative values leave it unchanged.
     */
    private void readOptionalParam(Request request, DataInput in) throws IOException {
        RpcOptionalParams options = new RpcOptionalParams();
        options.readFrom(in);

        if (request != null) {
            Long receiveTs = options.getServerReceiveTimestamp();
            if(receiveTs != null && receiveTs > 0) {
                request.setServerReceiveTimestamp(receiveTs);
            }
            Integer executionTime = options.getServerExceutionTime();
            if(executionTime != null && executionTime >= 0) {
                request.setServerExecutionTime(executionTime);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
        throws Exception {
        // Any pipeline error closes the whole connection. The cause is kept so that cleanup can
        // attach it to the exception the failed requests receive.
        lastException = cause;
        if(cause instanceof RejectedExecutionException) {
            LOG.warn("RPC rejected by the executor, ignore this if we're shutting down"+ this, cause);
        } else {
            LOG.error("Receive exception from downstream on "+ this, cause);
        }
        this.close("exception caught "+StringUtils.stringifyException(cause));
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // Every close path ends in unregistration, so cleanup runs here; its compare-and-set makes
        // repeated calls harmless.
        cleanup();
        super.channelUnregistered(ctx);
    }

    @Override
    public void  channelActive(ChannelHandlerContext ctx) throws Exception {
        Channel chan = ctx.channel();
        if (System.currentTimeMillis() - this.connectionStartTs > 1000 && LOG.isInfoEnabled()) {
            LOG.info("Spend too long "+ (System.currentTimeMillis() - this.connectionStartTs) + " ms for the connection to become active " + myConnectionId.getAddress());
        }
        // Starts the handshake. The channel is not stored in chan yet, so user requests keep
        // queuing until the version reply arrives.
        sendConnectionHeader(chan);
        super.channelActive(ctx);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx)
        throws Exception {
        // Only a change to writable wakes the threads in waitOnThrottle; a change to non-writable
        // needs no signal.
        if (ctx.channel().isWritable()) {
            notifyWaiting();
        }
        super.channelWritabilityChanged(ctx);
    }

    /**
     * response after the id: |flag(byte)|length(int)|state(int)|payload|optional params|
     *
     * if the flag marks an error, the payload is the remote exception,
     * else it is the (optionally lz4 compressed) return value.
     */
    private Object deserialize(ByteBuf buf, Request request) throws IOException {

        byte flag = buf.readByte();

        boolean isError = ResponseFlag.isError(flag);

        int length = 0;
        // A response without the length flag cannot be framed, so it is rejected; the decode error
        // then closes the connection.
        if(ResponseFlag.isLength(flag)) {
            // The length field includes RESPHEADERLENGTH header bytes; for example, a field of 113
            // leaves 100 bytes for the payload and the optional params.
            length = buf.readInt() - RESPHEADERLENGTH;
        } else {
            throw new IOException("No length info found when processing" + (request == null ? "null " : request) + "flag" + flag);
        }

        int state = buf.readInt();
        int retStartPos = buf.readerIndex();

        if (!Status.isValidState(state)) {
            throw new IOException("Got invalid state "+ state+", expected "+ Arrays.asList(Status.values())
                +". Close connection as inputstream becomes incomplete");
        }

        // make sure the whole payload has arrived before reading it
        ensureReadable(buf, length);
        // The stream is capped at length bytes, so the serializer cannot read into the next
        // response.
        ByteBufInputStream in = new ByteBufInputStream(buf, length);


        Object ret = null;
        // Equal to retStartPos, because ensureReadable restores the reader index; it is used for
        // the final size check.
        int position = buf.readerIndex();
        if(isError) {
            IOException exception = deserializeException(in, request);
            readOptionalParam(request, in);
            ret = exception;
        } else {
            try {
                if(ResponseFlag.isCompress(flag)) {
                    // Sizes are checked before allocating. The compressed size must fit in what is
                    // left of the frame, and the uncompressed bound is computed in long so it
                    // cannot overflow; with compressedSize 10, an uncompressedSize of up to 2550
                    // is accepted.
                    int uncompressedSize = in.readInt();
                    int compressedSize = in.readInt();
                    // lz4 expands each compressed byte to at most 255 bytes
                    if (compressedSize < 0 || compressedSize > in.available()
                        || uncompressedSize < 0 || uncompressedSize > compressedSize * 255L) {
                        throw new IOException("Invalid compressed response, compressedSize:" + compressedSize
                            + " uncompressedSize:" + uncompressedSize + " response length:" + length);
                    }
                    byte[] compressedBuffer = new byte[compressedSize];
                    in.read(compressedBuffer, 0, compressedSize);
                    // The decompressor is given the exact output size and returns an array of that
                    // length.
                    byte[] uncompressedBuffer = factory.fastDecompressor().decompress(compressedBuffer, uncompressedSize);
                    ByteArrayInputStream bais = new ByteArrayInputStream(uncompressedBuffer);
                    DataInputStream dis = new DataInputStream(bais);
                    ret = rpcClient.getSerializer().deserialize(dis);
                } else {
                    ret = rpcClient.getSerializer().deserialize(in);
                }
            } catch( IOException e) {
                // With readall set, the rest of the frame is skipped before rethrowing; for
                // example, with length 100 and 30 bytes already read, 70 are skipped. Without it,
                // the reader is left mid-frame.
                if(isReadAllAfterError) {
                    // readall
                    buf.skipBytes(length - (buf.readerIndex() - retStartPos));
                }
                throw e;
            }

            readOptionalParam(request, in);
        }

        // Every response must consume exactly length bytes; any difference means a format mismatch
        // and fails the decode.
        int readLength = buf.readerIndex() - position;
        if(readLength != length) {
            throw new IOException("deserialize size:" + readLength + " small than response length:" + length);
        }
        return ret;
    }

    /**
     * Per-request timing breakdown in milliseconds. toString always prints the send wait and
     * leaves out any other phase whose time is negative.
     */
    public static class RPCProfiling {
        private int id ;
        private volatile long waitSendTime;
        private volatile long transferRequestTime;
        private volatile long serverExecutionTime;
        private volatile long transferResponseTime;

        public RPCProfiling(int id, long waitSendTime, long transferRequestTime,
                        long serverExecutionTime, long transferResponseTime) {
            this.id = id;
            this.waitSendTime = waitSendTime;
            this.transferRequestTime = transferRequestTime;
            this.serverExecutionTime = serverExecutionTime;
            this.transferResponseTime = transferResponseTime;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append("{id="+ id);
            sb.append(",wait_send_ms="+ waitSendTime);
            if(transferRequestTime >= 0) {
                sb.append(",transfer_request_ms="+ transferRequestTime);
            }
            if(serverExecutionTime >= 0) {
                sb.append(",server_execution_ms=" + serverExecutionTime);
            }
            if(transferResponseTime >= 0) {
                sb.append(",transfer_response_ms=" + transferResponseTime);
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * request binary format: |length(int)|id(int)|invocation|optional_params|
     */
    private ByteBuf serialize(Request request) {
        ByteBuf data = null;
        try {
            // Each call to serialize assigns a fresh id from the connection-wide counter.
            request.setId(requestID.incrementAndGet());
            Invocation invocation = request.getInvocation();

            ByteBufOutputStream d = new ByteBufOutputStream(Unpooled.compositeBuffer(4096));
            d.writeInt(0xdeadbeef); // for placeholder
            d.writeInt(request.getId());
            invocation.writeTo(d);
            request.setClientSendTime(System.currentTimeMillis());
            request.getOptionalParams().writeTo(d);

            data = d.buffer();
            // The length excludes its own four bytes: a 4-byte id, a 50-byte invocation and 10
            // bytes of options give 68 readable bytes and a length field of 64.
            int dataLength = data.readableBytes() - 4;
            data.setInt(0, dataLength);
            // The request is registered before the caller writes the buffer, so even a fast
            // response always finds its request.
            Request oldRequest = requestInFlight.put(request.getId(), request);
            if (request.isRead()){
                inFlightReadRequest.incrementAndGet();
            } else if (request.isWrite()) {
                inFlightWriteRequest.incrementAndGet();
            }

            // An id still in use after the counter wraps replaces the older request. The older
            // request is failed without retry, and its counter is decremented because it is no
            // longer in the map.
            if (oldRequest != null) {
                String error = "There was already an request in flight with requestID="+ requestID + ": "+ oldRequest + ".  This happened when sending out: "+ request;
                LOG.error(error + "connection: " + this);
                oldRequest.callback(new DoNotRetryIOException(error));
                if (oldRequest.isRead()){
                    inFlightReadRequest.decrementAndGet();
                } else if (oldRequest.isWrite()) {
                    inFlightWriteRequest.decrementAndGet();
                }
            }
            return data;
        } catch (Throwable ie) {
            LOG.error("Uncaught exception while serializing : "+ request + " connection="+this, ie);
            request.callback(ie);
            return null;
        }
    }

    /**
     * Removes the entry by id and returns whatever was stored there, or null. Counters are
     * decremented and waiters woken only when something was actually removed, so removing the same
     * request a second time changes nothing. If a different request was stored under that id, that
     * request is failed without retry.
     */
    Request removeRpc(Request toRemoveRequest) {
        int id = toRemoveRequest.getId();
        Request alreadyRemovedRequest = requestInFlight.remove(id);

        // wake up threads waiting on the throttle so that more requests can be sent
        if (alreadyRemovedRequest != null) {
            notifyWaiting();
            if (alreadyRemovedRequest.isRead()){
                inFlightReadRequest.decrementAndGet();
            } else if (alreadyRemovedRequest.isWrite()) {
                inFlightWriteRequest.decrementAndGet();
            }
        }

        if (alreadyRemovedRequest != toRemoveRequest && alreadyRemovedRequest != null) {
            LOG.warn("Removed the wrong RPC "+ alreadyRemovedRequest + " when we meant to remove "+ toRemoveRequest + this);
            alreadyRemovedRequest.callback(new DoNotRetryIOException("Removed the wrong RPC from connection " + this));
        }
        return alreadyRemovedRequest;
    }


    /**
     * sendRequest do the real write operations
     * if there's no channel to write yet, the request is queued until the connection becomes ready
     *
     * sendRequest should be run without lock as much as possible, as each requestId is unique.
     */
    public void sendRequest(Request request) {
        // Fast path once the handshake is done: serialize and write without taking the lock.
        if(chan != null) {
            ByteBuf serialized = serialize(request);
            if(serialized == null) {
                removeRpc(request);
                request.callback(new IOException("serialized error for "+ request));
                return;
            }

            // chan is read again because cleanup may have cleared it during serialization. The
            // request is then failed only if it was still registered, so it is not called back
            // twice when cleanup already failed it.
            if (chan != null) {
                chan.writeAndFlush(serialized);
            } else {
                Request removedRequest = removeRpc(request);
                if (removedRequest != null) {
                    request.callback(new ConnectionResetException(myConnectionId.getAddress(), this+"is closed"));
                }
            }
            return;
        }


        boolean tryagain = false;
        // sendPendingRequests and cleanup swap requestPending under this same lock, so a request
        // is never added to a list that has already been drained or failed.
        synchronized (this) {
            if (chan != null) {
                tryagain = true;
            } else if(!dead) { // do not submit rpc to dead connection
                requestPending.add(request);
                // For example, with requestPendingLimit 1000 the flag is set on the 1001st queued
                // request; a limit of 0 or less disables it.
                if (rpcClient.requestPendingLimit > 0
                    && requestPending.size() > rpcClient.requestPendingLimit) {
                    pendingLimitReached = true;
                }
                return;
            }
        }

        if (dead) {
            request.callback(new ConnectionResetException(myConnectionId.getAddress(), this+"is closed"));
            return;
        }

        // The channel became ready between the first check and the lock, so the fast path is tried
        // again.
        if (tryagain) {
            sendRequest(request);
            return;
        }

        LOG.error("Impossible state for "+ this);
    }

    /**
     * Builds the magic bytes, a four-byte length and then the serialized ConnectionHeader. The
     * header is written to its own buffer first so that its length is known before it is appended.
     */
    ByteBuf getConnectionHeader() throws IOException {
        ByteBuf header = Unpooled.buffer();
        header.writeBytes(HEADER);

        ByteBufOutputStream out = new ByteBufOutputStream(Unpooled.buffer());
        ConnectionHeader connectionHeader = new ConnectionHeader(this.myConnectionId.getProtocol().getName());
        connectionHeader.writeTo(out);
        ByteBuf connectionHeaderBuf = out.buffer();

        int bufLen = connectionHeaderBuf.readableBytes();
        header.writeInt(bufLen);
        header.writeBytes(connectionHeaderBuf);
        return header;
    }

    /**
     * header format: hrpc + version(byte) + connection_header_length(int) + payload
     */
    public void sendConnectionHeader(Channel channel) throws Exception {
        LOG.debug("Send connection header for "+ this);
        ByteBuf header = getConnectionHeader();
        // The connection header and the version request are written straight to the channel,
        // because chan is still null and sendRequest would only queue them.
        channel.writeAndFlush(header);

        // sending auth info after sending connection header

        // send version info
        Method getProtocolVersion = LindormClientProtocol.class.getDeclaredMethod("getProtocolVersion", String.class, long.class);
        // VERSION is read reflectively with a null target, so the protocol class must declare it
        // as a static field; its value and the protocol name are the arguments of
        // getProtocolVersion.
        Field version = myConnectionId.getProtocol().getDeclaredField("VERSION");
        // make invocation

        Invocation invocation = new Invocation(LindormClientProtocol.class, getProtocolVersion,
            new Object[] { myConnectionId.getProtocol().getName(), version.get(null) },  rpcClient.getSerializer(), Integer.MAX_VALUE);
        // The callback turns success into becomeReady and failure into close. The timeout comes
        // from lindorm.rpc.connect.timeout, 3000 ms by default.
        Request request = new Request(getRpcClient(), invocation, new ProtocolVersionCallBack(channel),
            rpcClient.getConf().getInt("lindorm.rpc.connect.timeout", LindormClientConstants.RPC_CONNECT_TIMEOUT_DEFAULT));

        // Credentials are attached only when both the user name and the password are present.
        if (myConnectionId.getUserName() != null && myConnectionId.getPassword() != null) {
            AuthenticationPassport authPassport = AuthenticationPassport.create(myConnectionId.getUserName(), myConnectionId.getPassword());
            request.getOptionalParams().setAuthPassport(authPassport);
        }
        request.setWaitTime();
        request.getOptionalParams().setClientVersion(Version.getVersion());
        request.enqueueTimeout(this, rpcClient.getRpcTimeoutTimer());
        channel.writeAndFlush(serialize(request));
    }

    /**
     * Handles the reply to the handshake's version request; it holds the channel, which is
     * published only on success.
     */
    private final class ProtocolVersionCallBack extends AsyncCallback<Long> {
        private Channel channel;
        private long startTs;

        public ProtocolVersionCallBack(Channel channel) {
            this.channel = channel;
            this.startTs = System.currentTimeMillis();
        }
        @Override
        public void onComplete(Long result) {
            becomeReady(channel, startTs);
        }
        @Override
        public void onError(Throwable exception) {
            // A failed handshake closes the connection, and cleanup fails everything queued with
            // this cause.
            lastException = exception;
            close("protocol version callback caught "+StringUtils.stringifyException(exception));
        }
        @Override
        public boolean isRetrying() {
            return false;
        }
        @Override
        public boolean shouldProcessResultInPool() {
            return false;
        }
    }

    /**
     * mark the channel ready and send the queued requests
     */
    void becomeReady(Channel chan, long startTs) {
        if(LOG.isInfoEnabled()) {
            LOG.info("Connection ready for" + this + " after "+ (System.currentTimeMillis() - startTs) + " ms");
        }

        // chan is published before draining, so new sendRequest calls take the fast path and
        // nothing more can join the list being drained.
        this.chan = chan;
        sendPendingRequests();
    }

    /**
     * Swaps the queue under the lock and sends outside it. pendingLimitReached is cleared and
     * waiters are woken only after every queued request has gone through sendRequest.
     */
    private void sendPendingRequests() {
        ArrayList<Request> requests = null;
        synchronized(this) {
            requests = requestPending;
            requestPending = new ArrayList<Request>();
        }

        if(requests != null) {
            for (Request request : requests) {
                sendRequest(request);
            }
        }

        pendingLimitReached = false;
        notifyWaiting();
    }

    /**
     * Makes cleanup run only once, even though both close and channelUnregistered can reach it.
     */
    private AtomicBoolean isCleaned = new AtomicBoolean(false);
    /**
     * Clean up the {@link #requestInFlight}, flush all pending
     * request with the exception passed along.
     *
     * The event loop group is shut down in a separate thread, which is joined.
     */
    public void cleanup() {
        // call cleanup only once
        if(!this.isCleaned.compareAndSet(false, true)) {
            LOG.warn("Clean up is already executed!" + this);
            return;
        }
        LOG.debug("Start to cleanup "+ this);
        this.rpcClient.removeConnectionFromCache(this);

        ConnectionResetException exception =
            new ConnectionResetException(myConnectionId.getAddress(), toString());

        // Waits for the connect attempt to finish. A failed connect supplies the cause, and its
        // channel is closed either way.
        if(this.connectFuture != null) {
            this.connectFuture.awaitUninterruptibly();
            if(!this.connectFuture.isSuccess()) {
                exception.initCause(this.connectFuture.cause());
            }

            if(this.connectFuture.channel() != null) {
                this.connectFuture.channel().close();
            }
        }

        // initCause may be called only once, so lastException is used only when the connect future
        // gave no cause.
        if(exception.getCause() == null && lastException != null) {
            exception.initCause(lastException);
        }

        ArrayList<Request> requests = null;
        // dead and chan change under the same lock that sendRequest uses for queuing, so after
        // this block no request can be queued or take the fast path.
        synchronized(this) {
            this.dead = true;
            this.chan = null;

            // cancel the waiting calls
            requests = requestPending;
            requestPending = new ArrayList<Request>();
        }

        // requestInFlight is a ConcurrentHashMap, so failRequests may remove entries while
        // iterating over its values.
        failRequests(requestInFlight.values(), exception);
        if(requests != null) {
            failRequests(requests, exception);
        }

        if(eventLoopGroup!=null){
            // after we fail requests, connection is no longer usable anymore (as also invalidated in cache)
            // so, destroy any netty resources as part of this cleanup process
            try {
                Thread closeGroupThread=new EventLoopGroupShutdownThread(eventLoopGroup);
                closeGroupThread.start();
                // wait for the shutdown to complete
                closeGroupThread.join();
                eventLoopGroup=null;
            } catch(Throwable t) {
                // not to throw errors in cleanup
                LOG.error("Error happened when closing "+this, t);
            }
        }
    }

    /**
     * Requests with id -1 are failed directly, without a map lookup. Others are failed only if
     * they are still in requestInFlight; one already removed by a response or another path is
     * logged and not called back again.
     */
    private void failRequests(Collection<Request> requests, ConnectionResetException exception) {
        for (Request request : requests) {
            int id = request.getId();
            if(id == -1) {
                request.callback(exception);
                continue;
            }
            Request rpcRequest = requestInFlight.remove(id);
            if (rpcRequest != null) {
                if (request.isRead()) {
                    inFlightReadRequest.decrementAndGet();
                } else if (request.isWrite()) {
                    inFlightWriteRequest.decrementAndGet();
                }
                request.callback(exception);
            } else {
                LOG.error("connection="+this+" is already removed for request="+request);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" [Connection: "+ hashCode());
        builder.append(", host="+ myConnectionId.getAddress().toString());
        builder.append(", chan="+ (chan == null? "":chan));
        builder.append(", isDead="+ dead);
        builder.append(", currentRpcId="+ requestID.get());
        builder.append(", requestPending="+ (requestPending == null ? 0: requestPending.size()));
        builder.append(", rpcInFight="+ requestInFlight.size());
        builder.append("]");
        return builder.toString();
    }

    public String toSimpleString() {
        return "[Connection: "+getHostAndPort()+" ]";
    }

    /**
     * close the connection
     */
    public void close(String why) {
        LOG.info("close requested, "+ this + ", because of " + why);
        Channel chancopy = this.chan;
        // With no channel, either the handshake never completed or cleanup already ran, so cleanup
        // is called directly. Otherwise closing the channel leads to channelUnregistered, which
        // runs cleanup.
        if(chancopy == null) {
            cleanup();
        } else {
            chancopy.close();
        }
    }
}
