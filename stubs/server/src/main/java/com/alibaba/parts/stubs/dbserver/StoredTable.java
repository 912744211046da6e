package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.ipc.LDServerAddress;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.core.utils.Hex;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One table: its meta as the client sent it, its state, and its cells: row, family, qualifier,
 * then versions newest first. The table service's rows are kept as cells too, one per column, under
 * the row key the primary key encodes to.
 *
 * The table's key space is cut into regions (see {@link Region}): one region until split keys are
 * given on creation, then changed by splits and merges (which the table can switch off).
 */
class StoredTable {
    final String namespace;
    TableMeta meta;
    TableState state = TableState.TABLE_ENABLED;
    final NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> rows =
        new TreeMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>>(Bytes.BYTES_COMPARATOR);
    /** the regions in key order; the first starts and the last ends with the empty key */
    private final List<Region> regions = new ArrayList<Region>();
    boolean splitEnabled = true;
    boolean mergeEnabled = true;

    /** region ids are creation times, one apart at least, so a daughter never repeats its parent's name */
    private static final AtomicLong LAST_REGION_ID = new AtomicLong();

    StoredTable(String namespace, TableMeta meta) {
        this.namespace = namespace;
        this.meta = meta;
        regions.add(new Region(this, Bytes.EMPTY_BYTE_ARRAY, Bytes.EMPTY_BYTE_ARRAY));
    }

    /**
     * Puts this table's meta on the result when the client holds none, an older one, or asks for it
     * (DmlOperation.TABLE_META_ATTR, SchemaUtils.REQUIRE_TABLE_META_ATTR): the client caches it.
     */
    <T extends VersionedObjectWithAttributes> T withMeta(DmlOperation op, T result) throws IOException {
        if (op.getClientMetaVersion() < meta.getMetaVersion() || op.getClientMetaVersion() < 0
            || op.hasAttribute(SchemaUtils.REQUIRE_TABLE_META_ATTR)) {
            result.setAttribute(DmlOperation.TABLE_META_ATTR, SchemaUtils.tableMetaToBytes(sentMeta()));
        }
        return result;
    }

    /**
     * The meta as the client gets it: with its other attributes, an empty set where the table has
     * none, since the client's table descriptors read them as always present.
     */
    TableMeta sentMeta() {
        if (meta.getOtherAttributes() == null) {
            meta.setOtherAttributes(new BytesKeyAttributes());
        }
        return meta;
    }

    String name() {
        return meta.getTableName();
    }

    String fullName() {
        return namespace + "." + name();
    }

    List<ColumnFamilyDescriptor> families() {
        List<ColumnFamilyDescriptor> families = meta.getFamilies();
        return families == null ? Collections.<ColumnFamilyDescriptor>emptyList() : families;
    }

    ColumnFamilyDescriptor family(byte[] name) {
        for (ColumnFamilyDescriptor f : families()) {
            if (Bytes.equals(f.getName(), name)) {
                return f;
            }
        }
        return null;
    }

    int maxVersions(byte[] family) {
        ColumnFamilyDescriptor f = family(family);
        return f == null || f.getMaxVersions() <= 0 ? 1 : f.getMaxVersions();
    }

    NavigableMap<Long, byte[]> versions(byte[] row, byte[] family, byte[] qualifier, boolean create) {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = rows.get(row);
        if (fams == null) {
            if (!create) {
                return null;
            }
            fams = new TreeMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>(Bytes.BYTES_COMPARATOR);
            rows.put(row, fams);
        }
        NavigableMap<byte[], NavigableMap<Long, byte[]>> quals = fams.get(family);
        if (quals == null) {
            if (!create) {
                return null;
            }
            quals = new TreeMap<byte[], NavigableMap<Long, byte[]>>(Bytes.BYTES_COMPARATOR);
            fams.put(family, quals);
        }
        NavigableMap<Long, byte[]> versions = quals.get(qualifier);
        if (versions == null) {
            if (!create) {
                return null;
            }
            versions = new TreeMap<Long, byte[]>(Collections.reverseOrder());
            quals.put(qualifier, versions);
        }
        return versions;
    }

    void putCell(byte[] row, byte[] family, byte[] qualifier, long ts, byte[] value) {
        NavigableMap<Long, byte[]> versions = versions(row, family, qualifier, true);
        versions.put(ts, value);
        int max = maxVersions(family);
        while (versions.size() > max) {
            versions.pollLastEntry();
        }
    }

    /** drops empty qualifiers, families and the row itself */
    void compact(byte[] row) {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = rows.get(row);
        if (fams == null) {
            return;
        }
        for (NavigableMap<byte[], NavigableMap<Long, byte[]>> quals : fams.values()) {
            quals.values().removeIf(Map::isEmpty);
        }
        fams.values().removeIf(Map::isEmpty);
        if (fams.isEmpty()) {
            rows.remove(row);
        }
    }

