package com.alibaba.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Mutation;

/**
 * Buffers mutations of one table and sends them as one batch through the connection's API proxy
 * once their heap size reaches hbase.client.write.buffer (2 MB by default), on flush and on close.
 */
public class AliHBaseUEBufferedMutator implements BufferedMutator {

    private final AliHBaseUEConnection connection;
    private final TableName tableName;
    private final AliHBaseAPIProxy proxy;
    private final long writeBufferSize;

    private final List<Mutation> buffer = new ArrayList<>();
    private long bufferedSize = 0;
    private boolean closed = false;

    public AliHBaseUEBufferedMutator(AliHBaseUEConnection connection, TableName tableName) throws IOException {
        this.connection = connection;
        this.tableName = tableName;
        this.proxy = connection.getAPIProxy(tableName);
        this.writeBufferSize = connection.getConfiguration().getLong("hbase.client.write.buffer", 2097152L);
    }

    @Override
    public TableName getName() {
        return tableName;
    }

    @Override
    public Configuration getConfiguration() {
        return connection.getConfiguration();
    }

    @Override
    public void mutate(Mutation mutation) throws IOException {
        List<Mutation> one = new ArrayList<>(1);
        one.add(mutation);
        mutate(one);
    }

    @Override
    public synchronized void mutate(List<? extends Mutation> mutations) throws IOException {
        if (closed) {
            throw new IllegalStateException("Cannot put when the BufferedMutator is closed.");
        }
        for (Mutation mutation : mutations) {
            buffer.add(mutation);
            bufferedSize += mutation.heapSize();
        }
        if (bufferedSize >= writeBufferSize) {
            flush();
        }
    }

    /**
     * Sends the buffered mutations as one batch. The buffer is emptied even when the batch fails;
     * the exception (a RetriesExhaustedWithDetailsException for failed actions) names the
     * mutations that were not applied.
     */
    @Override
    public synchronized void flush() throws IOException {
        if (buffer.isEmpty()) {
            return;
        }
        List<Mutation> toSend = new ArrayList<>(buffer);
        buffer.clear();
        bufferedSize = 0;
        proxy.batch(toSend, new Object[toSend.size()]);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            flush();
        } finally {
            closed = true;
            proxy.close();
        }
    }

    @Override
    public long getWriteBufferSize() {
        return writeBufferSize;
    }
}
