/*
 * Holds a float constant typed as LFloat; writeTo puts the Literal part and then the four bytes of
 * DataOutput.writeFloat, and readFrom reads them back in that order.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LFloat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Float Type Literal
 */
public class FloatLiteral extends Literal {

    /**
     * Boxed, so writeTo unboxes it and needs a value set.
     */
    private Float value;

    public FloatLiteral() {
        super(LFloat.INSTANCE);
    }

    public FloatLiteral(float value) {
        super(LFloat.INSTANCE);
        this.value = value;
    }

    @Override
    public Float getValue() {
        return value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeFloat(value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = in.readFloat();
    }
}
