/*
 * Runs the search JDBC driver end to end against a one-node MiniSolrCloudCluster, reached through
 * a jdbc:lindorm:search URL built from its embedded ZooKeeper address. DDL and USE go through a
 * Statement, rows are written straight into the backing collections with the cluster's Solr
 * client, and both are then read back through SQL queries and DatabaseMetaData. The cluster and
 * the namespaces system property are class-wide: they are set once before all tests and cleared
 * after, so namespaces and tables persist across tests. The last test calls the statement's SQL
 * rewriting and the metadata pattern matcher directly, with no connection.
 */
package com.alibaba.lindorm.sql.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.lindorm.sql.se.search.ddl.utils.DdlUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search driver against a real SolrCloud 8.11.4 (one node, embedded ZooKeeper).
 */
public class LindormSearchDriverTest {
    private static MiniSolrCloudCluster cluster;
    private static String url;

    @BeforeClass
    public static void startCluster() throws Exception {
        // The property must be set before any CREATE SCHEMA runs, because only "true" lets it add
        // namespaces. It is JVM-wide, which is why stopCluster clears it.
        System.setProperty(DdlUtils.IS_MULTI_NAMESPACES_ENABLED, "true");
        cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solrcloud"),
                JettyConfig.builder().setContext("/solr").build());
        // The URL is the driver prefix followed by the ZooKeeper address, and it names no
        // collection or namespace.
        url = "jdbc:lindorm:search://" + cluster.getZkServer().getZkAddress();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // If the cluster never started there is nothing to shut down, but the property is still
        // cleared.
        if (cluster != null) {
            cluster.shutdown();
        }
        System.clearProperty(DdlUtils.IS_MULTI_NAMESPACES_ENABLED);
    }

    private static void addDocument(String collection, long oid, String name, double price, String created)
            throws Exception {
        SolrInputDocument doc = new SolrInputDocument();
        // Documents bypass SQL. The reserved "_id_" field carries the key as a string, the
        // collection name is namespace.table (e.g. "ns1.orders"), and created is an ISO-8601
        // instant string for the DATE column.
        doc.addField("_id_", String.valueOf(oid));
        doc.addField("oid", oid);
        doc.addField("name", name);
        doc.addField("price", price);
        doc.addField("created", created);
        cluster.getSolrClient().add(collection, doc);
    }

    /**
     * Reads the named column from every remaining row. The result set is left at its end and not
     * closed.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    @Test
    public void ddlQueriesAndMetadataInANamespace() throws Exception {
        // The user and password are arbitrary, and errorsOfStatements connects without any.
        try (Connection conn = DriverManager.getConnection(url, "user", "pass"); Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA ns1");
            st.execute("USE ns1");
            assertEquals("ns1", conn.getSchema());
            // execute returns false because DDL produces no result set.
            assertFalse(st.execute("CREATE TABLE orders (oid BIGINT, name VARCHAR, price DOUBLE, created DATE, "
                    + "PRIMARY KEY (oid))"));
            addDocument("ns1.orders", 1L, "apple", 2.5, "2024-01-01T00:00:00Z");
            addDocument("ns1.orders", 2L, "it's", 4.0, "2024-01-05T10:00:00Z");
            // The commit makes both orders rows searchable before the SELECTs below. The events
            // rows are only checked as a listed table, not queried.
            cluster.getSolrClient().commit("ns1.orders");
            // a time-partitioned table: its documents of two days make two collections
            st.execute("CREATE TABLE events (oid BIGINT, name VARCHAR, price DOUBLE, created DATE, PRIMARY KEY (oid)) "
                    + "PARTITION BY RANGE_TIME (created) WITH (range_time_partition_start='2024-01-01', "
                    + "range_time_partition_interval='1d')");
            addDocument("ns1.events", 1L, "a", 1, "2024-01-01T05:00:00Z");
            addDocument("ns1.events", 2L, "b", 1, "2024-01-02T05:00:00Z");

            // The unqualified table resolves in the current namespace, ns1. price > 1 keeps both
            // rows, DESC puts oid 2 first and LIMIT 1 keeps only that row, so the second next() is
            // false.
            try (ResultSet rs = st.executeQuery(
                    "SELECT oid, name, created AS c FROM orders WHERE price > 1 ORDER BY oid DESC LIMIT 1")) {
                assertTrue(rs.next());
                assertEquals(2L, rs.getLong("oid"));
                assertEquals("it's", rs.getString("name"));
                Timestamp created = Timestamp.from(Instant.parse("2024-01-05T10:00:00Z"));
                // The DATE column comes back as a java.sql.Timestamp equal to the stored instant,
                // whether read by the alias c through getObject or by position 3 through
                // getTimestamp.
                assertEquals(created, rs.getObject("c"));
                assertEquals(created, rs.getTimestamp(3));
                assertFalse(rs.next());
            }
            // the Presto plug-in's form: namespace-qualified, back-quoted, parameters
            try (PreparedStatement ps = conn.prepareStatement("SELECT `oid` FROM `ns1`.`orders` WHERE `name` = ?")) {
                // The bound value contains a single quote, and the match on the row "it's" shows
                // the value reaches the query intact.
                ps.setString(1, "it's");
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(2L, rs.getLong(1));
            }

            DatabaseMetaData meta = conn.getMetaData();
            // Schemas are listed in name order, and default is present although this test never
            // created it.
            assertEquals("[default, ns1]", column(meta.getSchemas(), "TABLE_SCHEM").toString());
            // Both ns1 tables are listed in name order, including the time-partitioned one. With a
            // null type filter, default still lists none.
            assertEquals("[events, orders]", column(meta.getTables(null, "ns1", "%", new String[]{"TABLE", "VIEW"}),
                    "TABLE_NAME").toString());
            assertEquals("[]", column(meta.getTables(null, "default", "%", null), "TABLE_NAME").toString());
            Map<String, Integer> types = new HashMap<>();
            List<String> names = new ArrayList<>();
            // getColumns returns the columns in declaration order with JDBC types: BIGINT,
            // VARCHAR, DOUBLE, and DATE reported as TIMESTAMP. The reserved _id_ field is not
            // among the names.
            try (ResultSet rs = meta.getColumns(null, "ns1", "orders", null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME"));
                    types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                }
            }
            assertEquals("[oid, name, price, created]", names.toString());
            assertEquals(Types.BIGINT, (int) types.get("oid"));
            assertEquals(Types.VARCHAR, (int) types.get("name"));
            assertEquals(Types.DOUBLE, (int) types.get("price"));
            assertEquals(Types.TIMESTAMP, (int) types.get("created"));

            // The unqualified name is resolved in ns1, and the drop removes the backing collection
            // ns1.orders from the cluster state.
            st.execute("DROP TABLE orders");
            assertFalse(cluster.getSolrClient().getZkStateReader().getClusterState().hasCollection("ns1.orders"));
        }
    }

    @Test
    public void errorsOfStatements() throws Exception {
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            // Each statement must throw SQLException containing the fragment; for the missing
            // table, its name is the fragment.
            assertFails(st, "CREATE TABLE t1 (a INT, b INT)", "No primary key");
            assertFails(st, "USE nowhere", "namespace:nowhere not exists");
            assertFails(st, "SELECT a FROM missing", "missing");
            // the connection goes on
            assertEquals("default", conn.getSchema());
        }
    }

    private static void assertFails(Statement st, String sql, String message) {
        try {
            st.execute(sql);
            fail("expected a failure: " + sql);
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void solrSqlRewrite() throws Exception {
        Map<Integer, String> parameters = new HashMap<>();
        parameters.put(1, "'x'");
        String[] collection = new String[1];
        assertEquals("SELECT a FROM `ns.t` WHERE b = 'from u ?' AND c = 'x'", LindormSearchStatement.toSolrSql(
                "SELECT a FROM t WHERE b = 'from u ?' AND c = ?", "ns", parameters, collection));
        assertEquals("ns.t", collection[0]);
        // The array is reset so that the next assertion sees only what the second call stores.
        collection[0] = null;
        // An explicit default qualifier drops the namespace, so `default`.`t` becomes `t`. Spaces
        // around the dot are accepted, turning n2 . u into `n2.u`, and the first table, t, is what
        // lands in the array.
        assertEquals("SELECT a FROM `t` JOIN `n2.u`", LindormSearchStatement.toSolrSql(
                "SELECT a FROM `default`.`t` JOIN n2 . u", "ns", parameters, collection));
        assertEquals("t", collection[0]);
        // matches uses JDBC pattern rules: % stands for any run of characters and \_ for a literal
        // underscore, so a_bc matches and axbc does not.
        assertTrue(LindormSearchMetaData.matches("a\\_b%", "a_bc"));
        assertFalse(LindormSearchMetaData.matches("a\\_b%", "axbc"));
    }
}
