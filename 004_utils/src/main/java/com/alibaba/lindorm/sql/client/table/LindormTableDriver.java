package com.alibaba.lindorm.sql.client.table;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for the table SQL endpoint: {@code jdbc:lindorm:table:url=http://HOST:PORT[;key=value...]}.
 * A thin client: the endpoint serves Avatica's remote JDBC, so each connection is Avatica's remote
 * driver on {@code jdbc:avatica:remote:url=http://HOST:PORT;serialization=protobuf}; further settings
 * of the URL and the user and password pass through.
 */
public class LindormTableDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:lindorm:table:";

    static final String AVATICA_URL_PREFIX = "jdbc:avatica:remote:";

    static final String SERIALIZATION = "serialization=";

    static {
        try {
            DriverManager.registerDriver(new LindormTableDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Driver remote = new org.apache.calcite.avatica.remote.Driver();

    /** The Avatica remote URL for a table URL; protobuf unless the URL names a serialization. */
    static String toAvaticaUrl(String url) {
        String settings = url.substring(URL_PREFIX.length());
        if (!settings.contains(SERIALIZATION)) {
            settings = settings + ";" + SERIALIZATION + "protobuf";
        }
        return AVATICA_URL_PREFIX + settings;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return remote.connect(toAvaticaUrl(url), info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return remote.getPropertyInfo(acceptsURL(url) ? toAvaticaUrl(url) : url, info);
    }

    @Override
    public int getMajorVersion() {
        return remote.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return remote.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return remote.getParentLogger();
    }
}
