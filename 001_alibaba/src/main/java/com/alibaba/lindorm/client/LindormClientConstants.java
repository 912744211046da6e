package com.alibaba.lindorm.client;

import com.alibaba.lindorm.client.core.ipc.LindormObjectSerializer;
import com.alibaba.lindorm.client.core.ipc.Serializer;
import com.alibaba.lindorm.client.core.ipc.locator.DelayMeasurer;
import com.alibaba.lindorm.client.core.ipc.locator.PingDelayMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Constants of lindorm clients
 */
public class LindormClientConstants {

    // token used in seedserver configuration string
    // TODO: to support IPV6, need be changed to another pattern
    public static final String TOKEN = ",";

    /**
     * The sequence of millisecond, used in retry
     */
    public static int[] RETRY_BACKOFF = {1, 1, 1, 2, 2, 4, 8, 16, 32, 64};

    // constant of byte array
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    // constant for any region row keys
    public static final byte[] EMPTY_START_ROW = EMPTY_BYTE_ARRAY;

    /**
     * The end-row constant is the same zero-length array instance as the start-row and empty
     * constants, so an identity comparison cannot tell them apart. Only the length and contents
     * can tell them apart.
     */
    public static final byte[] EMPTY_END_ROW = EMPTY_START_ROW;

    // constant for forever in seconds
    public static final int FOREVER = Integer.MAX_VALUE;

    // constant of latest timestamp
    public static final long LATEST_TIMESTAMP = Long.MAX_VALUE;

    public static final long OLDEST_TIMESTAMP = Long.MIN_VALUE;

    public static final String UTF8_ENCODING = "UTF-8";

    public static final String MULTIMODE = "MULTI";
    public static final String SINGLEMODE = "SINGLE";
    public static final String RANDOMMODE = "RANDOM";
    /**
     * This is a modifiable ArrayList copied from the three mode names, so final fixes only the
     * reference. Any code holding it can still add or remove entries. A value from REQUESTMODE can
     * be checked against it with contains, which is case-sensitive.
     */
    public static final List<String> AVAILABLEMODE = new ArrayList<String>(Arrays.asList(new String[] { MULTIMODE,
            SINGLEMODE, RANDOMMODE }));

	/**
	 * The unset id and the minimum id are both 0, so a message id of 0 cannot be told apart from a
	 * valid minimum id by value alone.
	 */
	public static final long UNSET_MESSAGE_ID = 0;
	public static final long MIN_MESSAGE_ID = 0;
	/**
	 * Long.MAX_VALUE is the upper bound, so any code that increments an id must handle overflow
	 * past this value.
	 */
	public static final long MAX_MESSAGE_ID = Long.MAX_VALUE;
	public static final boolean DEFAULT_IDEMPOTENT_MESSAGE_ENABLED = false;
	/**
	 * 24*60*60 = 86400, which is one day if the unit is seconds as with FOREVER above.
	 */
	public static final int DEFAULT_IDEMPOTENT_WINDOW = 24*60*60;

	/**
	 * This is a byte count, so the limit applies to the encoded length of an idempotent id, not to
	 * its character count.
	 */
	public static final int MAX_IDEMPOTENT_ID_BYTES = 512;

    // config key
    /**
     * The timeout of RPC, including table set/modify/status RPC, endpoint operation RPC
     * Integer Type
     */
    public static final String TIMEOUT = "lindorm.client.timeout";
    /**
     * The default timeout of RPC
     * NOTE: unit is ms
     */
    public static final int TIMEOUT_DEFAULT = 120000;

    /**
     * -1 is a sentinel distinct from 0, so an explicit "no timeout" can be told apart from a
     * zero-length one.
     */
    public static final int NO_OPERATION_TIMEOUT = -1;
    /**
     * Lindom client user name
     * String Type
     */
    public static final String USER_NAME = "lindorm.client.username";
    /**
     * Lindom client password
     * String Type
     */
    public static final String PASSWORD = "lindorm.client.password";

    // Namespace
    public static final String NAMESPACE = "lindorm.client.namespace";

    // seedserver list
    public static final String SEED_SERVERS = "lindorm.client.seedserver";

    /**
     * Blob OSS Endpoint
     */
    public static final String BLOB_ENDPOINT = "lindorm.blob.endpoint";