    // ----- regions -----

    /**
     * One region of a table: the keys [startKey, endKey) (an empty end key runs to the end of the
     * table), named as HBase names regions, "ns:table,startKey,regionId.encoded." with the encoded
     * name the MD5 hex of the part before it; the server that holds it (null: the stand-in itself)
     * and the zone that leads it (null: the stand-in's own zone, SystemHandler.IDC).
     */
    static final class Region {
        final StoredTable table;
        final byte[] startKey;
        final byte[] endKey;
        final long regionId;
        final byte[] regionName;
        final String encodedName;
        LDServerAddress server;
        String leadingZone;

        Region(StoredTable table, byte[] startKey, byte[] endKey) {
            this.table = table;
            this.startKey = startKey;
            this.endKey = endKey;
            this.regionId = LAST_REGION_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
            byte[] prefix = Bytes.add(Bytes.toBytes(table.namespace + ":" + table.name() + ","), startKey,
                Bytes.toBytes("," + regionId));
            this.encodedName = md5Hex(prefix);
            this.regionName = Bytes.add(prefix, Bytes.toBytes("." + encodedName + "."));
        }

        boolean containsRow(byte[] row) {
            return Bytes.compareTo(row, startKey) >= 0 && (endKey.length == 0 || Bytes.compareTo(row, endKey) < 0);
        }

        /** the zone that leads the region */
        String leadingZone() {
            return leadingZone == null ? SystemHandler.IDC : leadingZone;
        }

        String describe() {
            return "region " + encodedName + " [" + Bytes.toStringBinary(startKey) + ", "
                   + Bytes.toStringBinary(endKey) + ") of " + table.fullName();
        }
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the regions in key order */
    List<Region> regions() {
        return Collections.unmodifiableList(regions);
    }

    /** the split keys a table is created with, sorted; an empty or repeated key is refused */
    static List<byte[]> checkSplitKeys(byte[][] splitKeys) throws IOException {
        TreeSet<byte[]> sorted = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        if (splitKeys != null) {
            for (byte[] key : splitKeys) {
                if (key == null || key.length == 0) {
                    throw new IllegalRequestException("A split key must not be empty");
                }
                if (!sorted.add(key)) {
                    throw new IllegalRequestException("Split key " + Bytes.toStringBinary(key) + " is given twice");
                }
            }
        }
        return new ArrayList<byte[]>(sorted);
    }

    /** the start keys of all regions but the first */
    List<byte[]> splitKeys() {
        List<byte[]> keys = new ArrayList<byte[]>();
        for (Region region : regions.subList(1, regions.size())) {
            keys.add(region.startKey);
        }
        return keys;
    }

    /** new regions, cut at the sorted split keys */
    void resetRegions(List<byte[]> splitKeys) {
        regions.clear();
        byte[] start = Bytes.EMPTY_BYTE_ARRAY;
        for (byte[] key : splitKeys) {
            regions.add(new Region(this, start, key));
            start = key;
        }
        regions.add(new Region(this, start, Bytes.EMPTY_BYTE_ARRAY));
    }

    /** the region holding a row (the first region for null) */
    Region regionOf(byte[] row) {
        if (row == null) {
            return regions.get(0);
        }
        for (Region region : regions) {
            if (region.containsRow(row)) {
                return region;
            }
        }
        throw new IllegalStateException("No region of " + fullName() + " holds " + Bytes.toStringBinary(row));
    }

    /** the region of the given encoded name or full region name; null when the table has none */
    Region region(byte[] name) {
        String asString = Bytes.toString(name);
        for (Region region : regions) {
            if (region.encodedName.equals(asString) || Bytes.equals(region.regionName, name)) {
                return region;
            }
        }
        return null;
    }

    /** the stored rows in the region's key range */
    NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>>> rowsIn(Region region) {
        return region.endKey.length == 0 ? rows.tailMap(region.startKey, true)
            : rows.subMap(region.startKey, true, region.endKey, false);
    }

    /** the bytes the cells of the rows hold in memory: row, family, qualifier, timestamp and value of every version */
    long size(NavigableMap<byte[], ?> someRows) {
        long size = 0;
        for (byte[] row : someRows.keySet()) {
            for (Cell cell : cells(row)) {
                size += cell.row.length + cell.family.length + cell.qualifier.length + Bytes.SIZEOF_LONG
                        + cell.value.length;
            }
        }
        return size;
    }

    /** the middle one of the region's stored rows; null when it holds fewer than two */
    byte[] middleRow(Region region) {
        List<byte[]> keys = new ArrayList<byte[]>(rowsIn(region).keySet());
        return keys.size() < 2 ? null : keys.get(keys.size() / 2);
    }

