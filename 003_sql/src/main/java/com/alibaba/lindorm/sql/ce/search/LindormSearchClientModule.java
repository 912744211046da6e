/*
 * Binds the search client as the one JdbcClient and gives each catalog a connection factory built
 * on a search driver that is loaded by class name and created through its no-argument constructor.
 */
package com.alibaba.lindorm.sql.ce.search;

import java.sql.Driver;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import io.prestosql.plugin.jdbc.BaseJdbcConfig;
import io.prestosql.plugin.jdbc.ConnectionFactory;
import io.prestosql.plugin.jdbc.DriverConnectionFactory;
import io.prestosql.plugin.jdbc.ForBaseJdbc;
import io.prestosql.plugin.jdbc.JdbcClient;
import io.prestosql.plugin.jdbc.credential.CredentialProvider;

/**
 * Binds the search JDBC client of the "lindorm-search" connector and the connections it opens:
 * the search driver over the catalog's connection-url, with the catalog's credentials.
 */
public class LindormSearchClientModule implements Module {

    /**
     * Loaded by name below, so it must stay equal to the fully qualified name of
     * LindormSearchDriver.
     */
    static final String DRIVER_CLASS = "com.alibaba.lindorm.sql.client.search.LindormSearchDriver";

    @Override
    public void configure(Binder binder) {
        binder.bind(JdbcClient.class).annotatedWith(ForBaseJdbc.class).to(LindormSearchClient.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    @ForBaseJdbc
    public ConnectionFactory createConnectionFactory(BaseJdbcConfig config, CredentialProvider credentialProvider)
            throws ReflectiveOperationException {
        // Loading with initialize set to true runs the driver's static block, which also registers
        // it with DriverManager. A missing class or constructor ends the provider with a
        // ReflectiveOperationException.
        Driver driver = (Driver) Class.forName(DRIVER_CLASS, true, LindormSearchClientModule.class.getClassLoader())
                .getDeclaredConstructor().newInstance();
        // Every connection this factory opens goes through this driver instance, with the
        // catalog's connection-url and credentials.
        return new DriverConnectionFactory(driver, config, credentialProvider);
    }
}