    /**
     * whether ignore the key error when putObject to oss
     */
    public static final String BLOB_IGNORE_KEY_ERR = "lindorm.blob.ignore.key.error";
    /**
     * The name is spelled DEFUALT; references must use that spelling.
     */
    public static final boolean BLOB_IGNORE_KEY_ERR_DEFUALT = true;

    /**
     * the bucket name of blob
     */
    public static final String BLOB_BUCKET = "lindorm.blob.bucket";

    /**
     * the access key for lindorm blob
     */
    public static final String BLOB_ACCESSKEY = "lindorm.blob.accesskey";
    public static final String FAKE_BLOB_ACCESSKEY = "fakeak";

    /**
     * the secret key for lindorm blob
     */
    public static final String BLOB_SECRETKEY = "lindorm.blob.secretkey";
    public static final String FAKE_BLOB_SECRETKEY = "fakesk";


    /**
     * the connection timeout for oss client
     */
    public static final String BLOB_CONNECTION_TIMEOUT = "lindorm.blob.connection.timeout";

    /**
     * 10 * 1000 = 10,000 ms.
     */
    public static final int DEFAULT_BLOB_CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * the socket timeout for oss client
     */
    public static final String BLOB_SOCKET_TIMEOUT = "lindorm.blob.socket.timeout";

    /**
     * 50 * 1000 = 50,000 ms.
     */
    public static final int DEFAULT_BLOB_SOCKET_TIMEOUT = 50 * 1000;

    /**
     * the request timeout for oss client
     */
    public static final String BLOB_REQUEST_TIMEOUT = "lindorm.blob.request.timeout";

    /**
     * The request timeout default is 0, unlike the connection and socket timeouts above.
     */
    public static final int DEFAULT_BLOB_REQUEST_TIMEOUT = 0;

    /**
     * the client execution timeout for oss client
     */
    public static final String BLOB_CLIENT_EXECUTION_TIMEOUT = "lindorm.blob.execution.timeout";

    /**
     * The execution timeout default is 0, the same as the request timeout.
     */
    public static final int DEFAULT_BLOB_CLIENT_EXECUTION_TIMEOUT = 0;


    /**
     * the max connections for oss client
     */
    public static final String BLOB_MAX_CONNECTIONS = "lindorm.blob.max.connections";

    public static final int DEFAULT_BLOB_MAX_CONNECTIONS = 50;


    /**
     * the max idle time of a connection for oss client
     */
    public static final String BLOB_CONNECTION_MAX_IDLE_MILLIS = "lindorm.blob.connection.max.idle";

    /**
     * 60 * 1000L = 60,000 ms, which is one minute. The L suffix makes the multiplication long.
     */
    public static final long DEFAULT_BLOB_CONNECTION_MAX_IDLE_MILLIS = 60 * 1000L;

    /* max retries when meeting regioninmeta exception in ddl operation. */
    public static final String DDL_MAX_RETRIES_NUMBER = "lindorm.client.ddl.max.retries.number";
    /**
     * Together with DEFAULT_DDL_QUERY_PAUSE, 300 retries × 1000 ms comes to 300 s of pausing
     * alone. That is longer than DDL_TIMEOUT_DEFAULT of 180,000 ms.
     */
    public static final int DEFAULT_DDL_MAX_RETRIES_NUMBER = 300;

    /* pause interval when use LindormRetryingCallerFactory to recover the process of ddl operation. */
    public static final String DDL_QUERY_PAUSE = "lindorm.client.ddl.query.pause";
    /**
     * The unit is ms, matching the other pause and timeout defaults in this file.
     */
    public static final int DEFAULT_DDL_QUERY_PAUSE = 1000;

    /**
     * The timeout of DDL RPC, including:
     * lindorm-create-table-async, lindorm-drop-table-async
     * NOTE: unit is ms
     */
    public static final String DDL_TIMEOUT = "lindorm.client.ddl.timeout";
    /**
     * 180,000 ms = 3 minutes, which is longer than TIMEOUT_DEFAULT of 120,000 ms.
     */
    public static final int DDL_TIMEOUT_DEFAULT = 180000;

