/*
 * Builds and caches the client services used to reach a wide-column server directly, from an HBase
 * Configuration. The constructor resolves the seed server, credentials, timeouts and retry
 * settings once, and decides whether connections should go through the seed server only.
 * getLindormConfig lazily builds one base client config from those fields and gives each caller a
 * new config made from it. The admin and system services are created once on first use, while
 * wide-column and table services are cached per namespace. getHBaseAPIProxyImpl passes this
 * factory to each proxy it creates, and close shuts down the cached services.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.SystemService;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.ipc.ConfigUpdater;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.utils.ClientEnvLogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliHBaseDirectImplFactory extends AliHBaseImplFactory {
    static {
        // Runs once when the class loads, before any instance can create a service.
        ClientEnvLogUtil.setEnabled(false);
    }

    private static final Logger LOG = LoggerFactory.getLogger(AliHBaseDirectImplFactory.class);

    private Configuration conf;
    private String seedServer;
    private String userName;
    private String password;
    private int operationTimeout;
    private int rpcTimeout;
    private int retryNums;
    private long retryPause;
    private boolean accessFromInternet;

    /**
     * Per-namespace caches. Each key maps to one service built with that namespace set, and
     * putIfAbsent keeps whichever service was stored first.
     */
    private ConcurrentHashMap<String, WideColumnService> wideColumnMap =
            new ConcurrentHashMap<String, WideColumnService>();
    private ConcurrentHashMap<String, TableService> tableServiceMap =
            new ConcurrentHashMap<String, TableService>();

    private volatile AdminService adminService;
    private volatile SystemService systemService;

    /**
     * Base config built once by getLindormConfig. It is volatile so the double-checked read sees a
     * fully built object.
     */
    private volatile LindormClientConfig lindormClientConfig;

    public AliHBaseDirectImplFactory(Configuration conf) {
        this.conf = conf;

        String host = conf.get("hbase.client.endpoint");
        if (host != null && !host.trim().isEmpty()) {
            if (host.contains(":")) {
                String[] parts = host.split(":");
                // Four colon-separated parts are read as host:port:user:password. For example,
                // "h:30020:u:p" gives seed server "h:30020" and writes u and p into conf, where
                // the username and password reads below pick them up. Any other count, such as
                // "h1:1,h2:2" (three parts), is used verbatim.
                if (parts.length == 4) {
                    this.seedServer = parts[0] + ":" + parts[1];
                    conf.set("hbase.client.username", parts[2]);
                    conf.set("hbase.client.password", parts[3]);
                } else {
                    this.seedServer = host;
                }
            } else {
                // A bare host with no colon gets the default port appended.
                int port = Constants.DEFAULT_ALIHBASEUE_PORT;
                this.seedServer = host + ":" + port;
            }
        } else {
            // Without an endpoint, the seed server is taken as-is from lindorm.client.seedserver.
            this.seedServer = conf.get("lindorm.client.seedserver");
        }

        // Defaults, all in milliseconds: 1,200,000 per operation, 60,000 per RPC, and 5 retries
        // with a 1,000 pause between them.
        this.operationTimeout = conf.getInt("hbase.client.operation.timeout", 1200000);
        this.rpcTimeout = conf.getInt("hbase.rpc.timeout", 60000);
        this.retryNums =
                conf.getInt("hbase.client.retries.number", 5);
        this.retryPause = conf.getLong("hbase.client.pause", 1000L);
        this.userName = conf.get("hbase.client.username");
        this.password = conf.get("hbase.client.password");

        // 判断是否走外网：server 地址含有公网标识时视为外网地址
        String publicIdentifier =
                conf.get("hbase.public.hostname.identifier", "-proxy-hbaseue-pub");
        String lindormPublicIdentifier =
                conf.get("lindorm.public.hostname.identifier", "-proxy-lindorm-pub");
        String lindormStandaloneIdentifier =
                conf.get("lindorm.standalone.public.hostname.identifier", "standalone");

        // Any of the three identifiers appearing anywhere in the seed server string marks the
        // connection as internet access.
        if (seedServer.contains(publicIdentifier)
                || seedServer.contains(lindormPublicIdentifier)
                || seedServer.contains(lindormStandaloneIdentifier)) {
            accessFromInternet = true;
        }

        // A seed list made up entirely of serverless-port addresses also forces internet access.
        if (isServerlessMode(seedServer)) {
            accessFromInternet = true;
        }

        // Checked last so that an explicit setting overrides both detections, including turning
        // them off with false.
        if (conf.get("hbase.access.from.internet") != null) {
            // 用户显示配置，覆盖默认配置
            accessFromInternet = conf.getBoolean("hbase.access.from.internet", false);
        }

    }

    /**
     * Returns true only when the string parses to at least one address and every address uses
     * AliHBaseConstants.SERVERLESS_PORT. Null or empty input, and an empty parse, give false. A
     * parse failure becomes a RuntimeException, which fails the constructor.
     */
    private boolean isServerlessMode(String seedServerStr) {
        if (seedServerStr == null || seedServerStr.isEmpty()) {
            return false;
        }

        try {
            List<LDServerAddress> serverAddresses = ConfigUpdater.parseSeedServers(seedServerStr,
                    false);
            if (serverAddresses == null || serverAddresses.size() == 0) {
                return false;
            }

            for (LDServerAddress address : serverAddresses) {
                if (address.getPort() != AliHBaseConstants.SERVERLESS_PORT) {
                    // 只有全部种子服务器都是 30022 端口时才视为 serverless 模式
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
            throw new RuntimeException("Failed to parse seedServer:" + seedServerStr, e);
        }
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    /**
     * Double-checked lazy creation; the field is volatile, so other threads see a fully built
     * service.
     */
    AdminService getAdminService() throws IOException {
        if (this.adminService == null) {
            synchronized (this) {
                if (this.adminService == null) {
                    this.adminService = LindormServiceProvider.AdminServiceProvider.create(getLindormConfig());
                }
            }
        }
        return this.adminService;
    }

    /**
     * Same double-checked creation as getAdminService, built from its own config obtained through
     * getLindormConfig.
     */
    public SystemService getSystemService() throws IOException {
        if (this.systemService == null) {
            synchronized (this) {
                if (this.systemService == null) {
                    this.systemService = LindormServiceProvider.SystemServiceProvider.create(getLindormConfig());
                }
            }
        }
        return this.systemService;
    }

    /**
     * Returns the cached service for the namespace, or creates one. Creation runs under the
     * factory lock but does not re-read the map, so a thread that lost the race still builds a
     * service. putIfAbsent then returns the stored one and the extra is closed, leaving one
     * service per namespace.
     */
    WideColumnService getWideColumnService(String namespace) throws IOException {
        if (namespace == null) {
            throw new IOException("namespace can't be null!");
        }
        WideColumnService wideColumnService = wideColumnMap.get(namespace);
        if (wideColumnService == null) {
            synchronized (this) {
                LindormClientConfig config = getLindormConfig();
                // The namespace is set on the object returned for this call, not on the cached
                // base instance.
                config.setNamespace(namespace);
                wideColumnService = LindormServiceProvider.WideColumnServiceProvider.create(config);
                WideColumnService tmp = wideColumnMap.putIfAbsent(namespace, wideColumnService);
                if (tmp != null) {
                    wideColumnService.close();
                    wideColumnService = tmp;
                }
            }
        }
        return wideColumnService;
    }

    /**
     * Copies every conf entry with a non-null key and value, then sets the resolved fields
     * afterwards so they override same-named keys from the copy.
     */
    LindormClientConfig createLindormConfig() throws IOException {

        LindormClientConfig lindormClientConfig = LindormClientConfig.create();
        for (Map.Entry<String, String> entry : conf) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            lindormClientConfig.set(entry.getKey(), entry.getValue());
        }

        // Credentials are applied only when both the username and the password are non-empty;
        // otherwise the config carries no user.
        if (userName != null && !userName.isEmpty() && password != null && !password.isEmpty()) {
            lindormClientConfig.setUser(userName, password);
        }
        // Trimmed here because the constructor stores the endpoint or seed-server text without
        // trimming.
        lindormClientConfig.setSeedServer(this.seedServer.trim());
        lindormClientConfig.setTimeout(this.operationTimeout);
        lindormClientConfig.setInt("lindorm.rpc.timeout", this.rpcTimeout);
        lindormClientConfig.setInt("lindorm.client.retries.number", this.retryNums);
        lindormClientConfig.setLong("lindorm.client.pause", this.retryPause);

        // if accessing from extranet, will create connection with "seedserver" only.
        if (this.accessFromInternet) {
            lindormClientConfig.setBoolean("lindorm.rpc.only.use.seedserver", true);
        }

        if (conf.get("lindorm.client.sorter.type") != null) {
            lindormClientConfig.set("lindorm.client.sorter.type",
                    conf.get("lindorm.client.sorter.type"));
        }

        return lindormClientConfig;

    }

    /**
     * Builds the base config once under the lock, then returns a new LindormClientConfig
     * constructed from it on each call. Callers therefore receive their own object to set a
     * namespace on. Configuration changes made after the first call are not picked up.
     */
    LindormClientConfig getLindormConfig() throws IOException {
        if (lindormClientConfig == null) {
            synchronized (this) {
                if (lindormClientConfig == null) {
                    lindormClientConfig = createLindormConfig();
                }
            }
        }
        return new LindormClientConfig(lindormClientConfig);
    }

    /**
     * Same per-namespace caching and race handling as getWideColumnService, applied to
     * tableServiceMap.
     */
    TableService getTableServiceService(String namespace) throws IOException {
        if (namespace == null) {
            throw new IOException("namespace can't be null!");
        }
        TableService tableService = tableServiceMap.get(namespace);
        if (tableService == null) {
            synchronized (this) {
                LindormClientConfig config = getLindormConfig();
                config.setNamespace(namespace);
                tableService = LindormServiceProvider.TableServiceProvider.create(config);
                TableService tmp = tableServiceMap.putIfAbsent(namespace, tableService);
                if (tmp != null) {
                    // another thread has created connection
                    tableService.close();
                    tableService = tmp;
                }
            }
        }
        return tableService;
    }

    @Override
    public AliHBaseAPIProxy getHBaseAPIProxyImpl(TableName tableName) throws IOException {
        // Creates a new proxy on each call; proxies reach the cached services through this
        // factory.
        return new AliHBaseAPIProxyDirectImpl(this, tableName);
    }

    @Override
    public void close() throws IOException {

        // Each resource is closed in its own try block, so one failure is logged and the rest
        // still close; nothing is rethrown.
        try {
            if (this.adminService != null) {
                this.adminService.close();
            }
        } catch (IOException ioE) {
            LOG.error("Error happened when closing adminservice", ioE);
        }
        try {
            if (this.systemService != null) {
                this.systemService.close();
            }
        } catch (Throwable e) {
            LOG.error("Error happened when closing systemService", e);
        }

        // Closing does not remove map entries or clear the service fields, so they still reference
        // the closed services afterwards.
        for (Map.Entry<String, WideColumnService> entry : wideColumnMap.entrySet()) {
            if (entry.getValue() != null) {
                try {
                    entry.getValue().close();
                } catch (IOException ioE) {
                    LOG.error(
                            "Error happened when closing WideColumnService for namespace "
                                    + entry.getKey(),
                            ioE);
                }
            }
        }

        for (Map.Entry<String, TableService> entry : tableServiceMap.entrySet()) {
            if (entry.getValue() != null) {
                try {
                    entry.getValue().close();
                } catch (Exception e) {
                    LOG.error("Error happened when closing TableService for namespace "
                            + entry.getKey(), e);
                }
            }
        }

    }
}
