/*
 * Groups puts and deletes on a single row into one request. The add overloads accept only WPut and
 * WDelete and reject any whose row key differs from the row given at construction. writeTo tags
 * each mutation with a one-byte code so readFrom can make the right subclass before reading it.
 * The timeouts stay on the client and are not written.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.OpTimeout;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Puts and deletes on one row, applied together. Every mutation must be on the row given at
 * construction.
 */
public class WRowMutations extends VersionedObjectWithAttributes implements OpTimeout {
    /**
     * Type codes written before each mutation; writer and reader must agree on them.
     */
    private static final byte PUT_CODE = 0;
    private static final byte DELETE_CODE = 1;

    private byte[] row;
    private List<WMutation> mutations = new ArrayList<WMutation>();

    private int operationTimeout = -1;
    private int glitchTimeout = -1;
    private int rpcTimeout = -1;

    public WRowMutations() {
    }

    public WRowMutations(byte[] row) {
        this.row = row;
    }

    public void add(WPut put) throws IOException {
        internalAdd(put);
    }

    public void add(WDelete delete) throws IOException {
        internalAdd(delete);
    }

    private void internalAdd(WMutation mutation) throws IOException {
        // Rows are compared by content through Bytes.equals. On a mismatch the IOException is
        // thrown before the list is touched, so the mutation is not added.
        if (!Bytes.equals(row, mutation.getRowKey())) {
            throw new IOException("The row in the recently added Put/Delete <"
                                  + Bytes.toStringBinary(mutation.getRowKey()) + "> doesn't match the original one <"
                                  + Bytes.toStringBinary(this.row) + ">");
        }
        mutations.add(mutation);
    }

    public byte[] getRow() {
        return row;
    }

    public List<WMutation> getMutations() {
        // A read-only view of the live list: later adds show through it, but the list cannot be
        // changed through it.
        return Collections.unmodifiableList(mutations);
    }

    @Override
    public int getOperationTimeout() {
        return operationTimeout;
    }

    @Override
    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    @Override
    public int getGlitchTimeout() {
        return glitchTimeout;
    }

    @Override
    public void setGlitchTimeout(int glitchTimeout) {
        this.glitchTimeout = glitchTimeout;
    }

    @Override
    public int getRpcTimeout() {
        return rpcTimeout;
    }

    @Override
    public void setRpcTimeout(int rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
    }

    /**
     * Layout after the attributes: the row, a varint count, then per mutation one byte telling put
     * (0) from delete (1) and the mutation itself.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        Bytes.writeByteArray(out, row);
        WritableUtils.writeVInt(out, mutations.size());
        for (WMutation mutation : mutations) {
            // Anything that is not a WDelete is tagged as a put; add lets only WPut and WDelete
            // in.
            out.writeByte(mutation instanceof WDelete ? DELETE_CODE : PUT_CODE);
            mutation.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        row = Bytes.readByteArray(in);
        int size = WritableUtils.readVInt(in);
        // Replaces the list, so mutations added before reading are dropped.
        mutations = new ArrayList<WMutation>(size);
        for (int i = 0; i < size; i++) {
            byte code = in.readByte();
            WMutation mutation;
            // The code picks the subclass, which then reads its own fields. An unknown code stops
            // reading with an IOException.
            if (code == PUT_CODE) {
                mutation = new WPut();
            } else if (code == DELETE_CODE) {
                mutation = new WDelete();
            } else {
                throw new IOException("Unknown mutation code " + code);
            }
            mutation.readFrom(in);
            mutations.add(mutation);
        }
    }

    @Override
    public String toString() {
        // Relies on each mutation's own toString, called through the list.
        return "row=" + Bytes.toStringBinary(row) + ", mutations=" + mutations;
    }
}