    /**
     * The timeout of System RPC (System Query & DML)
     */
    public static final String SYSTEM_TIMEOUT = "lindorm.client.system.timeout";
    /**
     * 60,000 ms = 1 minute.
     */
    public static final int SYSTEM_TIMEOUT_DEFAULT = 60000;

    /**
     * The silence of batch widecolumn rpc error, after a period of time, all the errors shall be reported for diagnoise
     * NOTE: config between 0.0 and 1.0, 1.0 means always glue and never report, default value -1.0
     */
    public static final String WIDECOLUMN_ERROR_SILENCE_RATIO = "lindorm.client.widecolumn.error.silence.ratio";
    /**
     * -1.0 lies outside the documented 0.0–1.0 range, so readers of this key must treat values
     * below 0.0 as a distinct default case.
     */
    public static final double WIDECOLUMN_ERROR_SILENCE_RATIO_DEFAULT = -1.0;

    /**
     * The silence RPC error count, after inner RPC logic, if number of recover error shall be reported for diagnoise
     * NOTE: rpc logic: timeout-reset, magic-fail, relocation, regionnotserving, regionnotonline, invalid-region
     * default value: 100
     */
    public static final String WIDECOLUMN_ERROR_SILENCE_BUFFER = "lindorm.client.widecolumn.error.silence.buffer";
    /**
     * This is a count of errors, not a time or a ratio.
     */
    public static final int WIDECOLUMN_ERROR_SILENCE_BUFFER_DEFAULT = 100;

    /**
     *  Init request mode
     */
    public static final String REQUESTMODE = "lindorm.client.requestmode";

    /**
	 * set default request mode
	 */
	public static final String DEFAULTMODE = MULTIMODE;

    /**
     * The param name specific to support two type of client connection format. 
     * WRITABLE / MAGIC
     */
    public static final String CONNECTION_MAGIC = "lindorm.client.connection.magic";

    /**
     * Default header format is MAGIC
     */
    public static final String CONNECTION_MAGIC_DEFAULT = "MAGIC";
    
    /**
     * List of priority idc which separated by ","
     * Sorted by priority, the first one has highest priority.
     */
    public static final String PRIORITY_IDC = "lindorm.client.priority.idc";

    /**
     * List of priority IDC list which separated by ";"
     */
    public static final String IDC_PRIORITY_LIST = "lindorm.client.idc.priority.list";
    public static final String IDC_NEARBY_LIST = "lindorm.client.idc.nearby.list";

    /**whether update the routing cache of all regions at the beginning*/
    public static final String PREFETCH_ROUTECACHE = "lindorm.client.prefetch.routecache";
    public static final boolean PREFETCH_ROUTECACHE_DEFAULT = false;

    /**print redirect error log*/
    public static final String REDIRECTLOG = "lindorm.client.redirectlog";
    public static final boolean REDIRECTLOG_DEFAULT = true;
    
    public static final String ASYNC_LOG_ENABLED = "lindorm.client.asynclog";
    public static final boolean ASYNC_LOG_ENABLED_DEFAULT = true;

    /**
     * The key string matches the deprecated EAGLEEYE_EABLED key below. Both names read the same
     * configuration entry, so setting either one affects both.
     */
    public static final String EAGLEEYE_ENABLED = "lindorm.client.eagleeye.enabled";
    public static final boolean EAGLEEYE_ENABLED_DEFAULT = false;

    /** EagleEye enable or not */
    @Deprecated
    public static final String EAGLEEYE_EABLED = "lindorm.client.eagleeye.enabled";
    /**
     * Its default is the same as EAGLEEYE_ENABLED_DEFAULT, and the two must stay equal while both
     * keys resolve to one entry.
     */
    @Deprecated
    public static final boolean EAGLEEYE_EABLED_DEFAULT = false;

    /** Slow rpc trace */
    public static final String SLOW_TRACE_THRESHOLD = "lindorm.client.slowtrace.threshold";
    public static final long SLOW_TRACE_THRESHOLD_DEFAULT = 0L; /* 0L means closing slow trace */

    /** Client query/mutation retry number for auto-router*/
    public static final String RETRIES_NUMBER = "lindorm.client.retries.number";
    public static final int RETRIES_NUMBER_DEFAULT = 5;

