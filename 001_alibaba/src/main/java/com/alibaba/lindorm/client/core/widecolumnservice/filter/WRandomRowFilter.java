/*
 * Holds the inclusion chance for a random row filter and sends it as a 4-byte float after the
 * WFilter base fields; readFrom restores it in the same order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Includes each row with the given chance, between 0 and 1.
 */
public class WRandomRowFilter extends WFilter {
    protected float chance;

    public WRandomRowFilter() {
        super();
    }

    public WRandomRowFilter(float chance) {
        // There is no range check here or in setChance, so values outside 0 to 1 are stored and
        // sent as given.
        this.chance = chance;
    }

    public float getChance() {
        return chance;
    }

    public void setChance(float chance) {
        this.chance = chance;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeFloat(chance);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.chance = in.readFloat();
    }

    @Override
    public Type getType() {
        return Type.WRandomRowFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + this.chance;
    }
}
