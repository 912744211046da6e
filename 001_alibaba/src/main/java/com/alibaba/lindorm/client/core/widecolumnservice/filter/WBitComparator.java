/*
 * Comparator pairing a byte array with a bitwise operator; writeTo puts the base fields first and
 * then the operator's enum name, and readFrom reads them back in that order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WBitComparator extends WByteArrayComparable {

    public enum BitwiseOp {
        AND,
        OR,
        XOR
    }

    protected BitwiseOp bitOperator;

    /** Nullary constructor for Writable, do not use */
    public WBitComparator() {
        super();
    }

    /**
     * Constructor
     * @param value value
     * @param bitOperator operator to use on the bit comparison
     */
    public WBitComparator(byte[] value, BitwiseOp bitOperator) {
        super(value);
        this.bitOperator = bitOperator;
    }

    /**
     * @return the bitwise operator used for the comparison
     */
    public BitwiseOp getOperator() {
        return bitOperator;
    }

    @Override
    public void readFrom(final DataInput in) throws IOException {
        super.readFrom(in);
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so
        // renaming a constant stops older data from being read.
        bitOperator = BitwiseOp.valueOf(in.readUTF());
    }

    @Override
    public void writeTo(final DataOutput out) throws IOException {
        super.writeTo(out);
        // After the nullary constructor, bitOperator stays null until readFrom runs, so writing
        // before that throws NullPointerException.
        out.writeUTF(bitOperator.name());
    }
}