    /** DML request max idc nums */
    public static final String DML_REQUEST_MAX_IDC_NUMS = "lindorm.client.dml.request.maxidc.nums";
    public static final int DML_REQUEST_MAX_IDC_NUMS_DEFAULT = 2;
    
    /**The time interval that periodically updates the server list*/
    public static final String SERVERLIST_REFRESH_SLEEP = "lindorm.client.serverlist.refresh.sleep";
    /**
     * 30,000 ms = 30 s between server-list refreshes.
     */
    public static final int SERVERLIST_REFRESH_SLEEP_DEFAULT = 30000;

    public static final String UPDATE_CONFIG_TIMEOUT = "lindorm.client.updateconfig.timeout";
    public static final int UPDATE_CONFIG_TIMEOUT_DEFAULT = 3000;

    /**
     * customize the log level of lindorm client
     */
    public static final String CLIENT_LOG_LEVEL = "lindorm.client.log.level";
    
    /* metrics type */
    public static final String CLIENT_METRICS_ENABLED = "lindorm.client.metrics.enabled";
    public static final boolean CLIENT_METRICS_ENABLED_DEFAULT = true;
    
    public static final String CLIENT_METRICS_PERIOD = "lindorm.client.metrics.period";
    /**
     * 15,000 ms = 15 s per metrics period.
     */
    public static final long CLIENT_METRICS_PERIOD_DEFAULT = 15000;

    public static final String CLIENT_METRICS_PRINT_ENABLED = "lindorm.client.metrics.print.enabled";
    public static final boolean CLIENT_METRICS_PRINT_ENABLED_DEFAULT = false;

    public static final String CLIENT_METRICS_EXPIRE_TIME = "lindorm.client.metrics.expire.time";
    /**
     * 3600 * 12 * 1000 = 43,200,000 ms, which is 12 hours. The product is computed in int
     * arithmetic and stays below Integer.MAX_VALUE (about 2.147e9), then widens to long. Raising
     * any factor much further needs a long literal to avoid overflow.
     */
    public static final long CLIENT_METRICS_EXPIRE_TIME_DEFAULT = 3600 * 12 * 1000; 

    public static final String CLIENT_DELAY_RETRY_THREAD_POOL_SIZE = "lindorm.client.delay.retry.thread.pool";
    public static final int CLIENT_DELAY_RETRY_THREAD_POOL_SIZE_DEFAULT = 20;

    //sorter type
    public static final String CLIENT_PING_SORTER = "PINGSORTER";
    public static final String CLIENT_CONFIG_SORTER = "CONFIGSORTER";
    public static final String CLIENT_NAME_SORTER = "NAMESORTER";

    @Deprecated
    public static final String CLIENT_SPECIFIED_SORTER = "SPECIFIED";

    public static final String CLIENT_SORTER_TYPE = "lindorm.client.sorter.type";
    public static final String CLIENT_RETRY_IF_QUOTA_EXCEEDED = "lindorm.client.retry.if.quota.exceeded";
    public static final boolean CLIENT_RETRY_IF_QUOTA_EXCEEDED_DEFAULT = true;

    public static final String RPC_USE_SEEDSERVER_UNTIL = "lindorm.rpc.use.seedserver.until";
    /**
     * A value of 0L is the default for this "until" setting.
     */
    public static final long RPC_USE_SEEDSERVER_UNTIL_DEFAULT = 0L;

    /**
     * command.result:
     * split dml results rpc into morsels while its size is lower that this threshold
     * split dml results rpc into batches while its size is greater than batch size threshold
     */
    public static final String RPC_COMMAND_RESULT_THRESHOLD = "lindorm.rpc.command.result.threshold";
    /* 1MB */
    public static final int RPC_COMMAND_RESULT_THRESHOLD_DEFAULT = (1 << 20);

    //skip the server which lindorm.rpc.error.location.time
    public static final String RPC_SKIP_ERROR_LOCATION = "lindorm.rpc.skip.error.location";
    public static final boolean RPC_SKIP_ERROR_LOCATION_DEFAULT = true;

    // wait for region to move
    public static final String RPC_SKIP_ERROR_LOCATION_EXPIRE_TIME = "lindorm.rpc.error.location.time";
    /**
     * 30,000 ms = 30 s that a failed location stays skipped.
     */
    public static final long RPC_SKIP_ERROR_LOCATION_EXPIRE_TIME_DEFAULT = 30000L;

