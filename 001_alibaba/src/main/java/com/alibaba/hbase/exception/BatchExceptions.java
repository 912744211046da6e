package com.alibaba.hbase.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;

/**
 * Collects the failed actions of one batch call and turns them into HBase's
 * RetriesExhaustedWithDetailsException, which lists every cause next to its action.
 */
public class BatchExceptions {
    private final List<Throwable> throwables = new ArrayList<>();
    private final List<Row> actions = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();

    public BatchExceptions() {
    }

    /**
     * @param address host:port of the server that failed the action; null when unknown
     */
    public void add(Throwable throwable, Row action, String address) {
        throwables.add(throwable);
        actions.add(action);
        addresses.add(address);
    }

    public boolean hasErrors() {
        return !throwables.isEmpty();
    }

    public RetriesExhaustedWithDetailsException makeException() {
        return new RetriesExhaustedWithDetailsException(new ArrayList<>(throwables), new ArrayList<>(actions),
                new ArrayList<>(addresses));
    }
}
