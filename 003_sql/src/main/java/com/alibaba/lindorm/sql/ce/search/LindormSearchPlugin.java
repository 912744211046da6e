/*
 * Registers a JDBC-based connector plugin named lindorm-search, wired with
 * LindormSearchClientModule.
 */
package com.alibaba.lindorm.sql.ce.search;

import io.prestosql.plugin.jdbc.JdbcPlugin;

public class LindormSearchPlugin extends JdbcPlugin {

    public LindormSearchPlugin() {
        super("lindorm-search", new LindormSearchClientModule());
    }
}
