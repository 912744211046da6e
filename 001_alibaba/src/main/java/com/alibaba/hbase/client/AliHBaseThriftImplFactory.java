/*
 * Serves HBase table proxies over Thrift carried by HTTP. The constructor validates the http(s)
 * endpoint, appends a default port when none is given, derives an instance id from the host name
 * when unset, and creates a ThriftClientBuilder by reflection, passing itself in. Each
 * getHBaseAPIProxyImpl call asks that builder for a fresh Thrift client and transport. The HTTP
 * builder gets its HttpClient from getHttpClient, which applies the configured timeouts and a
 * retry handler that sleeps between attempts. An optional rate limiter, set from the configured CU
 * limit, throttles callers of acquirePermitInCU.
 */
package com.alibaba.hbase.client;

import com.alibaba.hbase.thrift2.generated.THBaseService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ConnectionUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.RateLimiter;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class AliHBaseThriftImplFactory extends AliHBaseImplFactory {
    /**
     * Configuration key naming the ThriftClientBuilder class to instantiate.
     */
    public static final String ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS =
            "alihbase.thrift.client.builder.class";
    public static ThreadLocal<RetryContext> RETRYCONTEXTS = new ThreadLocal<RetryContext>();

    private Configuration conf;
    private ThriftClientBuilder clientBuilder;
    private String host;
    private int operationTimeout;
    private int connectTimeout;
    private RateLimiter rateLimiter;
    /**
     * Negative means no limit; acquirePermitInCU skips throttling while the value is negative.
     */
    private int cuLimit = -1;

    public AliHBaseThriftImplFactory(Configuration conf) throws IOException {
        this.conf = conf;
        this.host = conf.get("hbase.client.endpoint");

        if (host == null) {
            throw new RuntimeException("hbase.client.endpoint is not set");
        }

        host = host.trim();
        if (!(host.startsWith("http://") || host.startsWith("https://"))) {
            throw new RuntimeException("hbase.client.endpoint"
                    + " should start with http:// or https://");
        }
        String hostOnly = host.split("//")[1];
        int port = -1;
        if (!hostOnly.contains(":")) {
            host += ":" + Constants.DEFAULT_THRIFT_PORT;
            port = Constants.DEFAULT_THRIFT_PORT;
        } else {
            port = Integer.valueOf(hostOnly.split(":")[1]);
        }

        if (conf.get("hbase.client.instanceid") == null
                || conf.get("hbase.client.instanceid").length() == 0) {
            // will try to split the host name to get the instance id
            String[] parts = hostOnly.split("-");
            // From "ld-abc-xyz" this derives "ld-abc". A host with no '-' leaves the
            // instance id unset.
            if (parts.length > 1) {
                // The split runs on hostOnly, so a port can reach the id when the host has a
                // single '-'. For example, "h-a:1234" yields "h-a:1234".
                String instanceid = parts[0].trim() + "-" + parts[1].trim();
                conf.set("hbase.client.instanceid", instanceid);
            }
        }

        // On the default port the HTTP builder is used unless a builder class is configured; other
        // ports fall back to AliHBaseThriftClientBuilder below.
        if (port == Constants.DEFAULT_THRIFT_PORT
                && conf.get(ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS) == null) {
            conf.set(ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS, HTTPThriftClientBuilder.class.getName());
        }

        this.operationTimeout = conf.getInt("hbase.client.operation.timeout", 1200000);
        this.connectTimeout = conf.getInt("hbase.ipc.client.socket.timeout.connect", Constants.DEFAULT_SOCKET_TIMEOUT_CONNECT);

        String className = conf.get(ALIHBASE_THRIFT_CLIENT_BUIDLER_CLASS,
                AliHBaseThriftClientBuilder.class.getName());
        try {
            // The builder class must declare a constructor taking this factory; failure to load or
            // build it becomes an IOException.
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor =
                    clazz.getDeclaredConstructor(AliHBaseThriftImplFactory.class);
            constructor.setAccessible(true);
            this.clientBuilder = (ThriftClientBuilder) constructor.newInstance(this);
        } catch (Exception e) {
            throw new IOException(e);
        }
        
        // Read after the builder is created and applied through setCULimit, so the limiter exists
        // only when the value is positive.
        this.cuLimit = conf.getInt("hbase.client.cu.limit", -1);
        setCULimit(cuLimit);
    }

    /**
     * Only positive limits create or retune the limiter, at cuLimit permits per second. A zero or
     * negative value updates cuLimit but leaves an existing limiter at its old rate, and
     * acquirePermitInCU skips that limiter only when the value is negative.
     */
    @Override
    public synchronized void setCULimit(int cuLimit){
        this.cuLimit = cuLimit;
        if (cuLimit > 0) {
            if (this.rateLimiter == null) {
                this.rateLimiter = RateLimiter.create(cuLimit);
            } else {
                this.rateLimiter.setRate(cuLimit);
            }
        }
    }
    
    /**
     * Blocks until cu permits are available. Returns immediately when there is no limiter, the
     * limit is negative, or the cost is zero or less.
     */
    public void acquirePermitInCU(int cu){
        if(rateLimiter == null || cuLimit < 0 || cu <= 0){
            return;
        }
        rateLimiter.acquire(cu);
    }

    public ThriftClientBuilder getClientBuilder() {
        return clientBuilder;
    }

    public String getHost() {
        return host;
    }

    public static class HTTPThriftClientBuilder extends ThriftClientBuilder {

        public HTTPThriftClientBuilder(AliHBaseThriftImplFactory factory) {
            super(factory);
        }

        /**
         * Headers added here are applied to every client that getClient creates afterwards.
         */
        Map<String, String> customHeader = new HashMap<String, String>();

        public void addCostumHeader(String key, String value) {
            this.customHeader.put(key, value);
        }

        @Override
        public Pair<THBaseService.Client, TTransport> getClient() throws IOException {
            String url = factory.getHost();
            THttpClient httpClient = null;
            try {
                httpClient = new THttpClient(url, factory.getHttpClient());

                for (Map.Entry<String, String> header : customHeader.entrySet()) {
                    httpClient.setCustomHeader(header.getKey(), header.getValue());
                }
                // Credentials are sent as headers only when both the username and the password are
                // set in the configuration.
                if (factory.getConf().get("hbase.client.username") != null
                        && factory.getConf().get("hbase.client.password") != null) {
                    String name = factory.getConf().get("hbase.client.username");
                    String password = factory.getConf().get("hbase.client.password");
                    httpClient.setCustomHeader("ACCESSKEYID", name);
                    httpClient.setCustomHeader("ACCESSSIGNATURE", password);
                }

                httpClient.open();

                TProtocol prot = new TBinaryProtocol(httpClient);
                THBaseService.Client client = new THBaseService.Client(prot);

                return new Pair<THBaseService.Client, TTransport>(client, httpClient);
            } catch (TTransportException e) {
                throw new IOException(e);
            }
        }

    }

    public static class DelayRetryHandler extends DefaultHttpRequestRetryHandler {

        private long pause = 0L;

        public DelayRetryHandler(int retryCount, long pause) {
            // The listed classes are passed as non-retriable, so timeouts, unknown hosts and SSL
            // handshake failures are not retried. Retrying requests that were already sent is
            // enabled.
            super(retryCount, true, Arrays.asList(new Class[] { InterruptedIOException.class, // Timeout
                    UnknownHostException.class, // Unknown host
                    SSLException.class // SSL handshake exception
            }));
            this.pause = pause;
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            if (executionCount > 1 && pause > 0L ) {
                try {
                    long sleepTime = ConnectionUtils.getPauseTime(pause, executionCount - 1);
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.retryRequest(exception, executionCount, context);
        }

        @Override
        protected boolean handleAsIdempotent(HttpRequest request) {
            return true;
        }

    }

    /**
     * Builds a new HttpClient on every call. The retry defaults here are 15 retries and a 5 ms
     * pause; the connect timeout and the operation timeout (used as the socket timeout) come from
     * the constructor.
     */
    public synchronized HttpClient getHttpClient() {
        int retry = this.conf.getInt("hbase.client.retries.number", 15);
        long pause = this.conf.getLong("hbase.client.pause", 5L);

        HttpClientBuilder builder = HttpClientBuilder.create();
        RequestConfig.Builder requestBuilder = RequestConfig.custom();

        requestBuilder = requestBuilder.setConnectTimeout(connectTimeout);
        requestBuilder = requestBuilder.setSocketTimeout(operationTimeout);

        builder.setRetryHandler(new DelayRetryHandler(retry, pause));

        builder.setDefaultRequestConfig(requestBuilder.build());

        return builder.build();
    }

    @Override
    public AliHBaseAPIProxy getHBaseAPIProxyImpl(TableName tableName) throws IOException {
        // A new client and transport per proxy, so proxies do not share a connection.
        Pair<THBaseService.Client, TTransport> client = this.clientBuilder.getClient();
        return new AliHBaseAPIProxyThriftImpl(this.conf, client.getFirst(), client.getSecond(),
                tableName, this);
    }

    /**
     * This factory keeps no reference to the transports it handed out, so there is nothing here to
     * close.
     */
    @Override
    public void close() throws IOException {
        // NO-OP
    }

    @Override
    public Configuration getConf() {
        return conf;
    }
}
