/*
 * Literal holding a boxed Double. After the parent's fields it is written as eight bytes with
 * writeDouble and read back with readDouble.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LDouble;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Double Type Literal
 */
public class DoubleLiteral extends Literal {

    private Double value;

    public DoubleLiteral() {
        super(LDouble.INSTANCE);
    }

    public DoubleLiteral(Double value) {
        super(LDouble.INSTANCE);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }

    public DoubleLiteral setValue(Double value) {
        this.value = value;
        return this;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Unboxing here throws NullPointerException on a null value, so the value must be set
        // before writing.
        out.writeDouble(value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = in.readDouble();
    }
}
