/*
 * Literal holding a java.sql.Date. After the parent's fields it is written as the epoch
 * milliseconds from getTime, and it is read back into a new Date built from that long.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LDate;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Date;

/**
 * Date Type Literal
 */
public class DateLiteral extends Literal {

    private Date date;

    /**
     * No-arg form for readFrom; date stays null until it is set or read.
     */
    public DateLiteral() {
        super(LDate.INSTANCE);
    }

    public DateLiteral(Date date) {
        super(LDate.INSTANCE);
        this.date = date;
    }

    @Override
    public Date getValue() {
        return date;
    }

    public DateLiteral setValue(Date date) {
        this.date = date;
        return this;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The date must be non-null, because getTime is called on it.
        out.writeLong(date.getTime());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.date = new Date(in.readLong());
    }
}
