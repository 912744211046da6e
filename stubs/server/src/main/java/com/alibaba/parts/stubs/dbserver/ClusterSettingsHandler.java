package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.ipc.SyncState;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The system service's cluster settings: the BDS (LTS), Solr and ES clusters registered as sources
 * under their names (a null name is the unnamed source); unregistering an unknown source is
 * refused unless forced. The zone's file-system settings are the server settings under the "fs."
 * and "dfs." keys; the LTS settings are those of the registered BDS clusters. The stand-in is one
 * zone, so its replicas are always in sync, up to the moment asked.
 */
public class ClusterSettingsHandler {
    private final Store store;
    /** kind ("BDS", "Solr", "ES") to source name ("" for the unnamed one) to its settings */
    private final Map<String, Map<String, Map<String, String>>> clusters =
        new TreeMap<String, Map<String, Map<String, String>>>();

    ClusterSettingsHandler(Store store) {
        this.store = store;
    }

    private static String key(String sourceName) {
        return sourceName == null ? "" : sourceName;
    }

    private Map<String, Map<String, String>> sources(String kind) {
        Map<String, Map<String, String>> sources = clusters.get(kind);
        if (sources == null) {
            sources = new TreeMap<String, Map<String, String>>();
            clusters.put(kind, sources);
        }
        return sources;
    }

    private void register(String kind, String sourceName, String connection, Map<String, String> settings)
                                                                                                    throws IOException {
        if (connection == null || connection.isEmpty()) {
            throw new IllegalRequestException("A " + kind + " cluster needs its connection");
        }
        synchronized (store) {
            Map<String, Map<String, String>> sources = sources(kind);
            if (sources.containsKey(key(sourceName))) {
                throw new DoNotRetryIOException(kind + " cluster " + key(sourceName) + " is already registered");
            }
            sources.put(key(sourceName), settings);
        }
    }

    private void unregister(String kind, boolean force, String sourceName) throws IOException {
        synchronized (store) {
            if (sources(kind).remove(key(sourceName)) == null && !force) {
                throw new DoNotRetryIOException(kind + " cluster " + key(sourceName) + " is not registered");
            }
        }
    }

    public void registerBDSCluster(String lindormSourceName, String ltsClusterkey, String lindormSeedServer,
                                   String username, String password) throws IOException {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        settings.put("clusterkey", ltsClusterkey);
        settings.put("seedserver", lindormSeedServer);
        settings.put("username", username);
        register("BDS", lindormSourceName, ltsClusterkey, settings);
    }

    public void registerSolrCluster(String solrSourceName, String solrConnectionStr) throws IOException {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        settings.put("connection", solrConnectionStr);
        register("Solr", solrSourceName, solrConnectionStr, settings);
    }

    public void registerESCluster(String esSourceName, String esConnectionStr, String userName, String password)
                                                                                                    throws IOException {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        settings.put("connection", esConnectionStr);
        settings.put("username", userName);
        register("ES", esSourceName, esConnectionStr, settings);
    }

    public void unregisterSolrCluster(boolean force, String solrSourceName) throws IOException {
        unregister("Solr", force, solrSourceName);
    }

    public void unregisterESCluster(boolean force, String esSourceName) throws IOException {
        unregister("ES", force, esSourceName);
    }

    public void unregisterBDSCluster(boolean force, String sourceName) throws IOException {
        unregister("BDS", force, sourceName);
    }

    /**
     * The settings of the registered BDS clusters: "lts.clusterkey", "lts.seedserver" and
     * "lts.username" for the unnamed one, "lts.NAME.clusterkey"... for a named one (no password).
     * With none registered there is nothing to answer, so the call fails.
     */
    public List<Pair<String, String>> getLTSConfiguration(String idcName) throws IOException {
        SystemHandler.checkIdc(idcName);
        synchronized (store) {
            Map<String, Map<String, String>> sources = sources("BDS");
            if (sources.isEmpty()) {
                throw new DoNotRetryIOException("getLTSConfiguration: no BDS/LTS cluster is registered");
            }
            List<Pair<String, String>> out = new ArrayList<Pair<String, String>>();
            for (Map.Entry<String, Map<String, String>> source : sources.entrySet()) {
                String prefix = source.getKey().isEmpty() ? "lts." : "lts." + source.getKey() + ".";
                for (Map.Entry<String, String> e : source.getValue().entrySet()) {
                    if (e.getValue() != null) {
                        out.add(new Pair<String, String>(prefix + e.getKey(), e.getValue()));
                    }
                }
            }
            return out;
        }
    }

    public List<Pair<String, String>> getZoneFSConfiguration(String idcName) throws IOException {
        return getZoneFSConfiguration(idcName, false);
    }

    /**
     * The server settings (setServerDynamicalConf) under file-system keys, "fs." and "dfs."; the
     * values are as set, so host names in them are the same with canonicalHostName.
     */
    public List<Pair<String, String>> getZoneFSConfiguration(String idcName, boolean canonicalHostName)
                                                                                                    throws IOException {
        SystemHandler.checkIdc(idcName);
        synchronized (store) {
            List<Pair<String, String>> out = new ArrayList<Pair<String, String>>();
            for (Map.Entry<String, String> e : store.serverConf.entrySet()) {
                if (e.getKey().startsWith("fs.") || e.getKey().startsWith("dfs.")) {
                    out.add(new Pair<String, String>(e.getKey(), e.getValue()));
                }
            }
            return out;
        }
    }

    /** "zone->zone" of the one zone, in sync up to now */
    public SyncState getReplicaconsensusSyncTime() {
        SyncState state = new SyncState();
        state.getSyncTimes().put(SystemHandler.IDC + "->" + SystemHandler.IDC, System.currentTimeMillis());
        return state;
    }

    /** the time up to which sinkIdc has caught up with srcIdc: both are the one zone, so now */
    public Long getReplicaconsensusSyncTime(String srcIdc, String sinkIdc) throws IOException {
        SystemHandler.checkIdc(srcIdc);
        SystemHandler.checkIdc(sinkIdc);
        return System.currentTimeMillis();
    }
}
