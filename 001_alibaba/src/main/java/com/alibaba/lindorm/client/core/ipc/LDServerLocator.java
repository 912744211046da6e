/*
 * Holds the locator's shared state: the IDC-to-servers map, the banned and recently failed
 * servers, and one route cache per IDC. updateServerList and removeLDServer build a new map under
 * the lock and swap it in whole, so readers that skip the lock still see one consistent snapshot.
 * locateServer and getAvailableIDCs read all of this state to choose. A failure mark lapses only
 * when cleanExpiredErrorLocations or cleanErrorLocation runs.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Knows the servers of each IDC and picks one for a request: the cached route of the request's
 * row when there is one, otherwise a random server of the IDC, avoiding banned servers and those
 * that failed lately. DEFAULT takes the servers from the list the server sends with the dynamic
 * config; SEED_SERVER_ONLY keeps using the configured seed servers, placed under the IDC the
 * answering server belongs to (DEFAULT_IDC until a server has answered).
 */
public class LDServerLocator {
    private static final Log LOG = LogFactory.getLog(LDServerLocator.class.getName());

    public enum LocatorType {
        DEFAULT, SEED_SERVER_ONLY
    }

    /**
     * This is the IDC key used for seed servers before a server has answered, and when an answer
     * names no matching IDC.
     */
    public static final String DEFAULT_IDC = "default";

    /** how long a server that failed is avoided, unless it answers meanwhile */
    private static final long ERROR_LOCATION_EXPIRE_MS = 60 * 1000L;

    private final LocatorType locatorType;
    /**
     * The config is replaced by onConfigChange, and volatile lets readers see the newest one.
     */
    private volatile LindormClientConfig config;
    /**
     * A published map is never changed in place; writers build a new map and assign it. This keeps
     * unsynchronized reads consistent.
     */
    private volatile Map<String, List<LDServerAddress>> servers = new LinkedHashMap<String, List<LDServerAddress>>();
    /**
     * Banned servers stay excluded until unbanServer is called. Banning does not expire on its
     * own.
     */
    private final Set<LDServerAddress> bannedServers = Collections.newSetFromMap(new ConcurrentHashMap<LDServerAddress, Boolean>());
    /**
     * Maps each server to the time in milliseconds of its last failure mark.
     */
    private final Map<LDServerAddress, Long> errorLocations = new ConcurrentHashMap<LDServerAddress, Long>();
    /**
     * Route caches are kept per IDC and are created on first use.
     */
    private final Map<String, LocationCache> locationCaches = new ConcurrentHashMap<String, LocationCache>();
    private final Random random = new Random();

    public LDServerLocator(LocatorType locatorType, LindormClientConfig config) throws LindormException {
        this.locatorType = locatorType;
        this.config = config;
        // In DEFAULT mode the map starts empty, so locateServer throws until updateServerList
        // installs servers.
        if (locatorType == LocatorType.SEED_SERVER_ONLY) {
            Map<String, List<LDServerAddress>> seeds = new LinkedHashMap<String, List<LDServerAddress>>();
            seeds.put(DEFAULT_IDC, ConfigUpdater.parseSeedServers(config.getSeedServer(), false));
            this.servers = seeds;
        }
    }

    public LocatorType getLocatorType() {
        return locatorType;
    }

    public void onConfigChange(LindormClientConfig config) {
        this.config = config;
    }

    /**
     * Installs the server list of a dynamic config and returns the servers that left it.
     */
    public synchronized List<LDServerAddress> updateServerList(DynamicConfig dynamicConfig,
                                                               Map<String, List<LDServerAddress>> serverList,
                                                               LDServerAddress from) throws LindormException {
        Map<String, List<LDServerAddress>> newServers = new LinkedHashMap<String, List<LDServerAddress>>();
        if (locatorType == LocatorType.SEED_SERVER_ONLY) {
            String idc = null;
            if (serverList != null) {
                for (Map.Entry<String, List<LDServerAddress>> entry : serverList.entrySet()) {
                    // The IDC is the last entry that contains the answering server, or the first
                    // entry when none does. For example, with {a:[s1], b:[s2]} and from=s2, idc
                    // becomes a and then b.
                    if (idc == null || entry.getValue().contains(from)) {
                        idc = entry.getKey();
                    }
                }
            }
            // Seeds are re-parsed from the current config on every update, so seed changes made
            // through onConfigChange take effect here.
            newServers.put(idc == null ? DEFAULT_IDC : idc,
                ConfigUpdater.parseSeedServers(config.getSeedServer(), false));
        } else if (serverList != null) {
            for (Map.Entry<String, List<LDServerAddress>> entry : serverList.entrySet()) {
                // IDCs with no servers are dropped from the new map.
                if (!entry.getValue().isEmpty()) {
                    newServers.put(entry.getKey(), new ArrayList<LDServerAddress>(entry.getValue()));
                }
            }
        }
        // An answer with no servers leaves the known servers in place and reports nothing as
        // expired.
        if (newServers.isEmpty()) {
            return Collections.emptyList();
        }
        List<LDServerAddress> expired = new ArrayList<LDServerAddress>();
        for (List<LDServerAddress> oldList : servers.values()) {
            for (LDServerAddress old : oldList) {
                if (!contains(newServers, old)) {
                    expired.add(old);
                }
            }
        }
        this.servers = newServers;
        // Routes pointing at servers that left are dropped after the swap, so locateServer no
        // longer returns them from the cache.
        for (LDServerAddress address : expired) {
            removeCachedLocations(address);
        }
        return expired;
    }

