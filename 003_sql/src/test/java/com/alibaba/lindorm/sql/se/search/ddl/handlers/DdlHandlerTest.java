/*
 * Drives DdlHandler.handle directly against a one-node MiniSolrCloudCluster in the default
 * namespace, then checks the effects in Solr itself. Schema fields are read through the Schema
 * API, stored config files from ZooKeeper, and collections and aliases from the cluster state.
 * assertFails accepts both SQLException and runtime exceptions and searches the text of the
 * exception and of its cause, so it covers the handler's own checks as well as failures reported
 * by Solr. The cluster and the multi-namespace property are set once for the class, so a table
 * created in one test stays until some test drops it.
 */
package com.alibaba.lindorm.sql.se.search.ddl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.lindorm.sql.se.search.ddl.utils.DdlUtils;
import com.alibaba.lindorm.sql.se.search.shared.SharedConnectionInfo;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.ZkConfigManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DdlHandler against a real SolrCloud 8.11.4 (one node, embedded ZooKeeper), started once.
 */
public class DdlHandlerTest {
    private static MiniSolrCloudCluster cluster;
    private static String zk;
    /**
     * Every statement runs in the default namespace, so a table maps to a collection and config
     * set of its own name ("orders"), with no namespace prefix.
     */
    private static final SharedConnectionInfo DEFAULT_NS = new SharedConnectionInfo("default");

