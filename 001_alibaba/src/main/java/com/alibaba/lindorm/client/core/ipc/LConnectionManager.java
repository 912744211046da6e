/*
 * Keeps process-wide caches of connections and blob clients, keyed by a fixed subset of config
 * properties, so callers whose configs agree on those properties share one instance. Each get
 * increments the instance's reference count while holding the cache's lock. Each delete decrements
 * it and, when the count reaches zero, removes and closes the instance. Cached instances receive a
 * copy of the caller's config, so later changes to the caller's object do not reach them. Logging
 * is set up once, when the class loads.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.utils.ClientEnvLogUtil;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LConnectionManager {
    private static final Log LOG = LogFactory.getLog(LConnectionManager.class.getName());

    /**
     * Every method here guards this map by synchronizing on the map itself; BLOB_CLIENT_INSTANCES
     * is handled the same way.
     */
    private static final Map<LConnectionKey, LConnectionImplementation> LCONNECTION_INSTANCES = new HashMap<LConnectionKey, LConnectionImplementation>();

    private static final Map<LConnectionKey, BlobClient>                BLOB_CLIENT_INSTANCES  = new HashMap<LConnectionKey, BlobClient>();

    static {
        ClientEnvLogUtil.initClientLog();
    }
    
	public static class LConnectionKey {
        /**
         * Only these properties decide key identity, so configs that differ only in other
         * properties map to the same cached instance.
         */
        public static String[] CLIENT_PROPERTIES = {
                "lindorm.client.username", "lindorm.client.password",
                "lindorm.client.seedserver", "lindorm.client.requestmode",
                "lindorm.client.priority.idc", "lindorm.rpc.pause.time",
                "lindorm.client.retries.number", "lindorm.rpc.timeout",
                "lindorm.rpc.idc.ping.timeout", "lindorm.rpc.idc.telnet.timeout",
                "lindorm.rpc.idc.ping.number.limit", "lindorm.rpc.idc.nearby.max.ping.delay",
                "lindorm.rpc.update.config.retry", "lindorm.client.sorter.type",
                "lindorm.client.rpc.skip.consistency.check", "lindorm.client.connection.magic",
                "lindorm.blob.endpoint", "lindorm.auto.generate.request.signature.enabled",
                "lindorm.upsert.merge.columns.in.client"
        };
        
        private Map<String, String> properties;

        /**
         * Create a connection key.
         * 
         * @param conf
         */
        public LConnectionKey(LindormClientConfig conf) {
            // Properties with no value are left out rather than stored as null, and a null conf
            // yields an empty key.
            Map<String, String> m = new HashMap<String, String>();
            if (conf != null) {
                for (String property : CLIENT_PROPERTIES) {
                    String value = conf.get(property);
                    if (value != null) {
                        m.put(property, value);
                    }
                }
            }
            this.properties = Collections.unmodifiableMap(m);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            for (String property : this.properties.keySet()) {
                String value = this.properties.get(property);
                if (value != null) {
                    result = prime * result + value.hashCode();
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            LConnectionKey that = (LConnectionKey) obj;
            if (this.properties == null) {
                if (that.properties != null) {
                    return false;
                }
            } else {
                if (that.properties == null) {
                    return false;
                }
                if (this.properties.size() != that.properties.size()) {
                    return false;
                }
                for (String property : this.properties.keySet()) {
                    String thisValue = this.properties.get(property);
                    String thatValue = that.properties.get(property);
                    if (thisValue == thatValue) {
                        continue;
                    }
                    if (thisValue == null || !thisValue.equals(thatValue)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "HConnectionKey{" + "properties=" + properties;
        }
    }

    protected LConnectionManager() {
    }

    /**
     * Get the connection that goes with the passed <code>config</code>
     * configuration instance.
     * If no open connection exists, method creates a new connection for the
     * passed <code>config</code> instance.
     * 
     * @param config
     *            configuration
     * @return LConnection object for <code>config</code>
     */
    public static LConnection getLConnection(LindormClientConfig config) throws LindormException {
        // A cached connection that has been closed is replaced by a new one under the same key.
        // Every call increments the count, so each call needs one matching deleteConnection, which
        // close() on a managed connection provides.
        LConnectionKey connectionKey = new LConnectionKey(config);

        LConnectionImplementation lConnection = null;
        synchronized (LCONNECTION_INSTANCES) {
            lConnection = LCONNECTION_INSTANCES.get(connectionKey);
            if (lConnection == null || lConnection.isClosed()) {
                // The cached connection keeps its own copy of the configuration.
                LindormClientConfig copiedConfig = new LindormClientConfig(config);

                // Created as managed, so its close() comes back to deleteConnection instead of
                // shutting down directly.
                lConnection = new LConnectionImplementation(copiedConfig, /* managed */true);
                LCONNECTION_INSTANCES.put(connectionKey, lConnection);
            }
            lConnection.incCount();
            return lConnection;
        }
    }

    /**
     * Release a reference to the passed connection.
     * If there are no more references to the connection, it is removed from
     * the cache and closed.
     * 
     * @param client
     *            the connection to release
     */
    public static void deleteConnection(LConnection client) {
        // Finds the connection by identity rather than by key, scanning every entry. A connection
        // that is not found is only logged.
        synchronized (LCONNECTION_INSTANCES) {
            LConnectionImplementation clientToDelete = null;
            LConnectionKey key = null;
            for (Map.Entry<LConnectionKey, LConnectionImplementation> clientEntry : LCONNECTION_INSTANCES
                    .entrySet()) {
                if (clientEntry.getValue() == client) {
                    clientToDelete = clientEntry.getValue();
                    key = clientEntry.getKey();
                    break;
                }
            }
            if (clientToDelete != null) {
                clientToDelete.decCount();
                if (clientToDelete.isZeroReference()) {
                    // The connection is removed and then closed, both under the lock, so a
                    // concurrent getLConnection for the same key builds a new instance instead of
                    // returning this one.
                    LCONNECTION_INSTANCES.remove(key);
                    clientToDelete.close(/* stopProxy */true);
                }
            } else {
                LOG.error("RpcClient not found in the list, can't delete it (RpcClient="
                          + client
                          + ". May be the key was modified?");
            }
        }
    }
    
    public static BlobClient getBlobClient(LindormClientConfig config) {
        // Uses the same key scheme as connections, but reuses a cached client without checking
        // whether it is closed.
        LConnectionKey connectionKey = new LConnectionKey(config);

        BlobClient client = null;
        synchronized (BLOB_CLIENT_INSTANCES) {
            client = BLOB_CLIENT_INSTANCES.get(connectionKey);
            if (client == null) {
                LindormClientConfig copiedConfig = new LindormClientConfig(config);
                client = new BlobClient(copiedConfig);
                BLOB_CLIENT_INSTANCES.put(connectionKey, client);
            }
            client.incrCount();
            return client;
        }
    }

    public static void deleteBlobClient(BlobClient client) {
        synchronized (BLOB_CLIENT_INSTANCES) {
            BlobClient clientToDelete = null;
            LConnectionKey key = null;
            // Read before the scan so that the not-found error is logged only when the cache held
            // at least one client.
            boolean emptyBlob = BLOB_CLIENT_INSTANCES.isEmpty();
            for (Map.Entry<LConnectionKey, BlobClient> clientEntry : BLOB_CLIENT_INSTANCES
                .entrySet()) {
                if (clientEntry.getValue() == client) {
                    clientToDelete = clientEntry.getValue();
                    key = clientEntry.getKey();
                    break;
                }
            }
            if (clientToDelete != null) {
                clientToDelete.desCount();
                // The last reference removes the entry before closing the client, both under the
                // lock.
                if (clientToDelete.isZeroRef()) {
                    BLOB_CLIENT_INSTANCES.remove(key);
                    clientToDelete.close();
                }
            } else {
                if (!emptyBlob) {
                    LOG.error("BlobClient not found in the list, can't delete it (BlobClient="
                              + client + ". May be the key was modified?");
                }
            }
        }
    }
}
