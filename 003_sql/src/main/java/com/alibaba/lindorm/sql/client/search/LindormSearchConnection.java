/*
 * Holds one CloudSolrClient per connection, built from the ZooKeeper address when the connection
 * is made, together with the current namespace and a lazily filled cache of solrj SQL connections
 * keyed by collection. Statements and the metadata proxy receive this object and read the client,
 * the namespace and those solrj connections through its package-private getters. setSchema checks
 * a name against the namespaces read from the cluster and then replaces the namespace holder.
 * close marks the connection closed before it releases the cached solrj connections and then the
 * client, so later calls fail on checkClosed. There are no transactions: autocommit is always on,
 * commit and rollback throw, and only TRANSACTION_NONE is accepted.
 */
package com.alibaba.lindorm.sql.client.search;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import com.alibaba.lindorm.sql.se.search.ddl.utils.DdlUtils;
import com.alibaba.lindorm.sql.se.search.shared.SharedConnectionInfo;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.io.sql.DriverImpl;
import org.apache.solr.common.cloud.ZkStateReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection of the search driver: a ZooKeeper address, the namespace its statements work in and
 * the user. DDL goes to DdlHandler; queries go to SolrCloud's own SQL through solrj's JDBC driver,
 * one solrj connection a collection that queries are sent to.
 */
public class LindormSearchConnection implements Connection {
    private static final Logger LOG = LoggerFactory.getLogger(LindormSearchConnection.class);

    /**
     * The full URL as the driver received it, including its query part; the metadata answers
     * getURL with it.
     */
    private final String url;
    /**
     * Hosts and chroot only, with the query part already removed by the driver; solrConnection
     * builds solrj URLs from it.
     */
    private final String zkAddress;
    private final String user;
    private final CloudSolrClient client;
    /**
     * setSchema swaps in a new holder instead of changing this one, and volatile lets a getSchema
     * on another thread see the swap.
     */
    private volatile SharedConnectionInfo sharedConnectionInfo;
    /**
     * Guarded by this object's lock, because solrConnection and close are both synchronized. The
     * LinkedHashMap makes close release connections in the order they were opened.
     */
    private final Map<String, Connection> solrConnections = new LinkedHashMap<>();
    private boolean readOnly;
    /**
     * volatile so that isClosed and isValid on other threads see a close without taking the lock.
     */
    private volatile boolean closed;

    /**
     * The namespace is taken as given and is not checked against the cluster here, whereas
     * setSchema rejects names it cannot find.
     */
    LindormSearchConnection(String url, String zkAddress, String namespace, String user) throws SQLException {
        this.url = url;
        this.zkAddress = zkAddress;
        this.user = user;
        this.sharedConnectionInfo = new SharedConnectionInfo(namespace);
        try {
            // Only runtime failures are caught here; they are rethrown as SQLException naming the
            // address, so a caller of the driver gets a JDBC error.
            this.client = DdlUtils.createCloudSolrClient(zkAddress);
        } catch (RuntimeException e) {
            throw new SQLException("Failed to connect to the search cluster at [" + zkAddress + "].", e);
        }
    }

    String getUrl() {
        return url;
    }

    String getZkAddress() {
        return zkAddress;
    }

    String getUser() {
        return user;
    }

    CloudSolrClient getClient() {
        return client;
    }

    SharedConnectionInfo getSharedConnectionInfo() {
        return sharedConnectionInfo;
    }

    /**
     * The collection of a table in a namespace, as DdlHandler names it: the table itself in the
     * default namespace, "namespace.table" in any other.
     */
    static String collectionName(String namespace, String table) {
        // For example ("default", "t") gives "t", "DEFAULT" also gives the bare "t" because the
        // comparison ignores case, and ("ns", "t") gives "ns.t".
        return namespace.equalsIgnoreCase(LindormSearchDriver.DEFAULT_NAMESPACE) ? table : namespace + "." + table;
    }

    /**
     * The namespaces: the fields of the system namespace collection ("default" alone until the first
     * CREATE SCHEMA makes that collection), less the fields of the config set itself.
     */
    List<String> namespaces() throws SQLException {
        List<String> namespaces = new ArrayList<>();
        // Each call reads the cluster state again, so a namespace created by another client shows
        // up on the next call.
        ZkStateReader reader = client.getZkStateReader();
        if (!reader.getClusterState().hasCollection(DdlUtils.SYSTEM_NAMESPACE_COLLECTION)) {
            namespaces.add(LindormSearchDriver.DEFAULT_NAMESPACE);
            return namespaces;
        }
        try {
            // Any failure while reading the fields, checked or not, is wrapped into a single
            // SQLException.
            for (Map<String, Object> field : DdlUtils.getFileds(DdlUtils.SYSTEM_NAMESPACE_COLLECTION, client)) {
                String name = (String) field.get("name");
                if (!DdlUtils.isReservedField(name)) {
                    namespaces.add(name);
                }
            }
        } catch (Exception e) {
            throw new SQLException("Failed to list the namespaces.", e);
        }
        return namespaces;
    }

