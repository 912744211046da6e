package com.alibaba.lindorm.client.quota;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The quota state the server attaches to a result. needBackOff tells a scanner to slow down: it
 * then hands back a placeholder result before loading more.
 */
public class ClientQuotaContext extends VersionedObjectWithAttributes {

    private boolean needBackOff = false;

    public ClientQuotaContext() {
    }

    public boolean isNeedBackOff() {
        return needBackOff;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(needBackOff);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.needBackOff = in.readBoolean();
    }
}