    /** replaces the region by two, [start, point) and [point, end); the point must lie inside it */
    void split(Region parent, byte[] point) throws IOException {
        int i = regions.indexOf(parent);
        if (i < 0) {
            throw new IllegalStateException(parent.describe() + " is gone");
        }
        if (Bytes.compareTo(point, parent.startKey) <= 0 || !parent.containsRow(point)) {
            throw new IllegalRequestException("Split point " + Bytes.toStringBinary(point) + " is not inside "
                                              + parent.describe());
        }
        Region low = new Region(this, parent.startKey, point);
        Region high = new Region(this, point, parent.endKey);
        for (Region daughter : Arrays.asList(low, high)) {
            daughter.server = parent.server;
            daughter.leadingZone = parent.leadingZone;
        }
        regions.set(i, low);
        regions.add(i + 1, high);
    }

    /** replaces two adjacent regions (in either order) by one spanning both */
    void merge(Region a, Region b) throws IOException {
        int i = regions.indexOf(a);
        int j = regions.indexOf(b);
        if (i < 0 || j < 0 || Math.abs(i - j) != 1) {
            throw new IllegalRequestException("Only adjacent regions merge: " + a.describe() + " and " + b.describe());
        }
        Region low = regions.get(Math.min(i, j));
        Region high = regions.get(Math.max(i, j));
        Region merged = new Region(this, low.startKey, high.endKey);
        merged.server = low.server;
        merged.leadingZone = low.leadingZone;
        regions.set(Math.min(i, j), merged);
        regions.remove(Math.max(i, j));
    }

    /**
     * The region a name stands for, in any table of the store: its encoded name, its full region
     * name, or a region name of the form "ns:table,startKey,id[.encoded.]" (the table also as
     * "ns.table" or, in the default namespace, "table") whose table has a region of that start
     * key, as the HBase API builds them. Null when no region matches.
     */
    static Region findRegion(Store store, byte[] name) {
        for (Map<String, StoredTable> inNs : store.tables.values()) {
            for (StoredTable table : inNs.values()) {
                Region region = table.region(name);
                if (region != null) {
                    return region;
                }
            }
        }
        int firstComma = 0;
        while (firstComma < name.length && name[firstComma] != ',') {
            firstComma++;
        }
        int end = name.length;
        if (end > 34 && name[end - 1] == '.' && name[end - 34] == '.') {
            end -= 34;
        }
        int lastComma = end - 1;
        while (lastComma > firstComma && name[lastComma] != ',') {
            lastComma--;
        }
        if (lastComma <= firstComma) {
            return null;
        }
        String tableName = new String(name, 0, firstComma, StandardCharsets.UTF_8);
        int sep = tableName.indexOf(':') >= 0 ? tableName.indexOf(':') : tableName.indexOf('.');
        StoredTable table = sep < 0 ? store.findTable(Store.DEFAULT_NAMESPACE, tableName)
            : store.findTable(tableName.substring(0, sep), tableName.substring(sep + 1));
        if (table == null) {
            return null;
        }
        byte[] startKey = Arrays.copyOfRange(name, firstComma + 1, lastComma);
        Region region = table.regionOf(startKey);
        return Bytes.equals(region.startKey, startKey) ? region : null;
    }

    /** the region a name stands for (see findRegion); refused when there is none */
    static Region existingRegion(Store store, byte[] name) throws IOException {
        Region region = name == null ? null : findRegion(store, name);
        if (region == null) {
            throw new DoNotRetryIOException("Region " + Bytes.toStringBinary(name) + " does not exist");
        }
        return region;
    }

    /** every cell of a row, family and qualifier ascending, versions newest first */
    List<Cell> cells(byte[] row) {
        List<Cell> cells = new ArrayList<Cell>();
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = rows.get(row);
        if (fams == null) {
            return cells;
        }
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> f : fams.entrySet()) {
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> q : f.getValue().entrySet()) {
                for (Map.Entry<Long, byte[]> v : q.getValue().entrySet()) {
                    cells.add(new Cell(row, f.getKey(), q.getKey(), v.getKey(), v.getValue()));
                }
            }
        }
        return cells;
    }

    static final class Cell {
        final byte[] row;
        final byte[] family;
        final byte[] qualifier;
        final long ts;
        final byte[] value;

        Cell(byte[] row, byte[] family, byte[] qualifier, long ts, byte[] value) {
            this.row = row;
            this.family = family;
            this.qualifier = qualifier;
            this.ts = ts;
            this.value = value;
        }

        Cell withValue(byte[] newValue) {
            return new Cell(row, family, qualifier, ts, newValue);
        }

        boolean sameColumn(Cell other) {
            return Bytes.equals(family, other.family) && Bytes.equals(qualifier, other.qualifier);
        }
    }
}
