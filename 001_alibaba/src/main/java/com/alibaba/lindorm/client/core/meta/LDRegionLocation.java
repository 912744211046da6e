/*
 * Pairs a region's LDRegionInfo with the ServerName that hosts it. Both are serialized after the
 * inherited attributes, with a boolean flag marking whether a server follows. A location may have
 * no server; getHostname and getPort then return null and -1.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LDRegionLocation extends VersionedObjectWithAttributes {

    private LDRegionInfo regionInfo;

    /**
     * May be null when no server is known. writeTo and readFrom encode that case with the presence
     * flag.
     */
    private ServerName   serverName;

    public LDRegionLocation() {
    }

    public LDRegionLocation(LDRegionInfo regionInfo, ServerName serverName) {
        this.regionInfo = regionInfo;
        this.serverName = serverName;
    }

    /**
     * regionInfo
     * 
     * @return the regionInfo
     */
    public LDRegionInfo getRegionInfo() {
        return regionInfo;
    }

    /**
     * serverName
     * 
     * @return the serverName
     */
    public ServerName getServerName() {
        return serverName;
    }

    public String getHostname() {
        if (serverName == null) {
            return null;
        }
        return serverName.getHostname();
    }

    public int getPort() {
        if (serverName == null) {
            return -1;
        }
        return serverName.getPort();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // regionInfo is written without a null check, so it must be set before serializing; only
        // the server is optional.
        this.regionInfo.writeTo(out);
        if (this.serverName != null) {
            out.writeBoolean(true);
            this.serverName.writeTo(out);
        } else {
            out.writeBoolean(false);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // Each read builds a fresh LDRegionInfo instead of reusing the old one.
        this.regionInfo = new LDRegionInfo();
        this.regionInfo.readFrom(in);
        // The presence flag written by writeTo decides whether a ServerName follows. When it is
        // absent, the field is set to null.
        boolean hasServerName = in.readBoolean();
        if (hasServerName) {
            this.serverName = new ServerName();
            this.serverName.readFrom(in);
        } else {
            this.serverName = null;
        }
    }

    @Override
    public String toString() {
        return "LDRegionLocation{" + "regionInfo=" + regionInfo + ", serverName=" + serverName
               + "} " + super.toString();
    }
}
