/*
 * Sends RPC requests to servers over pooled Netty connections and hands back results either by
 * blocking on a future or through a user callback. call reads the thread's OperationContext to
 * shorten the timeout and to choose sync or async mode. sendRequest then gets a connection through
 * getConnection, which caches connections in connectionsMap keyed by ConnectionId. It fails or
 * throttles the request when the connection is blocked or not writable, schedules the timeout on
 * rpcTimeoutTimer and passes the request to the connection. The running flag gates both paths:
 * shutdown clears it once, then closes every cached connection and stops the timer, the shared
 * event loop group and the callback pool.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.utils.BoundPoolMap;
import com.alibaba.lindorm.client.core.utils.PoolMap;
import com.alibaba.lindorm.client.core.utils.ReflectionUtils;
import com.alibaba.lindorm.client.core.utils.Threads;
import com.alibaba.lindorm.client.exception.ConnectionBlockedException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.thirdparty.netty.bootstrap.Bootstrap;
import com.alibaba.lindorm.thirdparty.netty.channel.ChannelFuture;
import com.alibaba.lindorm.thirdparty.netty.channel.ChannelInitializer;
import com.alibaba.lindorm.thirdparty.netty.channel.ChannelOption;
import com.alibaba.lindorm.thirdparty.netty.channel.EventLoopGroup;
import com.alibaba.lindorm.thirdparty.netty.channel.WriteBufferWaterMark;
import com.alibaba.lindorm.thirdparty.netty.channel.nio.NioEventLoopGroup;
import com.alibaba.lindorm.thirdparty.netty.channel.socket.SocketChannel;
import com.alibaba.lindorm.thirdparty.netty.channel.socket.nio.NioSocketChannel;
import com.alibaba.lindorm.thirdparty.netty.util.HashedWheelTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcClient {
    private static final Log LOG = LogFactory.getLog(RpcClient.class.getName());
    public static final String CLIENT_STOP_MESSAGE = "The client is stopped";//client停止的标示消息
    /**
     * Starts true and is set false only by shutdown, through compareAndSet; once false,
     * getConnection throws and sendRequest fails the request instead of sending it.
     */
    protected final AtomicBoolean running = new AtomicBoolean(true); // if client runs//是否在运行

    private LindormClientConfig conf;//客户端配置
    /**
     * Pause passed to connection.waitOnThrottle in each round of the wait loop in sendRequest.
     */
    private long throttlePause;//节流暂停时间
    /**
     * Cap on how long sendRequest waits for a writable connection, measured from the request's
     * start time; the cap actually used is the smaller of this and one eighth of the request
     * timeout.
     */
    private long throttleTimeout;//节流超时时间

    /**
     * Final and read only at construction, so updateConfiguration cannot change it.
     */
    final int maxChunkSize;//Call的最大chunk大小

    public int requestInFlightLimit;//连接允许同时pending的请求最大值
    /**
     * Assigned only by updateConfiguration, not by the constructor.
     */
    public int readRequestInFlightLimit;//连接允许同时pending的读请求最大值
    public int writeRequestInFlightLimit;//连接允许同时pending的写请求最大值
    public int connectionBlockTime;//因为超过requestInFlightLimit连接被阻塞的时长，一旦超过该时长，连接将不可读写
    public int requestPendingLimit;//请求的pending队列的限制

    //应该保证线程安全
    private final BoundPoolMap<ConnectionId, Connection> connectionsMap;//连接的缓存池，以ConnectionId为粒度进行连接的缓存

    /**
     * When true every connection shares sharedEventLoopGroup; when false newConnection gives each
     * connection its own one-thread group.
     */
    private boolean useSharedEventLoopGroup = false;//是否使用共享的线程池
    /**
     * Created only in shared mode and otherwise left null, which is what shutdown checks before
     * stopping it.
     */
    private EventLoopGroup sharedEventLoopGroup = null;//共享的线程池
    /**
     * When true, sendRequest loops until the connection is writable before sending; async-retry
     * requests skip that loop either way.
     */
    private boolean blockingWhenBusy = true;//当client繁忙的时候是否阻塞

    /**
     * Built in the constructor from the class named by lindorm.rpc.serializer.class.
     */
    private Serializer serializer;//序列化类

    //针对需要异步返回结果的call,但用户没有传回调函数的情况，使用该线程池进行返回结果的回调
    private ThreadPoolExecutor callbackPool;
    /**
     * This is not the capacity of the pool's queue, which is unbounded; callbackQueueTooBig only
     * compares the current queue length against it.
     */
    private int maxCallbackPoolQueueSize;//callbackpool的队列最大值

    /**
     * sendRequest schedules each request's timeout here before the write; shutdown stops the
     * timer.
     */
    private final HashedWheelTimer rpcTimeoutTimer;
    /**
     * Starts at 1 for the creator and changes only through the synchronized methods below, so
     * isZeroReference sees a consistent value.
     */
    private int refCount = 1;//引用计数

    public HashedWheelTimer getRpcTimeoutTimer() {
        return rpcTimeoutTimer;
    }

    /**
     * Any Throwable raised while reading settings or building the parts below, such as a missing
     * serializer class or a failed cast, is logged and rethrown wrapped in LindormException.
     */
    public RpcClient(LindormClientConfig config) throws LindormException {
        try {
            conf = config;
            rpcTimeoutTimer = newTimer(conf, "RPC Timeout Timer");
            useSharedEventLoopGroup = conf.getBoolean("lindorm.rpc.sharedthreadpool.enabled", true);
            if (useSharedEventLoopGroup) {//如果使用共享的线程池
                sharedEventLoopGroup =
                    new NioEventLoopGroup(
                        conf.getInt("lindorm.rpc.sharedthreadpool.num", LindormClientConstants.RPC_SHARED_THREADPOOL_NUM_DEFAULT),
                        Threads.newDaemonThreadFactory("NioEventLoopGroup"));
            }
            throttlePause = conf.getLong("lindorm.rpc.throttle.pause.time", LindormClientConstants.RPC_THROTTLE_PAUSE_TIME_DEFAULT);
            throttleTimeout = conf.getLong("lindorm.rpc.throttle.timeout", LindormClientConstants.RPC_THROTTLE_TIMEOUT_DEFAULT);
            maxChunkSize = conf.getInt("lindorm.rpc.maxChunkSize", LindormClientConstants.RPC_MAX_CHUNK_SIZE_DEFAULT);
            blockingWhenBusy = conf.getBoolean("lindorm.rpc.blocking.when.channelbusy", true);
            requestInFlightLimit = conf.getInt("lindorm.rpc.request.inflight.limit", LindormClientConstants.RPC_REQUEST_INFLIGHT_LIMIT_DEFAULT);
            connectionBlockTime = conf.getInt("lindorm.rpc.connection.block.time", LindormClientConstants.RPC_REQUEST_CONNECTION_BLOCK_TIME_DEFAULT);
            requestPendingLimit = conf.getInt("lindorm.rpc.request.pending.limit", LindormClientConstants.RPC_REQUEST_PENDING_LIMIT_DEFAULT);
            // Several connections can exist for one ConnectionId, handed out round robin, with min
            // size, max size and bound threshold taken from config; additions and removals
            // elsewhere in this class happen under synchronized(connectionsMap).
            connectionsMap = new BoundPoolMap<ConnectionId, Connection>(PoolMap.PoolType.BoundRoundRobin,
                conf.getInt("lindorm.rpc.connection.pool.min.size", LindormClientConstants.RPC_CONNECTION_POOL_MIN_SIZE_DEFAULT), conf.getInt(
                    "lindorm.rpc.connection.pool.max.size", LindormClientConstants.RPC_CONNECTION_POOL_MAX_SIZE_DEFAULT), conf.getInt(
                    "lindorm.rpc.connection.pool.bound.threshold", LindormClientConstants.RPC_CONNECTION_POOL_BOUND_THRESHOLD_DEFAULT));
            Class<?> serializerClass =
                conf.getClass("lindorm.rpc.serializer.class",
                    "com.alibaba.lindorm.server.client.WritableSerializer",
                    LindormClientConstants.RPC_SERIALIZER_CLASS_DEFAULT);
            // The cast throws ClassCastException if the configured class does not implement
            // Serializer, and the catch below turns that into LindormException.
            serializer = (Serializer) ReflectionUtils.newInstance(serializerClass);

            int maxThreads =
                conf.getInt("lindorm.rpc.callback.threads", LindormClientConstants.RPC_CALLBACK_THREADS_DEFAULT);
            maxCallbackPoolQueueSize =
                conf.getInt("lindorm.rpc.callback.maxqueuesize", LindormClientConstants.RPC_CALLBACK_MAX_QUEUE_SIZE_DEFAULT);
            // Core and max sizes are both maxThreads and the queue is unbounded, so extra tasks
            // wait in the queue rather than adding threads or being rejected; the 60 second
            // keep-alive does nothing because core threads are kept alive by the next line.
            callbackPool =
                new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    Threads.newDaemonThreadFactory("Client-Callback"));
            callbackPool.allowCoreThreadTimeOut(false);
        } catch (Throwable t) {
            LOG.error("Error constructing RpcClient", t);
            throw new LindormException(t);
        }
    }

    public LindormClientConfig getConf() {
        return conf;
    }

    synchronized void incCount() {
        this.refCount++;
    }

    synchronized void decCount() {
        this.refCount--;
    }

    synchronized boolean isZeroReference() {
        return this.refCount == 0;
    }

    public ThreadPoolExecutor getCallbackThreadPool() {
        return callbackPool;
    }

    /**
     * The test is strictly greater: with maxCallbackPoolQueueSize 1000 it turns true only at 1001
     * queued tasks.
     */
    boolean callbackQueueTooBig() {
        return getCallbackThreadPool().getQueue().size() > this.maxCallbackPoolQueueSize;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    /**
     * 获取一个connection，如果该connection不存在就新建一个，然后将新连接加入到connectionsMap中
     */
    public Connection getConnection(Address addr, Class<?> protocol, String userName, String password)
                                                                                                     throws LindormException {
        // Checked before the lookup, so a stopped client does not create new connections here.
        if (!running.get())//如果关闭,则抛出异常
            throw new LindormException(CLIENT_STOP_MESSAGE);
        //生成ConnectionId
        ConnectionId remoteId = new ConnectionId(addr, protocol, userName, password);
        //先从connectionsMap中拿一下
        Connection connection = connectionsMap.get(remoteId);
        // Double-checked: the unlocked get is the fast path, and the second get under the lock
        // stops two threads that both missed from each building and adding a connection for the
        // same id.
        if (connection == null) {//如果没有缓存，则新建一个连接
            synchronized (connectionsMap) {
                //再次检查一下
                connection = connectionsMap.get(remoteId);
                if (connection == null) {
                    //获取新的connection
                    connection = newConnection(remoteId);
                    //加入connectionsMap池中
                    connectionsMap.put(remoteId, connection);
                }
            }
        }

        //返回
        return connection;
    }

    /**
     * This class holds the address, protocol, user name and password. The client connections
     * to servers are identified by it.
     */
    protected static class ConnectionId {
        final Address address;//对应的server地址
        final String userName;
        final String password;
        final Class<?> protocol;
        /**
         * Multiplier used in hashCode to mix protocol, user name and password into the address
         * hash.
         */
        private static final int PRIME = 16777619;

        ConnectionId(Address address, Class<?> protocol, String userName, String password) {
            this.protocol = protocol;
            this.address = address;
            this.userName = userName;
            this.password = password;
        }

        Address getAddress() {
            return address;
        }

        String getHostname() {
            return this.address.getHostname();
        }

        int getPort() {
            return this.address.getPort();
        }

        Class<?> getProtocol() {
            return protocol;
        }

        String getUserName() {
            return userName;
        }

        String getPassword() {
            return password;
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof is false for null, so equals(null) returns false.
            if (!(obj instanceof ConnectionId)) {
                return false;
            }
            ConnectionId id = (ConnectionId) obj;
            // The protocol is compared by identity, matching identityHashCode in hashCode, so the
            // same class loaded by two class loaders gives two different ids.
            return address.equals(id.address) && protocol == id.protocol
                   && (userName == null ? id.userName == null : userName.equals(id.userName))
                   && (password == null ? id.password == null : password.equals(id.password));
        }

        @Override
        public int hashCode() {
            // Equal ids give equal hashes because every field used here is also compared in
            // equals; a null name or password contributes 0, and int overflow simply wraps.
            return address.hashCode()
                   + PRIME
                   * (PRIME * System.identityHashCode(this.protocol) ^ (userName == null ? 0 : userName.hashCode()) + PRIME * (password == null ? 0
                       : password.hashCode()));
        }

    }

    /** 
     * If a callback has been set in the operationContext, do all jobs asynchronously,
     * then return null immediately;
     * otherwise, wait for completion and return the result.
     */
    public Object call(Class<?> protocol, Invocation invocation, Address addr, String userName, String password,
                       int rpcTimeout) throws InterruptedException, IOException {
        // The OperationContext is thread-local state set by the caller; without one there is no
        // callback and the call runs synchronously with the given rpcTimeout.
        OperationContext operationContext = OperationContext.curOperationContext.get();
        AsyncCallback callback = null;
        if (operationContext != null) {
            callback = operationContext.getCallBack();
        }

        long sendCallStartTime = System.currentTimeMillis();
        int timeout = rpcTimeout;
        if (operationContext != null) {
            long remainTime = operationContext.getRemainingTime(sendCallStartTime);
            // The timeout is capped by the operation's remaining budget: rpcTimeout 5000 with 1200
            // ms left gives 1200.
            if (remainTime < timeout) {
                timeout = (int) remainTime;
            }
        }
        Request request = new Request(this, invocation, callback, timeout);
        if (operationContext != null) {
            request.setDoAsUser(operationContext.getDoAsUser());
            request.setSkipConsistencyCheck(operationContext.isSkipConsistencyCheck());
        }
        request.setOperationContext(operationContext);

        // Failures found after a connection is obtained are put into the future rather than
        // thrown, so a synchronous caller sees them on future.get().
        ClientCompletableFuture future = sendRequest(request, protocol, addr, userName, password);
        // Without a callback the thread blocks for the result; with one, the result goes to the
        // callback and null is returned at once.
        if (callback == null) {
            try {
                return future.get();
            } catch (ExecutionException e) {
                // The cause is unwrapped so callers see the original IOException or
                // RuntimeException; Errors and other checked causes are wrapped in a new
                // IOException.
                Throwable t = e.getCause();
                if (t instanceof IOException) {
                    throw (IOException) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new IOException(t);
                }
            } finally {
                // Runs in finally, so the wait is recorded on success and on failure alike.
                if (operationContext != null && callback == null) {
                    operationContext.markOperationPoint(System.currentTimeMillis() - sendCallStartTime,
                        OperationContext.OperationPointType.WAIT_RESPONSE, addr, request);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the request's future; it is already completed with an exception when the client is
     * stopped, the connection is blocked or it stays unwritable, and otherwise the request is
     * handed to the connection to complete.
     */
    private ClientCompletableFuture sendRequest(Request request, Class<?> protocol, Address addr, String userName,
                                                String password) throws InterruptedException, LindormException {
        if (!running.get()) {
            request.callback(new LindormException(CLIENT_STOP_MESSAGE));
            return request.getFuture();
        }

        OperationContext clientOperationContext = OperationContext.curOperationContext.get();
        // -1 marks that no context exists, in which case the value is never used.
        long connectStartTime = (clientOperationContext == null) ? -1 : System.currentTimeMillis();
        //返回可用的connection
        Connection connection = getConnection(addr, protocol, userName, password);
        // A blocked connection fails the request at once instead of queuing it.
        if (connection.isBlocked(clientOperationContext)) {
            request.callback(new ConnectionBlockedException("Too many in flight request for connection "
                                                            + connection.toSimpleString() + ", read in flight request: "
                                                            + readRequestInFlightLimit + ", write in flight request: "
                                                            + writeRequestInFlightLimit + ", request type"
                                                            + clientOperationContext.getOperationType()));
            return request.getFuture();
        }
        // Async retries skip this loop and go straight to sending.
        if (blockingWhenBusy && !request.isAsyncRetry()) {
            while (!connection.isWritable()) {
                // A connection whose writes are disabled, or a request that may not block, fails
                // at once rather than waiting.
                if (connection.isWriteDisabled() || !request.isBlockable()) {
                    //连接不可写且请求不能阻塞等待，直接失败
                    request.callback(new IOException("Connection " + connection.toSimpleString()
                                                     + " is not writable for request " + request + ", pending request: "
                                                     + requestInFlightLimit));
                    return request.getFuture();
                }
                connection.waitOnThrottle(throttlePause);
                long waitTime = System.currentTimeMillis() - request.getStartTime();
                // For example, throttleTimeout 1000 and a request timeout of 4000 give min(1000,
                // 500) = 500, so the request fails once more than 500 ms have passed since it
                // started.
                long timeout = Math.min(this.throttleTimeout, request.getTimeout() / 8);
                if (waitTime > timeout) {
                    request.callback(new IOException("Waited " + (System.currentTimeMillis() - request.getStartTime())
                                                     + "ms before connection " + connection.toSimpleString()
                                                     + " is available for request " + request));
                    return request.getFuture();
                }
            }
        }
        long sendCallStartTime = System.currentTimeMillis();
        if (clientOperationContext != null) {
            clientOperationContext.markOperationPoint(sendCallStartTime - connectStartTime,
                OperationContext.OperationPointType.GET_CONNECTION, connection.getHostAndPort());
        }

        //必须在Connection.sendRequest之前调用
        request.setWaitTime();

        // The timeout is scheduled on rpcTimeoutTimer before the write, so it is in place by the
        // time the request reaches the connection.
        request.enqueueTimeout(connection, rpcTimeoutTimer);
        // A send failure is not thrown to the caller: the error goes into the request's future and
        // the request is removed from the connection with removeRpc.
        try {
            connection.sendRequest(request);
        } catch (Throwable t) {
            // 抛出异常后，设置exception
            request.callback(t);
            //把request从connection中移除
            connection.removeRpc(request);
        }
        if (clientOperationContext != null) {
            clientOperationContext.markOperationPoint(System.currentTimeMillis() - sendCallStartTime,
                OperationContext.OperationPointType.SEND_CALL, connection.getHostAndPort());
        }

        return request.getFuture();
    }

    public void removeConnectionFromCache(Connection connection) {
        synchronized (connectionsMap) {
            // removeValue is given the connection itself, so only that entry under its id is
            // removed and other pooled connections for the same id stay; if it is absent nothing
            // changes and nothing is logged.
            boolean removed = connectionsMap.removeValue(connection.getMyConnectionId(), connection);
            if (removed) {
                LOG.debug("remove connection from cache:" + connection);
            }
        }
    }

    /**
     * 获取一个timer
     */
    private HashedWheelTimer newTimer(LindormClientConfig config, String name) {
        if (config == null) {
            // Without a config the timer ticks every 100 microseconds and uses the library's
            // default thread factory and wheel size; with one, the tick in microseconds and the
            // wheel size come from config.
            return new HashedWheelTimer(100, TimeUnit.MICROSECONDS);
        } else {
            return new HashedWheelTimer(Threads.newDaemonThreadFactory(name), config.getInt(
                "lindorm.rpc.timer.tick", LindormClientConstants.RPC_TIMER_TICK_DEFAULT),
                TimeUnit.MICROSECONDS, config.getInt("lindorm.rpc.timer.tickperwheel", LindormClientConstants.RPC_TIMER_TICK_PER_WHEEL_DEFAULT));
        }
    }

    /**
     * 初始化一个connection
     */
    protected Connection newConnection(ConnectionId connectionId) {
        // writeBufferLowMark默认2M，writeBufferHighMark默认4M
        EventLoopGroup singleThreadGroup = null;
        // In non-shared mode each connection gets a new one-thread loop group, which is also
        // passed to the Connection.
        if (!useSharedEventLoopGroup) {
            singleThreadGroup = new NioEventLoopGroup(1);
        }
        final Connection connection = new Connection(this, connectionId, singleThreadGroup);
        Bootstrap b = new Bootstrap();
        if (useSharedEventLoopGroup) {
            b.group(sharedEventLoopGroup);
        } else {
            b.group(singleThreadGroup);
        }
        // connect returns at once, so the connection returned below may not be connected yet; its
        // ChannelFuture is stored on it. TCP_NODELAY and keepalive default to on, and the water
        // marks set when the channel reports itself not writable.
        ChannelFuture res = b.channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // The Connection is added as the channel pipeline's handler under the name client.
                ch.pipeline().addLast("client", connection);
            }

        }).option(ChannelOption.TCP_NODELAY, conf.getBoolean("lindorm.rpc.tcpnodelay", true))
            .option(
                ChannelOption.CONNECT_TIMEOUT_MILLIS,
                conf.getInt("lindorm.rpc.connect.timeout", LindormClientConstants.RPC_CONNECT_TIMEOUT_DEFAULT))
            .option(ChannelOption.SO_KEEPALIVE, conf.getBoolean("lindorm.rpc.tcpkeepalive", true))
            .option(
                ChannelOption.WRITE_BUFFER_WATER_MARK,
                new WriteBufferWaterMark(conf.getInt(
                    "lindorm.rpc.writebuffer.watermark.low", LindormClientConstants.RPC_WRITEBUFFER_WATERMARK_LOW_DEFAULT), conf.getInt(
                    "lindorm.rpc.writebuffer.watermark.high", LindormClientConstants.RPC_WRITEBUFFER_WATERMARK_HIGH_DEFAULT)))
            .connect(connectionId.getHostname(), connectionId.getPort());
        connection.setConnectFuture(res);
        LOG.debug("Connection created :" + connection);
        return connection;

    }

    /**
     * Stop all threads related to this client. No further calls may be made
     * using this client.
     */
    public void shutdown() {
        LOG.warn("Shutdown client: " + this);
        //修改状态标识
        if (!running.compareAndSet(true, false)) {
            LOG.warn("Already shutdown, + " + this);
            return;
        }

        //清理所有的connection
        disconnectEverything();

        //停止定时器
        rpcTimeoutTimer.stop();

        if (sharedEventLoopGroup != null) {
            //启动shutdown线程
            try {
                // The shared group is shut down on its own thread and waited on for at most one
                // second, so shutdown returns even if the group is slow to stop.
                Thread shutdownThread = new EventLoopGroupShutdownThread(sharedEventLoopGroup);
                shutdownThread.start();
                //最多等待1s
                shutdownThread.join(1000);
            } catch (Throwable e) {
                LOG.error("Error happened when closing " + this, e);
            }
        }

        //关闭callbackpool
        callbackPool.shutdown();
    }

    /** Close connections and clear connections map */
    private void disconnectEverything() {
        List<Connection> toClean = new ArrayList<Connection>();
        // Connections are copied and the map cleared under the lock, then closed after it is
        // released, so closing does not hold the lock that getConnection needs.
        synchronized (connectionsMap) {
            toClean.addAll(connectionsMap.values());
            connectionsMap.clear();
        }
        for (Connection connection : toClean) {
            connection.close("rpc Client is shut down ");
        }
    }

    /**
     * 如果已经持有connectionid为key的connection实例，则关闭之
     */
    public void disconnect(ConnectionId connectionId) {
        // Closes each connection pooled under the id, without taking the lock and without removing
        // them from connectionsMap here.
        Collection<Connection> connectionsToDisconnect = connectionsMap.values(connectionId);
        if (connectionsToDisconnect.size() > 0) {
            for (Connection connection : connectionsToDisconnect) {
                connection.close("server is no longer alive ");
            }
        }
    }

    /**
     * Replaces the config and re-reads the throttle, in-flight and pending limits; pool sizes,
     * chunk size, serializer, timer and thread pools keep their values from construction.
     */
    public void updateConfiguration(LindormClientConfig config) {
        this.conf = config;
        this.throttlePause =
            config.getLong("lindorm.rpc.throttle.pause.time", LindormClientConstants.RPC_THROTTLE_PAUSE_TIME_DEFAULT);
        this.throttleTimeout =
            config.getLong("lindorm.rpc.throttle.timeout", LindormClientConstants.RPC_THROTTLE_TIMEOUT_DEFAULT);
        this.requestInFlightLimit =
            config.getInt("lindorm.rpc.request.inflight.limit", LindormClientConstants.RPC_REQUEST_INFLIGHT_LIMIT_DEFAULT);
        this.readRequestInFlightLimit =
            config.getInt("lindorm.read.rpc.request.inflight.limit", LindormClientConstants.RPC_READ_REQUEST_INFLIGHT_LIMIT_DEFAULT);
        this.writeRequestInFlightLimit =
            config.getInt("lindorm.write.rpc.request.inflight.limit", LindormClientConstants.RPC_WRITE_REQUEST_INFLIGHT_LIMIT_DEFAULT);
        this.requestPendingLimit =
            config.getInt("lindorm.rpc.request.pending.limit", LindormClientConstants.RPC_REQUEST_PENDING_LIMIT_DEFAULT);
        this.connectionBlockTime =
            conf.getInt("lindorm.rpc.connection.block.time", LindormClientConstants.RPC_REQUEST_CONNECTION_BLOCK_TIME_DEFAULT);
    }

}
