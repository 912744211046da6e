package com.alibaba.parts.stubs.tablesql;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.calcite.avatica.jdbc.JdbcMeta;
import org.apache.calcite.avatica.remote.Driver;
import org.apache.calcite.avatica.remote.LocalService;
import org.apache.calcite.avatica.server.HttpServer;
import org.apache.calcite.avatica.server.ServerCustomizer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * A stand-in for the database server's table SQL endpoint, which can't be had here. It is a plain
 * Avatica HTTP server (protobuf serialization) whose {@link JdbcMeta} runs every statement on one
 * in-memory H2 database, so the table JDBC driver, a thin Avatica client, has something to talk to.
 * It keeps nothing on disk, listens on this machine's loopback only, and lets in any user and
 * password (the credentials the clients send are not passed on to H2).
 *
 * <pre>
 *   java -cp target/classes:$(cat target/cp.txt) com.alibaba.parts.stubs.tablesql.TableSqlEndpoint PORT
 * </pre>
 * prints {@code URL=jdbc:lindorm:table:url=http://localhost:PORT} and runs until killed
 * (port 0 picks a free port).
 */
public class TableSqlEndpoint {

    /** One named in-memory database shared by all connections, kept while the server runs. */
    public static final String DATABASE_URL = "jdbc:h2:mem:table;DB_CLOSE_DELAY=-1";

    /**
     * Starts the endpoint on the loopback at the given port (0 for a free one) and returns it;
     * {@link HttpServer#getPort()} tells the port, {@link HttpServer#stop()} ends it.
     */
    public static HttpServer start(int port) throws SQLException {
        Properties db = new Properties();
        db.setProperty("user", "sa");
        db.setProperty("password", "");
        JdbcMeta meta = new AnyUserJdbcMeta(DATABASE_URL, db);
        ServerCustomizer<Server> loopbackOnly = server -> {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            for (Connector connector : server.getConnectors()) {
                ((ServerConnector) connector).setHost(host);
            }
        };
        HttpServer server = new HttpServer.Builder<Server>()
                .withHandler(new LocalService(meta), Driver.Serialization.PROTOBUF)
                .withPort(port)
                .withServerCustomizers(Collections.singletonList(loopbackOnly), Server.class)
                .build();
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = start(port);
        System.out.println("URL=jdbc:lindorm:table:url=http://localhost:" + server.getPort());
        System.out.flush();
        server.join();
    }

    /** Opens each client connection with the server's own database credentials. */
    static class AnyUserJdbcMeta extends JdbcMeta {

        AnyUserJdbcMeta(String url, Properties info) throws SQLException {
            super(url, info);
        }

        @Override
        public void openConnection(ConnectionHandle ch, Map<String, String> info) {
            Map<String, String> rest = new HashMap<>();
            if (info != null) {
                rest.putAll(info);
            }
            rest.remove("user");
            rest.remove("password");
            super.openConnection(ch, rest);
        }
    }
}