    public static final String RPC_PAUSE_TIME = "lindorm.rpc.pause.time";
    public static final int RPC_PAUSE_TIME_DEFAULT = 100;

    public static final String RPC_TCP_KEEPALIVE = "lindorm.rpc.tcpkeepalive";
    public static final boolean RPC_TCP_KEEPALIVE_DEFAULT = true;

    public static final String RPC_IDC_PING_TIMEOUT = "lindorm.rpc.idc.ping.timeout";
    public static final int RPC_IDC_PING_TIMEOUT_DEFAULT = 1000;

    public static final String RPC_IDC_TELNET_TIMEOUT = "lindorm.rpc.idc.telnet.timeout";
    public static final int RPC_IDC_TELNET_TIMEOUT_DEFAULT = 3000;

    public static final String RPC_IDC_PING_NUM_LIMIT = "lindorm.rpc.idc.ping.number.limit";
    public static final int RPC_IDC_PING_NUM_LIMIT_DEFAULT = 3;

    public static final String RPC_IDC_NEARBY_MAX_PING_DELAY = "lindorm.rpc.idc.nearby.max.ping.delay";
    public static final int RPC_IDC_NEARBY_MAX_PING_DELAY_DEFAULT = 100;

    public static final String RPC_IDC_DETECT_INTERVAL = "lindorm.rpc.idc.detect.interval";
    /**
     * 10 * 1000 = 10,000 ms between IDC detections.
     */
    public static final int RPC_IDC_DETECT_INTERVAL_DEFAULT = 10 * 1000;

    public static final String RPC_IDC_PING_WINDOW = "lindorm.rpc.idc.ping.window";
    public static final int RPC_IDC_PING_WINDOW_DEFAULT = 50;

    public static final String RPC_TCP_NODELAY = "lindorm.rpc.tcpnodelay";
    public static final boolean RPC_TCP_NODELAY_DEFAULT = true;

    // the timeout resolution of the timer when inspecting request:
    // If that is timeout, regardless of the request in which state
    public static final String RPC_TIMER_TICK = "lindorm.rpc.timer.tick";
    /**
     * The tick is 1000 ms, so timeouts are resolved only to within about one tick.
     */
    public static final int RPC_TIMER_TICK_DEFAULT = 1000;

    public static final String RPC_TIMER_TICK_PER_WHEEL = "lindorm.rpc.timer.tickperwheel";
    /**
     * 512 ticks × 1000 ms = 512,000 ms covered by the wheel at default settings.
     */
    public static final int RPC_TIMER_TICK_PER_WHEEL_DEFAULT = 512;
    
    public static final String RPC_TIMEOUT = "lindorm.rpc.timeout";
    public static final int RPC_TIMEOUT_DEFAULT = 60000;

    public static final String RPC_TIMEOUT_MIN = "lindorm.rpc.timeout.min";
    /**
     * This minimum is far below RPC_TIMEOUT_DEFAULT of 60,000 ms.
     */
    public static final int RPC_TIMEOUT_MIN_DEFAULT = 10;
    
    /**
     * This uses the same -1 sentinel convention as NO_OPERATION_TIMEOUT, but for the RPC layer.
     */
    public static final int NO_RPC_TIMEOUT = -1;

	public static final String RPC_GLITCHTIME = "lindorm.rpc.glitchtime";

    /** RPC callback thread pool size */
    public static final String RPC_CALLBACK_THREADS = "lindorm.rpc.callback.threads";
    public static final int RPC_CALLBACK_THREADS_DEFAULT = 50;

    /** RPC callback thread pool queue size */
    public static final String RPC_CALLBACK_MAX_QUEUE_SIZE = "lindorm.rpc.callback.maxqueuesize";
    public static final int RPC_CALLBACK_MAX_QUEUE_SIZE_DEFAULT = 500;

    /** share thread pool for callback, connector, etc */
    public static final String RPC_SHARED_THREADPOOL_ENABLED = "lindorm.rpc.sharedthreadpool.enabled";
    public static final boolean RPC_SHARED_THREADPOOL_ENABLED_DEFAULT = true;
    public static final String RPC_SHARED_THREADPOOL_NUM = "lindorm.rpc.sharedthreadpool.num";
    public static final int RPC_SHARED_THREADPOOL_NUM_DEFAULT = 0; /* default: cpu_num */

