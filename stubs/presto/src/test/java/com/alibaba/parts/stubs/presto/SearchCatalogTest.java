package com.alibaba.parts.stubs.presto;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The search plug-in as its users run it: a search table made through the search driver on a real
 * SolrCloud 8.11.4 (one node), read by Presto 350 through catalog "search" (connector lindorm-search).
 */
public class SearchCatalogTest {

    @Test
    public void prestoListsAndQueriesASearchTable() throws Exception {
        MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solrcloud"),
                JettyConfig.builder().setContext("/solr").build());
        try {
            String url = "jdbc:lindorm:search://localhost:" + cluster.getZkServer().getPort() + "/solr";
            try (Connection connection = DriverManager.getConnection(url)) {
                connection.createStatement().execute(
                        "CREATE TABLE fruit (id INT, name VARCHAR, price DOUBLE, picked DATE, PRIMARY KEY (id))");
            }
            CloudSolrClient solr = cluster.getSolrClient();
            String[] names = {"apple", "banana", "cherry", "date", "elder"};
            for (int i = 0; i < names.length; i++) {
                SolrInputDocument doc = new SolrInputDocument();
                doc.addField("_id_", String.valueOf(i + 1));
                doc.addField("id", i + 1);
                doc.addField("name", names[i]);
                doc.addField("price", 1.5 * (i + 1));
                doc.addField("picked", "2024-01-0" + (i + 1) + "T10:00:00Z");
                solr.add("fruit", doc);
            }
            solr.commit("fruit");

            try (PrestoHost presto = PrestoHost.start("com.alibaba.lindorm.sql.ce.search.LindormSearchPlugin",
                    "search", "lindorm-search", Collections.singletonMap("connection-url", url))) {
                assertEquals(Arrays.asList(Arrays.asList("default"), Arrays.asList("information_schema")),
                        presto.execute("SHOW SCHEMAS FROM search"));
                assertEquals(Arrays.asList(Arrays.asList("fruit")), presto.execute("SHOW TABLES FROM search.default"));
                List<List<Object>> rows = presto.execute(
                        "SELECT id, name, price FROM search.default.fruit WHERE price > 2 ORDER BY name DESC LIMIT 3");
                assertEquals(Arrays.asList(Arrays.asList(5, "elder", 7.5), Arrays.asList(4, "date", 6.0),
                        Arrays.asList(3, "cherry", 4.5)), rows);
                // a search date is a timestamp of that instant (in this machine's zone, as JDBC reads it)
                String picked = Timestamp.from(Instant.parse("2024-01-02T10:00:00Z")).toLocalDateTime()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
                assertEquals(Arrays.asList(Arrays.asList(picked)),
                        presto.execute("SELECT picked FROM search.default.fruit WHERE id = 2"));
                // count(*) selects no column
                assertEquals(Arrays.asList(Arrays.asList(5L)),
                        presto.execute("SELECT count(*) FROM search.default.fruit"));
                assertEquals(Arrays.asList(Arrays.asList(4L)),
                        presto.execute("SELECT count(*) FROM search.default.fruit WHERE price > 2"));
            }
        } finally {
            cluster.shutdown();
        }
    }
}
