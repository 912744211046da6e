package stubs.hbase;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An {@link HBaseHost} cluster in a child JVM (for tests that need a second cluster: two
 * clusters don't share one JVM reliably). The child runs with this JVM's class path and
 * --add-opens/--add-exports options, joins the ZooKeeper on zkPort under its own znode parent and
 * logs to DIR/host.log. The constructor returns once the cluster serves; close() stops it.
 */
public class ChildHBaseHost implements AutoCloseable {
    private final Process process;

    public ChildHBaseHost(File dir, int zkPort, String parent) throws Exception {
        dir.mkdirs();
        File log = new File(dir, "host.log");
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-opens") || arg.startsWith("--add-exports")) {
                command.add(arg);
            }
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(HBaseHost.class.getName());
        command.add("--dir");
        command.add(dir.getAbsolutePath());
        command.add("--zk-port");
        command.add(Integer.toString(zkPort));
        command.add("--parent");
        command.add(parent);
        process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            if (out.contains("hbase: zookeeper")) {
                return;
            }
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                close();
                throw new IllegalStateException("HBase host did not start, see " + log);
            }
            Thread.sleep(200);
        }
    }

    public long pid() {
        return process.pid();
    }

    /** Stops the child (its shutdown hook closes the cluster), forcibly after 30 s. */
    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
