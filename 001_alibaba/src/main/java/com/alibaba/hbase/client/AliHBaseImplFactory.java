package com.alibaba.hbase.client;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;

/**
 * Base type for the factories that produce per-table API proxies; create picks the concrete
 * implementation from the Configuration.
 */
public abstract class AliHBaseImplFactory {
    
    public abstract AliHBaseAPIProxy getHBaseAPIProxyImpl(TableName tableName) throws IOException;
    
    public abstract void close() throws IOException;
    
    public abstract Configuration getConf();

    /**
     * No-op by default; only the thrift factory uses a CU limit.
     */
    void setCULimit(int cuLimit){}

    public static AliHBaseImplFactory create(Configuration conf) throws IOException {
        boolean useThrift = false;
        // Also overwrites an explicit endpoint when the quorum is an HBase UE connection string.
        if (conf.get("hbase.client.endpoint") == null
                || AliHBaseConstants.isHBaseUEConnectionString(conf,
                        conf.get("hbase.zookeeper.quorum"))) {
            // 默认使用 zookeeper.quorum
            // 兼容: 如果是 ue 要使用 zookeeper.quorum
            conf.set("hbase.client.endpoint", conf.get("hbase.zookeeper.quorum"));
        }
        

        // if this is the thrift endpoint, we will use thrift impl
        String host = conf.get("hbase.client.endpoint").trim();
        if (host.startsWith("http://") || host.startsWith("https://")) {
            useThrift = true;
        }
        // An explicit setting wins over the http/https prefix check in either direction.
        if (conf.get("hbase.client.use.thrift") != null) {
            useThrift = conf.getBoolean("hbase.client.use.thrift", false);
        }

        // the factory implementation may be configured by class name and created by reflection
        String factoryImplClassName = conf.get("hbase.hbaseue.factory.impl");
        if (useThrift) {
            return new AliHBaseThriftImplFactory(conf);
        } else {
            //if we have configured the factory implementation, we will use it
            if (factoryImplClassName != null && !factoryImplClassName.isEmpty()) {
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(factoryImplClassName);
                } catch (ClassNotFoundException e) {
                    // if the class can't be found, we will fail the process
                    throw new IOException(e);
                }
                try {
                    Constructor<?> constructor = clazz.getDeclaredConstructor(Configuration.class);
                    constructor.setAccessible(true);
                    return (AliHBaseImplFactory) constructor.newInstance(conf);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            } else {
                return new AliHBaseDirectImplFactory(conf);
            }
        }

    }
}
