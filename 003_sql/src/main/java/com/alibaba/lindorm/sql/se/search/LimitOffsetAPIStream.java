/*
 * Runs one Solr query with rows and start set from a SQL limit and offset, and exposes the hits as
 * a tuple stream. open() must follow setStreamContext(), because the client comes from the
 * context's client cache. open() queues every returned document. read() then drains that queue,
 * converting each document to a tuple, until an EOF tuple signals the end. The stream makes no
 * further request after open().
 */
package com.alibaba.lindorm.sql.se.search;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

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
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimitOffsetAPIStream extends TupleStream {

    private static final Logger LOG = LoggerFactory.getLogger(LimitOffsetAPIStream.class);

    private String zkHost;
    private String collection;
    private ModifiableSolrParams params;
    private StreamContext context;
    /**
     * Filled completely by open() and only drained by read().
     */
    private Queue<SolrDocument> solrDocuments = new LinkedBlockingQueue<>();

    public LimitOffsetAPIStream(String zkHost, String collection, ModifiableSolrParams params, String limit, String offset) {
        this.zkHost = zkHost;
        this.collection = collection;
        this.params = params;
        // The caller's params object is changed in place, and add appends a value rather than
        // replacing one already there.
        this.params.add("rows", limit);
        // A null or "0" offset sends no start parameter; a non-numeric offset throws
        // NumberFormatException here in the constructor.
        if (offset != null && Integer.parseInt(offset) != 0) {
            this.params.add("start", offset);
        }
    }

    @Override
    public void open() throws IOException {
        try {
            CloudSolrClient client = context.getSolrClientCache().getCloudSolrClient(zkHost);
            QueryResponse response = client.query(collection, params);
            SolrDocumentList results = response.getResults();
            int size = results.size();
            for (int i = 0; i < size; i++) {
                solrDocuments.add(results.get(i));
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

    /**
     * Widens Integer to Long and Float to Double through their string forms, so 1.1f becomes the
     * double 1.1 rather than 1.100000023841858.
     */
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
        // Once the queue is empty, every later call returns EOF.
        SolrDocument d = solrDocuments.poll();
        if (d == null) {
            return Tuple.EOF();
        } else {
            return tranfer(d);
        }
    }

    @Override
    public StreamComparator getStreamSort() {
        throw new RuntimeException("getStreamSort() is not supported");
    }
}
