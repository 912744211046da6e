package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.meta.TableState;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The system service's region calls on the regions each table keeps (StoredTable.Region): splits
 * (at a given point or at the middle one of a region's stored rows) and merges of adjacent regions,
 * each refused while switched off for the table or while the table is disabled; the rows a region
 * holds; the zone leading each region, which the leader switches change (any zone name the calls
 * give is taken and read back); the region's state; and balancing, which with one server has
 * nothing to move. Tables are named "ns.table" (or "table" in the default namespace), regions by
 * encoded or full region name.
 */
public class RegionHandler {
    private static final long MB = 1024L * 1024L;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Store store;

    RegionHandler(Store store) {
        this.store = store;
    }

    /** "ns.table" or "table" in the default namespace; null when there is no such table */
    private StoredTable findTable(String fullName) {
        int dot = fullName.indexOf('.');
        return dot < 0 ? store.findTable(Store.DEFAULT_NAMESPACE, fullName)
            : store.findTable(fullName.substring(0, dot), fullName.substring(dot + 1));
    }

    /** a region of the given table, by encoded or full region name */
    private StoredTable.Region region(StoredTable table, String name) throws IOException {
        StoredTable.Region region = name == null ? null : StoredTable.findRegion(store, Bytes.toBytes(name));
        if (region == null || region.table != table) {
            throw new DoNotRetryIOException("Region " + name + " is not a region of " + table.fullName());
        }
        return region;
    }

    private static void checkEnabled(StoredTable table) throws IOException {
        if (table.state != TableState.TABLE_ENABLED) {
            throw new DoNotRetryIOException("Table " + table.fullName() + " is disabled");
        }
    }

    private static void checkSplit(StoredTable table) throws IOException {
        checkEnabled(table);
        if (!table.splitEnabled) {
            throw new DoNotRetryIOException("Split is disabled for table " + table.fullName());
        }
    }

    private static void checkMerge(StoredTable table) throws IOException {
        checkEnabled(table);
        if (!table.mergeEnabled) {
            throw new DoNotRetryIOException("Merge is disabled for table " + table.fullName());
        }
    }

    // ----- split and merge -----

    public void split(String tableName, String splitPoint) throws IOException {
        split(tableName, splitPoint == null ? null : Bytes.toBytes(splitPoint));
    }

    /**
     * Splits a region (named by region name or encoded name) at the point, or at the middle one of
     * its stored rows when the point is null or empty; splits a table's region holding the point,
     * or, without a point, each of its regions holding two rows or more at its middle row.
     */
    public void split(String tableNameOrRegionName, byte[] splitPoint) throws IOException {
        byte[] point = splitPoint == null || splitPoint.length == 0 ? null : splitPoint;
        synchronized (store) {
            StoredTable table = tableNameOrRegionName.indexOf(',') < 0 ? findTable(tableNameOrRegionName) : null;
            if (table == null) {
                StoredTable.Region region = StoredTable.findRegion(store, Bytes.toBytes(tableNameOrRegionName));
                if (region == null) {
                    throw new TableNotFoundException("No table or region " + tableNameOrRegionName);
                }
                checkSplit(region.table);
                byte[] at = point != null ? point : region.table.middleRow(region);
                if (at == null) {
                    throw new DoNotRetryIOException(region.describe() + " holds fewer than two rows; give a split point");
                }
                region.table.split(region, at);
                return;
            }
            checkSplit(table);
            if (point != null) {
                table.split(table.regionOf(point), point);
                return;
            }
            int splits = 0;
            for (StoredTable.Region region : new ArrayList<StoredTable.Region>(table.regions())) {
                byte[] middle = table.middleRow(region);
                if (middle != null) {
                    table.split(region, middle);
                    splits++;
                }
            }
            if (splits == 0) {
                throw new DoNotRetryIOException("No region of " + table.fullName() + " holds two rows to split between");
            }
        }
    }

    /**
     * Merges adjacent small regions of a table ("ns.table"), pair by pair in key order: only when
     * the table has tableMinimumRegion regions or more, never below tableMinimumRegionAfterMerge
     * regions, only regions created tableDaysThreshold days ago or earlier (any, for 0 or less),
     * only pairs whose rows hold regionSizeLimit MB or less together, and at most
     * maximumRegionAction merges (no limit for 0 or less).
     */
    public void mergeTable(String tableName, int tableMinimumRegion, int tableDaysThreshold,
                           int tableMinimumRegionAfterMerge, int regionSizeLimit, int maximumRegionAction)
                                                                                                   throws IOException {
        synchronized (store) {
            StoredTable table = store.tableByFullName(tableName);
            checkMerge(table);
            if (table.regions().size() < tableMinimumRegion) {
                return;
            }
            long createdBefore = tableDaysThreshold <= 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() - tableDaysThreshold * DAY_MS;
            int merges = 0;
            int i = 0;
            while (i + 1 < table.regions().size() && table.regions().size() > Math.max(1, tableMinimumRegionAfterMerge)
                   && (maximumRegionAction <= 0 || merges < maximumRegionAction)) {
                StoredTable.Region low = table.regions().get(i);
                StoredTable.Region high = table.regions().get(i + 1);
                long size = table.size(table.rowsIn(low)) + table.size(table.rowsIn(high));
                if (low.regionId <= createdBefore && high.regionId <= createdBefore
                    && size <= regionSizeLimit * MB) {
                    table.merge(low, high);
                    merges++;
                }
                i++;
            }
        }
    }

    /** merges two adjacent regions, given by encoded name, of the table ("ns.table") */
    public void mergeRegions(String tableName, String region1EncodedName, String region2EncodedName)
                                                                                                   throws IOException {
        synchronized (store) {
            StoredTable table = store.tableByFullName(tableName);
            StoredTable.Region a = region(table, region1EncodedName);
            StoredTable.Region b = region(table, region2EncodedName);
            checkMerge(table);
            if (a == b) {
                throw new IllegalRequestException("A region does not merge with itself: " + a.describe());
            }
            table.merge(a, b);
        }
    }

    public void disableSplit(String namespace, String table) throws IOException {
        synchronized (store) {
            store.table(namespace, table).splitEnabled = false;
        }
    }

    public void enableSplit(String namespace, String table) throws IOException {
        synchronized (store) {
            store.table(namespace, table).splitEnabled = true;
        }
    }

    public void disableMerge(String namespace, String table) throws IOException {
        synchronized (store) {
            store.table(namespace, table).mergeEnabled = false;
        }
    }

    public void enableMerge(String namespace, String table) throws IOException {
        synchronized (store) {
            store.table(namespace, table).mergeEnabled = true;
        }
    }

    /** the stored rows in the region's key range */
    public long estimateRegionRowCount(String encodedName) throws IOException {
        synchronized (store) {
            byte[] name = encodedName == null ? null : Bytes.toBytes(encodedName);
            StoredTable.Region region = StoredTable.existingRegion(store, name);
            return region.table.rowsIn(region).size();
        }
    }

    // ----- leaders -----

    private static String checkZone(String zone) throws IOException {
        if (zone == null || zone.isEmpty()) {
            throw new IllegalRequestException("A zone name is needed");
        }
        return zone;
    }

    /** hands the region's lead from zone idc (its leading zone; any for null or empty) to destIdc */
    public void switchRegionLeader(byte[] regionName, String idc, String destIdc, boolean skipSync) throws IOException {
        synchronized (store) {
            StoredTable.Region region = StoredTable.existingRegion(store, regionName);
            checkZone(destIdc);
            if (idc != null && !idc.isEmpty() && !idc.equals(region.leadingZone())) {
                throw new DoNotRetryIOException(region.describe() + " is led by " + region.leadingZone() + ", not "
                                                + idc);
            }
            region.leadingZone = destIdc;
        }
    }

    /** the zone leading the region (encoded or full region name) of the table ("ns.table") */
    public String getRegionLeadingZone(String tableName, String idc, String regionName) throws IOException {
        synchronized (store) {
            return region(store.tableByFullName(tableName), regionName).leadingZone();
        }
    }

    /** hands the lead of each region of the table that srcIdc leads to destIdc */
    public void switchTableLeader(String namespace, String table, String srcIdc, String destIdc, boolean skipSync)
                                                                                                    throws IOException {
        synchronized (store) {
            switchLeaders(store.table(namespace, table), checkZone(srcIdc), checkZone(destIdc));
        }
    }

    /** hands the lead of every region that srcIdc leads, in every table, to destIdc */
    public void switchLeadingZone(String srcIdc, String destIdc, boolean skipSync) throws IOException {
        synchronized (store) {
            checkZone(srcIdc);
            checkZone(destIdc);
            for (Map<String, StoredTable> inNs : store.tables.values()) {
                for (StoredTable table : inNs.values()) {
                    switchLeaders(table, srcIdc, destIdc);
                }
            }
        }
    }

    private static void switchLeaders(StoredTable table, String srcIdc, String destIdc) {
        for (StoredTable.Region region : table.regions()) {
            if (srcIdc.equals(region.leadingZone())) {
                region.leadingZone = destIdc;
            }
        }
    }

    /** checks the table: its regions are all on the one server already */
    public void balanceTable(String namespace, String tableName) throws IOException {
        synchronized (store) {
            store.table(namespace, tableName);
        }
    }

    /**
     * The region's state as this zone sees it: "OFFLINE" while its table is disabled, else "LEADER"
     * when the stand-in's own zone leads it and "FOLLOWER" when another zone does.
     */
    public String getAuthState(byte[] regionName) throws IOException {
        synchronized (store) {
            StoredTable.Region region = StoredTable.existingRegion(store, regionName);
            if (region.table.state != TableState.TABLE_ENABLED) {
                return "OFFLINE";
            }
            return SystemHandler.IDC.equals(region.leadingZone()) ? "LEADER" : "FOLLOWER";
        }
    }
}
