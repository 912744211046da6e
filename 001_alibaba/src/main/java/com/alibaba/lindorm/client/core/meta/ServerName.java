/*
 * Identifies one server process by host, port and start code. It writes and reads that triple in
 * the same order through WritableUtils, so readFrom restores what writeTo sent.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A server by host, port and start code (its start time, telling restarts apart).
 */
public class ServerName {
    private String hostname;
    private int port;
    private long startcode;

    public ServerName() {
    }

    public ServerName(String hostname, int port, long startcode) {
        this.hostname = hostname;
        this.port = port;
        this.startcode = startcode;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public long getStartcode() {
        return startcode;
    }

    public String getHostAndPort() {
        return hostname + ":" + port;
    }

    /**
     * The host goes first as a string, then port and start code as variable-length numbers.
     * readFrom reads them back in this order.
     */
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, hostname);
        WritableUtils.writeVInt(out, port);
        WritableUtils.writeVLong(out, startcode);
    }

    public void readFrom(DataInput in) throws IOException {
        hostname = WritableUtils.readString(in);
        port = WritableUtils.readVInt(in);
        startcode = WritableUtils.readVLong(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServerName)) {
            return false;
        }
        ServerName other = (ServerName) obj;
        // All three fields must match, so the same host and port with a new start code after a
        // restart are not equal.
        return port == other.port && startcode == other.startcode
               && (hostname == null ? other.hostname == null : hostname.equals(other.hostname));
    }

    @Override
    public int hashCode() {
        // The start code is left out of the hash. Equal names still get equal hashes, because
        // equals compares the start code in addition.
        return (hostname == null ? 0 : hostname.hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return hostname + "," + port + "," + startcode;
    }
}
