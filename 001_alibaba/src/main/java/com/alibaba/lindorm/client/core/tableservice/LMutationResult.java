/*
 * Carries the number of rows a table write reports, on top of the versioned object with attributes
 * that it extends. writeTo and readFrom handle the superclass fields first and then the count as a
 * variable-length int, so both sides must keep that order.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reply to a table write (upsert, update, delete, increase, append, accumulate): the number of
 * rows it changed.
 */
public class LMutationResult extends VersionedObjectWithAttributes {
    private int numberOfRowsAffected;

    public LMutationResult() {
    }

    public LMutationResult(int numberOfRowsAffected) {
        this.numberOfRowsAffected = numberOfRowsAffected;
    }

    public int getNumberOfRowsAffected() {
        return numberOfRowsAffected;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // Written after the superclass fields; readFrom reads it back at the same point.
        WritableUtils.writeVInt(out, numberOfRowsAffected);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Read after the superclass fields, matching writeTo.
        numberOfRowsAffected = WritableUtils.readVInt(in);
    }

    @Override
    public String toString() {
        return "LMutationResult[rowsAffected=" + numberOfRowsAffected + "]";
    }
}