    public static final String RPC_CONNECT_TIMEOUT = "lindorm.rpc.connect.timeout";
    /**
     * 3000 ms for the connect timeout.
     */
    public static final int RPC_CONNECT_TIMEOUT_DEFAULT =  3000;

    public static final String RPC_WRITEBUFFER_WATERMARK_HIGH = "lindorm.rpc.writebuffer.watermark.high";
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes (4 MiB). This high watermark must stay above the low
     * watermark below.
     */
    public static final int RPC_WRITEBUFFER_WATERMARK_HIGH_DEFAULT = 4 * 1024 * 1024;

    public static final String RPC_WRITEBUFFER_WATERMARK_LOW = "lindorm.rpc.writebuffer.watermark.low";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes (2 MiB). It must stay below the high watermark above.
     */
    public static final int RPC_WRITEBUFFER_WATERMARK_LOW_DEFAULT = 2 * 1024 * 1024;

	public static final String LINDORM_META_CACHE_EVICT_RATE = "lindorm.meta.cache.evict.rate";

	public static final double LINDORM_META_CACHE_EVICT_RATE_DEFAULT = 1000.0;

    // max chunk size for scan request/response
    public static final String RPC_MAX_CHUNK_SIZE = "lindorm.rpc.maxChunkSize";
    // 512kb
    public static final int RPC_MAX_CHUNK_SIZE_DEFAULT = 1024 * 512;

    // max number of inflight request for every channel
    public static final String RPC_REQUEST_INFLIGHT_LIMIT = "lindorm.rpc.request.inflight.limit";

    public static final int RPC_REQUEST_INFLIGHT_LIMIT_DEFAULT = 0;

    public static final String RPC_WRITE_REQUEST_INFLIGHT_LIMIT = "lindorm.write.rpc.request.inflight.limit";

    public static final int RPC_WRITE_REQUEST_INFLIGHT_LIMIT_DEFAULT = 0;

    public static final String RPC_READ_REQUEST_INFLIGHT_LIMIT = "lindorm.read.rpc.request.inflight.limit";

    public static final int RPC_READ_REQUEST_INFLIGHT_LIMIT_DEFAULT = 0;

    // max time the rpc will block waiting for the available channel
    public static final String RPC_REQUEST_CONNECTION_BLOCK_TIME = "lindorm.rpc.connection.block.time";

    /**
     * 5000 ms that an RPC may wait for a channel.
     */
    public static final int RPC_REQUEST_CONNECTION_BLOCK_TIME_DEFAULT = 5000;

    public static final String RPC_REQUEST_PENDING_LIMIT = "lindorm.rpc.request.pending.limit";

    public static final int RPC_REQUEST_PENDING_LIMIT_DEFAULT = 16;

    /** Ganos trajectory Profile function point limit */
    public static final String GANOS_TRAJ_PROFILE_POINT_LIMIT = "ganos.traj.profile.point.limit";
    /**
     * 10,000,000 points; this still fits comfortably in an int.
     */
    public static final int GANOS_TRAJ_PROFILE_POINT_LIMIT_DEFAULT = 10000000;

    public static final String RPC_THROTTLE_PAUSE_TIME = "lindorm.rpc.throttle.pause.time";

    public static final long RPC_THROTTLE_PAUSE_TIME_DEFAULT = 10;

    public static final String RPC_THROTTLE_TIMEOUT = "lindorm.rpc.throttle.timeout";

    public static final long RPC_THROTTLE_TIMEOUT_DEFAULT = 200;

    public static final String RPC_BLOCKING_WHEN_CHANNEL_BUSY = "lindorm.rpc.blocking.when.channelbusy";

    public static final boolean RPC_BLOCKING_WHEN_CHANNEL_BUSY_DEFAULT = true;

    public static final String RPC_MAX_VMPAUSE_TIMEOUT_DELAY = "lindorm.rpc.max.vmpause.timeout.delay";

