package com.alibaba.parts.stubs.presto;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import io.airlift.units.Duration;
import io.prestosql.client.ClientSession;
import io.prestosql.client.QueryData;
import io.prestosql.client.QueryError;
import io.prestosql.client.StatementClient;
import okhttp3.OkHttpClient;

import static io.prestosql.client.StatementClientFactory.newStatementClient;

/**
 * For tests: runs {@link PrestoLauncher} in its own JVM (this JVM's class path, the JDK opens that Presto
 * needs on Java 17) and runs SQL against it over Presto's client protocol.
 */
public class PrestoHost implements AutoCloseable {

    /** What Guice, airlift and Presto reflect into on Java 17. */
    public static final List<String> JAVA17_OPENS = Arrays.asList(
            "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
            "--add-opens", "java.base/java.nio=ALL-UNNAMED",
            "--add-opens", "java.base/java.util=ALL-UNNAMED",
            "--add-opens", "java.base/java.io=ALL-UNNAMED");

    private final Process process;
    private final URI uri;
    private final File log;

    private PrestoHost(Process process, URI uri, File log) {
        this.process = process;
        this.uri = uri;
        this.log = log;
    }

    /**
     * Starts the launcher with the plug-in and one catalog, and waits (up to 3 minutes) for its URI.
     * The launcher's log goes to a temporary file ({@link #getLog()}).
     */
    public static PrestoHost start(String pluginClass, String catalog, String connector,
            Map<String, String> properties) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(JAVA17_OPENS);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(PrestoLauncher.class.getName());
        command.addAll(Arrays.asList("--plugin", pluginClass, "--catalog", catalog, "--connector", connector));
        properties.forEach((k, v) -> command.addAll(Arrays.asList("--property", k + "=" + v)));
        File log = File.createTempFile("presto-host", ".log");
        Process process = new ProcessBuilder(command).redirectError(log).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        String line;
        URI uri = null;
        Thread timer = new Thread(() -> {
            try {
                if (!process.waitFor(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                    process.destroy();
                }
            } catch (InterruptedException e) {
                // the launcher printed its URI
            }
        });
        timer.setDaemon(true);
        timer.start();
        while ((line = out.readLine()) != null) {
            if (line.startsWith(PrestoLauncher.URI_PREFIX)) {
                uri = URI.create(line.substring(PrestoLauncher.URI_PREFIX.length()));
                break;
            }
        }
        timer.interrupt();
        if (uri == null) {
            process.destroyForcibly().waitFor();
            throw new IOException("Presto did not start; its log: " + log + "\n" + tail(log));
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the launcher's stdout flowing
                }
            } catch (IOException e) {
                // the launcher ended
            }
        });
        drain.setDaemon(true);
        drain.start();
        return new PrestoHost(process, uri, log);
    }

    public URI getUri() {
        return uri;
    }

    public File getLog() {
        return log;
    }

    /**
     * Runs one statement on this host, catalog and schema unset.
     */
    public List<List<Object>> execute(String sql) {
        return execute(uri, null, null, sql);
    }

    /**
     * Runs one statement on the Presto server at {@code server} as user "test" and returns all its rows;
     * a failed query throws with Presto's message.
     */
    public static List<List<Object>> execute(URI server, String catalog, String schema, String sql) {
        ClientSession session = new ClientSession(server, "test", "stub-presto", Optional.empty(),
                Collections.emptySet(), null, catalog, schema, null, ZoneId.of("UTC"), Locale.ENGLISH,
                Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyMap(), null, new Duration(2, TimeUnit.MINUTES), false);
        OkHttpClient http = new OkHttpClient();
        List<List<Object>> rows = new ArrayList<>();
        try (StatementClient client = newStatementClient(http, session, sql)) {
            while (client.isRunning()) {
                QueryData data = client.currentData();
                if (data.getData() != null) {
                    data.getData().forEach(rows::add);
                }
                client.advance();
            }
            QueryError error = client.finalStatusInfo().getError();
            if (error != null) {
                throw new IllegalStateException("query failed: " + error.getMessage() + " [" + sql + "]");
            }
        } finally {
            http.dispatcher().executorService().shutdown();
            http.connectionPool().evictAll();
        }
        return rows;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    private static String tail(File log) throws IOException {
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
    }
}
