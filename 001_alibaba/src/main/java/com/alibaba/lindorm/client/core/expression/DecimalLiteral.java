/*
 * Literal holding a BigDecimal. After the parent's fields it is written as its toString text with
 * writeUTF and rebuilt with the BigDecimal string constructor, which keeps the scale, so 1.50
 * comes back as 1.50 and not 1.5.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LDecimal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Decimal Type Literal
 */
public class DecimalLiteral extends Literal {
    private BigDecimal value;

    public DecimalLiteral() {
        super(LDecimal.INSTANCE);
    }

    public DecimalLiteral(BigDecimal value) {
        super(LDecimal.INSTANCE);
        this.value = value;
    }

    public DecimalLiteral setValue(BigDecimal value) {
        this.value = value;
        return this;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The value must be non-null, and writeUTF throws UTFDataFormatException if the encoded
        // text exceeds 65535 bytes.
        out.writeUTF(value.toString());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = new BigDecimal(in.readUTF());
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }
}
