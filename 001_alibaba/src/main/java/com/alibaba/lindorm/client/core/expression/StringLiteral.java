/*
 * Holds a string constant typed as LString. After the Expression part the value is written with
 * WritableUtils.writeString and read back with readString at the same position. The no-arg
 * constructor leaves value null until readFrom sets it.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LString;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * String Type Literal
 */
public class StringLiteral extends Literal {

    private String value;

    public StringLiteral() {
        super(LString.INSTANCE);
    }

    public StringLiteral(String value) {
        super(LString.INSTANCE);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = WritableUtils.readString(in);
    }
}
