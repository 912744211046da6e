package com.alibaba.parts.stubs.solr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;

/**
 * Starts a SolrCloud 8.11.4 cluster (stock Solr, with its embedded ZooKeeper) on this machine's
 * loopback in a temporary directory, prints its ZooKeeper address and runs until killed.
 * Usage: SolrCloudLauncher [nodes], nodes 1 or 2 (default 2).
 */
public class SolrCloudLauncher {

    public static void main(String[] args) throws Exception {
        int nodes = args.length > 0 ? Integer.parseInt(args[0]) : 2;
        if (nodes < 1 || nodes > 2) {
            throw new IllegalArgumentException("nodes must be 1 or 2: " + nodes);
        }
        System.setProperty("host", System.getProperty("host", "127.0.0.1"));
        Path baseDir = Files.createTempDirectory("solrcloud");
        MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(nodes, baseDir,
                JettyConfig.builder().setContext("/solr").build());
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                cluster.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopped.countDown();
        }));
        System.out.println("ZK_ADDRESS=" + cluster.getZkServer().getZkAddress());
        cluster.getJettySolrRunners().forEach(j -> System.out.println("SOLR_NODE=" + j.getBaseUrl()));
        System.out.println("SOLR_DIR=" + baseDir);
        System.out.flush();
        stopped.await();
    }
}