    /**
     * The solrj connection that sends SQL to a replica of the collection. Solr's SQL sees every
     * collection and alias of the cluster; the collection only picks the node that runs it.
     */
    synchronized Connection solrConnection(String collection) throws SQLException {
        // The check runs under the lock, and close takes the same lock and sets closed before it
        // clears the map. A connection can therefore never be cached after close has released the
        // others.
        checkClosed();
        Connection connection = solrConnections.get(collection);
        if (connection == null) {
            connection = new DriverImpl().connect("jdbc:solr://" + zkAddress + "?collection=" + collection, new Properties());
            solrConnections.put(collection, connection);
        }
        return connection;
    }

    private void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException("Connection is closed.");
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkClosed();
        // Plain and prepared statements are the same class; a null SQL string marks a statement
        // that will receive its SQL when it is executed.
        return new LindormSearchStatement(this, null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkClosed();
        return new LindormSearchStatement(this, sql);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkClosed();
        // A new metadata proxy is built on every call; it reads the cluster live and holds no
        // cache.
        return LindormSearchMetaData.create(this);
    }

    /**
     * The schema is the namespace; setting it is what USE does.
     */
    @Override
    public void setSchema(String schema) throws SQLException {
        checkClosed();
        // The namespaces are listed again from the cluster on every call. The match ignores case,
        // but the name is stored as the cluster spells it: "NS1" against a listed "ns1" stores
        // "ns1".
        for (String namespace : namespaces()) {
            if (namespace.equalsIgnoreCase(schema)) {
                sharedConnectionInfo = new SharedConnectionInfo(namespace);
                return;
            }
        }
        // An unknown name leaves the current namespace unchanged.
        throw new SQLException("namespace:" + schema + " not exists");
    }

    @Override
    public String getSchema() throws SQLException {
        checkClosed();
        return sharedConnectionInfo.getNameSpace();
    }

    @Override
    public synchronized void close() throws SQLException {
        // A second close returns at once, so abort followed by close, or two closes in a row,
        // release nothing twice.
        if (closed) {
            return;
        }
        // Set before any release, so a statement racing with close fails on checkClosed instead of
        // using resources that are being torn down.
        closed = true;
        for (Connection connection : solrConnections.values()) {
            // A failure on one connection is logged and the loop goes on, so the remaining
            // connections and the client are still closed.
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.warn("Failed to close a solr connection, ignore exception.", e);
            }
        }
        solrConnections.clear();
        try {
            client.close();
        } catch (Exception e) {
            LOG.warn("Failed to close the search client, ignore exception.", e);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) {
        // The timeout is ignored and the cluster is not contacted; only the local closed flag
        // decides the answer.
        return !closed;
    }

    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) {
        // every statement is on its own: search has no transactions
    }

    @Override
    public boolean getAutoCommit() {
        return true;
    }

    @Override
    public void commit() throws SQLException {
        throw new SQLFeatureNotSupportedException("search has no transactions");
    }

    @Override
    public void rollback() throws SQLException {
        throw new SQLFeatureNotSupportedException("search has no transactions");
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setCatalog(String catalog) {
        // no catalogs
    }

    @Override
    public String getCatalog() {
        return null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // TRANSACTION_NONE is accepted silently, since it matches what getTransactionIsolation
        // reports.
        if (level != TRANSACTION_NONE) {
            throw new SQLFeatureNotSupportedException("search has no transactions");
        }
    }

    @Override
    public int getTransactionIsolation() {
        return TRANSACTION_NONE;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkResultSetType(resultSetType, resultSetConcurrency);
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        checkResultSetType(resultSetType, resultSetConcurrency);
        return prepareStatement(sql);
    }

    private static void checkResultSetType(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Both arguments must be the defaults. For example, TYPE_SCROLL_INSENSITIVE with
        // CONCUR_READ_ONLY is rejected.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("only forward-only, read-only result sets");
        }
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() {
        // A fixed answer, although setHoldability rejects every value.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        // The holdability argument is dropped; only the type and concurrency are checked.
        return createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public String getClientInfo(String name) {
        return null;
    }

    @Override
    public Properties getClientInfo() {
        return new Properties();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Closes on the calling thread and never uses the executor.
        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getNetworkTimeout() {
        // 0 is JDBC's value for no network timeout.
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object can be unwrapped, because the connection wraps no other connection.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
