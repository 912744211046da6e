/*
 * Encodes table create and modify requests (a table descriptor plus optional split keys) as
 * protobuf messages with the PB magic prefix, decodes them, and stores and reads them in ZooKeeper
 * nodes. Writes go from setCreateInfoNode or setModifyInfoNode, which encode and pick a random
 * child name, into setDataToZK. Reads open a watcher on a named cluster, return null for a missing
 * node, and decode. Binary values travel as Bytes.toStringBinary text so they fit string fields.
 * Each method opens and closes its own ZKWatcher.
 */
package com.alibaba.hbase.haclient;

import com.alibaba.hbase.client.AliHBaseConstants;
import com.alibaba.hbase.protobuf.generated.ClusterSwitchProto;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * 读写createInfo和modifyInfo的类
 */
public class AdminUtil {

    /**
     * Joined with five random characters from StrUtil to name each new create or modify node.
     */
    public final static String NODE_PREFIX = "2x";

    /**
     * Returns null for null data. Otherwise it checks the magic prefix, parses the CreateInfo
     * message and turns the descriptor and split-key strings back into bytes. An empty split-key
     * list comes back as a null array, so a null or an empty array written by toCreateInfoBytes
     * both read back as null. Deserialization failures are wrapped in IOException.
     */
    public static Pair<TableDescriptor, byte[][]> toCreateInfo(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        Pair<TableDescriptor, byte[][]> result = new Pair<TableDescriptor, byte[][]>();
        try {
            Pair<String, List<String>> createInfoStringPair = toCreateInfoStringPair(data);
            String tableDescriptorString = createInfoStringPair.getFirst();
            List<String> splitKeyList = createInfoStringPair.getSecond();
            TableDescriptor tableDescriptor = getTableDescriptorFromString(tableDescriptorString);
            byte[][] splitKeys = getSplitKeysFromStringList(splitKeyList);
            result.setFirst(tableDescriptor);
            result.setSecond(splitKeys);
        } catch (DeserializationException e) {
            throw new IOException(e);
        }
        return result;
    }

    public static byte[] toCreateInfoBytes(Pair<TableDescriptor, byte[][]> createInfo) {
        ClusterSwitchProto.CreateInfo.Builder builder = ClusterSwitchProto.CreateInfo.newBuilder();
        // Descriptor bytes are stored as toStringBinary text, which escapes non-printable bytes;
        // getTableDescriptorFromString reverses this with toBytesBinary.
        byte[] tableDescriptorBytes = TableDescriptorBuilder.toByteArray(createInfo.getFirst());
        builder.setTableDescriptor(Bytes.toStringBinary(tableDescriptorBytes));
        byte[][] splitKeys = createInfo.getSecond();
        if (splitKeys != null) {
            for (int i = 0; i < splitKeys.length; i++) {
                builder.addSplitKeys(Bytes.toStringBinary(splitKeys[i]));
            }
        }
        // On read, expectPBMagicPrefix fails with DeserializationException if this prefix is
        // missing.
        return ProtobufUtil.prependPBMagic(builder.build().toByteArray());
    }

    /**
     * Follows the toCreateInfo decoding path but for a ModifyInfo message that carries only the
     * descriptor; null data gives null.
     */
    public static TableDescriptor toModifyInfo(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        try {
            String tableDescriptorString = toModifyInfoString(data);
            return getTableDescriptorFromString(tableDescriptorString);
        } catch (DeserializationException e) {
            throw new IOException(e);
        }
    }

    public static byte[] toModifyInfoBytes(TableDescriptor tableDescriptor) {
        ClusterSwitchProto.ModifyInfo.Builder builder = ClusterSwitchProto.ModifyInfo.newBuilder();
        byte[] tableDescriptorBytes = TableDescriptorBuilder.toByteArray(tableDescriptor);
        builder.setTableDescriptor(Bytes.toStringBinary(tableDescriptorBytes));
        return ProtobufUtil.prependPBMagic(builder.build().toByteArray());
    }

