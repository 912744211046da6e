package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represent row mutation operation, contains common logic for put/delete.
 * 
 */
public abstract class WMutation extends WRow implements OpTimeout {
    /**
     * -1 marks a mutation that holds no row lock; it is also the default lockId.
     */
    public static final long    NOLOCK                = -1L;
    protected long              lockId                = NOLOCK;
    protected boolean           writeToWAL            = true;

    /**
     * -1 means that timeout is not set on this mutation.
     */
    private int                 operationTimeout      = -1;
    private int                 glitchTimeout         = -1;
    private int                 rpcTimeout            = -1;

    private static final String CLUSTER_ID_ATTR       = "CID";
    // Consumed cluster ids
    private static final String CONSUMED_CLUSTER_IDS  = "_cs.id";
    // Marks mutations coming from replication
    private static final String REPLICA_SYNC          = "REPLICA_SYNC";
    // Marks mutations coming from exporter2
    private static final String EXPORTER2_SYNC        = "EXPORTER2_SYNC";

    public static final String  OP_ATTRIBUTE_TTL      = "_ttl";

    public WMutation(){
        super();
    }

    public WMutation(byte[] rowKey){
        this(rowKey, Long.MAX_VALUE, NOLOCK);
    }

    public WMutation(byte[] row, long ts){
        this(row, ts, NOLOCK);
    }

    public WMutation(byte[] rowKey, long ts, long lockId){
        super(rowKey, ts);
        this.lockId = lockId;
    }

    public WMutation(WMutation wMutationToCopy){
        super(wMutationToCopy);
        this.lockId = wMutationToCopy.lockId;
        this.writeToWAL = wMutationToCopy.writeToWAL;
    }

    /**
     * Get lock id of caller mutation.
     * 
     * @return lock id
     */
    public long getLockId() {
        return this.lockId;
    }

    /**
     * Get write to WAL or not.
     * 
     * @return true:write, false:not
     */
    public boolean isWriteToWAL() {
        return writeToWAL;
    }

    /**
     * Set lock id of caller mutation.
     * 
     * @param lockId lock id
     */
    public void setLockId(long lockId) {
        this.lockId = lockId;
    }

    /**
     * Set write to WAL or not.
     * 
     * @param writeToWAL "true" to write to WAL,"false" no to.
     */
    public void setWriteToWAL(boolean writeToWAL) {
        this.writeToWAL = writeToWAL;
    }

    /**
     * Sets the TTL for this operation.
     * 
     * @param ttl time to live
     */
    public void setTTL(long ttl) {
        // Validated before storing. The TTL is kept as an 8-byte attribute under "_ttl", the same
        // key WColumn.getTTL reads.
        SchemaUtils.validateCellTTL(ttl);
        setAttribute(OP_ATTRIBUTE_TTL, Bytes.toBytes(ttl));
    }

    /**
     * Get the TTL for this operation, or Long.MAX_VALUE if none is set.
     */
    public long getTTL() {
        byte[] ttlBytes = getAttribute(OP_ATTRIBUTE_TTL);

        if (ttlBytes != null) {
            return Bytes.toLong(ttlBytes);
        }

        return Long.MAX_VALUE;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The WRow fields come first, then the varint lock id and the WAL flag; readFrom must keep
        // this order.
        super.writeTo(out);
        WritableUtils.writeVLong(out, lockId);
        out.writeBoolean(writeToWAL);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.lockId = WritableUtils.readVLong(in);
        this.writeToWAL = in.readBoolean();
    }

    /**
     * Set the cluster ID, support for replication.
     */
    public void setClusterId(UUID clusterId) {
        // The UUID is packed into 16 bytes, high 64 bits then low 64 bits, which getClusterId
        // reverses at offsets 0 and 8.
        byte[] val = new byte[16];
        Bytes.putLong(val, 0, clusterId.getMostSignificantBits());
        Bytes.putLong(val, 8, clusterId.getLeastSignificantBits());
        setAttribute(CLUSTER_ID_ATTR, val);
    }

    /**
     * Set the cluster IDs, support for replication multiple cluster.
     * 
     * @param clusterIds cluster ids
     */
    public void setClusterIds(List<UUID> clusterIds) throws IOException {
        // An empty list leaves any earlier attribute unchanged rather than clearing it.
        if (clusterIds.size() > 0) {
            // attr lenght of every clusterId is 16 bytes. Additional 4 bytes is
            // used
            // to store clusterIds.size()
            int size = 2 * clusterIds.size() * (Long.SIZE / Byte.SIZE) + Integer.SIZE / Byte.SIZE;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(size);
            DataOutputStream out = new DataOutputStream(outStream);
            out.writeInt(clusterIds.size());
            for (UUID clusterId : clusterIds) {
                out.writeLong(clusterId.getMostSignificantBits());
                out.writeLong(clusterId.getLeastSignificantBits());
            }
            setAttribute(CONSUMED_CLUSTER_IDS, outStream.toByteArray());
        }
    }

    /**
     * Get the ClusterId of caller mutation.
     * 
     * @return cluster id, or null if not set
     */
    public UUID getClusterId() {
        byte[] attr = getAttribute(CLUSTER_ID_ATTR);
        if (attr == null) {
            return null;
        }
        return new UUID(Bytes.toLong(attr, 0), Bytes.toLong(attr, 8));
    }

    /**
     * Get the ClusterIds which stored by Mutation atrribute,
     * 
     * @return List<UUID>
     */
    public List<UUID> getClusterIds() throws IOException {
        List<UUID> clusterIds = new ArrayList<UUID>();
        byte[] bytes = getAttribute(CONSUMED_CLUSTER_IDS);
        if (bytes != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Reads the int count written by setClusterIds, then one pair of longs per id; with no
            // attribute an empty list is returned.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                UUID uuid = new UUID(in.readLong(), in.readLong());
                clusterIds.add(uuid);
            }
            in.close();
        }
        return clusterIds;
    }

    public boolean isFromReplica() {
        // Only whether the attribute is present matters; its value is ignored.
        return getAttribute(REPLICA_SYNC) != null;
    }

    public boolean isFromExporter2() {
        return getAttribute(EXPORTER2_SYNC) != null;
    }

    @Override
    public int getOperationTimeout() {
        return operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    @Override
    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    @Override
    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }

    @Override
    public int getRpcTimeout() {
        return rpcTimeout;
    }

    @Override
    public void setRpcTimeout(int rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
    }

    public String toString() {
        return toStringWithLimitKVs(10, 256);
    }

    public String toStringWithLimitKVs(int maxKVToString, int capacity) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append("[").append("wal=").append(writeToWAL);
        if (getTTL() != Long.MAX_VALUE) {
            // No separator is written between "ttl" and the number.
            builder.append("ttl").append(getTTL());
        }
        builder.append("]");

        builder.append(super.toStringWithLimitKVs(maxKVToString, capacity));
        return builder.toString();
    }

}