    /**
     * The search covers every IDC, so a server that moved to another IDC is not treated as
     * expired.
     */
    private static boolean contains(Map<String, List<LDServerAddress>> map, LDServerAddress address) {
        for (List<LDServerAddress> list : map.values()) {
            if (list.contains(address)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getAllIDC() {
        // A copy is returned, so callers cannot alter the map.
        return new ArrayList<String>(servers.keySet());
    }

    public List<LDServerAddress> getServersOfIDC(String idc) {
        List<LDServerAddress> list = servers.get(idc);
        return list == null ? new ArrayList<LDServerAddress>() : new ArrayList<LDServerAddress>(list);
    }

    /**
     * A server is usable when it is neither banned nor marked failed within the expiry window.
     */
    private boolean isUsable(LDServerAddress address) {
        return !bannedServers.contains(address) && !errorLocations.containsKey(address);
    }

    /**
     * IDCs holding at least one server that is not banned, the configured priority IDC first.
     * With excludeErrorIDC, IDCs whose servers all failed lately go to the end. An IDC is never
     * dropped for errors alone, so the list is empty only when no server is known.
     */
    public List<String> getAvailableIDCs(boolean excludeErrorIDC) {
        List<String> healthy = new ArrayList<String>();
        List<String> failing = new ArrayList<String>();
        for (Map.Entry<String, List<LDServerAddress>> entry : servers.entrySet()) {
            boolean anyUnbanned = false;
            boolean anyUsable = false;
            for (LDServerAddress address : entry.getValue()) {
                anyUnbanned |= !bannedServers.contains(address);
                anyUsable |= isUsable(address);
            }
            // An IDC whose servers are all banned is skipped, but only when more than one IDC is
            // known. A lone IDC, or one with an empty list, is kept.
            if (!anyUnbanned && entry.getValue().size() > 0 && servers.size() > 1) {
                continue;
            }
            if (excludeErrorIDC && !anyUsable) {
                failing.add(entry.getKey());
            } else {
                healthy.add(entry.getKey());
            }
        }
        // Failing IDCs come after the healthy ones instead of being removed.
        healthy.addAll(failing);
        String priorityIDC = config.get("lindorm.client.priority.idc");
        // The priority IDC moves to the front only if it is already in the list; an unknown name
        // changes nothing.
        if (priorityIDC != null && healthy.remove(priorityIDC)) {
            healthy.add(0, priorityIDC);
        }
        return healthy;
    }

    /**
     * The IDC every request is pinned to in single-IDC request mode, else null.
     */
    public String getSingleRequestIDC() {
        // The mode is compared case-insensitively. An unset mode counts as not single.
        if (!"single".equalsIgnoreCase(config.get("lindorm.client.requestmode", ""))) {
            return null;
        }
        List<String> idcs = getAvailableIDCs(false);
        return idcs.isEmpty() ? null : idcs.get(0);
    }

    public LDServerAddress locateServer(String idc, DmlOperation operation, boolean useCache) throws IOException {
        if (idc == null) {
            // Without a requested IDC, the first available one is used, with IDCs that have usable
            // servers ranked first.
            List<String> idcs = getAvailableIDCs(true);
            if (idcs.isEmpty()) {
                throw new LindormException("No server known, locator " + locatorType);
            }
            idc = idcs.get(0);
        }
        if (useCache && operation != null) {
            LocationCache.Location location = getCachedLocation(idc, operation);
            // A cached route is used only while its server is usable. Otherwise the code falls
            // through to a random pick.
            if (location != null && isUsable(location.getAddress())) {
                return location.getAddress();
            }
        }
        List<LDServerAddress> candidates = servers.get(idc);
        if (candidates == null || candidates.isEmpty()) {
            throw new LindormException("No server known in idc " + idc + ", known idcs " + getAllIDC());
        }
        List<LDServerAddress> usable = new ArrayList<LDServerAddress>();
        List<LDServerAddress> unbanned = new ArrayList<LDServerAddress>();
        for (LDServerAddress address : candidates) {
            if (!bannedServers.contains(address)) {
                unbanned.add(address);
                if (!errorLocations.containsKey(address)) {
                    usable.add(address);
                }
            }
        }
        // The pool falls back from usable servers, to unbanned ones, to all candidates, so a
        // server is always returned when the IDC lists any. For example, with three servers, one
        // banned and two marked failed, usable is empty and the pick is among the two failed ones.
        List<LDServerAddress> pool = !usable.isEmpty() ? usable : !unbanned.isEmpty() ? unbanned : candidates;
        return pool.get(random.nextInt(pool.size()));
    }

    private LocationCache getLocationCache(String idc) {
        LocationCache cache = locationCaches.get(idc);
        if (cache == null) {
            // putIfAbsent followed by get makes concurrent first callers share a single cache.
            locationCaches.putIfAbsent(idc, new LocationCache());
            cache = locationCaches.get(idc);
        }
        return cache;
    }

    public void cacheLocation(LocationCache.Location location) {
        getLocationCache(location.getIdc()).cacheLocation(location);
    }

    public LocationCache.Location getCachedLocation(String idc, DmlOperation operation) {
        // A missing IDC or operation means no cached route.
        if (idc == null || operation == null) {
            return null;
        }
        return getLocationCache(idc).getCachedLocation(operation.getNamespace(), operation.getTableName(),
            operation.getKey());
    }

    public void deleteCachedLocation(String idc, DmlOperation operation, Throwable cause) {
        if (idc == null || operation == null) {
            return;
        }
        getLocationCache(idc).deleteCachedLocation(operation.getNamespace(), operation.getTableName(),
            operation.getKey());
    }

    private void removeCachedLocations(LDServerAddress address) {
        for (LocationCache cache : locationCaches.values()) {
            cache.deleteCachedLocations(address);
        }
    }

    public void banServer(LDServerAddress address) {
        bannedServers.add(address);
        // Banning also drops every cached route to the server, in all IDCs.
        removeCachedLocations(address);
    }

    public void unbanServer(LDServerAddress address) {
        // Unbanning leaves any failure mark in place, so the server stays out of the usable pool
        // until that mark clears.
        bannedServers.remove(address);
    }

    public boolean isServerBanned(LDServerAddress address) {
        return bannedServers.contains(address);
    }

    public void markLocationError(LDServerAddress address) {
        if (address != null) {
            // Marking again restarts the expiry window from now.
            errorLocations.put(address, System.currentTimeMillis());
        }
    }

    public void cleanErrorLocation(LDServerAddress address) {
        if (address != null) {
            errorLocations.remove(address);
        }
    }

    public void cleanExpiredErrorLocations() {
        long now = System.currentTimeMillis();
        for (Map.Entry<LDServerAddress, Long> entry : errorLocations.entrySet()) {
            // Example: a server marked at time T is removed by the first cleanup after T+60000 ms.
            // The two-argument remove skips entries re-marked in the meantime.
            if (now - entry.getValue() > ERROR_LOCATION_EXPIRE_MS) {
                errorLocations.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Forgets a server that reset its connection or is dead. Seed servers are never forgotten,
     * only avoided for a while, since nothing else would bring them back.
     */
    public synchronized void removeLDServer(LDServerAddress address) {
        if (address == null) {
            return;
        }
        removeCachedLocations(address);
        // In seed mode the server stays listed and is only marked failed.
        if (locatorType == LocatorType.SEED_SERVER_ONLY) {
            markLocationError(address);
            return;
        }
        Map<String, List<LDServerAddress>> newServers = new LinkedHashMap<String, List<LDServerAddress>>();
        for (Map.Entry<String, List<LDServerAddress>> entry : servers.entrySet()) {
            List<LDServerAddress> list = new ArrayList<LDServerAddress>(entry.getValue());
            // Only the first occurrence in each IDC list is removed.
            list.remove(address);
            if (list.isEmpty()) {
                // keep the last server of an IDC, so the IDC stays reachable until the next update
                list = entry.getValue();
                // Marking the kept server failed makes locateServer prefer other IDCs' servers
                // while any are usable.
                markLocationError(address);
            }
            newServers.put(entry.getKey(), list);
        }
        LOG.info("Remove server " + address + " from locator");
        this.servers = newServers;
    }

    public void close() {
        // Closing clears the route caches but leaves the server lists, bans and failure marks as
        // they are.
        for (LocationCache cache : locationCaches.values()) {
            cache.clear();
        }
    }
}
