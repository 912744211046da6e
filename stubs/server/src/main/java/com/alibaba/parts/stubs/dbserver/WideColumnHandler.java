/*
 * Serves the wide-column calls on the row maps of StoredTable, with every public call that touches
 * a table holding the Store's monitor for its whole run, so such calls run one at a time across
 * all tables, which a real HBase-style region server does not do. Reads go through select, which
 * narrows a row's cells by columns, time range, versions and the request's filter. Writes go
 * through apply, which stamps and stores cells or hands deletes to delete. Deletes here take the
 * stored versions away at once instead of writing delete markers.
 */
package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.tableservice.EmptyResult;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WBulkDeleteResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WColumn;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutation;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutationResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WOperation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPartialResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRow;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
import com.alibaba.lindorm.client.core.widecolumnservice.WTimeRange;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutateRowsResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRawCondition;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WByteArrayComparable;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.parts.stubs.dbserver.StoredTable.Cell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The wide-column calls: get/exists/put/delete/append/increment (single, batch and mixed),
 * check-and-mutate, mutate-rows with conditions, scan, bulk delete and get-row-or-before, on the
 * cells of {@link StoredTable}. Writes without a timestamp get the server's clock, kept strictly increasing
 * so that two writes in one millisecond still make two versions; each family keeps its max
 * versions. Results carry the table meta when the client lacks the current one.
 */
public class WideColumnHandler {
    private static final int DEFAULT_CACHING = 100;

    private final Store store;
    private long lastTs;

    WideColumnHandler(Store store) {
        this.store = store;
    }

    private long now() {
        long ts = System.currentTimeMillis();
        lastTs = Math.max(ts, lastTs + 1);
        return lastTs;
    }

    private StoredTable table(WOperation op) throws IOException {
        return store.enabledTable(op.getNamespace(), op.getTableName());
    }

    private WMutationResult results(WOperation operation, Object... results) throws IOException {
        return withMeta(operation, new WMutationResult(results));
    }

    private <T extends VersionedObjectWithAttributes> T withMeta(WOperation operation, T result) throws IOException {
        StoredTable table = store.findTable(operation.getNamespace(), operation.getTableName());
        return table == null ? result : table.withMeta(operation, result);
    }

    // ----- reads -----

    public WMutationResult exists(WGet get, WOperation operation) throws IOException {
        synchronized (store) {
            WResult result = read(table(operation), get);
            return results(operation, result == null ? null : new EmptyResult());
        }
    }

    public WMutationResult get(WGet get, WOperation operation) throws IOException {
        synchronized (store) {
            WResult result = read(table(operation), get);
            return results(operation, result == null ? new EmptyResult() : result);
        }
    }

