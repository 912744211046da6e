package com.alibaba.hbase.client;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Setting names and helpers shared by the HBase-API connection and the HA client.
 */
public class AliHBaseConstants {

    /**
     * Table attribute that marks a table of the table service (a true boolean in bytes); without
     * it, a table belongs to the wide-column service.
     */
    public static final String TABLESERVICE_ATTRIBUTES_KEY = "TABLESERVICE";
    public static final byte[] TABLESERVICE_ATTRIBUTES_KEY_BYTES = Bytes.toBytes(TABLESERVICE_ATTRIBUTES_KEY);

    /**
     * Id of the HA cluster pair; the HA client keeps its nodes under the base node joined with it.
     */
    public static final String HA_CLUSTER_ID = "haclient.cluster.id";

    /**
     * Host name markers of the database's own endpoints, as opposed to ZooKeeper hosts.
     */
    public static final String HBASEUE_HOSTNAME_IDENTIFIER = "hbase.hbaseue.hostname.identifier";
    public static final String DEFAULT_HBASEUE_HOSTNAME_IDENTIFIER = "-proxy-hbaseue";
    public static final String LINDORM_HOSTNAME_IDENTIFIER = "lindorm.hostname.identifier";
    public static final String DEFAULT_LINDORM_HOSTNAME_IDENTIFIER = "-proxy-lindorm";

    /**
     * Port of a serverless endpoint.
     */
    public static final int SERVERLESS_PORT = 30022;

    public static String getHaClusterID(Configuration conf) {
        return conf.get(HA_CLUSTER_ID);
    }

    /**
     * Whether a connection string (for instance the value of hbase.zookeeper.quorum) names the
     * database's own endpoint rather than a ZooKeeper quorum: an http(s) thrift URL, a host
     * carrying one of the endpoint host name markers, or a host on the endpoint's ports.
     */
    public static boolean isHBaseUEConnectionString(Configuration conf, String connectionString) {
        if (connectionString == null || connectionString.trim().isEmpty()) {
            return false;
        }
        String str = connectionString.trim();
        if (str.startsWith("http://") || str.startsWith("https://")) {
            return true;
        }
        String hbaseueIdentifier = conf.get(HBASEUE_HOSTNAME_IDENTIFIER, DEFAULT_HBASEUE_HOSTNAME_IDENTIFIER);
        String lindormIdentifier = conf.get(LINDORM_HOSTNAME_IDENTIFIER, DEFAULT_LINDORM_HOSTNAME_IDENTIFIER);
        for (String host : str.split(",")) {
            host = host.trim();
            if (host.contains(hbaseueIdentifier) || host.contains(lindormIdentifier)) {
                return true;
            }
            int colon = host.lastIndexOf(':');
            if (colon > 0) {
                String port = host.substring(colon + 1).trim();
                if (port.equals(String.valueOf(Constants.DEFAULT_ALIHBASEUE_PORT))
                        || port.equals(String.valueOf(SERVERLESS_PORT))) {
                    return true;
                }
            }
        }
        return false;
    }
}
