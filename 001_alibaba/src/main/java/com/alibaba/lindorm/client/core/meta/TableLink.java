/*
 * Holds a named link inside a namespace that points at a table in that same namespace. It is
 * serialized as three strings after the base fields, in the same order readFrom reads them. equals
 * and hashCode both cover all three fields.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TableLink extends VersionedObjectWithAttributes {

    /**
     * Link所属的命名空间。 create link命令的命名空间。
     */
    private String namespace;
    /**
     * The link's own name; getFullTableLinkName qualifies it with namespace.
     */
    private String tableLinkName;

    /**
     * Link所对应的表名称。
     */
    private String tableName;

    public TableLink() {

    }

    public TableLink(String namespace, String tableLinkName, String tableName) {
        this.namespace = namespace;
        this.tableLinkName = tableLinkName;
        this.tableName = tableName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTableLinkName() {
        return tableLinkName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Both full names use the link's namespace. With namespace "ns", link "l" and table "t", this
     * gives "ns.t" and getFullTableLinkName gives "ns.l".
     */
    public String getFullTableName() {
        return namespace + "." + tableName;
    }

    public String getFullTableLinkName() {
        return namespace + "." + tableLinkName;
    }

    @Override
    public void writeTo(DataOutput out)
                                       throws IOException {
        // This order must match readFrom exactly.
        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableLinkName);
        WritableUtils.writeString(out, tableName);
    }

    @Override
    public void readFrom(DataInput in)
                                      throws IOException {
        super.readFrom(in);

        namespace = WritableUtils.readString(in);
        tableLinkName = WritableUtils.readString(in);
        tableName = WritableUtils.readString(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof TableLink) {
            TableLink other = (TableLink) obj;
            // All three fields must be non-null on this object.
            return this.namespace.equals(other.namespace) && this.tableLinkName.equals(other.tableLinkName)
                   && this.tableName.equals(other.tableName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the three field hashes, all of which equals also compares.
        return this.namespace.hashCode() + this.tableLinkName.hashCode() + this.tableName.hashCode();
    }

    @Override
    public String toString() {
        // For namespace "ns", link "l" and table "t" this prints "ns.l->ns.t".
        return this.namespace + "." + this.tableLinkName + "->" + this.namespace + "." + this.tableName;
    }
}
