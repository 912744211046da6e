/*
 * A condition on the whole row key: the key lies between a start and a stop key, each inclusive
 * or exclusive; an empty bound is open. On the wire, after the Condition part: start key, its
 * inclusive flag, stop key, its inclusive flag.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.meta.Tuple;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RangeScanExpression extends Condition {

    /**
     * Both bounds start as Interval.UNBOUND, the same value the constructor puts in place of a
     * null key, so neither bound is null before writeTo.
     */
    private byte[]  startKey = Interval.UNBOUND;
    private boolean startInclusive;
    private byte[]  stopKey = Interval.UNBOUND;
    private boolean stopInclusive;

    public RangeScanExpression() {
    }

    public RangeScanExpression(byte[] startKey, boolean startInclusive, byte[] stopKey, boolean stopInclusive) {
        this.startKey = startKey == null ? Interval.UNBOUND : startKey;
        this.startInclusive = startInclusive;
        this.stopKey = stopKey == null ? Interval.UNBOUND : stopKey;
        this.stopInclusive = stopInclusive;
    }

    /**
     * The row-key range as an Interval.
     */
    public Interval getInterval() {
        // A new Interval is built on every call, and evaluate, toString, equals and hashCode all
        // work through it rather than through the raw fields.
        return Interval.create(startKey, startInclusive, stopKey, stopInclusive);
    }

    @Override
    public boolean evaluate(Tuple tuple, ImmutableBytesPtr result) throws LindormException {
        ImmutableBytesPtr rowKey = new ImmutableBytesPtr();
        // The row key is read into a pointer and copied into its own array before the containment
        // test.
        tuple.getRowKey(rowKey);
        boolean ret = getInterval().contains(rowKey.copyBytes());
        result.set(ret ? DataTypeUtils.TRUE_BYTES : DataTypeUtils.FALSE_BYTES);
        // Always reports the tuple as decided, because a row-key range needs only the key; the
        // match itself goes into result as TRUE_BYTES or FALSE_BYTES.
        return true;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The field order here must match readFrom exactly, with the Condition part first.
        super.writeTo(out);
        Bytes.writeByteArray(out, startKey);
        out.writeBoolean(startInclusive);
        Bytes.writeByteArray(out, stopKey);
        out.writeBoolean(stopInclusive);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.startKey = Bytes.readByteArray(in);
        this.startInclusive = in.readBoolean();
        this.stopKey = Bytes.readByteArray(in);
        this.stopInclusive = in.readBoolean();
    }

    @Override
    public String toString() {
        return "(rowkey in " + getInterval() + ")";
    }

    @Override
    public boolean equals(Object o) {
        // Two ranges are equal when their Intervals are equal, so equality follows Interval's
        // rules instead of comparing the byte arrays by identity.
        return o instanceof RangeScanExpression && getInterval().equals(((RangeScanExpression) o).getInterval());
    }

    @Override
    public int hashCode() {
        return getInterval().hashCode();
    }
}
