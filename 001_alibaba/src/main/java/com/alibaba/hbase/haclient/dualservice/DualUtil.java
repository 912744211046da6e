/*
 * Helpers that move the list of dual tables between a ZooKeeper node, a local Hadoop XML file and
 * protobuf bytes, and that publish per-client trace metrics to ZooKeeper. Both ZooKeeper payloads
 * are the HBase protobuf magic prefix followed by a ClusterSwitchProto message, so each to...Bytes
 * method is the inverse of its reader. ZooKeeper paths are the HA base node, built from
 * haclient.base.node and the HA cluster id, joined with a configurable child node. flushDualTables
 * writes the same key, at the same home-relative path, that getDualTablesFromXML reads.
 */
package com.alibaba.hbase.haclient.dualservice;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.haclient.ClusterSwitchUtil;
import com.alibaba.hbase.protobuf.generated.ClusterSwitchProto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

public class DualUtil {
    private static Log LOG = LogFactory.getLog(DualUtil.class);

    public final static String DUALTABLE_DIR = "hbase.haclient.dualtable.dir";
    public final static String DUALTABLE_DIR_DEFATULT = "/alihbase/dualtable/";
    public final static String DUALTABLE_FILE = "hbase.haclient.dualtable.filename";
    public final static String DUALTABLE_FILE_DEFAULT = "dualtable.xml";

    public final static String DUAL_TABLE = "hbase.haclient.dual.table";
    public static final String DUAL_CONFIG_SEP = "#";
    public static final String DUAL_CONFIG_GLITCH = "glitchtimeout";
    public static final String DUAL_CONFIG_AUTOSWITCH = "autoswitch";

    /**
     * Null input yields null rather than an empty list; bytes without the magic prefix, or with a
     * malformed message, surface as an IOException wrapping the DeserializationException.
     */
    public static List<String> toDualTables(final byte[] bytes) throws IOException {
        if (bytes == null) {
            return null;
        }

        try {
            ProtobufUtil.expectPBMagicPrefix(bytes);
            int prefixLen = ProtobufUtil.lengthOfPBMagic();
            ClusterSwitchProto.DualTable.Builder builder = ClusterSwitchProto.DualTable.newBuilder();
            // Parses only the bytes after the prefix, whose length is bytes.length minus the magic
            // length.
            ProtobufUtil.mergeFrom(builder, bytes, prefixLen, bytes.length - prefixLen);
            ClusterSwitchProto.DualTable dualTable = builder.build();
            List<String> dualTables = dualTable.getTableListList();

            return dualTables;
        } catch (DeserializationException e) {
            throw new IOException(e);
        }
    }

    public static List<String> getDualTablesFromZK(String endpoint, Configuration clientConf) throws IOException, KeeperException {
        // Config for creating zookeeper watcher
        Configuration conf = new Configuration();
        // The endpoint must be host:port; after this check, the split gives the quorum host at
        // index 0 and the client port at index 1.
        if (!ClusterSwitchUtil.isValidEndpoint(endpoint)) {
            throw new IOException("Endpoint " + endpoint + " has invalid format, vaild format is hostname:port");
        }
        conf.set("hbase.zookeeper.quorum", endpoint.split(":")[0]);
        conf.set("hbase.zookeeper.property.clientPort", endpoint.split(":")[1]);

        // Build a new zookeeper watcher in case of interfering with normal services
        ZKWatcher zk = new ZKWatcher(conf, "GetCommand", null, false);
        try {
            // First, check if base node is exists, otherwise return a empty dual tables
            String baseNode = ClusterSwitchUtil.getBaseNode(clientConf.get("haclient.base.node", "/haclient"),
                    AliHBaseConstants.getHaClusterID(clientConf));
            if (ZKUtil.checkExists(zk, baseNode) == -1) {
                return new ArrayList<String>();
            }

            // Second, Check whether the corresponding ZNode exists
            String dualTableNode = ZNodePaths.joinZNode(baseNode, clientConf.get(ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE,
                    ClusterSwitchUtil.ZOOKEEPER_DUAL_TABLE_NODE_DEFAULT));
            // Unlike a missing base node, which yields an empty list, a missing dual table node
            // under an existing base node is an error.
            if (ZKUtil.checkExists(zk, dualTableNode) == -1) {
                throw new IOException("dualTableNode " + dualTableNode + " is not exist");
            }

            // Get dual tables content
            byte[] data = ZKUtil.getDataNoWatch(zk, dualTableNode, null);
            List<String> dualTables = toDualTables(data);

            return dualTables;
        } finally {
            if (zk != null) {
                zk.close();
            }
        }
    }

