package com.alibaba.lindorm.client.core;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.ipc.ConfigObserver;
import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.ipc.LConnectionManager;
import com.alibaba.lindorm.client.core.utils.ConfigUtil;
import com.alibaba.lindorm.client.exception.LindormException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the services: holds the shared connection for the service's config, the namespace
 * used by calls without one, the user the calls run as and the timeouts. A service registers
 * itself with the connection under its name so config changes reach it, and releases the
 * connection on close. Settings may be given per service as "serviceName.key"; the plain key is
 * the fallback.
 */
public class LindormBasicService implements ConfigObserver {
    protected static final Log LOG = LogFactory.getLog(LindormBasicService.class);

    protected LConnection lconnection;
    protected String serviceName;
    protected String namespace;
    protected String doAsUser;
    protected int operationTimeout;
    protected int systemOperationTimeout;
    protected long ddlPause;
    protected int maxRetryDDL;
    protected boolean initCauseBy;
    protected volatile boolean closed = false;

    protected LindormBasicService() {
    }

    public LindormBasicService(LindormClientConfig config, String serviceName) throws LindormException {
        this.serviceName = serviceName;
        this.namespace = config.getNamespace();
        this.lconnection = LConnectionManager.getLConnection(config);
        onConfigChange(config);
        this.lconnection.registerService(serviceName, this);
    }

    protected int getServiceInt(LindormClientConfig config, String key, int defaultValue) {
        return config.getInt(ConfigUtil.createServiceConfKey(serviceName, key), config.getInt(key, defaultValue));
    }

    @Override
    public void onConfigChange(LindormClientConfig config) throws LindormException {
        this.operationTimeout = getServiceInt(config, LindormClientConstants.TIMEOUT, config.getTimeout());
        this.systemOperationTimeout = getServiceInt(config, LindormClientConstants.SYSTEM_TIMEOUT,
            LindormClientConstants.SYSTEM_TIMEOUT_DEFAULT);
        this.ddlPause = getServiceInt(config, LindormClientConstants.DDL_QUERY_PAUSE,
            LindormClientConstants.DEFAULT_DDL_QUERY_PAUSE);
        this.maxRetryDDL = getServiceInt(config, LindormClientConstants.DDL_MAX_RETRIES_NUMBER,
            LindormClientConstants.DEFAULT_DDL_MAX_RETRIES_NUMBER);
        this.initCauseBy = config.getBoolean(LindormClientConstants.LINDORM_CLIENT_INIT_CAUSEBY,
            LindormClientConstants.LINDORM_CLIENT_INIT_CAUSEBY_DEFAULT);
    }

    public LConnection getLConnection() {
        return lconnection;
    }

    public String getNamespace() throws LindormException {
        return namespace;
    }

    public void useNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void doAsUser(String user) throws LindormException {
        checkOpen();
        this.doAsUser = user;
    }

    public String getDoAsUser() throws LindormException {
        return doAsUser;
    }

    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public boolean isInitCauseBy() {
        return initCauseBy;
    }

    public void checkOpen() throws LindormException {
        if (closed || lconnection == null || lconnection.isClosed()) {
            throw new LindormException("Service " + serviceName + " is closed");
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (lconnection != null) {
            lconnection.unregisterService(serviceName);
            lconnection.close();
        }
    }
}
