package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's answer to updateConfigFromServer: the client settings the server wants in force,
 * the servers of each IDC, whether it is a serverless endpoint, and in the attributes the config
 * hash and timestamp and any command for the client. Wire format after the versioned attributes:
 * VInt count of settings (key, value strings), VInt count of IDCs (name, VInt count, addresses),
 * serverless flag.
 */
public class DynamicConfig extends VersionedObjectWithAttributes {
    private Map<String, String> configs = new LinkedHashMap<String, String>();
    private Map<String, List<LDServerAddress>> serverList = new LinkedHashMap<String, List<LDServerAddress>>();
    private boolean fromServerLessServer = false;

    public DynamicConfig() {
    }

    public Map<String, String> getConfigs() {
        return configs;
    }

    public void setConfig(String key, String value) {
        configs.put(key, value);
    }

    /**
     * IDC name to the servers of that IDC.
     */
    public Map<String, List<LDServerAddress>> getServerList() {
        return serverList;
    }

    public void addServer(String idc, LDServerAddress address) {
        List<LDServerAddress> servers = serverList.get(idc);
        if (servers == null) {
            servers = new ArrayList<LDServerAddress>();
            serverList.put(idc, servers);
        }
        servers.add(address);
    }

    public boolean isFromServerLessServer() {
        return fromServerLessServer;
    }

    public void setFromServerLessServer(boolean fromServerLessServer) {
        this.fromServerLessServer = fromServerLessServer;
    }

    /**
     * The original config with the server's settings laid over it, or null when that is what the
     * active config already holds, so nothing needs to be applied.
     */
    public LindormClientConfig mergeConfig(LindormClientConfig origin, LindormClientConfig active) {
        LindormClientConfig merged = new LindormClientConfig(origin);
        for (Map.Entry<String, String> entry : configs.entrySet()) {
            merged.set(entry.getKey(), entry.getValue());
        }
        // Settings the server no longer sends fall back to their original values here.
        return merged.getMap().equals(active.getMap()) ? null : merged;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVInt(out, configs.size());
        for (Map.Entry<String, String> entry : configs.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            WritableUtils.writeString(out, entry.getValue());
        }
        WritableUtils.writeVInt(out, serverList.size());
        for (Map.Entry<String, List<LDServerAddress>> entry : serverList.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            WritableUtils.writeVInt(out, entry.getValue().size());
            for (LDServerAddress address : entry.getValue()) {
                address.writeTo(out);
            }
        }
        out.writeBoolean(fromServerLessServer);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int n = WritableUtils.readVInt(in);
        this.configs = new LinkedHashMap<String, String>();
        for (int i = 0; i < n; i++) {
            String key = WritableUtils.readString(in);
            configs.put(key, WritableUtils.readString(in));
        }
        int idcs = WritableUtils.readVInt(in);
        this.serverList = new LinkedHashMap<String, List<LDServerAddress>>();
        for (int i = 0; i < idcs; i++) {
            String idc = WritableUtils.readString(in);
            int servers = WritableUtils.readVInt(in);
            for (int k = 0; k < servers; k++) {
                LDServerAddress address = new LDServerAddress();
                address.readFrom(in);
                addServer(idc, address);
            }
        }
        this.fromServerLessServer = in.readBoolean();
    }

    public String toString(boolean withServers) {
        StringBuilder sb = new StringBuilder("{configs=").append(configs);
        if (withServers) {
            sb.append(", servers=").append(serverList);
        }
        sb.append(", serverless=").append(fromServerLessServer);
        sb.append(", attributes=").append(attributesToString()).append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }
}
