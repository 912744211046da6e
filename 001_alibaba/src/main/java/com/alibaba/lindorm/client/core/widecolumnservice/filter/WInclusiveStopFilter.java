/*
 * Carries a stop row key for a scan filter and serializes it after the WFilter base fields. The
 * no-argument constructor leaves the key null so that readFrom can fill it in.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stops the scan after the given row key, which itself is still returned.
 */
public class WInclusiveStopFilter extends WFilter {
    private byte[] stopRowKey;

    public WInclusiveStopFilter() {
        super();
    }

    public WInclusiveStopFilter(final byte[] stopRowKey) {
        // The array is kept by reference, so changing it later changes what writeTo sends.
        this.stopRowKey = stopRowKey;
    }

    public byte[] getStopRowKey() {
        return this.stopRowKey;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // readFrom must read the base fields first and then this array, matching this order.
        Bytes.writeByteArray(out, this.stopRowKey);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.stopRowKey = Bytes.readByteArray(in);
    }

    @Override
    public Type getType() {
        return Type.WInclusiveStopFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + Bytes.toStringBinary(this.stopRowKey);
    }
}
