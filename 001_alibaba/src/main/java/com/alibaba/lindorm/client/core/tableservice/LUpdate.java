/*
 * Update builder that collects column-to-expression assignments and a required WHERE condition,
 * and executes them through LUpsert's upsert path via server.upsert. Row-based upsert features
 * such as adding rows, TTL and check conditions are rejected with UnsupportedOperationException.
 * Serialization appends the condition and the assignment map after LUpsert's own fields. Each
 * expression is preceded by its type ordinal, so readFrom can create the right expression class
 * before reading its body.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.LindormTableService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.ipc.LServerCallable;
import com.alibaba.lindorm.client.core.ipc.OperationContext;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Update;
import com.alibaba.lindorm.client.dml.Upsert;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class LUpdate extends LUpsert implements Update {
    /**
     * Assignments keyed by column; a later set with an equal ColumnKey replaces the earlier
     * expression.
     */
    private Map<ColumnKey, Expression> updateValues;

    public LUpdate() {
        updateValues = new HashMap<ColumnKey, Expression>();
        // An empty list passes the setRows override below, which rejects only non-empty lists.
        setRows(new ArrayList<Row>());
    }

    public LUpdate(LindormTableService service) throws LindormException {
        super(service);
        updateValues = new HashMap<ColumnKey, Expression>();
        setRows(new ArrayList<Row>());
    }

    @Override
    public Update into(String tableName) throws LindormException {
        // Without a service the namespace is left unchanged; only the table name is set.
        if (service != null) {
            this.namespace = service.getNamespace();
        }
        this.tableName = tableName;
        return this;
    }

    @Override
    public Update set(String columnName, Expression value) throws LindormException {
        // Passes a null family; unlike the two-string form, no empty-name check is made here.
        return set((byte[]) null, Bytes.toBytes(columnName), value);
    }

    @Override
    public Update set(String familyName, String columnName, Expression value)
                                                                             throws LindormException {
        // Checked here because only this overload converts the name from a String.
        if (StringUtils.isNullOrEmpty(columnName)) {
            throw new IllegalRequestException("Column name cannot be null or empty.");
        }
        return set(familyName != null ? Bytes.toBytes(familyName) : null,
            Bytes.toBytes(columnName), value);
    }

    @Override
    public Update set(byte[] columnName, Expression value) throws LindormException {
        return set((byte[]) null, columnName, value);
    }

    @Override
    public Update set(byte[] familyName, byte[] columnName, Expression value)
                                                                             throws LindormException {
        // A null expression is rejected, while a null family is allowed and stored in the
        // ColumnKey as given.
        if (value == null) {
            throw new IllegalRequestException("Cannot update null values.");
        }
        ColumnKey ck = new ColumnKey(familyName, columnName);
        updateValues.put(ck, value);
        return this;
    }

    @Override
    public Update where(Condition where) throws LindormException {
        this.where = where;
        return this;
    }

    /**
     * Returns the live map, so changes made through it alter what will be written and executed.
     */
    public Map<ColumnKey, Expression> getUpdateValues() {
        return updateValues;
    }

    @Override
    public Future<Integer> executeAsync() throws LindormException {
        throw new UnsupportedOperationException("Support latter");
    }

    @Override
    public void executeAsync(AsyncCallback<Integer> callback) throws LindormException {
        throw new UnsupportedOperationException("Support latter");
    }

    @Override
    protected LServerCallable<LMutationResult> buildUpsertCallable(
            final OperationContext.OperationType operationType) {
        return new LServerCallable<LMutationResult>(this, operationType) {
            @Override
            public LMutationResult call() throws Exception {
                // Sends this update through the server's upsert call, which serializes it with
                // writeTo below.
                return server.upsert(LUpdate.this);
            }
        };
    }

    @Override
    protected boolean isEmpty() {
        // Emptiness means no assignments, regardless of rows.
        return updateValues.isEmpty();
    }

    @Override
    protected void validate() throws LindormException {
        // The parent's checks run first; an update with no WHERE condition is then refused.
        super.validate();
        if (where == null) {
            throw new IllegalRequestException("WHERE clause must not be null or empty for UPDATE.");
        }
    }

    public Map<ColumnKey, Expression> getValues() {
        return updateValues;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // These asserts only run with assertions enabled; otherwise a missing condition fails
        // inside the try and is wrapped.
        assert where != null;
        assert updateValues != null;
        assert !updateValues.isEmpty();
        try {
            // Field order must match readFrom: parent fields, condition ordinal and body,
            // assignment count, then key, ordinal and value per entry.
            super.writeTo(out);
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(where));
            where.writeTo(out);
            WritableUtils.writeVInt(out, updateValues.size());
            for (Map.Entry<ColumnKey, Expression> val : updateValues.entrySet()) {
                val.getKey().writeTo(out);
                WritableUtils.writeVInt(out, ExpressionType.getOrdinal(val.getValue()));
                val.getValue().writeTo(out);
            }
        } catch (Throwable t) {
            // Any failure while writing, including runtime errors, is reported as an
            // IllegalRequestException.
            throw new IllegalRequestException(t);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        where = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        assert where != null;
        where.readFrom(in);
        int mapSize = WritableUtils.readVInt(in);
        // Replaces any earlier assignments with a new map sized to the count just read.
        updateValues = new HashMap<ColumnKey, Expression>(mapSize);
        while (mapSize-- > 0) {
            ColumnKey ck = new ColumnKey();
            ck.readFrom(in);
            // The ordinal selects the expression class; its body is read only after the instance
            // exists.
            Expression value = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            assert value != null;
            value.readFrom(in);
            updateValues.put(ck, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("UPDATE ");
        str.append(tableName);
        str.append(" SET ");
        for (Map.Entry<ColumnKey, Expression> val : updateValues.entrySet()) {
            str.append(val.getKey());
            str.append("=");
            str.append(val.getValue());
            str.append(",");
        }
        if (!updateValues.isEmpty()) {
            // Removes the comma left after the last assignment; with no assignments there is none
            // to remove.
            str.setLength(str.length() - 1);
        }
        str.append(" WHERE ");
        str.append(where.toString());
        return str.toString();
    }

    @Override
    public Upsert add(Row row) {
        throw new UnsupportedOperationException("Do not support add row operation of Update");
    }

    @Override
    public Upsert setRows(List<Row> rows) {
        // Null or empty lists are let through to the parent, so the constructors can set an empty
        // row list.
        if (rows != null && !rows.isEmpty()) {
            throw new UnsupportedOperationException("Do not support set rows operation of Update");
        }
        return super.setRows(rows);
    }

    @Override
    public Upsert setTTL(long ttl) {
        throw new UnsupportedOperationException("Do not support set ttl operation of Update");
    }

    @Override
    public Upsert check(Condition condition) throws LindormException {
        throw new UnsupportedOperationException(
            "Do not support check condition of Update yet");
    }

    @Override
    public Upsert check(Condition condition, ConditionFactory.RowExistenceCondition rowExistenceCondition)
                                                                                         throws LindormException {
        throw new UnsupportedOperationException(
            "Do not support check condition of Update yet");
    }
}