    /**
     * TimeUnit converts 5 seconds to 5000 ms. The cast to int is lossless for values this small.
     */
    public static final int RPC_MAX_VMPAUSE_TIMEOUT_DELAY_DEFAULT = (int)TimeUnit.SECONDS.toMillis(5);

    public static final String RPC_CONNECTION_POOL_MIN_SIZE = "lindorm.rpc.connection.pool.min.size";

    public static final int RPC_CONNECTION_POOL_MIN_SIZE_DEFAULT = 1;

    public static final String RPC_CONNECTION_POOL_MAX_SIZE = "lindorm.rpc.connection.pool.max.size";

    public static final int RPC_CONNECTION_POOL_MAX_SIZE_DEFAULT = 3;

    public static final String RPC_CONNECTION_POOL_BOUND_THRESHOLD = "lindorm.rpc.connection.pool.bound.threshold";

    public static final int RPC_CONNECTION_POOL_BOUND_THRESHOLD_DEFAULT = 10;

    public static final String RPC_CONFIGUPDATER_COMMANDQUEUE_LIMIT = "lindorm.rpc.configupdater.commandqueue.limit";

    public static final int RPC_CONFIGUPDATER_COMMANDQUEUE_LIMIT_DEFAULT = 10;

    public static final String RPC_UPDATE_CONFIG_RETRY = "lindorm.rpc.update.config.retry";

    public static final int RPC_UPDATE_CONFIG_RETRY_DEFAULT = 3;

    public static final String RPC_SERIALIZER_CLASS = "lindorm.rpc.serializer.class";

    public static final String RPC_SERIALIZER_CLASS_VALUE_DEFAULT = "com.alibaba.lindorm.server.client.WritableSerializer";

    /**
     * This Class default holds a direct class reference, so LindormObjectSerializer must be on the
     * classpath for this class to load. The string default above names a different class and is a
     * separate value.
     */
    public static final Class<? extends Serializer> RPC_SERIALIZER_CLASS_DEFAULT = LindormObjectSerializer.class;

    public static final String LINDORM_RPC_COMPRESS_THRESHOLD = "lindorm.rpc.compress.threshold";

    /**
     * 4 * 1024 = 4096 bytes.
     */
    public static final int LINDORM_RPC_COMPRESS_THRESHOLD_DEFAULT = 4 * 1024;

    public static final String LINDORM_RPC_INVOCATAION_VERSION = "lindorm.invocation.rpc.version";
    /**
     * The type is byte, so any future version number must fit in -128..127.
     */
    public static final byte LINDORM_RPC_INVOCATAION_VERSION_DEFAULT = 1; //V1

    public static final String LINDORM_PING_DELAY_MEASURER_IMPL = "lindorm.ping.delay.measurer.impl";
    /**
     * This string names the same class as LINDORM_PING_MEASURER_CLASS_DEFAULT below. If the class
     * is renamed or moved, the literal must be updated by hand.
     */
    public static final String LINDORM_PING_DELAY_MEASURER_IMPL_DEFAULT = "com.alibaba.lindorm.client.core.ipc.locator.PingDelayMeasurer";
    /**
     * This is a direct class reference, so PingDelayMeasurer must be loadable wherever these
     * constants are used.
     */
    public static final Class<? extends DelayMeasurer> LINDORM_PING_MEASURER_CLASS_DEFAULT = PingDelayMeasurer.class;

    // max length of toString for rpc request/response used for log
    public static final int MAX_TOSTRING_LENGTH = 10000;
    // max length of toString for rpc parameters used for log
    public static final int MAX_PARAMETER_LENGTH = 1000;

    /**
     * whether client use seedserver
     */
    public static final String LINDOM_RPC_ONLY_USE_SEEDSERVER = "lindorm.rpc.only.use.seedserver";
    public static final boolean LINDOM_RPC_ONLY_USE_SEEDSERVER_DEFAULT = false;

    public static final String CLIENT_RPC_SKIP_CONSITENTCY_CHECK = "lindorm.client.rpc.skip.consistency.check";
    public static final boolean DEFAULT_CLIENT_RPC_SKIP_CONSITENTCY_CHECK = false;

    // the rpc port of streamcompute,serverless,db client connect to
    public static final String LINDOM_RPC_SERVERLESS_PORT = "lindorm.rpc.serverless.port";
    /**
     * The default port is 30022.
     */
    public static final int DEFAULT_LINDOM_RPC_SERVERLESS_PORT = 30022;

