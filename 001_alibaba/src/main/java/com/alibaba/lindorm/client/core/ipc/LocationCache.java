/*
 * Caches which server serves each key range of each table, so a row can be routed without asking a
 * server first. Each "namespace.table" key maps to a concurrent skip list of Locations keyed by
 * start key in byte order. cacheLocation fills it, keeping the newer ts when two locations share a
 * start key. getCachedLocation takes the range with the greatest start key not above the row and
 * checks the row against its end key. The delete methods drop single entries, by row or by server
 * address, and clear drops everything.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Routes of one IDC: for each table, the server of each key range, learnt from the CACHE
 * attribute of responses and from prefetchRouteCache. An empty end key means the range runs to
 * the end of the table.
 */
public class LocationCache {

    /**
     * Server of one key range of a table, with the time the server reported it and whether that
     * server leads the range.
     */
    public static class Location implements LindormObject {
        private String idc;
        private String namespace;
        private byte[] tableName;
        private byte[] startKey;
        private byte[] endKey;
        private LDServerAddress address;
        /**
         * Report time of this location; cacheLocation compares it to decide whether this location
         * may replace one already cached under the same start key.
         */
        private long ts;
        private boolean leader;

        public Location() {
        }

        public Location(String idc, String namespace, byte[] tableName, byte[] startKey, byte[] endKey,
                        LDServerAddress address, long ts, boolean leader) {
            this.idc = idc;
            this.namespace = namespace;
            this.tableName = tableName;
            this.startKey = startKey;
            this.endKey = endKey;
            this.address = address;
            this.ts = ts;
            this.leader = leader;
        }

        public String getIdc() {
            return idc;
        }

        public String getNamespace() {
            return namespace;
        }

        public byte[] getTableName() {
            return tableName;
        }

        public byte[] getStartKey() {
            return startKey;
        }

        public byte[] getEndKey() {
            return endKey;
        }

        public LDServerAddress getAddress() {
            return address;
        }

        public long getTs() {
            return ts;
        }

        public boolean isLeader() {
            return leader;
        }

        /**
         * Start key is inclusive and end key exclusive: a range from "b" to "d" contains "b" and
         * "c" but not "d", and with an empty end key it contains every row from "b" on.
         */
        public boolean containsRow(byte[] row) {
            return Bytes.compareTo(startKey, row) <= 0
                   && (endKey.length == 0 || Bytes.compareTo(row, endKey) < 0);
        }

        /**
         * The field order here must match readFrom exactly, since neither side writes field tags.
         */
        @Override
        public void writeTo(DataOutput out) throws IOException {
            WritableUtils.writeString(out, idc);
            WritableUtils.writeString(out, namespace);
            Bytes.writeByteArray(out, tableName);
            Bytes.writeByteArray(out, startKey);
            Bytes.writeByteArray(out, endKey);
            address.writeTo(out);
            out.writeLong(ts);
            out.writeBoolean(leader);
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            this.idc = WritableUtils.readString(in);
            this.namespace = WritableUtils.readString(in);
            this.tableName = Bytes.readByteArray(in);
            this.startKey = Bytes.readByteArray(in);
            this.endKey = Bytes.readByteArray(in);
            // The address is allocated fresh and then filled in place by its own readFrom.
            this.address = new LDServerAddress();
            this.address.readFrom(in);
            this.ts = in.readLong();
            this.leader = in.readBoolean();
        }

        @Override
        public String toString() {
            // Printed in the same half-open bracket form that containsRow uses.
            return idc + "/" + namespace + "." + Bytes.toString(tableName) + "["
                   + Bytes.toStringBinary(startKey) + "," + Bytes.toStringBinary(endKey) + ")@" + address
                   + (leader ? " leader" : "") + " ts=" + ts;
        }
    }

    /**
     * The value of the CACHE response attribute: a VInt count and the locations; the first one is
     * the server that answered.
     */
    public static class LocationList implements LindormObject {
        /**
         * The list constructor keeps the given list itself rather than a copy; readFrom replaces
         * the list with a new one.
         */
        private List<Location> locations = new ArrayList<Location>();

        public LocationList() {
        }

        public LocationList(List<Location> locations) {
            this.locations = locations;
        }