    public static List<String> getDualTablesFromXML(final Configuration conf) {
        // The three parts are joined with no separator, so the directory value must start and end
        // with a slash; with the defaults and a home of /home/u, the path is
        // /home/u/alihbase/dualtable/dualtable.xml.
        return getDualTablesFromXML(System.getProperty("user.home")
                + conf.get(DualUtil.DUALTABLE_DIR, DualUtil.DUALTABLE_DIR_DEFATULT)
                + conf.get(DualUtil.DUALTABLE_FILE, DualUtil.DUALTABLE_FILE_DEFAULT));
    }

    public static List<String> getDualTablesFromXML(final String file) {
        try {
            Configuration conf = new Configuration();
            conf.addResource(new Path(file));
            // A missing key gives an empty list, while any exception, such as from an unreadable
            // or malformed file, gives null, so callers must handle three outcomes.
            String dualTablesString = conf.get(DualUtil.DUAL_TABLE, null);
            if (dualTablesString == null) {
                return new ArrayList<String>();
            }

            // StringUtils.split drops empty tokens, so "a,,b" gives [a, b]; wrapping the result in
            // an ArrayList makes it resizable.
            List<String> dualTables = new ArrayList<String>(Arrays.asList(StringUtils.split(dualTablesString, ",")));

            return dualTables;
        } catch (Exception e) {
            LOG.error("Get dual tables from xml failed, " + e);
            return null;
        }
    }