    /**
     * Builds a configuration for the named cluster through ClusterSwitchUtil and opens a one-off
     * watcher. It returns null when checkExists reports -1; otherwise it reads without setting a
     * watch and decodes. The finally block closes the watcher even when decoding throws.
     */
    public static Pair<TableDescriptor, byte[][]> getCreateInfoFromZk(String zkCluster, Configuration conf, String node) throws IOException, KeeperException {
        Configuration conf2 = ClusterSwitchUtil.createConfWithConnectKey(zkCluster, conf);
        ZKWatcher zk = new ZKWatcher(conf2, "GetCreateInfo", null, false);
        try{
            if (ZKUtil.checkExists(zk, node)==-1) {
                return null;
            }
            byte[] data = ZKUtil.getDataNoWatch(zk, node, null);
            return AdminUtil.toCreateInfo(data);
        } finally {
            if (zk!=null) {
                zk.close();
            }
        }
    }

    /**
     * Mirrors getCreateInfoFromZk for modify info, with the same null-on-missing-node rule.
     */
    public static TableDescriptor getModifyInfoFromZk(String zkCluster, Configuration conf, String node) throws IOException, KeeperException {
        Configuration conf2 = ClusterSwitchUtil.createConfWithConnectKey(zkCluster, conf);
        ZKWatcher zk = new ZKWatcher(conf2, "GetModifyInfo", null, false);
        try {
            if (ZKUtil.checkExists(zk, node)==-1) {
                return null;
            }
            byte[] data = ZKUtil.getDataNoWatch(zk, node, null);
            return AdminUtil.toModifyInfo(data);
        } finally {
            if (zk!=null) {
                zk.close();
            }
        }

    }

    /**
     * The parent path comes from clientConf, or from ClusterSwitchUtil's default. The child is
     * NODE_PREFIX plus five random characters, and setDataToZK overwrites any node that already
     * has that name.
     */
    public static void setCreateInfoNode(Configuration clientConf, TableDescriptor tableDescriptor, byte[][] splitKey) throws IOException, KeeperException {
        byte[] data = AdminUtil.toCreateInfoBytes(new Pair<TableDescriptor, byte[][]>(tableDescriptor,splitKey));
        String parentNode = clientConf.get(ClusterSwitchUtil.ZOOKEEPER_CREATE_NODE, ClusterSwitchUtil.ZOOKEEPER_CREATE_NODE_DEFAULT);
        String node = NODE_PREFIX + StrUtil.generateRandomString(5);
        setDataToZK(clientConf, parentNode, node, data);
    }

    /**
     * Works like setCreateInfoNode but writes ModifyInfo data under the modify parent path.
     */
    public static void setModifyInfoNode(Configuration clientConf, TableDescriptor tableDescriptor) throws IOException, KeeperException {
        byte[] data = AdminUtil.toModifyInfoBytes(tableDescriptor);
        String parentNode = clientConf.get(ClusterSwitchUtil.ZOOKEEPER_MODIFY_NODE, ClusterSwitchUtil.ZOOKEEPER_MODIFY_NODE_DEFAULT);
        String node = NODE_PREFIX + StrUtil.generateRandomString(5);
        setDataToZK(clientConf, parentNode, node, data);
    }

    /**
     * Writes data to base/parent/node, where the base is built from haclient.base.node (default
     * /haclient) and the HA cluster id.
     */
    public static void setDataToZK(Configuration clientConf, String parentNode, String node, byte[] data) throws IOException, KeeperException {
        ZKWatcher zk = getZkWatcher(clientConf);
        try{
            String baseNode = ClusterSwitchUtil.getBaseNode(clientConf.get("haclient.base.node", "/haclient"), AliHBaseConstants.getHaClusterID(clientConf));
            String createNode = ZNodePaths.joinZNode(baseNode, parentNode);
            // Base and parent are created first as empty persistent nodes, because ZooKeeper
            // cannot create a child under a missing parent; nodes that already exist are left as
            // they are.
            ZKUtil.createNodeIfNotExistsNoWatch(zk, baseNode, null, CreateMode.PERSISTENT);
            ZKUtil.createNodeIfNotExistsNoWatch(zk, createNode, null, CreateMode.PERSISTENT);
            String dataNode = ZNodePaths.joinZNode(createNode, node);
            // A missing node is created holding the data; an existing one has its data replaced by
            // setData.
            if (ZKUtil.checkExists(zk, dataNode)==-1) {
                ZKUtil.createNodeIfNotExistsNoWatch(zk, dataNode, data, CreateMode.PERSISTENT);
            } else {
                ZKUtil.setData(zk, dataNode, data);
            }
        } finally {
            if (zk!=null) {
                zk.close();
            }
        }
    }

