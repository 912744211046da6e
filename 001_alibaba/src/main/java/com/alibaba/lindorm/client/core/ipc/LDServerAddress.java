package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Host and port of a server. Equal host strings and ports make equal addresses, so an address
 * parsed from the seed list and one received from a server match when they are spelled alike.
 * On the wire: the host as a string, then the port as an int.
 */
public class LDServerAddress implements Address, LindormObject {
    private String hostname;
    private int port;

    public LDServerAddress() {
    }

    public LDServerAddress(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public static LDServerAddress valueOf(String hostname, int port) {
        return new LDServerAddress(hostname, port);
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getHostAndPort() {
        return hostname + ":" + port;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, hostname);
        out.writeInt(port);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        this.hostname = WritableUtils.readString(in);
        this.port = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LDServerAddress)) {
            return false;
        }
        LDServerAddress other = (LDServerAddress) obj;
        return port == other.port
               && (hostname == null ? other.hostname == null : hostname.equals(other.hostname));
    }

    @Override
    public int hashCode() {
        return (hostname == null ? 0 : hostname.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return getHostAndPort();
    }
}
