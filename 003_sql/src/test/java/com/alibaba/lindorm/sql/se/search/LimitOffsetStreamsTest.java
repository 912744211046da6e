package com.alibaba.lindorm.sql.se.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.lindorm.sql.se.search.ddl.handlers.DdlHandler;
import com.alibaba.lindorm.sql.se.search.shared.SharedConnectionInfo;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.io.SolrClientCache;
import org.apache.solr.client.solrj.io.Tuple;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.client.solrj.io.stream.TupleStream;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The paging streams on a real SolrCloud 8.11.4 (one node), over a search table of ten rows k0..k9
 * (n = 0..9) made with CREATE TABLE.
 */
public class LimitOffsetStreamsTest {
    private static final String TABLE = "pages";
    private static MiniSolrCloudCluster cluster;
    private static String zk;
    private static SolrClientCache clients;

    @BeforeClass
    public static void startCluster() throws Exception {
        cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solrcloud"),
                JettyConfig.builder().setContext("/solr").build());
        zk = cluster.getZkServer().getZkAddress();
        new DdlHandler().handle("CREATE TABLE " + TABLE + " (k VARCHAR, n INT, PRIMARY KEY (k))",
                new SharedConnectionInfo("default"), zk);
        CloudSolrClient client = cluster.getSolrClient();
        for (int i = 9; i >= 0; i--) {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("_id_", "k" + i);
            doc.addField("k", "k" + i);
            doc.addField("n", i);
            client.add(TABLE, doc);
        }
        client.commit(TABLE);
        clients = new SolrClientCache();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        if (clients != null) {
            clients.close();
        }
        if (cluster != null) {
            cluster.shutdown();
        }
    }

    /**
     * A query of all rows in the table's order (cursor marks need the unique key in the sort); each
     * test words it its own way, so that no test meets the cursor marks cached by another.
     */
    private static ModifiableSolrParams query(String q) {
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.add("q", q);
        params.add("fl", "k,n");
        params.add("sort", "_id_ asc");
        return params;
    }

    /** Runs the stream as its callers do and returns the n of each tuple. */
    private static List<Object> read(TupleStream stream) throws Exception {
        StreamContext context = new StreamContext();
        context.setSolrClientCache(clients);
        stream.setStreamContext(context);
        List<Object> values = new ArrayList<>();
        stream.open();
        try {
            for (Tuple t = stream.read(); !t.EOF; t = stream.read()) {
                values.add(t.get("n"));
            }
        } finally {
            stream.close();
        }
        return values;
    }

    private static LimitOffsetCursorStream cursor(String q, int limit, int offset) {
        return new LimitOffsetCursorStream(new SearchTable(zk, TABLE), zk, TABLE, query(q), limit, offset);
    }

    @Test
    public void apiStreamReadsOffset2Limit3() throws Exception {
        // ints come back widened to longs
        assertEquals(Arrays.asList(2L, 3L, 4L), read(new LimitOffsetAPIStream(zk, TABLE, query("*:*"), "3", "2")));
        assertEquals(Arrays.asList(0L, 1L), read(new LimitOffsetAPIStream(zk, TABLE, query("*:*"), "2", "0")));
    }

    @Test
    public void cursorStreamReadsOffset2Limit3AndResumesTheNextPageFromItsMark() throws Exception {
        assertEquals(Arrays.asList(2L, 3L, 4L), read(cursor("*:*", 3, 2)));
        // A row that sorts first now shifts every position by one; the next page (offset 5) still
        // starts where the last one ended, because it resumes from the cached mark.
        CloudSolrClient client = cluster.getSolrClient();
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("_id_", "a");
        doc.addField("k", "a");
        doc.addField("n", -1);
        client.add(TABLE, doc);
        client.commit(TABLE);
        try {
            assertEquals(Arrays.asList(5L, 6L, 7L), read(cursor("*:*", 3, 5)));
            // a mark is used once: the same page again is read from the start, shifted
            assertEquals(Arrays.asList(4L, 5L, 6L), read(cursor("*:*", 3, 5)));
        } finally {
            client.deleteById(TABLE, "a");
            client.commit(TABLE);
        }
    }

    @Test
    public void cursorStreamWindowAcrossSeveralPages() throws Exception {
        int batch = LimitOffsetCursorStream.BATCH_COUNT;
        LimitOffsetCursorStream.BATCH_COUNT = 2;
        try {
            // skips a whole page, takes the end of the next, refills on read until the limit
            assertEquals(Arrays.asList(3L, 4L, 5L, 6L), read(cursor("k:*", 4, 3)));
            assertEquals(Arrays.asList(8L, 9L), read(cursor("k:*", 4, 8)));
        } finally {
            LimitOffsetCursorStream.BATCH_COUNT = batch;
        }
    }

    @Test
    public void offsetPastTheEndGivesNoTuples() throws Exception {
        assertEquals(Arrays.asList(), read(new LimitOffsetAPIStream(zk, TABLE, query("n:[0 TO 100]"), "3", "20")));
        assertEquals(Arrays.asList(), read(cursor("n:[0 TO 100]", 3, 20)));
    }

    @Test
    public void cursorCacheDropsExpiredMarksOnlyWhenFullAndHandsEachOutOnce() {
        int max = LimitOffsetCursorStream.MAX_CURSOR_MARK_NUM;
        int ttl = LimitOffsetCursorStream.MAX_CURSOR_MARK_TTL_IN_MS;
        long now = System.currentTimeMillis();
        CursorMarkHint a = hint(1, now);
        CursorMarkHint stale = hint(2, now - 60000);
        CursorMarkHint c = hint(3, now);
        CursorMarkHint d = hint(4, now);
        try {
            // a full cache with a TTL of 0 drops every mark: only a is left
            LimitOffsetCursorStream.MAX_CURSOR_MARK_NUM = 1;
            LimitOffsetCursorStream.MAX_CURSOR_MARK_TTL_IN_MS = 0;
            LimitOffsetCursorStream.putCursorMark(a, "A");

            LimitOffsetCursorStream.MAX_CURSOR_MARK_NUM = 2;
            LimitOffsetCursorStream.MAX_CURSOR_MARK_TTL_IN_MS = 15000;
            LimitOffsetCursorStream.putCursorMark(stale, "B");
            LimitOffsetCursorStream.putCursorMark(c, "C"); // full: the stale mark goes
            LimitOffsetCursorStream.putCursorMark(d, "D"); // full of fresh marks: d is not kept
        } finally {
            LimitOffsetCursorStream.MAX_CURSOR_MARK_NUM = max;
            LimitOffsetCursorStream.MAX_CURSOR_MARK_TTL_IN_MS = ttl;
        }
        assertNull(LimitOffsetCursorStream.getCursorMark(stale));
        assertNull(LimitOffsetCursorStream.getCursorMark(d));
        // a restamped key still finds its mark
        a.setTs(0);
        assertEquals("A", LimitOffsetCursorStream.getCursorMark(a));
        assertEquals("C", LimitOffsetCursorStream.getCursorMark(hint(3, 0)));
        assertNull(LimitOffsetCursorStream.getCursorMark(a));
    }

    private static CursorMarkHint hint(int offset, long ts) {
        CursorMarkHint hint = new CursorMarkHint("zk", "cache-rule", "q=*:*", offset);
        hint.setTs(ts);
        return hint;
    }
}
