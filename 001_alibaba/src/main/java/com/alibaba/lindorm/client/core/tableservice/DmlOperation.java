package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.BasicDDLService;
import com.alibaba.lindorm.client.core.ipc.Attributes;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of every request on one table: the service that runs it, namespace and table, timeouts and
 * the key the request is routed by. On the wire it carries its attributes, namespace, table and
 * the table meta version the client holds; timeouts and the route key stay on the client.
 */
public abstract class DmlOperation extends VersionedObjectWithAttributes {
    /**
     * Result attribute holding the current table meta, sent by the server when the client's meta
     * is missing or older than the server's.
     */
    public static final String TABLE_META_ATTR = "TABLE_META";
    public static final String REQUEST_SIGNATURE_ATTR = "REQUEST_SIGNATURE";
    public static final String RETURN_EXCEPTION_IN_RESULTS_ATTR = "RETURN_EXCEPTION_IN_RESULTS";
    public static final String USE_IN_PREDICATE_OPTIMIZATION = "lindorm.client.in.predicate.optimization";

    protected transient BasicDDLService service;
    protected String namespace;
    protected String tableName;
    // -1 means the service's timeout applies.
    protected int operationTimeout = -1;
    protected int rpcTimeout = -1;
    protected int glitchTimeout = -1;
    protected byte[] routeKey;
    // -1 means the client holds no meta of the table.
    protected long clientMetaVersion = -1;

    public DmlOperation() {
    }

    public DmlOperation(BasicDDLService service) throws LindormException {
        this.service = service;
        if (service != null) {
            this.namespace = service.getNamespace();
        }
    }

    public String getNamespace() {
        return namespace;
    }

    protected void setNamespaceInternal(String namespace) {
        this.namespace = namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public byte[] getKey() {
        return routeKey;
    }

    public long getClientMetaVersion() {
        return clientMetaVersion;
    }

    public int getOperationTimeout() {
        if (operationTimeout <= 0 && service != null) {
            return service.getOperationTimeout();
        }
        return operationTimeout;
    }

    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    public int getGlitchTimeout() {
        if (glitchTimeout <= 0 && service != null) {
            return service.getGlitchTimeout();
        }
        return glitchTimeout;
    }

    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }

    public int getRpcTimeout() {
        return rpcTimeout;
    }

    public void setRpcTimeout(int rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
    }

    public String getRequestSignature() {
        byte[] bytes = getAttribute(REQUEST_SIGNATURE_ATTR);
        return bytes == null ? null : Bytes.toString(bytes);
    }

    public void setRequestSignature(String signature) {
        if (signature == null) {
            removeAttribute(REQUEST_SIGNATURE_ATTR);
        } else {
            setAttribute(REQUEST_SIGNATURE_ATTR, Bytes.toBytes(signature));
        }
    }

    /**
     * Asks the server to put a failure of one item of a batch into its result slot instead of
     * failing the whole request.
     */
    public void setReturnExceptionInResults(boolean value) {
        setAttribute(RETURN_EXCEPTION_IN_RESULTS_ATTR, Bytes.toBytes(value));
    }

    protected boolean isUseInPredicateOptimization() {
        if (service == null || service.getLConnection() == null) {
            return true;
        }
        return service.getLConnection().getConfig().getBoolean(USE_IN_PREDICATE_OPTIMIZATION, true);
    }

    /**
     * The meta of the table from the service's cache, loading it when missing; null when it cannot
     * be had.
     */
    protected TableMeta tryGetTableMeta() {
        if (service == null || tableName == null) {
            return null;
        }
        TableMeta meta = service.getTableMetaFromCache(tableName);
        if (meta == null) {
            try {
                meta = service.getTableMeta(tableName);
            } catch (Throwable t) {
                return null;
            }
        }
        return meta;
    }

    /**
     * Computes the route key from the table meta and remembers the meta version it was computed
     * with.
     */
    public void setupRouteKey() throws LindormException {
        TableMeta meta = tryGetTableMeta();
        if (meta == null) {
            this.routeKey = null;
            this.clientMetaVersion = -1;
            return;
        }
        this.clientMetaVersion = meta.getMetaVersion();
        this.routeKey = computeRowKey(meta);
    }

    /**
     * The row key this request is routed by, or null when it touches more than one row.
     */
    protected abstract byte[] computeRowKey(TableMeta tableMeta) throws LindormException;

    /**
     * Applies what the server sent back beside the result: a newer table meta goes into the
     * connection's meta cache.
     */
    public void handleResultAttributes(DmlOperation op, Attributes result) {
        if (result == null || op.service == null) {
            return;
        }
        byte[] metaBytes = result.getAttribute(TABLE_META_ATTR);
        if (metaBytes == null) {
            return;
        }
        try {
            TableMeta meta = SchemaUtils.tableMetaFromBytes(metaBytes);
            op.service.getLConnection().getTableMetaCache().addTable(meta);
            op.clientMetaVersion = meta.getMetaVersion();
        } catch (Throwable t) {
            // a meta that cannot be read is dropped; the next request asks for it again
        }
    }

    public String buildErrorMsg(OperationContext.OperationType operationType, Throwable t, long duration) {
        return buildErrorMsg(operationType, t, duration, true);
    }

    /**
     * "Failed to execute TYPE on ns.table in N ms, operation: ..., caused by: ...". The cause is
     * named only when it is not attached to the exception built from this message.
     */
    public String buildErrorMsg(OperationContext.OperationType operationType, Throwable t, long duration,
                                boolean initCauseBy) {
        StringBuilder sb = new StringBuilder();
        sb.append("Failed to execute ").append(operationType).append(" on ");
        if (namespace != null) {
            sb.append(namespace).append(".");
        }
        sb.append(tableName).append(" in ").append(duration).append(" ms");
        sb.append(", operation: ").append(this.toString());
        if (t != null) {
            sb.append(", caused by: ").append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }

    /**
     * Layout after the attributes: a presence flag and the namespace, the table name, then the
     * client's table meta version as a varint.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(namespace != null);
        if (namespace != null) {
            WritableUtils.writeString(out, namespace);
        }
        WritableUtils.writeString(out, tableName);
        WritableUtils.writeVLong(out, clientMetaVersion);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        namespace = in.readBoolean() ? WritableUtils.readString(in) : null;
        tableName = WritableUtils.readString(in);
        clientMetaVersion = WritableUtils.readVLong(in);
    }
}
