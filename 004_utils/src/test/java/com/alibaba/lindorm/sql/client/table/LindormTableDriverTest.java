/*
 * Tests LindormTableDriver against a table SQL endpoint that is shared static state, started once
 * before and stopped once after all tests of the class. One test goes through DriverManager from
 * CREATE to DROP; the other checks how toAvaticaUrl rewrites URLs and that connect declines a URL
 * of another scheme.
 */
package com.alibaba.lindorm.sql.client.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.calcite.avatica.server.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.parts.stubs.tablesql.TableSqlEndpoint;

public class LindormTableDriverTest {

    private static HttpServer endpoint;

    @BeforeClass
    public static void startEndpoint() throws Exception {
        endpoint = TableSqlEndpoint.start(0);
    }

    @AfterClass
    public static void stopEndpoint() {
        endpoint.stop();
    }

    @Test
    public void tableSqlThroughDriverManager() throws Exception {
        String url = "jdbc:lindorm:table:url=http://localhost:" + endpoint.getPort();
        // This URL names no serialization, so the driver appends protobuf before handing it to
        // Avatica's remote driver.
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE t1 (id INT PRIMARY KEY, name VARCHAR(20), score INT)");
            // A single INSERT of three rows reports an update count of 3.
            assertEquals(3, st.executeUpdate("INSERT INTO t1 VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)"));
            assertEquals(1, st.executeUpdate("UPDATE t1 SET score = 25 WHERE id = 2"));
            assertEquals(1, st.executeUpdate("DELETE FROM t1 WHERE id = 3"));
            // After the update and delete, the rows are (1, a, 10) and (2, b, 25), so only b
            // passes score > 15.
            try (ResultSet rs = st.executeQuery("SELECT name, score FROM t1 WHERE score > 15")) {
                assertTrue(rs.next());
                assertEquals("b", rs.getString(1));
                assertEquals(25, rs.getInt(2));
                assertFalse(rs.next());
            }
            // Dropping the table keeps the class-wide endpoint free of t1 for any later test.
            st.execute("DROP TABLE t1");
        }
    }

    @Test
    public void urlRules() throws Exception {
        // Without a serialization setting, ";serialization=protobuf" is added after the given
        // settings.
        assertEquals("jdbc:avatica:remote:url=http://h:1;serialization=protobuf",
                LindormTableDriver.toAvaticaUrl("jdbc:lindorm:table:url=http://h:1"));
        // The URL already contains "serialization=", so json is kept and nothing is appended.
        assertEquals("jdbc:avatica:remote:url=http://h:1;serialization=json",
                LindormTableDriver.toAvaticaUrl("jdbc:lindorm:table:url=http://h:1;serialization=json"));
        // other drivers' URLs are left to them
        assertNull(new LindormTableDriver().connect("jdbc:lindorm:search:url=http://h:1", new Properties()));
    }
}
