/*
 * Holds a single-cell comparison (row, family, qualifier, an operator and a comparator) and
 * serializes it for transport. The convenience constructors wrap a raw value in a
 * WBinaryComparator and default the operator to EQUAL when none is given. writeTo and readFrom use
 * the same field order, so a change to one must be mirrored in the other.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WByteArrayComparable;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WRawCondition implements LindormObject {

    private byte[] row;
    private byte[] family;
    private byte[] qualifier;
    private WCompareFilter.CompareOp compareOp;
    private WByteArrayComparable comparator;

    public WRawCondition() {}

    public WRawCondition(byte[] row, byte[] family, byte[] qualifier,
                         WCompareFilter.CompareOp compareOp, WByteArrayComparable comparator) {
        this.row = row;
        this.family = family;
        this.qualifier = qualifier;
        this.compareOp = compareOp;
        this.comparator = comparator;
    }

    public WRawCondition(byte[] row, byte[] family, byte[] qualifier, byte[] value) {
        // Example: new WRawCondition(r, f, q, v) compares the stored cell against v with EQUAL,
        // through a binary comparator built over v.
        this(row, family, qualifier, WCompareFilter.CompareOp.EQUAL, new WBinaryComparator(value));
    }

    public WRawCondition(byte[] row,
                         byte[] family,
                         byte[] qualifier,
                         WCompareFilter.CompareOp compareOp,
                         byte[] value) {
        this(row, family, qualifier, compareOp, new WBinaryComparator(value));
    }

    public byte[] getRow() {
        return row;
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public WCompareFilter.CompareOp getCompareOp() {
        return compareOp;
    }

    public WByteArrayComparable getComparator() {
        return comparator;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        Bytes.writeByteArray(out, row);
        Bytes.writeByteArray(out, family);
        Bytes.writeByteArray(out, qualifier);
        // The operator is sent by enum name, so renaming a CompareOp constant breaks reading data
        // written with the old name. valueOf throws IllegalArgumentException for an unknown name.
        WritableUtils.writeString(out, compareOp.name());
        // The comparator goes through WByteArrayComparable's static write, which readFrom mirrors
        // with the static read at the end.
        WByteArrayComparable.write(out, comparator);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        row = Bytes.readByteArray(in);
        family = Bytes.readByteArray(in);
        qualifier = Bytes.readByteArray(in);
        compareOp = WCompareFilter.CompareOp.valueOf(WritableUtils.readString(in));
        comparator = WByteArrayComparable.read(in);
    }
}
