/*
 * Identifies one index build by namespace, data table and index name. It writes that triple after
 * the base class's own data and reads it back in the same order. Equality and hashing use the same
 * three fields, so requests for the same index collapse into one key in hash maps and sets.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class BuildIndexRequest extends VersionedObjectWithAttributes {

    private String            namespace;
    private String            dataTableName;
    private String            indexName;

    public BuildIndexRequest() {
    }

    public BuildIndexRequest(String namespace,
                             String dataTableName,
                             String indexName) {
        this.namespace = namespace;
        this.dataTableName = dataTableName;
        this.indexName = indexName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * IndexUtils builds the full name from the three parts. getTableFullName below joins only the
     * namespace and table, for example ns1.orders.
     */
    public String getIndexFullName() {
        return IndexUtils.getIndexFullName(namespace, dataTableName, indexName);
    }

    public String getTableFullName() {
        return namespace + '.' + dataTableName;
    }

    /**
     * Prints the three parts joined by dots, for example ns1.orders.idx1, and a null part shows as
     * null.
     */
    @Override
    public String toString() {
        return namespace + "." + dataTableName + "." + indexName;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, dataTableName);
        WritableUtils.writeString(out, indexName);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        namespace = WritableUtils.readString(in);
        dataTableName = WritableUtils.readString(in);
        indexName = WritableUtils.readString(in);
    }

    /**
     * Null fields hash as 0, and equals treats two null fields as equal.
     */
    @Override
    public int hashCode() {
        // With all three fields null the result is 31 * (31 * (31 * 1 + 0) + 0) + 0 = 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
        result = prime * result + ((dataTableName == null) ? 0 : dataTableName.hashCode());
        result = prime * result + ((indexName == null) ? 0 : indexName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof admits subclasses, so a subclass instance with the same three fields is equal
        // to a plain request.
        if (obj == null || !(obj instanceof BuildIndexRequest)) {
            return false;
        }

        BuildIndexRequest other = (BuildIndexRequest) obj;
        return Objects.equals(other.namespace, namespace) && Objects.equals(other.dataTableName, dataTableName)
                && Objects.equals(other.indexName, indexName);
    }
}
