/*
 * Holds an int constant typed as LInteger; writeTo puts the Literal part and then the four bytes
 * of DataOutput.writeInt, and readFrom reads them back in that same order.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LInteger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Integer Type Literal
 */
public class IntegerLiteral extends Literal {

    /**
     * Boxed, so an instance from the no-argument constructor holds null until readFrom, and
     * writeTo unboxes it.
     */
    private Integer value;

    public IntegerLiteral() {
        super(LInteger.INSTANCE);
    }

    public IntegerLiteral(int value) {
        super(LInteger.INSTANCE);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeInt(value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = in.readInt();
    }
}
