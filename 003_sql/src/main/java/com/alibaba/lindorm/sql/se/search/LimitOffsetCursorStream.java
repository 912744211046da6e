package com.alibaba.lindorm.sql.se.search;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.io.Tuple;
import org.apache.solr.client.solrj.io.comp.StreamComparator;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.client.solrj.io.stream.TupleStream;
import org.apache.solr.client.solrj.io.stream.expr.Explanation;
import org.apache.solr.client.solrj.io.stream.expr.StreamFactory;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.CursorMarkParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a SQL limit/offset over Solr by paging with cursor marks instead of a start offset.
 * open() skips offset rows batch by batch and queues the first requested rows. read() drains the
 * queue and fetches further batches with the saved cursor mark until the limit is used up. When a
 * query finishes exactly at limit+offset, its next cursor mark is cached in a static map shared by
 * all instances. A later query with the same params whose offset equals that position resumes from
 * it and skips nothing. setStreamContext() must be called before open().
 */
public class LimitOffsetCursorStream extends TupleStream {

    private static final Logger LOG = LoggerFactory.getLogger(LimitOffsetCursorStream.class);

    /**
     * Caps the rows asked for in one request; larger windows are fetched in several batches.
     */
    public static int BATCH_COUNT = 1000;

    private SearchTable searchTable;
    private String zkHost;
    private String collection;
    private ModifiableSolrParams params;
    private int limit;
    private int offset;
    private StreamContext context;
    /**
     * Starts at the first position of the result set and is replaced by the mark returned after
     * each fetch.
     */
    private String nextCursorMark = CursorMarkParams.CURSOR_MARK_START;
    private Queue<SolrDocument> solrDocuments = new LinkedBlockingQueue<>();

    /**
     * Cleared once the limit is reached or a fetch returns no rows; read() fetches more only while
     * this is set.
     */
    private boolean hasMore = true;
    private CursorMarkHint cursorMarkHint;
    /**
     * cursorMarkHint is the key stored after finishing, at position limit+offset;
     * cursorMarkHintForFind is the key looked up at open, at position offset.
     */
    private CursorMarkHint cursorMarkHintForFind;

    // cursor marks cached by query and position, shared across streams
    private static Map<CursorMarkHint, String> cursorMarkHintMap = new HashMap<>();
    /**
     * Only the write half is ever used, so it acts as a plain mutex around the shared map.
     */
    private static WriteLock lock = new ReentrantReadWriteLock().writeLock();

    // max size of in-memory cursor mark map
    public static int MAX_CURSOR_MARK_NUM = 1500;

    // ttl of cursor mark
    public static int MAX_CURSOR_MARK_TTL_IN_MS = 15000;

    public LimitOffsetCursorStream(SearchTable searchTable, String zkHost, String collection, ModifiableSolrParams params, int limit, int offset) {
        this.searchTable = searchTable;
        this.zkHost = zkHost;
        this.collection = collection;
        this.params = params;
        this.limit = limit;
        this.offset = offset;
        // The rows and cursor mark values are stripped before params are serialized into the hint
        // keys, so page size and cursor never split the cache. This also modifies the caller's
        // params.
        if (params.get(CommonParams.ROWS) != null) {
            params.remove(CommonParams.ROWS);
        }
        if (params.get(CursorMarkParams.CURSOR_MARK_PARAM) != null) {
            params.remove(CursorMarkParams.CURSOR_MARK_PARAM);
        }
        this.cursorMarkHint = new CursorMarkHint(zkHost, collection, params.toString(), limit + offset);
        this.cursorMarkHintForFind = new CursorMarkHint(zkHost, collection, params.toString(), offset);
    }

    /**
     * Replaces any earlier rows and cursor values, then requests the next batch from the current
     * cursor mark and advances nextCursorMark for the following call.
     */
    private SolrDocumentList loadData() throws IOException {
        try {
            CloudSolrClient client = context.getSolrClientCache().getCloudSolrClient(zkHost);
            // Rows still needed, including rows to skip. For example, limit 10 and offset 2500 ask
            // for 1000, then 1000, then 510 as offset shrinks.
            int num = limit + offset;

            if (params.get(CommonParams.ROWS) != null) {
                params.remove(CommonParams.ROWS);
            }
            if (params.get(CursorMarkParams.CURSOR_MARK_PARAM) != null) {
                params.remove(CursorMarkParams.CURSOR_MARK_PARAM);
            }
            params.add(CursorMarkParams.CURSOR_MARK_PARAM, this.nextCursorMark);
            if (num <= BATCH_COUNT) {
                params.add(CommonParams.ROWS, String.valueOf(num));
            } else {
                params.add(CommonParams.ROWS, String.valueOf(BATCH_COUNT));
            }

            QueryResponse response = client.query(collection, params);
            SolrDocumentList results = response.getResults();
            this.nextCursorMark = response.getNextCursorMark();
            return results;
        } catch (Exception e) {
            LOG.error("Exception:", e);
            throw new IOException(e);
        }
    }

