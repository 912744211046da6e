package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.ConfigPairs;
import com.alibaba.lindorm.client.core.command.Command;
import com.alibaba.lindorm.client.core.command.CommandResult;
import com.alibaba.lindorm.client.core.ipc.ConfigUpdater;
import com.alibaba.lindorm.client.core.ipc.DynamicConfig;
import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.LindormTableInfo;
import com.alibaba.lindorm.client.core.ipc.LocationCache;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.LDRegionInfo;
import com.alibaba.lindorm.client.core.meta.LDRegionLocation;
import com.alibaba.lindorm.client.core.meta.ServerName;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.schema.LindormTableInfoOptions;
import com.alibaba.lindorm.client.schema.traceinfo.QueryList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The connection's own calls (updateConfigFromServer, prefetchRouteCache) and the system service's:
 * the servers (the stand-in is the one server, master and IDC), each table's one region, groups,
 * server and feature settings (the zone configuration is the server settings), the running queries,
 * row counts and the region-maintenance calls (which have nothing to do in memory, but check their
 * table).
 *
 * Commands to clients (GetConfCommand, GetMetricsCommand) go out the way a server sends them: with
 * {@link #sendCommand}, the next updateConfigFromServer answer carries the command; the client runs
 * it in its command executor and sends the CommandResult back on a later update, where
 * {@link #awaitCommandResult} finds it.
 */
public class SystemHandler {
    public static final String IDC = "standin-idc";

    private final StandInServer server;
    private final Store store;
    private final long startTime = System.currentTimeMillis();
    private long nextCommandId = 1;
    /** command id to the command, until a client took it */
    private final Map<Long, Command> pendingCommands = new LinkedHashMap<Long, Command>();
    private final Map<Long, CommandResult> commandResults = new HashMap<Long, CommandResult>();

    SystemHandler(StandInServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    private LDServerAddress self() {
        return LDServerAddress.valueOf(server.getHostName(), server.getPort());
    }

    // ----- connection -----

    public DynamicConfig updateConfigFromServer(VersionedObjectWithAttributes clientInfo) throws IOException {
        DynamicConfig config = new DynamicConfig();
        config.addServer(IDC, self());
        synchronized (this) {
            byte[] resultBytes = clientInfo == null ? null : clientInfo.getAttribute(ConfigUpdater.COMMANDRESULT);
            if (resultBytes != null) {
                CommandResult result = new CommandResult();
                WritableUtils.getWritable(resultBytes, result);
                commandResults.put(result.getCommandID(), result);
                notifyAll();
            }
            long lastSeen = 0;
            byte[] seen = clientInfo == null ? null : clientInfo.getAttribute(ConfigUpdater.COMMANDID);
            if (seen != null && seen.length == 8) {
                lastSeen = Bytes.toLong(seen);
            }
            for (Map.Entry<Long, Command> e : pendingCommands.entrySet()) {
                if (e.getKey() > lastSeen) {
                    config.setAttribute(ConfigUpdater.COMMANDID, Bytes.toBytes(e.getKey()));
                    config.setAttribute(ConfigUpdater.COMMANDTYPE, Bytes.toBytes(e.getValue().getType().getCode()));
                    config.setAttribute(ConfigUpdater.COMMAND, WritableUtils.getBytes(e.getValue()));
                    break;
                }
            }
        }
        return config;
    }

    /** Queues a command for the clients; returns its id. */
    public synchronized long sendCommand(Command command) {
        long id = nextCommandId++;
        command.setID(id);
        command.setSendTime(System.currentTimeMillis());
        pendingCommands.put(id, command);
        return id;
    }

    /** The result a client sent back for the command, or null after the timeout. */
    public synchronized CommandResult awaitCommandResult(long commandId, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!commandResults.containsKey(commandId)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        pendingCommands.remove(commandId);
        return commandResults.get(commandId);
    }

    public List<LocationCache.Location> prefetchRouteCache(String namespace, String tableName) throws IOException {
        synchronized (store) {
            store.table(namespace, tableName);
        }
        return new ArrayList<LocationCache.Location>();
    }

    // ----- servers -----

    public LDServerAddress getActiveGlobalMaster() {
        return self();
    }

    public List<LDServerAddress> getBackUpGlobalMaster() {
        return new ArrayList<LDServerAddress>();
    }

    public List<LDServerAddress> getBackUpLocalMaster(String idc) {
        return new ArrayList<LDServerAddress>();
    }

    public List<LDServerAddress> getActiveLocalMasters() {
        return new ArrayList<LDServerAddress>(Collections.singletonList(self()));
    }

    public List<LDServerAddress> getActiveLDServers(String idcName) {
        List<LDServerAddress> servers = new ArrayList<LDServerAddress>();
        if (idcName == null || idcName.isEmpty() || IDC.equals(idcName)) {
            servers.add(self());
        }
        return servers;
    }

    private void checkIdc(String idcName) throws IOException {
        if (idcName != null && !idcName.isEmpty() && !IDC.equals(idcName)) {
            throw new DoNotRetryIOException("Zone " + idcName + " does not exist; the stand-in is zone " + IDC);
        }
    }

    /** the zone's server settings: those set with setServerDynamicalConf */
    public List<Pair<String, String>> getZoneConfiguration(String idcName, boolean canonicalHostName)
                                                                                              throws IOException {
        checkIdc(idcName);
        synchronized (store) {
            List<Pair<String, String>> out = new ArrayList<Pair<String, String>>();
            for (Map.Entry<String, String> e : store.serverConf.entrySet()) {
                out.add(new Pair<String, String>(e.getKey(), e.getValue()));
            }
            return out;
        }
    }

    // ----- regions: the stand-in holds each table in one region, on itself -----

    private LDRegionLocation region(String idcName, String namespace, String tableName) throws IOException {
        checkIdc(idcName);
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            String encoded = Integer.toHexString(table.fullName().hashCode());
            byte[] regionName = Bytes.toBytes(table.fullName() + ",," + startTime + "." + encoded + ".");
            LDRegionInfo info = new LDRegionInfo(startTime, regionName, Bytes.toBytes(table.fullName()),
                table.meta.getTableAttributes().isHashTable(), encoded, Bytes.EMPTY_BYTE_ARRAY, Bytes.EMPTY_BYTE_ARRAY,
                table.state != TableState.TABLE_ENABLED, false, -1);
            return new LDRegionLocation(info, new ServerName(server.getHostName(), server.getPort(), startTime));
        }
    }

    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName)
                                                                                                  throws IOException {
        return new ArrayList<LDRegionLocation>(Collections.singletonList(region(idcName, namespace, tableName)));
    }

    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                              boolean useCache) throws IOException {
        return getZoneTableRegionLocations(idcName, namespace, tableName);
    }

    /** the one region spans every key range */
    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                              byte[] startKey, byte[] endKey) throws IOException {
        return getZoneTableRegionLocations(idcName, namespace, tableName);
    }

    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                              byte[] startKey, byte[] endKey, boolean useCache)
                                                                                                  throws IOException {
        return getZoneTableRegionLocations(idcName, namespace, tableName);
    }

    public LDRegionLocation getZoneTableRegionLocation(String idcName, String namespace, String tableName,
                                                       byte[] routeKey, boolean useCache) throws IOException {
        return region(idcName, namespace, tableName);
    }

    // ----- groups -----

    public void addGroup(String groupName) throws IOException {
        synchronized (store) {
            if (store.groups.containsKey(groupName)) {
                throw new DoNotRetryIOException("Group " + groupName + " already exists");
            }
            store.groups.put(groupName, new TreeSet<String>());
        }
    }

    public void removeGroup(String groupName) throws IOException {
        synchronized (store) {
            Set<String> members = group(groupName);
            if (!members.isEmpty()) {
                throw new DoNotRetryIOException("Group " + groupName + " still holds tables " + members);
            }
            store.groups.remove(groupName);
        }
    }

    private Set<String> group(String groupName) throws IOException {
        Set<String> members = store.groups.get(groupName);
        if (members == null) {
            throw new DoNotRetryIOException("Group " + groupName + " does not exist");
        }
        return members;
    }

    public void moveTable(String namespace, String table, String targetGroup) throws IOException {
        synchronized (store) {
            String fullName = store.table(namespace, table).fullName();
            Set<String> target = group(targetGroup);
            for (Set<String> members : store.groups.values()) {
                members.remove(fullName);
            }
            target.add(fullName);
        }
    }

    public List<String> listTablesOfGroup(String groupName) throws IOException {
        synchronized (store) {
            return new ArrayList<String>(group(groupName));
        }
    }

    public List<String> listServersOfGroup(String groupName) throws IOException {
        synchronized (store) {
            group(groupName);
            return new ArrayList<String>(Collections.singletonList(self().getHostAndPort()));
        }
    }

    public List<String> listGroups() {
        synchronized (store) {
            return new ArrayList<String>(store.groups.keySet());
        }
    }

    public boolean isGroupExists(String groupName) {
        synchronized (store) {
            return store.groups.containsKey(groupName);
        }
    }

    public String getGroupNameOfTable(String namespace, String table) throws IOException {
        synchronized (store) {
            String fullName = store.table(namespace, table).fullName();
            for (Map.Entry<String, Set<String>> e : store.groups.entrySet()) {
                if (e.getValue().contains(fullName)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    // ----- tables: counts and maintenance -----

    public long estimateRowCount(String tableFullName) throws IOException {
        synchronized (store) {
            return store.tableByFullName(tableFullName).rows.size();
        }
    }

    /**
     * The table's size: the bytes its cells hold in memory (row, family, qualifier, timestamp and
     * value of every version), standing in for the size of its store files.
     */
    public LindormTableInfo getLindormTableInfo(String idcName, String namespace, String tableName) throws IOException {
        checkIdc(idcName);
        synchronized (store) {
            StoredTable table = store.table(namespace, tableName);
            long size = 0;
            for (byte[] row : table.rows.keySet()) {
                for (StoredTable.Cell cell : table.cells(row)) {
                    size += cell.row.length + cell.family.length + cell.qualifier.length + Bytes.SIZEOF_LONG
                            + cell.value.length;
                }
            }
            return new LindormTableInfo(size);
        }
    }

    public LindormTableInfo getLindormTableInfo(LindormTableInfoOptions options) throws IOException {
        return getLindormTableInfo(options.getIdcName(), options.getNamespace(), options.getTableName());
    }

    public void flush(String tableOrRegionFullName) throws IOException {
        synchronized (store) {
            store.tableByFullName(tableOrRegionFullName);
        }
    }

    public void compact(String tableOrRegionFullName) throws IOException {
        flush(tableOrRegionFullName);
    }

    public void majorCompact(String tableOrRegionFullName) throws IOException {
        flush(tableOrRegionFullName);
    }

    // ----- settings -----

    public ConfigPairs listServerDynamicalConf() {
        synchronized (store) {
            return pairs(store.serverConf);
        }
    }

    public void setServerDynamicalConf(ConfigPairs configs) {
        synchronized (store) {
            store.serverConf.putAll(configs.getPairs());
        }
    }

    public void removeServerDynamicalConf(List<String> configs) {
        synchronized (store) {
            store.serverConf.keySet().removeAll(configs);
        }
    }

    public void setFeatureConf(ConfigPairs configs) {
        synchronized (store) {
            store.featureConf.putAll(configs.getPairs());
        }
    }

    public ConfigPairs showFeatureConf(List<String> featureKeys) {
        synchronized (store) {
            if (featureKeys == null || featureKeys.isEmpty()) {
                return pairs(store.featureConf);
            }
            ConfigPairs pairs = new ConfigPairs();
            for (String key : featureKeys) {
                if (store.featureConf.containsKey(key)) {
                    pairs.put(key, store.featureConf.get(key));
                }
            }
            return pairs;
        }
    }

    private static ConfigPairs pairs(Map<String, String> map) {
        ConfigPairs pairs = new ConfigPairs();
        for (Map.Entry<String, String> e : map.entrySet()) {
            pairs.put(e.getKey(), e.getValue());
        }
        return pairs;
    }

    // ----- queries: the stand-in answers each call at once, so none is ever running -----

    public QueryList showQueryList() {
        return new QueryList();
    }

    public void killQuery(String queryId) throws IOException {
        throw new DoNotRetryIOException("Query " + queryId + " is not running");
    }
}
