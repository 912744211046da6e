/*
 * Runs SqllineMain once in non-interactive mode (-e) against a table endpoint while capturing
 * standard output. It then checks the printed query result and that DriverManager maps both the
 * search and the table URL schemes to their drivers.
 */
package com.alibaba.lindorm.sql.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;

import org.apache.calcite.avatica.server.HttpServer;
import org.junit.Test;

import com.alibaba.lindorm.sql.client.search.LindormSearchDriver;
import com.alibaba.lindorm.sql.client.table.LindormTableDriver;
import com.alibaba.parts.stubs.tablesql.TableSqlEndpoint;

public class SqllineMainTest {

    /**
     * The shell runs a statement on the table endpoint and leaves both drivers registered.
     */
    @Test
    public void shellWithBothDrivers() throws Exception {
        HttpServer endpoint = TableSqlEndpoint.start(0);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // sqlline returns instead of exiting the JVM
        System.setProperty("sqlline.system.exit", "true");
        try {
            // Output is encoded as UTF-8 so that decoding it later with the same charset gives
            // back the text.
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            SqllineMain.main(new String[]{"-u", "jdbc:lindorm:table:url=http://localhost:" + endpoint.getPort(),
                    "-n", "user", "-p", "pass", "--outputformat=csv", "-e", "SELECT 40 + 2 AS answer"});
        } finally {
            // The finally block restores System.out, clears the property and stops the endpoint
            // even if main throws.
            System.setOut(out);
            System.clearProperty("sqlline.system.exit");
            endpoint.stop();
        }
        String shown = captured.toString("UTF-8");
        // Passing the output as the message shows everything sqlline printed if the check fails;
        // 40 + 2 must show as 42 under the ANSWER heading.
        assertTrue(shown, shown.contains("ANSWER") && shown.contains("42"));
        assertTrue(DriverManager.getDriver("jdbc:lindorm:search://127.0.0.1:2181/solr") instanceof LindormSearchDriver);
        assertTrue(DriverManager.getDriver("jdbc:lindorm:table:url=http://localhost:1") instanceof LindormTableDriver);
    }
}