    @Override
    public void open() throws IOException {
        try {
            // The lookup removes the entry, so each cached mark can be reused by only one later
            // stream.
            String cursorMark = getCursorMark(cursorMarkHintForFind);
            if (cursorMark != null) {
                this.nextCursorMark = cursorMark;
                this.offset = 0;// resume from the cached cursor mark
            }

            // Example with limit 10, offset 2500 and no cached mark: two 1000-row batches bring
            // offset down to 500. The third request asks for 510 rows, and documents 500 through
            // 509 of that batch are queued.
            while (limit + offset > 0) {
                SolrDocumentList results = loadData();
                int size = results.size();
                if (size > 0) {
                    if (size > offset) {
                        // map new result into tuple stream
                        if (size >= offset + limit) {
                            int i = offset;
                            while (limit > 0) {
                                solrDocuments.add(results.get(i++));
                                limit--;
                            }
                            hasMore = false;
                            addCursorMark();
                            break;
                        } else {
                            int i = offset;
                            int addNum = size - offset;
                            while (addNum > 0) {
                                solrDocuments.add(results.get(i++));
                                limit--;
                                addNum--;
                            }
                            this.offset = 0;
                            break;
                        }
                    } else {
                        // Every row of this batch falls before the offset, so they are all skipped
                        // and the loop fetches again.
                        this.offset = this.offset - size;
                    }
                } else {
                    // An empty batch means the result set is exhausted before the window was
                    // reached.
                    hasMore = false;// no more data available
                    break;
                }
            }
        } catch (Throwable t) {
            LOG.error("Exception:", t);
            throw new IOException(t);
        }
    }

    @Override
    public void close() throws IOException {
        // no-op
    }

    @Override
    public void setStreamContext(StreamContext context) {
        this.context = context;
    }

    @Override
    public List<TupleStream> children() {
        throw new RuntimeException("children() is not supported");
    }

    @Override
    public Explanation toExplanation(StreamFactory factory) throws IOException {
        throw new RuntimeException("toExplanation() is not supported");
    }

    private Object tranferValue(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Integer) {
            return Long.valueOf(o.toString());
        }
        if (o instanceof Float) {
            return Double.valueOf(o.toString());
        }
        return o;
    }

    private Tuple tranfer(SolrDocument d) {
        Tuple tuple = new Tuple();
        Collection<String> names = d.getFieldNames();
        for (String name : names) {
            Object value = d.getFieldValue(name);
            tuple.put(name, tranferValue(value));
        }
        return tuple;
    }

    @Override
    public Tuple read() throws IOException {
        SolrDocument d = solrDocuments.poll();
        if (d == null) {
            // Fetches the next batch only when the queue is empty; each queued row lowers limit.
            if (hasMore) {
                SolrDocumentList results = loadData();
                int size = results.size();
                if (size > 0) {
                    int i = 0;
                    while (size > 0) {
                        solrDocuments.add(results.get(i++));
                        size--;
                        limit--;
                    }
                    // The limit is spent exactly at the end of this batch, so further reads end
                    // and the mark is cached for a follow-on query.
                    if (limit == 0) {
                        hasMore = false;
                        addCursorMark();
                    }
                    d = solrDocuments.poll();
                    return tranfer(d);
                } else {
                    return Tuple.EOF();
                }
            } else {
                return Tuple.EOF();
            }
        } else {
            return tranfer(d);
        }
    }

    /**
     * Stamps the hint with the current time so the eviction pass in putCursorMark can judge its
     * age.
     */
    private void addCursorMark() {
        cursorMarkHint.setTs(System.currentTimeMillis());
        putCursorMark(cursorMarkHint, nextCursorMark);
    }

    @Override
    public StreamComparator getStreamSort() {
        throw new RuntimeException("getStreamSort() is not supported");
    }

    /**
     * Returns null when no entry exists and also when the lookup fails, so callers fall back to
     * skipping rows themselves.
     */
    public static String getCursorMark(CursorMarkHint hint) {
        try {
            lock.lock();
            return cursorMarkHintMap.remove(hint);
        } catch (Throwable ex) {
            LOG.error("Exception", ex);
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds a mark unless the map is full. When it is full, entries older than
     * MAX_CURSOR_MARK_TTL_IN_MS are dropped first. If all 1500 are still younger than 15000 ms,
     * the new mark is silently discarded.
     */
    public static void putCursorMark(CursorMarkHint hint, String nextCursorMark) {
        try {
            lock.lock();
            if (cursorMarkHintMap.size() >= MAX_CURSOR_MARK_NUM) {
                Map<CursorMarkHint, String> tmpMap = new HashMap<>();
                for (CursorMarkHint cmk : cursorMarkHintMap.keySet()) {
                    if (System.currentTimeMillis() - cmk.getTs() < MAX_CURSOR_MARK_TTL_IN_MS) {
                        tmpMap.put(cmk, cursorMarkHintMap.get(cmk));
                    }
                }
                cursorMarkHintMap = tmpMap;
                if (cursorMarkHintMap.size() >= MAX_CURSOR_MARK_NUM) {
                    return;
                }
            }
            cursorMarkHintMap.put(hint, nextCursorMark);
        } catch (Throwable ex) {
            LOG.error("Exception", ex);
        } finally {
            lock.unlock();
        }
    }
}