    /**
     * Uses hbase.client.endpoint, or hbase.zookeeper.quorum when that is blank. The value must
     * pass ClusterSwitchUtil.isValidEndpoint, or an IOException is thrown.
     */
    public static ZKWatcher getZkWatcher(Configuration clientConf) throws IOException {
        String endpoint = clientConf.get("hbase.client.endpoint");
        if (StringUtils.isBlank(endpoint)){
            endpoint = clientConf.get("hbase.zookeeper.quorum");
        }
        // Builds a fresh Configuration, so no other entries from clientConf carry over. For an
        // endpoint "zk1:2181", the quorum is set to "zk1" and the client port to "2181".
        Configuration conf = new Configuration();
        if (ClusterSwitchUtil.isValidEndpoint(endpoint)) {
            conf.set("hbase.zookeeper.quorum", endpoint.split(":")[0]);
            conf.set("hbase.zookeeper.property.clientPort", endpoint.split(":")[1]);
        } else {
            throw new IOException("HBase ha address "+endpoint+" has invalid format, vaild format is hostname:port");
        }
        return new ZKWatcher(conf, "GetData", null, false);
    }

    public static TableDescriptor getTableDescriptorFromString(String tableDescriptorString) throws DeserializationException, IOException {
        return TableDescriptorBuilder.parseFrom(Bytes.toBytesBinary(tableDescriptorString));
    }

    /**
     * Returns null, not an empty array, for an empty list; each entry is decoded with
     * toBytesBinary, the inverse of the encoding used on write.
     */
    public static byte[][] getSplitKeysFromStringList(List<String> splitKeyList) {
        byte[][] splitKeys = null;
        if (!splitKeyList.isEmpty()) {
            splitKeys = new byte[splitKeyList.size()][];
            for (int i = 0; i < splitKeyList.size(); i++) {
                splitKeys[i] = Bytes.toBytesBinary(splitKeyList.get(i));
            }
        }
        return splitKeys;
    }

    /**
     * After the prefix check, only the bytes after the prefix are parsed: offset prefixLen, length
     * data.length minus prefixLen.
     */
    public static Pair<String, List<String>> toCreateInfoStringPair(byte[] data) throws DeserializationException, IOException {
        ProtobufUtil.expectPBMagicPrefix(data);
        int prefixLen = ProtobufUtil.lengthOfPBMagic();
        ClusterSwitchProto.CreateInfo.Builder  builder = ClusterSwitchProto.CreateInfo.newBuilder();
        ProtobufUtil.mergeFrom(builder, data, prefixLen, data.length-prefixLen);
        ClusterSwitchProto.CreateInfo createInfo = builder.build();

        String tableDescriptorString = createInfo.getTableDescriptor();
        List<String> splitKeyList = createInfo.getSplitKeysList();

        return new Pair<String, List<String>>(tableDescriptorString,splitKeyList);
    }

    /**
     * Uses the same prefix check and offset parse as toCreateInfoStringPair, returning only the
     * descriptor string.
     */
    public static String toModifyInfoString(byte[] data) throws DeserializationException, IOException {
        ProtobufUtil.expectPBMagicPrefix(data);
        int prefixLen = ProtobufUtil.lengthOfPBMagic();
        ClusterSwitchProto.ModifyInfo.Builder  builder = ClusterSwitchProto.ModifyInfo.newBuilder();
        ProtobufUtil.mergeFrom(builder, data, prefixLen, data.length-prefixLen);
        ClusterSwitchProto.ModifyInfo modifyInfo = builder.build();

        String tableDescriptorString = modifyInfo.getTableDescriptor();

        return tableDescriptorString;
    }
}
