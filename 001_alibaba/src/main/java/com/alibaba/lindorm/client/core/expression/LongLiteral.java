/*
 * Holds a 64-bit integer constant typed as LLong; writeTo puts the value as eight bytes after the
 * Expression part and readFrom reads it back in the same order.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LLong;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Long Type Literal
 */
public class LongLiteral extends Literal {

    private Long value;

    public LongLiteral() {
        super(LLong.INSTANCE);
    }

    public LongLiteral(long value) {
        super(LLong.INSTANCE);
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The value must be set before writing, because unboxing a null Long here throws
        // NullPointerException.
        out.writeLong(value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = in.readLong();
    }
}