    @BeforeClass
    public static void startCluster() throws Exception {
        // This must come before CREATE SCHEMA in createAndDropSchema, because namespaces can only
        // be added when the property is "true".
        System.setProperty(DdlUtils.IS_MULTI_NAMESPACES_ENABLED, "true");
        cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solrcloud"),
                JettyConfig.builder().setContext("/solr").build());
        zk = cluster.getZkServer().getZkAddress();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        if (cluster != null) {
            cluster.shutdown();
        }
        System.clearProperty(DdlUtils.IS_MULTI_NAMESPACES_ENABLED);
    }

    /**
     * A new handler is made per statement. It returns false when IF NOT EXISTS finds the table
     * already there.
     */
    private static boolean handle(String sql) throws SQLException {
        return new DdlHandler().handle(sql, DEFAULT_NS, zk);
    }

    private static void assertFails(String sql, String message) {
        try {
            handle(sql);
            fail("expected a failure: " + sql);
        } catch (SQLException | RuntimeException e) {
            // The cause is appended because the matching text may sit only in a wrapped exception;
            // when there is no cause, "null" is appended.
            String all = e + " " + e.getCause();
            assertTrue(all, all.contains(message));
        }
    }

    /**
     * Namespaces are the field names of the system namespace collection's schema, so each CREATE
     * SCHEMA adds a field there and each DROP SCHEMA removes one.
     */
    private static List<String> namespaces() throws Exception {
        return DdlUtils.getFileds(DdlUtils.SYSTEM_NAMESPACE_COLLECTION, cluster.getSolrClient()).stream()
                .map(f -> (String) f.get("name")).collect(Collectors.toList());
    }

    @Test
    public void createAndDropSchema() throws Exception {
        handle("CREATE SCHEMA ns1");
        assertTrue(namespaces().contains("ns1"));
        // default is present although this test never created it.
        assertTrue(namespaces().contains("default"));
        // With IF NOT EXISTS, the upper-case spelling raises no error.
        handle("CREATE SCHEMA IF NOT EXISTS NS1");
        handle("DROP SCHEMA ns1");
        assertFalse(namespaces().contains("ns1"));
        // A second drop fails without IF EXISTS and is silent with it.
        assertFails("DROP SCHEMA ns1", "schema:ns1 not exists");
        handle("DROP SCHEMA IF EXISTS ns1");
    }

    @Test
    public void plainTableInsertFindDrop() throws Exception {
        // VARCHAR(20) is accepted, and the BIGINT key becomes a plong field, as
        // DdlUtils.searchTypeMapping gives for BIGINT.
        handle("CREATE TABLE orders (oid BIGINT, name VARCHAR(20), price DOUBLE, PRIMARY KEY (oid))");
        CloudSolrClient client = cluster.getSolrClient();
        List<Map<String, Object>> fields = DdlUtils.getFileds("orders", client);
        assertTrue(fields.stream().anyMatch(f -> "oid".equals(f.get("name")) && "plong".equals(f.get("type"))));
        // Besides one field per column, the schema holds a field whose name encodes the table: the
        // key oid, a bar, then every column in declaration order.
        assertTrue(fields.stream().anyMatch(f -> "(oid|oid,name,price)".equals(f.get("name"))));
        // creating it again fails before the table's stored schema is replaced
        assertFails("CREATE TABLE orders (oid BIGINT, PRIMARY KEY (oid))", "already exists");
        // IF NOT EXISTS turns the same name clash into a false return instead of an error.
        assertFalse(handle("CREATE TABLE IF NOT EXISTS orders (oid BIGINT, PRIMARY KEY (oid))"));
        // The schema is read raw from the config set named after the table. It still holds the
        // three-column key field, so neither the failed create nor the skipped one replaced it.
        String schema = new String(cluster.getZkClient().getData(ZkConfigManager.CONFIGS_ZKNODE + "/orders/managed-schema",
                null, null, true), StandardCharsets.UTF_8);
        assertTrue(schema.contains("(oid|oid,name,price)"));

        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("_id_", "1");
        doc.addField("oid", 1L);
        doc.addField("name", "apple");
        doc.addField("price", 2.5);
        client.add("orders", doc);
        client.commit("orders");
        // The row is read back through Solr's own JDBC driver (jdbc:solr), so the collection holds
        // plain Solr documents with the declared field types.
        try (Connection con = DriverManager.getConnection("jdbc:solr://" + zk + "?collection=orders");
             ResultSet rs = con.createStatement().executeQuery("SELECT oid, price FROM orders WHERE name = 'apple'")) {
            assertTrue(rs.next());
            assertEquals(1L, rs.getLong("oid"));
            assertEquals(2.5, rs.getDouble("price"), 0);
        }

        // The drop removes both the collection and its config set node. A repeated drop names the
        // table in its error, and IF EXISTS silences it.
        handle("DROP TABLE orders");
        assertFalse(client.getZkStateReader().getClusterState().hasCollection("orders"));
        assertFalse(cluster.getZkClient().exists(ZkConfigManager.CONFIGS_ZKNODE + "/orders", true));
        assertFails("DROP TABLE orders", "[ orders  ] does not exist");
        handle("DROP TABLE IF EXISTS orders");
    }

    @Test
    public void rangeTimeTable() throws Exception {
        // The partition start is today in UTC, so a document stamped with the current instant
        // falls in the first partition.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        handle("CREATE TABLE events (eid VARCHAR, ts TIMESTAMP, PRIMARY KEY (eid)) PARTITION BY RANGE_TIME (ts)"
                + " WITH (range_time_partition_start = '" + today + "', range_time_partition_interval = '1d',"
                + " range_time_partition_max_overlap = '1h', range_time_partition_ttl = '30d',"
                + " range_time_partition_field_timeunit = 'ms')");
        CloudSolrClient client = cluster.getSolrClient();
        // The table name is an alias that resolves to the partition collections. Right after
        // creation there is exactly one, named after the table, "__TRA__" and the start date.
        List<String> collections = client.getZkStateReader().getAliases().resolveAliases("events");
        assertEquals(1, collections.size());
        assertTrue(collections.get(0), collections.get(0).startsWith("events__TRA__" + today));

        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("_id_", "e1");
        doc.addField("eid", "e1");
        doc.addField("ts", Instant.now().toString());
        // The document is written through the alias name, and the query against the resolved
        // collection finds it there.
        client.add("events", doc);
        client.commit("events");
        assertEquals(1, client.query(collections.get(0), new org.apache.solr.client.solrj.SolrQuery("eid:e1"))
                .getResults().getNumFound());

        handle("DROP TABLE events");
        // The client's alias view is refreshed from ZooKeeper, so the check sees the aliases as
        // they stand after the drop, with both the alias and its collection gone.
        client.getZkStateReader().aliasesManager.update();
        assertTrue(client.getZkStateReader().getAliases().getCollectionAliasListMap().get("events") == null);
        assertFalse(client.getZkStateReader().getClusterState().hasCollection(collections.get(0)));
    }

    /**
     * Stock Solr has no "hashPartition" router: its overseer logs "Unknown document router" and the
     * request fails after its fixed 30 s wait for the collection.
     */
    @Test
    public void hashPartitionedTableRefusedByStockSolr() {
        // The expected fragment comes from Solr: the statement gets past the handler's checks, and
        // the failure arises while the collection is being created.
        assertFails("CREATE TABLE hashed (k VARCHAR, v INT, PRIMARY KEY (k)) PARTITION BY HASH (k)",
                "Could not fully create collection: hashed");
    }

    @Test
    public void createTableChecks() {
        // Each statement trips one check: a reserved field name, a repeated column, no key, a key
        // naming an undefined column, a repeated key column, a type with no search mapping, WITH
        // properties of either kind on a table with no PARTITION BY, and a PARTITIONS count on
        // such a table.
        assertFails("CREATE TABLE t1 (_version_ INT, PRIMARY KEY (_version_))", "is reserved");
        assertFails("CREATE TABLE t1 (a INT, A2 INT, a VARCHAR, PRIMARY KEY (a))", "duplicate column");
        assertFails("CREATE TABLE t1 (a INT, b INT)", "No primary key");
        assertFails("CREATE TABLE t1 (a INT, PRIMARY KEY (b))", "primary key :b is not defined");
        assertFails("CREATE TABLE t1 (a INT, PRIMARY KEY (a, a))", "is duplicate");
        assertFails("CREATE TABLE t1 (a BLOB, PRIMARY KEY (a))", "Unsupported column type");
        assertFails("CREATE TABLE t1 (a INT, PRIMARY KEY (a)) WITH (range_time_partition_interval = '1d')",
                "attributes is not supported");
        assertFails("CREATE TABLE t1 (a INT, PRIMARY KEY (a)) WITH ('ttl' = '1d')", "attributes is not supported");
        assertFails("CREATE TABLE t1 (a INT, PRIMARY KEY (a)) PARTITIONS 4", "Number of partitions is not support");
    }

    @Test
    public void badPartitionSettings() {
        // With no WITH clause the RANGE_TIME table fails for a missing parameter. The later cases
        // each add one more parameter or a wrong one: a start with no interval, an unparseable
        // start, a zero interval, an unknown key, and a time unit other than s or ms.
        String table = "CREATE TABLE t2 (a INT, ts TIMESTAMP, PRIMARY KEY (a)) PARTITION BY RANGE_TIME (ts)";
        assertFails(table, "Missing required parameter");
        assertFails(table + " WITH (range_time_partition_start = '2024-01-01')",
                "missing range time partition parameter: range_time_partition_interval");
        assertFails(table + " WITH (range_time_partition_start = 'soon', range_time_partition_interval = '1d')",
                "invalid range_time_partition_start");
        assertFails(table + " WITH (range_time_partition_start = '2024-01-01', range_time_partition_interval = '0d')",
                "invalid range_time_partition_interval");
        assertFails(table + " WITH (range_time_partition_start = '2024-01-01', range_time_partition_interval = '1d',"
                + " shards = 3)", "unknown range time partition parameter: shards");
        assertFails(table + " WITH (range_time_partition_start = '2024-01-01', range_time_partition_interval = '1d',"
                + " range_time_partition_field_timeunit = 'h')", "just support s and ms");
        // Hash cases: a non-integer salt_factor, salt_factor=40 refused on the first key, and four
        // hash keys, beyond the three levels allowed.
        assertFails("CREATE TABLE t3 (a INT, b INT, PRIMARY KEY (a)) PARTITION BY HASH (a(salt_factor=x), b)",
                "salt_factor value is not an integer");
        assertFails("CREATE TABLE t3 (a INT, b INT, PRIMARY KEY (a)) PARTITION BY HASH (a(salt_factor=40), b)",
                "first salt_factor must be set bigger than 0");
        assertFails("CREATE TABLE t3 (a INT, b INT, c INT, d INT, PRIMARY KEY (a))"
                + " PARTITION BY HASH (a(salt_factor=8), b(salt_factor=8), c, d)", "up to three level");
    }
}
