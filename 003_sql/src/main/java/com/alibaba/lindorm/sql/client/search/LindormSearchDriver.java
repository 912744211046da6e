/*
 * Turns a search URL into a connection. Parsing happens only in connect: the prefix is removed,
 * the query part is scanned for the namespace and then cut off, and what remains is the ZooKeeper
 * address. Loading the class registers one instance with DriverManager.
 */
package com.alibaba.lindorm.sql.client.search;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for search SQL: {@code jdbc:lindorm:search://ZKHOST:PORT[,ZKHOST:PORT...][/chroot][?namespace=NS]},
 * the ZooKeeper of the SolrCloud that holds the search tables. The namespace is "default" unless the
 * URL names another; the user ("user" property) is kept with the connection.
 */
public class LindormSearchDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:lindorm:search://";

    static final String NAMESPACE_PARAM = "namespace=";

    static final String DEFAULT_NAMESPACE = "default";

    static {
        try {
            DriverManager.registerDriver(new LindormSearchDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null for a URL that does not match lets DriverManager try its other
            // drivers.
            return null;
        }
        String address = url.substring(URL_PREFIX.length());
        String namespace = DEFAULT_NAMESPACE;
        int question = address.indexOf('?');
        if (question >= 0) {
            // Every namespace= parameter is applied in turn, so the last one wins, and its value
            // is taken without URL-decoding. For example,
            // "zk1:2181,zk2:2181/solr?namespace=ns&x=1" yields namespace "ns" and address
            // "zk1:2181,zk2:2181/solr".
            for (String param : address.substring(question + 1).split("&")) {
                if (param.startsWith(NAMESPACE_PARAM)) {
                    namespace = param.substring(NAMESPACE_PARAM.length());
                }
            }
            address = address.substring(0, question);
        }
        // Catches a bare prefix, or one followed directly by '?', before any attempt to reach
        // ZooKeeper.
        if (address.isEmpty()) {
            throw new SQLException("No ZooKeeper address in " + url);
        }
        // If info is null, the user is null as well.
        return new LindormSearchConnection(url, address, namespace, info == null ? null : info.getProperty("user"));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
