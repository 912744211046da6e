/*
 * Identifies a table by namespace and table name, for use as a hash key. Equality and hashing both
 * use the two strings.
 */
package com.alibaba.lindorm.client.core.meta;

public class TableKey {
    private String namespace;
    private String tableName;

    public TableKey(String namespace, String tableName) {
        // These checks run only when assertions are enabled; otherwise any value is accepted.
        assert (namespace != null && !namespace.isEmpty());
        assert (tableName != null && !tableName.isEmpty());
        this.namespace = namespace;
        this.tableName = tableName;
    }

    @Override
    public int hashCode() {
        // The table name's hash is multiplied by 16777619 and added to the namespace hash, with
        // int overflow wrapping. Both fields feed equals as well, so the hash stays consistent
        // with it.
        int prime = 16777619;
        return namespace.hashCode() + prime * tableName.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TableKey)) {
            return false;
        }
        TableKey otherKey = (TableKey) other;
        if (!namespace.equals(otherKey.namespace)) {
            return false;
        }
        if (!tableName.equals(otherKey.tableName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Produces the qualified form "namespace.table".
        return namespace + "." + tableName;
    }
}
