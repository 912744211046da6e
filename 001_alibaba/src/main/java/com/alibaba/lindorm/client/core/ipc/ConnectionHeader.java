/*
 * Serializes the protocol name a connection announces at setup as a single string. A null protocol
 * is written as an empty string, and readFrom maps an empty string back to null, so null survives
 * a round trip while an empty name does not.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.Text;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The connection header sent during connection setup.
 */
class ConnectionHeader implements LindormObject {
    protected String protocol;

    public ConnectionHeader() {};

    public ConnectionHeader(String protocol) {
        this.protocol = protocol;
      }


    @Override
    public void readFrom(DataInput in) throws IOException {
        protocol = Text.readString(in);
        if (protocol.isEmpty()) {
            protocol = null;
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        Text.writeString(out, (protocol == null) ? "" : protocol);
    }

    public String getProtocol() {
      return protocol;
    }

    @Override
    public String toString() {
        return protocol;
    }
}