    public static void flushDualTables(final List<String> dualTables, final Configuration clientConf) {
        // Null or empty input writes nothing and leaves any existing file unchanged rather than
        // clearing it.
        if (dualTables == null || dualTables.isEmpty()) {
            return;
        }

        Configuration conf = new Configuration();
        // Clearing drops properties loaded from default resources, so the written XML holds only
        // the dual table key.
        conf.clear();
        // Comma-joined so that getDualTablesFromXML can split it back into the same names.
        conf.set(DualUtil.DUAL_TABLE, StringUtils.join(dualTables, ","));

        String dirName = System.getProperty("user.home")
                + clientConf.get(DualUtil.DUALTABLE_DIR, DualUtil.DUALTABLE_DIR_DEFATULT);
        String fileName = dirName + clientConf.get(DualUtil.DUALTABLE_FILE, DualUtil.DUALTABLE_FILE_DEFAULT);
        File dir = new File(dirName);
        // The mkdirs result is not checked; a failure shows up as an exception when the file is
        // opened below.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Opened without append, so earlier content of the file is replaced.
            out = new FileOutputStream(file);
            conf.writeXml(out);
            out.flush();

        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that the file was not updated.
            LOG.warn("flush dual tables failed : " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                LOG.debug("flush dual tables FileOutputStream close failed");
            }
        }
    }

    /**
     * Inverse of toDualTables: the table names are added in list order, then serialized and
     * prefixed with the protobuf magic.
     */
    public static byte[] toDualTablesBytes(List<String> dualTables) {
        ClusterSwitchProto.DualTable.Builder builder = ClusterSwitchProto.DualTable.newBuilder();
        for (String dualTable : dualTables) {
            builder.addTableList(dualTable);
        }

        return ProtobufUtil.prependPBMagic(builder.build().toByteArray());
    }

    public static void setDualTraceToZK(final ZKWatcher zk, final String endpoint, final Configuration clientConf, final String nodeName, final String metrics) throws IOException, KeeperException {
        // First to check base node
        String baseNode = ClusterSwitchUtil.getBaseNode(clientConf.get("haclient.base.node", "/haclient"),
                AliHBaseConstants.getHaClusterID(clientConf));
        // The base node and the trace base node are persistent and created only when absent, so
        // repeated calls leave them as they are.
        ZKUtil.createNodeIfNotExistsNoWatch(zk, baseNode, null, CreateMode.PERSISTENT);

        // Second to check dualTraceNode
        String dualTraceBaseNode = ZNodePaths.joinZNode(baseNode, clientConf.get(ClusterSwitchUtil.ZOOKEEPER_DUAL_TRACE_NODE,
                ClusterSwitchUtil.ZOOKEEPER_DUAL_TRACE_NODE_DEFAULT));
        ZKUtil.createNodeIfNotExistsNoWatch(zk, dualTraceBaseNode, null, CreateMode.PERSISTENT);

        // Set Dual trace to each different node
        String dualTraceNode = ZNodePaths.joinZNode(dualTraceBaseNode, nodeName);
        // Each client writes its own child, named by nodeName. An ephemeral node lasts only as
        // long as the session of zk, so a client's trace disappears when its watcher closes; while
        // the node exists, later calls overwrite its data.
        if (ZKUtil.checkExists(zk, dualTraceNode) == -1) {
            ZKUtil.createNodeIfNotExistsNoWatch(zk, dualTraceNode, DualUtil.toDualTraceBytes(metrics), CreateMode.EPHEMERAL);
        } else {
            ZKUtil.setData(zk, dualTraceNode, DualUtil.toDualTraceBytes(metrics));
        }
    }

    /**
     * Same endpoint parsing as getDualTablesFromZK, but the watcher is returned open, and the
     * caller is responsible for closing it.
     */
    public static ZKWatcher getZookeeperWatcher(final String endpoint) throws IOException {
        Configuration conf = new Configuration();
        if (!ClusterSwitchUtil.isValidEndpoint(endpoint)) {
            throw new IOException("Endpoint " + endpoint + " has invalid format, vaild format is hostname:port");
        }
        conf.set("hbase.zookeeper.quorum", endpoint.split(":")[0]);
        conf.set("hbase.zookeeper.property.clientPort", endpoint.split(":")[1]);

        return new ZKWatcher(conf, "GetCommand", null, false);
    }

    /**
     * Wraps the metrics string, for example a JSON snapshot, in a DualTrace message behind the
     * protobuf magic; getDualTraceMetrics reads it back.
     */
    public static byte[] toDualTraceBytes(final String metrics) {
        ClusterSwitchProto.DualTrace.Builder builder = ClusterSwitchProto.DualTrace.newBuilder();
        builder.setMetrics(metrics);

        return ProtobufUtil.prependPBMagic(builder.build().toByteArray());
    }

    /**
     * Null input gives null; a missing prefix or a malformed message becomes an IOException.
     */
    public static String getDualTraceMetrics(final byte[] bytes) throws IOException {
        if (bytes == null) {
            return null;
        }

        try {
            ProtobufUtil.expectPBMagicPrefix(bytes);
            int prefixLen = ProtobufUtil.lengthOfPBMagic();
            ClusterSwitchProto.DualTrace.Builder builder = ClusterSwitchProto.DualTrace.newBuilder();
            ProtobufUtil.mergeFrom(builder, bytes, prefixLen, bytes.length - prefixLen);
            ClusterSwitchProto.DualTrace dualTrace = builder.build();
            if (dualTrace == null) {
                return null;
            }

            return dualTrace.getMetrics();
        } catch (DeserializationException e) {
            throw new IOException(e);
        }
    }
}
