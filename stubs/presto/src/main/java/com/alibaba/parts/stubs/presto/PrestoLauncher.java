package com.alibaba.parts.stubs.presto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import io.prestosql.spi.Plugin;
import io.prestosql.testing.DistributedQueryRunner;

import static io.prestosql.testing.TestingSession.testSessionBuilder;

/**
 * Starts Presto 350 (a DistributedQueryRunner of one node, the coordinator, on this machine's loopback),
 * installs one plug-in, creates one catalog on it, prints the server's URI and runs until killed.
 * Usage:
 *   PrestoLauncher --plugin PLUGIN_CLASS --catalog NAME --connector CONNECTOR_NAME [--property k=v]... [--port N]
 * It prints "PRESTO_URI=http://localhost:PORT" once the catalog is there (port 0, the default, picks a free port).
 */
public class PrestoLauncher {

    public static final String URI_PREFIX = "PRESTO_URI=";

    public static void main(String[] args) throws Exception {
        String plugin = null;
        String catalog = null;
        String connector = null;
        String port = "0";
        Map<String, String> properties = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--plugin": plugin = value; break;
                case "--catalog": catalog = value; break;
                case "--connector": connector = value; break;
                case "--port": port = value; break;
                case "--property":
                    int eq = value == null ? -1 : value.indexOf('=');
                    if (eq <= 0) {
                        throw new IllegalArgumentException("--property needs k=v: " + value);
                    }
                    properties.put(value.substring(0, eq), value.substring(eq + 1));
                    break;
                default:
                    throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
            i++;
        }
        if (plugin == null || catalog == null || connector == null) {
            throw new IllegalArgumentException("usage: PrestoLauncher --plugin PLUGIN_CLASS --catalog NAME"
                    + " --connector CONNECTOR_NAME [--property k=v]... [--port N]");
        }

        DistributedQueryRunner runner = start(plugin, catalog, connector, properties, Integer.parseInt(port));
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            runner.close();
            stopped.countDown();
        }));
        System.out.println(URI_PREFIX + "http://localhost:" + runner.getCoordinator().getBaseUrl().getPort());
        System.out.flush();
        stopped.await();
    }

    /**
     * Builds the runner (one node; the session's catalog is the new one), installs the plug-in and creates the catalog.
     */
    public static DistributedQueryRunner start(String pluginClass, String catalog, String connector,
            Map<String, String> properties, int port) throws Exception {
        DistributedQueryRunner runner = DistributedQueryRunner.builder(testSessionBuilder().setCatalog(catalog).build())
                .setNodeCount(1)
                .setSingleCoordinatorProperty("http-server.http.port", String.valueOf(port))
                .build();
        try {
            Plugin plugin = (Plugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            runner.installPlugin(plugin);
            runner.createCatalog(catalog, connector, properties);
            return runner;
        } catch (Exception | Error e) {
            runner.close();
            throw e;
        }
    }
}
