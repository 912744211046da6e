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
 * the servers (the stand-in is the one server, master and IDC), the locations of each table's
 * regions (kept in StoredTable; split and merged by RegionHandler) and moving a region, groups,
 * server and feature settings (the zone configuration is the server settings), the running queries,
 * row counts and the flush and compaction calls (which have nothing to do in memory, but check
 * their table or region).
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

    /**
     * The routes of the table's regions (of every table in the namespace when tableName is null),
     * each on the server that holds it, led when its leading zone is the stand-in's own.
     */
    public List<LocationCache.Location> prefetchRouteCache(String namespace, String tableName) throws IOException {
        synchronized (store) {
            List<StoredTable> tables = new ArrayList<StoredTable>();
            if (tableName == null) {
                for (String name : store.tableNames(namespace)) {
                    tables.add(store.table(namespace, name));
                }
            } else {
                tables.add(store.table(namespace, tableName));
            }
            List<LocationCache.Location> locations = new ArrayList<LocationCache.Location>();
            long now = System.currentTimeMillis();
            for (StoredTable table : tables) {
                for (StoredTable.Region region : table.regions()) {
                    locations.add(new LocationCache.Location(IDC, namespace == null ? table.namespace : namespace,
                        Bytes.toBytes(table.name()), region.startKey, region.endKey, serverOf(region), now,
                        IDC.equals(region.leadingZone())));
                }
            }
            return locations;
        }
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

    static void checkIdc(String idcName) throws IOException {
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

    // ----- regions: each table's regions (see StoredTable.Region), all on the stand-in -----

    private LDServerAddress serverOf(StoredTable.Region region) {
        return region.server == null ? self() : region.server;
    }

    private LDRegionLocation location(StoredTable.Region region) {
        StoredTable table = region.table;
        LDRegionInfo info = new LDRegionInfo(region.regionId, region.regionName, Bytes.toBytes(table.fullName()),
            table.meta.getTableAttributes().isHashTable(), region.encodedName, region.startKey, region.endKey,
            table.state != TableState.TABLE_ENABLED, false, -1);
        LDServerAddress at = serverOf(region);
        return new LDRegionLocation(info, new ServerName(at.getHostname(), at.getPort(), startTime));
    }

    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName)
                                                                                                  throws IOException {
        return getZoneTableRegionLocations(idcName, namespace, tableName, null, null);
    }

    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                              boolean useCache) throws IOException {
        return getZoneTableRegionLocations(idcName, namespace, tableName);
    }

    /**
     * The regions that may hold keys of [startKey, endKey): those overlapping the range, and the
     * one holding startKey; a null or empty end key runs to the end of the table.
     */
    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                              byte[] startKey, byte[] endKey) throws IOException {
        checkIdc(idcName);
        byte[] start = startKey == null ? Bytes.EMPTY_BYTE_ARRAY : startKey;
        synchronized (store) {
            List<LDRegionLocation> locations = new ArrayList<LDRegionLocation>();
            for (StoredTable.Region region : store.table(namespace, tableName).regions()) {
                boolean endsAfterStart = region.endKey.length == 0 || Bytes.compareTo(region.endKey, start) > 0;
                boolean startsBeforeEnd = endKey == null || endKey.length == 0
                                          || Bytes.compareTo(region.startKey, endKey) < 0 || region.containsRow(start);
                if (endsAfterStart && startsBeforeEnd) {
                    locations.add(location(region));
                }
            }
            return locations;
        }
    }

    public List<LDRegionLocation> getZoneTableRegionLocations(String idcName, String namespace, String tableName,
                                                              byte[] startKey, byte[] endKey, boolean useCache)
                                                                                                  throws IOException {
        return getZoneTableRegionLocations(idcName, namespace, tableName, startKey, endKey);
    }

    /** the region holding the route key (the first region for a null key) */
    public LDRegionLocation getZoneTableRegionLocation(String idcName, String namespace, String tableName,
                                                       byte[] routeKey, boolean useCache) throws IOException {
        checkIdc(idcName);
        synchronized (store) {
            return location(store.table(namespace, tableName).regionOf(routeKey));
        }
    }

    /**
     * Moves a region (by encoded or full region name) to a server of the zone; the stand-in knows
     * only itself, so that is the one destination it takes.
     */
    public void moveRegionLocation(String idcName, byte[] encodedName, LDServerAddress dest) throws IOException {
        checkIdc(idcName);
        synchronized (store) {
            StoredTable.Region region = StoredTable.existingRegion(store, encodedName);
            if (dest == null || !getActiveLDServers(idcName).contains(dest)) {
                throw new DoNotRetryIOException("Server " + dest + " is not a server of zone " + IDC);
            }
            region.server = dest;
        }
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
            return new LindormTableInfo(table.size(table.rows));
        }
    }

    public LindormTableInfo getLindormTableInfo(LindormTableInfoOptions options) throws IOException {
        return getLindormTableInfo(options.getIdcName(), options.getNamespace(), options.getTableName());
    }

    /** checks the table or region ("ns.table" or a region name); memory has nothing to flush or compact */
    public void flush(String tableOrRegionFullName) throws IOException {
        synchronized (store) {
            if (tableOrRegionFullName.indexOf(',') < 0
                || StoredTable.findRegion(store, Bytes.toBytes(tableOrRegionFullName)) == null) {
                store.tableByFullName(tableOrRegionFullName);
            }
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
