/*
 * Keeps one process-wide set of dual-request metrics, one DualMetrics per operation kind, and
 * publishes a JSON snapshot of them to ZooKeeper on a fixed schedule. init must run before
 * getInstance returns anything but null, and only the first init creates the instance, so later
 * calls with another endpoint or configuration are ignored. Callers fetch a counter with
 * getMetrics using one of the public key constants, the background task reads every counter
 * through snapshot, and close stops that task.
 */
package com.alibaba.hbase.haclient.dualservice;

import com.alibaba.hbase.haclient.StrUtil;
import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;

/**
 * 双读请求成功、失败和失败率跟踪
 */
public class DualTrace {
    private static Log LOG = LogFactory.getLog(DualTrace.class);
    public static String GET = "getMetrics";
    public static String PUT = "putMetrics";
    public static String DELETE = "deleteMetrics";
    public static String BATCHGET = "batchGetMetrics";
    public static String BATCHPUT = "batchPutMetrics";
    public static String BATCHDELETE = "batchDeleteMetrics";
    public static String SCAN = "scanMetrics";

    private ZKWatcher zooKeeperWatcher = null;
    private String name;
    private ConcurrentHashMap<String, DualMetrics> metricsMap = new ConcurrentHashMap<String, DualMetrics>();
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    private DualTrace(final String endpoint, final Configuration clientConf) {
        // The random suffix keeps trace nodes from different clients apart, since this name
        // becomes the child node name under the trace base node in ZooKeeper.
        this.name = "dt-" + StrUtil.generateRandomString(7);

        metricsMap.put(GET, new DualMetrics("get"));
        metricsMap.put(PUT, new DualMetrics("put"));
        metricsMap.put(DELETE, new DualMetrics("delete"));
        metricsMap.put(BATCHGET, new DualMetrics("batchGet"));
        metricsMap.put(BATCHPUT, new DualMetrics("batchPut"));
        metricsMap.put(BATCHDELETE, new DualMetrics("batchDelete"));
        metricsMap.put(SCAN, new DualMetrics("scan"));

        // Publishing interval in milliseconds, with a default of 300000, which is five minutes; it
        // is also the initial delay, so the first publish happens one period after construction.
        long period = clientConf.getLong("hbase.dualservice.trace.period", 300000);

        // A failed connection is only logged: the watcher stays null, and the task below still
        // builds snapshots but skips writing them, so metrics keep working without ZooKeeper.
        try {
            this.zooKeeperWatcher = DualUtil.getZookeeperWatcher(endpoint);
        } catch (Exception e) {
            LOG.warn("get dual trace zk failed " + e);
        }

        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The exception from ZooKeeper is caught inside the task because an exception
                // escaping a scheduleAtFixedRate task would suppress all later runs.
                JsonObject snapshot = snapshot();

                try {
                    if (zooKeeperWatcher != null) {
                        DualUtil.setDualTraceToZK(zooKeeperWatcher, endpoint, clientConf, name, snapshot.toString());
                    }
                } catch (Exception e) {
                    LOG.warn("set dual trace to zk failed " + e);
                }
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    public static DualTrace getInstance() {
        return Singleton.INSTANCE.getInstance();
    }

    public static void init(final String endpoint, final Configuration clientConf) {
        Singleton.INSTANCE.init(endpoint, clientConf);
    }

    private enum Singleton {
        INSTANCE; //单例实例

        private DualTrace singleton;

        /**
         * Synchronized so that concurrent first calls build only one instance, and so start only
         * one publishing thread.
         */
        synchronized void init(String endpoint, Configuration clientConf) {
            if (singleton == null) {
                singleton = new DualTrace(endpoint, clientConf);
            }
        }

        /**
         * Not synchronized; returns null until init has run.
         */
        public DualTrace getInstance() {
            return singleton;
        }
    }

    /**
     * Keys are the public constants such as GET; any other key returns null.
     */
    public DualMetrics getMetrics(String name) {
        return metricsMap.get(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Changes the node name used by later publishes; a node already written under the old name is
     * not removed here.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keys in the result are each metric's own name, for example "get", not the map key
     * "getMetrics".
     */
    public JsonObject snapshot() {
        JsonObject result = new JsonObject();
        for (String metrics : metricsMap.keySet()) {
            DualMetrics dm = metricsMap.get(metrics);
            result.add(dm.getName(), dm.shapshot());
        }

        return result;
    }

    /**
     * Stops further scheduled publishes; nothing is removed from ZooKeeper here.
     */
    public void close() {
        scheduledExecutorService.shutdown();
    }
}