        public List<Location> getLocations() {
            return locations;
        }

        /**
         * Reads only as many locations as the leading count gives.
         */
        public static LocationList fromBytes(byte[] bytes) throws IOException {
            LocationList list = new LocationList();
            list.readFrom(new DataInputStream(new ByteArrayInputStream(bytes)));
            return list;
        }

        @Override
        public void writeTo(DataOutput out) throws IOException {
            // The count goes first so readFrom can size the list and know how many locations to
            // read.
            WritableUtils.writeVInt(out, locations.size());
            for (Location location : locations) {
                location.writeTo(out);
            }
        }

        @Override
        public void readFrom(DataInput in) throws IOException {
            int n = WritableUtils.readVInt(in);
            this.locations = new ArrayList<Location>(n);
            for (int i = 0; i < n; i++) {
                Location location = new Location();
                location.readFrom(in);
                locations.add(location);
            }
        }
    }

    /**
     * byte[] has no natural order and arrays compare by identity, so the skip lists need this
     * content comparator; it also lets a different array with the same bytes find an entry.
     */
    private static final Comparator<byte[]> KEY_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] left, byte[] right) {
            return Bytes.compareTo(left, right);
        }
    };

    /** table key "namespace.table" to the locations keyed by start key */
    private final Map<String, NavigableMap<byte[], Location>> tables = new ConcurrentHashMap<String, NavigableMap<byte[], Location>>();

    /**
     * cacheLocation turns the table name bytes into a string, so both call paths build the same
     * key.
     */
    private static String tableKey(String namespace, String table) {
        return namespace + "." + table;
    }

    public void cacheLocation(Location location) {
        String key = tableKey(location.getNamespace(), Bytes.toString(location.getTableName()));
        // putIfAbsent followed by a second get makes two threads caching the first location of a
        // table share one map; the map built by the thread that loses the race is discarded.
        NavigableMap<byte[], Location> ranges = tables.get(key);
        if (ranges == null) {
            tables.putIfAbsent(key, new ConcurrentSkipListMap<byte[], Location>(KEY_COMPARATOR));
            ranges = tables.get(key);
        }
        // The lock makes the read, compare and put one step among concurrent cacheLocation calls
        // for the same table.
        synchronized (ranges) {
            Location old = ranges.get(location.getStartKey());
            // With ts 100 cached, a location with ts 90 is ignored and one with ts 100 or more
            // replaces it.
            if (old == null || old.getTs() <= location.getTs()) {
                ranges.put(location.getStartKey(), location);
            }
        }
    }

    public Location getCachedLocation(String namespace, String table, byte[] row) {
        NavigableMap<byte[], Location> ranges = tables.get(tableKey(namespace, table));
        // A null row is rejected here because the skip list does not accept a null key in
        // floorEntry.
        if (ranges == null || row == null) {
            return null;
        }
        // With start keys "" and "m", row "k" floors to "". If that range ends at "f", containsRow
        // fails and the result is null, since "k" lies in a gap not yet cached.
        Map.Entry<byte[], Location> entry = ranges.floorEntry(row);
        if (entry == null || !entry.getValue().containsRow(row)) {
            return null;
        }
        return entry.getValue();
    }

    public void deleteCachedLocation(String namespace, String table, byte[] row) {
        Location location = getCachedLocation(namespace, table, row);
        if (location != null) {
            // The two-argument remove deletes the entry only while it still holds this same
            // Location, so a newer location cached under that start key in the meantime survives.
            tables.get(tableKey(namespace, table)).remove(location.getStartKey(), location);
        }
    }

    /**
     * Drops every cached range served by the address.
     */
    public void deleteCachedLocations(LDServerAddress address) {
        // Iterators over these concurrent maps are weakly consistent, so removing entries while
        // looping does not throw.
        for (NavigableMap<byte[], Location> ranges : tables.values()) {
            for (Location location : ranges.values()) {
                if (location.getAddress().equals(address)) {
                    ranges.remove(location.getStartKey(), location);
                }
            }
        }
    }

    /**
     * After this call every lookup returns null until cacheLocation runs again.
     */
    public void clear() {
        tables.clear();
    }
}