    /**
     * don't wait !
     */
    public static final int NOGLITCHTIMEOUT = -1;

    // background only
    // whether the caller is sql or front-end
    // equals to the config item IS_CLIENT_FROM_SQL
    public static final String IS_CLIENT_FROM_SQL = "lindorm.is.sql";
    /**
     * The default is the string "false", not a boolean, so it must be parsed before comparison.
     */
    public static final String DEFAULT_IS_CLIENT_FROM_SQL = "false";
    /**
     * The version prefix includes its trailing hyphen.
     */
    public static final String SQL_CLIENT_VERSION_PREFIX = "SQL-CORE-";
    

    
    /**
     * where the client was inited
     * if it's inited in a seckill thread
     * the enhanced multidc strategy will be used
     */
    public static final String LINDORM_CLIENT_INIT_CAUSEBY = "lindorm.client.init.causeby";
    
    /**
     * The default is a boxed Boolean built from false by autoboxing, unlike the primitive boolean
     * defaults elsewhere in this file.
     */
    public static final Boolean LINDORM_CLIENT_INIT_CAUSEBY_DEFAULT = false;

    public static final String SERVICE_PROVIDER_IMPL = "lindorm.service.provider.impl";

    public static final String SERVICE_PROVIDER_IMPL_DEFAULT = "com.alibaba.lindorm.client.DefaultServiceProviderImpl";

    // lindorm search client timeout
    public static final String LINDORM_SEARCH_SOCKET_TIMEOUT = "lindorm.search.socket.timeout";

    public static final int DEFAULT_LINDORM_SEARCH_SOCKET_TIMEOUT = 60 * 1000;

    public static final String TAGS = "tags";
    
    //control readAll after exception thrown
    public static final String RPC_READALL_AFTER_ERROR = "lindorm.client.rpc.readall.after.error";
    public static final boolean DEFAULT_RPC_READALL_AFTER_ERROR = false;

    //client load update interval
    public static final String CLIENT_LOAD_UPDATE_INTERVAL = "lindorm.client.load.update.interval";
    public static final int DEFAULT_CLIENT_LOAD_UPDATE_INTERVAL = 1000; // 1 second

    /*
     * * Json Extract Function Expression *
     */
    // Function Name and return type have been defined
    // ToDo Should Change when Return types of Json_extract have been changed
    public static final String JSON_EXTRACT_FUNCTION_NAME = "json_extract";

    /*
     * * Group is realized by DistinctOperation internally *
     */
    public static final String GROUP_HIDDEN_COLUMN_NAME = "1";

    /**
     * Used to config whether we use global indexes in upsert op.
     * if true, read non-insert columns in put call.
     * In this case, it's not really partial rows writing, because we have read value from global indexes.
     */
    public static final String MERGE_COLUMNS_IN_CLIENT = "lindorm.upsert.merge.columns.in.client";
    public static final boolean MERGE_COLUMNS_IN_CLIENT_DEFAULT = false;

    /** If the request signature is empty, autogenerate it in the client side */
    public static final String AUTO_GENERATE_REQUEST_SIGNATURE_ENABLED = "lindorm.auto.generate.request.signature.enabled";

    public static final boolean DEFAULT_AUTO_GENERATE_REQUEST_SIGNATURE_ENABLED = false;

    public static final String SLOW_QUERY_TABLE_NAME = "_slow_query_";
    public static final String SLOW_QUERY_TIME = "lindorm.slow.query.time";
    /**
     * TimeUnit converts 10 seconds to 10,000 ms, narrowed to int.
     */
    public static final int DEFAULT_SLOW_QUERY_TIME = (int)TimeUnit.SECONDS.toMillis(10);

    //compiler
    //use Calcite's in predicate optimization
    public static final String COMPILER_USE_IN_PREDICATE_OPTIMIZATION = "lindorm.client.compiler.use.in.predicate.optimization";
    public static final boolean DEFAULT_COMPILER_USE_IN_PREDICATE_OPTIMIZATION = true;

    public static final String SKIP_JSON_COLUMN_VALIDATION = "lindorm.skip.json.column.validation";
}