    public WMutationResult batchGet(List<WGet> gets, WOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = table(operation);
            Object[] out = new Object[gets.size()];
            for (int i = 0; i < out.length; i++) {
                WResult result = read(table, gets.get(i));
                out[i] = result == null ? new EmptyResult() : result;
            }
            return results(operation, out);
        }
    }

    public WMutationResult getRowOrBefore(byte[] row, byte[] family, WOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = table(operation);
            for (byte[] key : table.rows.headMap(row, true).descendingKeySet()) {
                WGet get = new WGet(key);
                get.addFamily(family);
                WResult result = read(table, get);
                if (result != null) {
                    return results(operation, result);
                }
            }
            return results(operation, new EmptyResult());
        }
    }

    /** the row as the get selects it (columns, time range, versions, filter), or null if nothing */
    private WResult read(StoredTable table, WGet get) throws IOException {
        List<Cell> cells = select(table, get.getRowKey(), get, new Filters.ScanState());
        return cells == null ? null : toResult(get.getRowKey(), cells);
    }

    private List<Cell> select(StoredTable table, byte[] row, WGet get, Filters.ScanState state) throws IOException {
        Map<byte[], NavigableSet<byte[]>> columns = get.getFamilyMap();
        for (byte[] family : columns.keySet()) {
            checkFamily(table, family);
        }
        WTimeRange range = get.getTimeRange();
        List<Cell> cells = new ArrayList<Cell>();
        Cell last = null;
        int versions = 0;
        for (Cell c : table.cells(row)) {
            if (!columns.isEmpty()) {
                if (!columns.containsKey(c.family)) {
                    continue;
                }
                NavigableSet<byte[]> qualifiers = columns.get(c.family);
                if (qualifiers != null && !qualifiers.contains(c.qualifier)) {
                    continue;
                }
            }
            if (range != null && !range.withinTimeRange(c.ts)) {
                continue;
            }
            if (last != null && c.sameColumn(last)) {
                if (++versions >= get.getMaxVersions()) {
                    continue;
                }
            } else {
                versions = 0;
                last = c;
            }
            cells.add(c);
        }
        if (cells.isEmpty()) {
            return null;
        }
        List<Cell> passed = Filters.apply(get.getFilter(), row, cells, state);
        return passed == null || passed.isEmpty() ? null : passed;
    }

    /** refuses a family the table does not have */
    static void checkFamily(StoredTable table, byte[] family) throws DoNotRetryIOException {
        if (table.family(family) == null) {
            throw new DoNotRetryIOException("Column family " + Bytes.toString(family)
                                            + " does not exist in table " + table.fullName());
        }
    }

    private static WResult toResult(byte[] row, List<Cell> cells) {
        WRow wRow = new WRow(row);
        for (Cell c : cells) {
            wRow.addColumn(c.family, new WColumn(c.family, c.qualifier, c.value, c.ts));
        }
        return new WResult(wRow);
    }

    // ----- writes -----

    public WMutationResult put(WPut put, WOperation operation) throws IOException {
        return mutate(put, operation);
    }

    public WMutationResult delete(WDelete delete, WOperation operation) throws IOException {
        return mutate(delete, operation);
    }

    public WMutationResult append(WAppend append, WOperation operation) throws IOException {
        return mutate(append, operation);
    }

    public WMutationResult increment(WIncrement increment, WOperation operation) throws IOException {
        return mutate(increment, operation);
    }

    public WMutationResult mutate(WMutation mutation, WOperation operation) throws IOException {
        synchronized (store) {
            return results(operation, apply(table(operation), mutation));
        }
    }

    public WMutationResult batchPut(List<WPut> puts, WOperation operation) throws IOException {
        return batch(puts, operation);
    }

    public WMutationResult batchDelete(List<WDelete> deletes, WOperation operation) throws IOException {
        return batch(deletes, operation);
    }

    public WMutationResult batchAppend(List<WAppend> appends, WOperation operation) throws IOException {
        return batch(appends, operation);
    }

    public WMutationResult batchIncrement(List<WIncrement> increments, WOperation operation) throws IOException {
        return batch(increments, operation);
    }

    public WMutationResult batchMutate(List<WMutation> mutations, WOperation operation) throws IOException {
        return batch(mutations, operation);
    }

    /**
     * Applies each mutation; a failing one puts its exception in its slot (the client asks for
     * that with RETURN_EXCEPTION_IN_RESULTS) instead of failing the others.
     */
    private WMutationResult batch(List<? extends WMutation> mutations, WOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = table(operation);
            Object[] out = new Object[mutations.size()];
            for (int i = 0; i < out.length; i++) {
                try {
                    out[i] = apply(table, mutations.get(i));
                } catch (IOException e) {
                    out[i] = e;
                }
            }
            return results(operation, out);
        }
    }

    public WMutationResult checkAndPut(byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                       byte[] value, WPut put, WOperation operation) throws IOException {
        return checkAndApply(row, family, qualifier, compareOp, value, put, operation);
    }

    public WMutationResult checkAndDelete(byte[] row, byte[] family, byte[] qualifier,
                                          WCompareFilter.CompareOp compareOp, byte[] value, WDelete delete,
                                          WOperation operation) throws IOException {
        return checkAndApply(row, family, qualifier, compareOp, value, delete, operation);
    }

    public WMutationResult checkAndMutate(byte[] row, byte[] family, byte[] qualifier,
                                          WCompareFilter.CompareOp compareOp, byte[] value, WRowMutations mutations,
                                          WOperation operation) throws IOException {
        return checkAndApply(row, family, qualifier, compareOp, value, mutations, operation);
    }

    /**
     * The check reads the newest value of the cell; an empty or null expected value checks that
     * the cell is absent (or empty). Otherwise it passes when "expected OP stored" holds, as in
     * the usual wide-column check-and-mutate. True comes back as a non-null result slot.
     */
    private WMutationResult checkAndApply(byte[] row, byte[] family, byte[] qualifier, WCompareFilter.CompareOp op,
                                          byte[] expected, Object mutations, WOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = table(operation);
            if (!holds(table, row, family, qualifier, op, new WBinaryComparator(expected))) {
                return results(operation, (Object) null);
            }
            if (mutations instanceof WRowMutations) {
                for (WMutation m : ((WRowMutations) mutations).getMutations()) {
                    apply(table, m);
                }
            } else {
                apply(table, (WMutation) mutations);
            }
            return results(operation, new EmptyResult());
        }
    }

    /**
     * Applies all mutations when every condition holds; else none, and the result lists the
     * indexes of the conditions that did not hold.
     */
    public WMutateRowsResult mutateRows(List<WMutation> mutations, List<WRawCondition> conditions,
                                       WOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = table(operation);
            List<Integer> unmet = new ArrayList<Integer>();
            for (int i = 0; conditions != null && i < conditions.size(); i++) {
                WRawCondition c = conditions.get(i);
                if (!holds(table, c.getRow(), c.getFamily(), c.getQualifier(), c.getCompareOp(), c.getComparator())) {
                    unmet.add(i);
                }
            }
            if (unmet.isEmpty()) {
                for (WMutation m : mutations) {
                    apply(table, m);
                }
            }
            return withMeta(operation, new WMutateRowsResult(unmet));
        }
    }

    /**
     * Whether "expected OP stored" holds for the newest value of the cell. An empty expected value
     * asks whether the cell is absent (or empty); an absent cell fails any other check.
     */
    private static boolean holds(StoredTable table, byte[] row, byte[] family, byte[] qualifier,
                                 WCompareFilter.CompareOp op, WByteArrayComparable expected) throws IOException {
        NavigableMap<Long, byte[]> versions = table.versions(row, family, qualifier, false);
        byte[] stored = versions == null || versions.isEmpty() ? null : versions.firstEntry().getValue();
        byte[] value = expected == null ? null : expected.getValue();
        boolean emptyExpected = value == null || value.length == 0;
        boolean absent = stored == null || stored.length == 0;
        if (emptyExpected) {
            return op == WCompareFilter.CompareOp.EQUAL ? absent : op == WCompareFilter.CompareOp.NOT_EQUAL && !absent;
        }
        if (stored == null) {
            return false;
        }
        // Filters.compare tells "stored OP' expected"; the mirrored operator gives "expected OP stored"
        return Filters.compare(stored, mirror(op), expected);
    }

    private static WCompareFilter.CompareOp mirror(WCompareFilter.CompareOp op) {
        switch (op) {
            case LESS: return WCompareFilter.CompareOp.GREATER;
            case LESS_OR_EQUAL: return WCompareFilter.CompareOp.GREATER_OR_EQUAL;
            case GREATER_OR_EQUAL: return WCompareFilter.CompareOp.LESS_OR_EQUAL;
            case GREATER: return WCompareFilter.CompareOp.LESS;
            default: return op;
        }
    }

    /** one mutation on the table; the result slot: the new cells for increment/append, else empty */
    private Object apply(StoredTable table, WMutation m) throws IOException {
        byte[] row = m.getRowKey();
        if (row == null) {
            throw new DoNotRetryIOException("A mutation needs a row key");
        }
        for (byte[] family : m.getFamilyMap().keySet()) {
            checkFamily(table, family);
        }
        long now = now();
        long rowTs = m.getTs() == Long.MAX_VALUE ? now : m.getTs();
        if (m instanceof WDelete) {
            delete(table, (WDelete) m, rowTs);
            table.compact(row);
            return new EmptyResult();
        }
        List<Cell> changed = new ArrayList<Cell>();
        for (Map.Entry<byte[], List<WColumn>> e : m.getFamilyMap().entrySet()) {
            byte[] family = e.getKey();
            for (WColumn c : e.getValue()) {
                long ts = c.getTs() == Long.MAX_VALUE ? rowTs : c.getTs();
                byte[] value = c.getValue();
                if (m instanceof WIncrement || m instanceof WAppend) {
                    NavigableMap<Long, byte[]> versions = table.versions(row, family, c.getQualifier(), false);
                    byte[] old = versions == null || versions.isEmpty() ? null : versions.firstEntry().getValue();
                    if (m instanceof WIncrement) {
                        long base = 0;
                        if (old != null) {
                            if (old.length != 8) {
                                throw new DoNotRetryIOException("Attempted to increment field that isn't 64 bits wide");
                            }
                            base = Bytes.toLong(old);
                        }
                        value = Bytes.toBytes(base + Bytes.toLong(value));
                    } else if (old != null) {
                        value = Bytes.add(old, value);
                    }
                    ts = now;
                }
                table.putCell(row, family, c.getQualifier(), ts, value);
                changed.add(new Cell(row, family, c.getQualifier(), ts, value));
            }
        }
        boolean returnResults = m instanceof WIncrement ? ((WIncrement) m).isReturnResults()
            : m instanceof WAppend && ((WAppend) m).isReturnResults();
        return returnResults && !changed.isEmpty() ? toResult(row, changed) : new EmptyResult();
    }

    /** one wide-column delete on the row's cells (bulk load applies its delete cells with it too) */
    static void delete(StoredTable table, WDelete d, long rowTs) throws IOException {
        byte[] row = d.getRowKey();
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = table.rows.get(row);
        if (fams == null) {
            return;
        }
        if (d.getFamilyMap().isEmpty()) {
            for (NavigableMap<byte[], NavigableMap<Long, byte[]>> quals : fams.values()) {
                for (NavigableMap<Long, byte[]> versions : quals.values()) {
                    // Clearing the versions at or before rowTs drops them outright. HBase instead
                    // writes a delete marker that keeps masking versions at or before that
                    // timestamp, even ones written afterwards, until a major compaction. Here, a
                    // later put with an older timestamp is visible again.
                    versions.tailMap(rowTs, true).clear();
                }
            }
            return;
        }
        for (Map.Entry<byte[], List<WColumn>> e : d.getFamilyMap().entrySet()) {
            NavigableMap<byte[], NavigableMap<Long, byte[]>> quals = fams.get(e.getKey());
            if (quals == null) {
                continue;
            }
            for (WColumn c : e.getValue()) {
                long ts = c.getTs() == Long.MAX_VALUE ? rowTs : c.getTs();
                switch (c.getType()) {
                    case DeleteFamily:
                        for (NavigableMap<Long, byte[]> versions : quals.values()) {
                            versions.tailMap(ts, true).clear();
                        }
                        break;
                    case DeleteColumn: {
                        NavigableMap<Long, byte[]> versions = quals.get(c.getQualifier());
                        if (versions != null) {
                            versions.tailMap(ts, true).clear();
                        }
                        break;
                    }
                    case Delete: {
                        NavigableMap<Long, byte[]> versions = quals.get(c.getQualifier());
                        if (versions != null && !versions.isEmpty()) {
                            if (c.getTs() == Long.MAX_VALUE) {
                                versions.pollFirstEntry();
                            } else {
                                versions.remove(c.getTs());
                            }
                        }
                        break;
                    }
                    default:
                        throw new DoNotRetryIOException("delete type " + c.getType() + " not supported by the stand-in");
                }
            }
        }
    }

    // ----- scan -----

    /**
     * The rows in a scan's range, in scan order: from the start key (inclusive) to the stop key
     * (exclusive), downwards when reversed. A start that lies past the stop (below it when
     * reversed) gives no rows, as HBase's region server answers such a scan.
     */
    private static List<byte[]> rangeKeys(StoredTable table, WScan scan) {
        byte[] start = scan.getStartRowKey();
        byte[] stop = scan.getStopRowKey();
        boolean hasStart = start != null && start.length > 0;
        boolean hasStop = stop != null && stop.length > 0;
        NavigableMap<byte[], ?> range = scan.isReversed() ? table.rows.descendingMap() : table.rows;
        if (hasStart && hasStop) {
            int cmp = Bytes.compareTo(start, stop);
            if (scan.isReversed() ? cmp < 0 : cmp > 0) {
                return new ArrayList<byte[]>();
            }
        }
        if (hasStart) {
            range = range.tailMap(start, true);
        }
        if (hasStop) {
            range = range.headMap(stop, false);
        }
        return new ArrayList<byte[]>(range.keySet());
    }

    /**
     * One page of a scan: the rows of its range after the offset, at most caching (and limit)
     * rows. With a batch, a row's cells come as several results of at most batch cells each, as
     * HBase splits them; a row is never split across pages. The next start key is the row after
     * the page, none when the range is done. A filter that counts rows over the scan gets the
     * whole scan in one page.
     */
    public WPartialResult scan(WScan scan, WOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = table(operation);
            int caching = scan.getCaching() > 0 ? scan.getCaching() : DEFAULT_CACHING;
            if (Filters.countsRows(scan.getFilter())) {
                // the filter's counts last only this call, so the scan is answered in one page
                caching = Integer.MAX_VALUE;
            }
            if (scan.getLimit() >= 0) {
                caching = Math.min(caching, scan.getLimit());
            }
            int batch = scan.getBatch();
            int toSkip = Math.max(0, scan.getOffset());
            int skipped = 0;
            int rows = 0;
            Filters.ScanState state = new Filters.ScanState();
            List<WResult> page = new ArrayList<WResult>();
            byte[] next = null;
            Iterator<byte[]> keys = rangeKeys(table, scan).iterator();
            while (keys.hasNext()) {
                byte[] row = keys.next();
                if (rows >= caching) {
                    next = row;
                    break;
                }
                List<Cell> cells = select(table, row, scan, state);
                if (state.stop) {
                    break;
                }
                if (cells == null) {
                    continue;
                }
                state.rowsPassed++;
                if (skipped < toSkip) {
                    skipped++;
                    continue;
                }
                rows++;
                if (batch > 0) {
                    for (int i = 0; i < cells.size(); i += batch) {
                        page.add(toResult(row, cells.subList(i, Math.min(i + batch, cells.size()))));
                    }
                } else {
                    page.add(toResult(row, cells));
                }
            }
            if (scan.getLimit() >= 0 && rows >= scan.getLimit()) {
                next = null;
            }
            WPartialResult result = new WPartialResult(page, next);
            result.setSkipped(skipped);
            return withMeta(operation, result);
        }
    }

    // ----- bulk delete -----

    /**
     * Deletes what the request's scan selects (range, columns, time range, versions, filter): per
     * selected row, the whole row (ROW), the families (FAMILY) or the columns (COLUMN) its selected
     * cells are in, each up to the request's timestamp when it has one; or (VERSION) the version at
     * the request's timestamp of each selected column, else the selected versions themselves.
     * Answers the rows that lost cells and the versions removed.
     */
    public WBulkDeleteResult bulkDelete(WBulkDelete bulkDelete, WOperation operation) throws IOException {
        synchronized (store) {
            StoredTable table = table(operation);
            WScan scan = bulkDelete.getScan();
            if (scan == null) {
                throw new DoNotRetryIOException("A bulk delete needs a scan");
            }
            Long ts = bulkDelete.hasTimestamp() ? bulkDelete.getTimestamp() : null;
            long rows = 0;
            long versions = 0;
            Filters.ScanState state = new Filters.ScanState();
            for (byte[] row : rangeKeys(table, scan)) {
                List<Cell> cells = select(table, row, scan, state);
                if (state.stop) {
                    break;
                }
                if (cells == null) {
                    continue;
                }
                state.rowsPassed++;
                long removed = deleteSelected(table, row, cells, bulkDelete.getDeleteType(), ts);
                table.compact(row);
                if (removed > 0) {
                    rows++;
                    versions += removed;
                }
            }
            return withMeta(operation, new WBulkDeleteResult(rows, versions));
        }
    }

    /** removes the versions of one row that a bulk delete of the type names; answers their number */
    private static long deleteSelected(StoredTable table, byte[] row, List<Cell> cells, WBulkDelete.DeleteType type,
                                       Long ts) {
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> fams = table.rows.get(row);
        long removed = 0;
        switch (type) {
            case ROW:
                for (NavigableMap<byte[], NavigableMap<Long, byte[]>> quals : fams.values()) {
                    for (NavigableMap<Long, byte[]> versions : quals.values()) {
                        removed += removeUpTo(versions, ts);
                    }
                }
                return removed;
            case FAMILY: {
                Set<byte[]> families = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
                for (Cell c : cells) {
                    families.add(c.family);
                }
                for (byte[] family : families) {
                    NavigableMap<byte[], NavigableMap<Long, byte[]>> quals = fams.get(family);
                    for (NavigableMap<Long, byte[]> versions : quals == null
                        ? new ArrayList<NavigableMap<Long, byte[]>>() : quals.values()) {
                        removed += removeUpTo(versions, ts);
                    }
                }
                return removed;
            }
            case COLUMN:
            case VERSION: {
                Cell last = null;
                for (Cell c : cells) {
                    NavigableMap<Long, byte[]> versions = table.versions(row, c.family, c.qualifier, false);
                    if (versions == null) {
                        continue;
                    }
                    if (type == WBulkDelete.DeleteType.VERSION && ts == null) {
                        // Bulk deletes also remove versions directly rather than writing delete
                        // markers as HBase does, so an older-timestamped write made after this
                        // call is not masked.
                        removed += versions.remove(c.ts) == null ? 0 : 1;
                    } else if (last == null || !c.sameColumn(last)) {
                        if (type == WBulkDelete.DeleteType.COLUMN) {
                            removed += removeUpTo(versions, ts);
                        } else {
                            removed += versions.remove(ts) == null ? 0 : 1;
                        }
                    }
                    last = c;
                }
                return removed;
            }
            default:
                return removed;
        }
    }

    /** removes the versions at or before ts (all of them when ts is null); answers their number */
    private static long removeUpTo(NavigableMap<Long, byte[]> versions, Long ts) {
        NavigableMap<Long, byte[]> doomed = ts == null ? versions : versions.tailMap(ts, true);
        long n = doomed.size();
        doomed.clear();
        return n;
    }
}
