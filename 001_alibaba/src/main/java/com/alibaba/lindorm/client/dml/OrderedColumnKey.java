/*
 * Adds a sort direction to a column key for ORDER BY, and carries that direction through the
 * parent's wire form, equality, hash and text. The direction boolean is written after the parent's
 * fields, so readFrom must read the parent part first and then the flag.
 */
package com.alibaba.lindorm.client.dml;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A column of an ORDER BY with its direction, ascending unless set otherwise.
 */
public class OrderedColumnKey extends ColumnKey {
    /**
     * Starts as true, so an instance made with the no-arg constructor before readFrom is ascending
     * until the stream sets the flag.
     */
    private boolean ascending = true;

    public OrderedColumnKey() {
    }

    public OrderedColumnKey(String qualifier, boolean ascending) {
        super(qualifier);
        this.ascending = ascending;
    }

    public OrderedColumnKey(String family, String qualifier, boolean ascending) {
        super(family, qualifier);
        this.ascending = ascending;
    }

    public OrderedColumnKey(byte[] family, byte[] qualifier, boolean ascending) {
        super(family, qualifier);
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(ascending);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        ascending = in.readBoolean();
    }

    @Override
    public boolean equals(Object obj) {
        // The parent check runs first; the other object must also be an OrderedColumnKey with the
        // same direction.
        return super.equals(obj) && obj instanceof OrderedColumnKey
               && ((OrderedColumnKey) obj).ascending == ascending;
    }

    @Override
    public int hashCode() {
        // Doubles the parent hash and adds 1 for ascending: a parent hash of 7 gives 15 ascending
        // and 14 descending; int overflow wraps.
        return super.hashCode() * 2 + (ascending ? 1 : 0);
    }

    @Override
    public String toString() {
        return super.toString() + (ascending ? " ASC" : " DESC");
    }
}
