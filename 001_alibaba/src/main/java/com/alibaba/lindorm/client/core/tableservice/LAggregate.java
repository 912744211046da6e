/*
 * Builds an aggregate query on top of a private select: from, where and allowFiltering go straight
 * to that select, and each count, sum, avg, max or min call appends one operation to an ordered
 * list. execute encodes the list into the select's AGGREGATE attribute and then runs the select,
 * so every operation must be added before execute is called. operationsToBytes and
 * operationsFromBytes are the two halves of that attribute's encoding and must stay in step.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.dml.Aggregate;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Aggregate query: a select whose AGGREGATE attribute holds the aggregate operations. The server
 * answers with one row holding each result under its alias.
 */
public class LAggregate implements Aggregate {
    /**
     * Attribute key under which the encoded operation list rides on the select.
     */
    public static final String AGGREGATE_ATTR = "AGGREGATE";
    /**
     * count() with no column uses this alias, so the result row holds the total under the key
     * "COUNT(*)"; calling count() twice adds two operations with the same alias.
     */
    public static final String COUNT_ALL_ALIAS = "COUNT(*)";

    private final LSelect select;
    /**
     * Kept in call order, which is the order written by operationsToBytes and read back by
     * operationsFromBytes.
     */
    private final List<AggregateOperation> operations = new ArrayList<AggregateOperation>();

    public LAggregate(LindormTableService service) throws LindormException {
        this.select = new LSelect(service);
    }

    @Override
    public Aggregate from(String tableName) throws LindormException {
        select.from(tableName);
        return this;
    }

    @Override
    public Aggregate where(Expression where) {
        select.where(where);
        return this;
    }

    @Override
    public Aggregate allowFiltering(boolean allowFiltering) {
        select.allowFiltering(allowFiltering);
        return this;
    }

    @Override
    public Aggregate count() {
        // A null column key marks a count of rows rather than a count of one column's values.
        operations.add(AggregateOperation.count(null, COUNT_ALL_ALIAS));
        return this;
    }

    @Override
    public Aggregate countAs(String familyName, String columnName, String alias) {
        operations.add(AggregateOperation.count(new ColumnKey(familyName, columnName), alias));
        return this;
    }

    @Override
    public Aggregate sumAs(String familyName, String columnName, String alias, DataType interpreterType) {
        // The interpreter type is stored on the operation as given, with no check here.
        operations.add(AggregateOperation.sum(new ColumnKey(familyName, columnName), alias)
            .setInterpreterDatatype(interpreterType));
        return this;
    }

    @Override
    public Aggregate avgAs(String familyName, String columnName, String alias, DataType interpreterType) {
        operations.add(AggregateOperation.avg(new ColumnKey(familyName, columnName), alias)
            .setInterpreterDatatype(interpreterType));
        return this;
    }

    @Override
    public Aggregate maxAs(String familyName, String columnName, String alias) {
        operations.add(AggregateOperation.max(new ColumnKey(familyName, columnName), alias));
        return this;
    }

    @Override
    public Aggregate minAs(String familyName, String columnName, String alias) {
        operations.add(AggregateOperation.min(new ColumnKey(familyName, columnName), alias));
        return this;
    }

    /**
     * Returns the live list, so a caller's changes to it are part of the next execute.
     */
    public List<AggregateOperation> getOperations() {
        return operations;
    }

    public LSelect getSelect() {
        return select;
    }

    /**
     * Runs the select carrying the operations and returns its single row, or an empty row when the
     * server sends none.
     */
    @Override
    public Row execute() throws LindormException {
        // Checked before anything is set on the select, so a request with no aggregate function is
        // refused without a server call.
        if (operations.isEmpty()) {
            throw new IllegalRequestException("No aggregate function given for AGGREGATE on "
                                              + select.getTableName());
        }
        try {
            // The attribute is rebuilt on each execute, so operations added after an earlier
            // execute are sent too.
            select.setAttribute(AGGREGATE_ATTR, operationsToBytes(operations));
        } catch (IOException e) {
            throw new LindormException(e);
        }
        QueryResults results = select.execute();
        // Only the first row of the results is read.
        Row row = results.next();
        return row == null ? new Row() : row;
    }

    /**
     * An int count, then each operation.
     */
    public static byte[] operationsToBytes(List<AggregateOperation> operations) throws IOException {
        // Example: two operations give the 4-byte int 2 followed by each operation's own encoding
        // in list order; an empty list gives just the four bytes of 0.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(operations.size());
        for (AggregateOperation operation : operations) {
            operation.writeTo(out);
        }
        // Closing flushes the DataOutputStream into the byte buffer before its bytes are taken.
        out.close();
        return bytes.toByteArray();
    }

    public static List<AggregateOperation> operationsFromBytes(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // This count both sizes the list and bounds the loop, so it must be the count that
        // operationsToBytes wrote.
        int size = in.readInt();
        List<AggregateOperation> operations = new ArrayList<AggregateOperation>(size);
        for (int i = 0; i < size; i++) {
            AggregateOperation operation = new AggregateOperation();
            operation.readFrom(in);
            operations.add(operation);
        }
        return operations;
    }

    @Override
    public String toString() {
        // Prints the operations through the list's toString, then the select.
        return "AGGREGATE " + operations + " OF " + select;
    }
}
