/*
 * Evaluates wide-column filters over the cells of one row in memory. apply picks the evaluation by
 * the filter's class and recurses through filter lists and the skip and while-match wrappers; it
 * returns the cells that pass, or null to drop the row. One ScanState is shared across the rows of
 * a scan and holds the row counters for the page filters, the HBase filter built once for each
 * user-defined filter, and a stop flag that some filters set to end the scan. countsRows tells the
 * caller when a scan has to be answered in one call so that this state is not lost.
 */
package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryPrefixComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBitComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WByteArrayComparable;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnCountGetFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPaginationFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WDependentColumnFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFamilyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilterList;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFirstKeyValueMatchingQualifiersFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFuzzyRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WInclusiveStopFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultiRowRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultipleColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WNonPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WNullComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WOrderPageFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPageFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WQualifierFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRandomRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnTimestampFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueExcludeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueNumFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSkipFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WTimestampsFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WUserDefinedFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WWhileMatchFilter;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.parts.stubs.dbserver.StoredTable.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.filter.Filter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Server-side evaluation of the wide-column filters, whose classes carry only their fields: a
 * filter takes the cells of one row and gives back the cells that pass, or null when the whole row
 * is filtered out. Comparisons follow the usual wide-column meaning: a cell passes a compare filter
 * when "cell-value OP comparator-value" holds.
 */
final class Filters {
    /**
     * state of one scan that some filters need: rows passed so far, rows an order page filter
     * skipped, the HBase filters that user-defined filters run (each keeps its own state across
     * rows), and a request to stop
     */
    static final class ScanState {
        long rowsPassed;
        long rowsSkipped;
        final Map<WUserDefinedFilter, Filter> userFilters = new IdentityHashMap<WUserDefinedFilter, Filter>();
        boolean stop;
    }

    private Filters() {
    }

    /**
     * Whether the filter (or one in its lists) counts rows over the whole scan, so that the scan
     * has to be answered in one call: a later call would start the count afresh.
     */
    static boolean countsRows(WFilter filter) {
        if (filter instanceof WFilterList) {
            for (WFilter f : ((WFilterList) filter).getFilters()) {
                if (countsRows(f)) {
                    return true;
                }
            }
            return false;
        }
        return filter instanceof WOrderPageFilter || filter instanceof WUserDefinedFilter
            || filter instanceof WSkipFilter && countsRows(((WSkipFilter) filter).getFilter())
            || filter instanceof WWhileMatchFilter && countsRows(((WWhileMatchFilter) filter).getFilter());
    }

    static List<Cell> apply(WFilter filter, byte[] row, List<Cell> cells, ScanState state) throws IOException {
        if (filter == null) {
            return cells;
        }
        if (filter instanceof WFilterList) {
            WFilterList list = (WFilterList) filter;
            if (list.getOperator() == WFilterList.Operator.MUST_PASS_ONE) {
                Set<Cell> union = new LinkedHashSet<Cell>();
                boolean any = false;
                for (WFilter f : list.getFilters()) {
                    List<Cell> passed = apply(f, row, cells, state);
                    if (passed != null) {
                        any = true;
                        union.addAll(passed);
                    }
                }
                if (!any) {
                    return null;
                }
                List<Cell> kept = new ArrayList<Cell>();
                for (Cell c : cells) {
                    if (union.contains(c)) {
                        kept.add(c);
                    }
                }
                return kept;
            }
            List<Cell> current = cells;
            for (WFilter f : list.getFilters()) {
                current = apply(f, row, current, state);
                if (current == null) {
                    return null;
                }
            }
            return current;
        }
        if (filter instanceof WRowFilter) {
            WCompareFilter f = (WCompareFilter) filter;
            return compare(row, f.getOperator(), f.getComparator()) ? cells : null;
        }
        if (filter instanceof WPrefixFilter) {
            byte[] prefix = ((WPrefixFilter) filter).getPrefix();
            return startsWith(row, prefix) ? cells : null;
        }
        if (filter instanceof WNonPrefixFilter) {
            // the rows whose key does not start with the prefix; a missing prefix comes as an
            // empty one, and a filter without a prefix filters nothing
            byte[] prefix = ((WNonPrefixFilter) filter).getPrefix();
            return prefix == null || prefix.length == 0 || !startsWith(row, prefix) ? cells : null;
        }
        if (filter instanceof WInclusiveStopFilter) {
            if (Bytes.compareTo(row, ((WInclusiveStopFilter) filter).getStopRowKey()) > 0) {
                state.stop = true;
                return null;
            }
            return cells;
        }
        if (filter instanceof WMultiRowRangeFilter) {
            for (WMultiRowRangeFilter.WRowRange range : ((WMultiRowRangeFilter) filter).getRangeList()) {
                if (inRange(row, range)) {
                    return cells;
                }
            }
            return null;
        }
        if (filter instanceof WFuzzyRowFilter) {
            List<Pair<byte[], byte[]>> keys = ((WFuzzyRowFilter) filter).getFuzzyKeysData();
            for (Pair<byte[], byte[]> key : keys == null ? new ArrayList<Pair<byte[], byte[]>>() : keys) {
                if (fuzzyMatch(row, key.getFirst(), key.getSecond())) {
                    return cells;
                }
            }
            return null;
        }
        if (filter instanceof WRandomRowFilter) {
            float chance = ((WRandomRowFilter) filter).getChance();
            boolean keep = chance > 1 || (chance >= 0 && ThreadLocalRandom.current().nextFloat() < chance);
            return keep ? cells : null;
        }
        if (filter instanceof WFamilyFilter || filter instanceof WQualifierFilter || filter instanceof WValueFilter) {
            WCompareFilter f = (WCompareFilter) filter;
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                byte[] operand = filter instanceof WFamilyFilter ? c.family
                    : filter instanceof WQualifierFilter ? c.qualifier : c.value;
                if (compare(operand, f.getOperator(), f.getComparator())) {
                    kept.add(c);
                }
            }
            return kept.isEmpty() ? null : kept;
        }
        if (filter instanceof WSingleColumnValueFilter) {
            WSingleColumnValueFilter f = (WSingleColumnValueFilter) filter;
            boolean numeric = filter instanceof WSingleColumnValueNumFilter;
            Cell found = null;
            boolean passes = false;
            for (Cell c : cells) {
                if (Bytes.equals(c.family, f.getFamily()) && Bytes.equals(c.qualifier, f.getQualifier())) {
                    if (found == null) {
                        found = c;
                    }
                    if (numeric ? compareNumbers(c.value, f.getOperator(), f.getComparator())
                        : compare(c.value, f.getOperator(), f.getComparator())) {
                        passes = true;
                    }
                    if (f.getLatestVersionOnly()) {
                        break;
                    }
                }
            }
            if (found == null ? f.getFilterIfMissing() : !passes) {
                return null;
            }
            if (filter instanceof WSingleColumnValueExcludeFilter) {
                List<Cell> kept = new ArrayList<Cell>();
                for (Cell c : cells) {
                    if (!(Bytes.equals(c.family, f.getFamily()) && Bytes.equals(c.qualifier, f.getQualifier()))) {
                        kept.add(c);
                    }
                }
                return kept;
            }
            return cells;
        }
        if (filter instanceof WSingleColumnTimestampFilter) {
            // "newest timestamp of the column OP timestamp" decides the row
            WSingleColumnTimestampFilter f = (WSingleColumnTimestampFilter) filter;
            for (Cell c : cells) {
                if (Bytes.equals(c.family, f.getFamily()) && Bytes.equals(c.qualifier, f.getQualifier())) {
                    return test(f.getOperator(), Long.compare(c.ts, f.getTimestamp())) ? cells : null;
                }
            }
            return f.getFilterIfMissing() ? null : cells;
        }
        if (filter instanceof WColumnValueFilter) {
            WColumnValueFilter f = (WColumnValueFilter) filter;
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                if (Bytes.equals(c.family, f.getFamily()) && Bytes.equals(c.qualifier, f.getQualifier())
                    && compare(c.value, f.getCompareOperator(), f.getComparator())) {
                    kept.add(c);
                }
            }
            return kept.isEmpty() ? null : kept;
        }
        if (filter instanceof WDependentColumnFilter) {
            WDependentColumnFilter f = (WDependentColumnFilter) filter;
            Set<Long> stamps = new LinkedHashSet<Long>();
            for (Cell c : cells) {
                if (Bytes.equals(c.family, f.getFamily()) && Bytes.equals(c.qualifier, f.getQualifier())
                    && (f.getOperator() == null || f.getComparator() == null
                        || compare(c.value, f.getOperator(), f.getComparator()))) {
                    stamps.add(c.ts);
                }
            }
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                boolean dependent = Bytes.equals(c.family, f.getFamily()) && Bytes.equals(c.qualifier, f.getQualifier());
                if (stamps.contains(c.ts) && !(dependent && f.dropDependentColumn())) {
                    kept.add(c);
                }
            }
            return kept.isEmpty() ? null : kept;
        }
        if (filter instanceof WColumnPrefixFilter || filter instanceof WMultipleColumnPrefixFilter) {
            byte[][] prefixes = filter instanceof WColumnPrefixFilter
                ? new byte[][] { ((WColumnPrefixFilter) filter).getPrefix() }
                : ((WMultipleColumnPrefixFilter) filter).getPrefixes();
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                for (byte[] p : prefixes) {
                    if (startsWith(c.qualifier, p)) {
                        kept.add(c);
                        break;
                    }
                }
            }
            return kept.isEmpty() ? null : kept;
        }
        if (filter instanceof WColumnRangeFilter) {
            WColumnRangeFilter f = (WColumnRangeFilter) filter;
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                if (f.getMinColumn() != null) {
                    int cmp = Bytes.compareTo(c.qualifier, f.getMinColumn());
                    if (cmp < 0 || (cmp == 0 && !f.getMinColumnInclusive())) {
                        continue;
                    }
                }
                if (f.getMaxColumn() != null) {
                    int cmp = Bytes.compareTo(c.qualifier, f.getMaxColumn());
                    if (cmp > 0 || (cmp == 0 && !f.getMaxColumnInclusive())) {
                        continue;
                    }
                }
                kept.add(c);
            }
            return kept.isEmpty() ? null : kept;
        }
        if (filter instanceof WColumnCountGetFilter) {
            return columnWindow(cells, 0, ((WColumnCountGetFilter) filter).getLimit());
        }
        if (filter instanceof WColumnPaginationFilter) {
            WColumnPaginationFilter f = (WColumnPaginationFilter) filter;
            if (f.getColumnOffset() != null) {
                List<Cell> from = new ArrayList<Cell>();
                for (Cell c : cells) {
                    if (Bytes.compareTo(c.qualifier, f.getColumnOffset()) >= 0) {
                        from.add(c);
                    }
                }
                return columnWindow(from, 0, f.getLimit());
            }
            return columnWindow(cells, Math.max(0, f.getOffset()), f.getLimit());
        }
        if (filter instanceof WFirstKeyValueMatchingQualifiersFilter) {
            // as HBase documents it: the cells up to the first one whose qualifier is one of the
            // given, that one included; the rest of the row is skipped
            Set<byte[]> qualifiers = ((WFirstKeyValueMatchingQualifiersFilter) filter).getQualifiers();
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                kept.add(c);
                if (qualifiers != null && qualifiers.stream().anyMatch(q -> Bytes.equals(q, c.qualifier))) {
                    break;
                }
            }
            return kept;
        }
        if (filter instanceof WFirstKeyOnlyFilter) {
            return cells.isEmpty() ? null : new ArrayList<Cell>(cells.subList(0, 1));
        }
        if (filter instanceof WKeyOnlyFilter) {
            boolean lenAsVal = ((WKeyOnlyFilter) filter).isLenAsVal();
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                kept.add(c.withValue(lenAsVal ? Bytes.toBytes(c.value == null ? 0 : c.value.length) : new byte[0]));
            }
            return kept;
        }
        if (filter instanceof WTimestampsFilter) {
            List<Long> stamps = ((WTimestampsFilter) filter).getTimestamps();
            List<Cell> kept = new ArrayList<Cell>();
            for (Cell c : cells) {
                if (stamps.contains(c.ts)) {
                    kept.add(c);
                }
            }
            return kept.isEmpty() ? null : kept;
        }
        if (filter instanceof WPageFilter) {
            if (state.rowsPassed >= ((WPageFilter) filter).getPageSize()) {
                state.stop = true;
                return null;
            }
            return cells;
        }
        if (filter instanceof WOrderPageFilter) {
            // skips the first offset rows, then passes page size rows and ends the scan
            WOrderPageFilter f = (WOrderPageFilter) filter;
            if (state.rowsPassed >= f.getPageSize()) {
                state.stop = true;
                return null;
            }
            if (state.rowsSkipped < f.getOffset()) {
                state.rowsSkipped++;
                return null;
            }
            return cells;
        }
        if (filter instanceof WUserDefinedFilter) {
            WUserDefinedFilter f = (WUserDefinedFilter) filter;
            Filter hbase = state.userFilters.get(f);
            if (hbase == null) {
                hbase = hbaseFilter(f.getFilterClassName(), f.getFilterArguments());
                state.userFilters.put(f, hbase);
            }
            return applyHBase(hbase, row, cells, state);
        }
        if (filter instanceof WSkipFilter) {
            WFilter inner = ((WSkipFilter) filter).getFilter();
            for (Cell c : cells) {
                List<Cell> one = new ArrayList<Cell>();
                one.add(c);
                List<Cell> passed = apply(inner, row, one, state);
                if (passed == null || passed.isEmpty()) {
                    return null;
                }
            }
            return cells;
        }
        if (filter instanceof WWhileMatchFilter) {
            List<Cell> passed = apply(((WWhileMatchFilter) filter).getFilter(), row, cells, state);
            if (passed == null) {
                state.stop = true;
            }
            return passed;
        }
        throw new DoNotRetryIOException("filter " + filter.getClass().getSimpleName() + " not supported by the stand-in");
    }

    /**
     * The filter a user-defined filter names: the stand-in runs HBase filters that are on its class
     * path, built from their serialized form with the static parseFrom(byte[]) each HBase filter has.
     */
    private static Filter hbaseFilter(String className, byte[] arguments) throws IOException {
        Class<?> type;
        try {
            type = Class.forName(className, true, Filters.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new DoNotRetryIOException("filter class " + className + " is not on the stand-in's class path");
        }
        if (!Filter.class.isAssignableFrom(type)) {
            throw new DoNotRetryIOException("filter class " + className + " is no HBase filter; the stand-in runs "
                                            + "only HBase filters");
        }
        try {
            return (Filter) type.getMethod("parseFrom", byte[].class).invoke(null, (Object) arguments);
        } catch (InvocationTargetException e) {
            throw new DoNotRetryIOException("filter " + className + " rejects its arguments: " + e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DoNotRetryIOException("filter " + className + " can not be built from its arguments: " + e);
        }
    }

    /**
     * One row through an HBase filter, in the order HBase documents for Filter: filterAllRemaining
     * (true ends the scan), reset, filterRowKey (true drops the row), filterCell for each cell
     * with its return code obeyed (skip the cell, the rest of its column, the rest of the row, or
     * up to the filter's hint), transformCell on those included, filterRowCells, then filterRow
     * (true drops the row).
     */
    private static List<Cell> applyHBase(Filter filter, byte[] row, List<Cell> cells, ScanState state)
                                                                                                 throws IOException {
        if (filter.filterAllRemaining()) {
            state.stop = true;
            return null;
        }
        if (cells.isEmpty()) {
            // nothing left of the row for the filter to see (an earlier filter of a list took it all)
            return cells;
        }
        filter.reset();
        if (filter.filterRowKey(toHBase(cells.get(0)))) {
            return null;
        }
        List<org.apache.hadoop.hbase.Cell> kept = new ArrayList<org.apache.hadoop.hbase.Cell>();
        Cell skipColumn = null;
        org.apache.hadoop.hbase.Cell hint = null;
        for (Cell c : cells) {
            if (skipColumn != null && c.sameColumn(skipColumn)) {
                continue;
            }
            KeyValue kv = toHBase(c);
            if (hint != null && CellComparator.getInstance().compare(kv, hint) < 0) {
                continue;
            }
            skipColumn = null;
            hint = null;
            Filter.ReturnCode code = filter.filterCell(kv);
            switch (code) {
                case INCLUDE:
                case INCLUDE_AND_NEXT_COL:
                case INCLUDE_AND_SEEK_NEXT_ROW:
                    kept.add(filter.transformCell(kv));
                    break;
                case SEEK_NEXT_USING_HINT:
                    hint = filter.getNextCellHint(kv);
                    break;
                default:
                    break;
            }
            if (code == Filter.ReturnCode.INCLUDE_AND_NEXT_COL || code == Filter.ReturnCode.NEXT_COL) {
                skipColumn = c;
            }
            if (code == Filter.ReturnCode.NEXT_ROW || code == Filter.ReturnCode.INCLUDE_AND_SEEK_NEXT_ROW) {
                break;
            }
        }
        filter.filterRowCells(kept);
        if (kept.isEmpty() || filter.filterRow()) {
            return null;
        }
        List<Cell> passed = new ArrayList<Cell>();
        for (org.apache.hadoop.hbase.Cell c : kept) {
            passed.add(new Cell(row, CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c), c.getTimestamp(),
                CellUtil.cloneValue(c)));
        }
        return passed;
    }

    private static KeyValue toHBase(Cell c) {
        return new KeyValue(c.row, c.family, c.qualifier, c.ts, KeyValue.Type.Put, c.value);
    }

    /** the cells of the columns offset .. offset+limit-1 (a column is a family and qualifier) */
    private static List<Cell> columnWindow(List<Cell> cells, int offset, int limit) {
        List<Cell> kept = new ArrayList<Cell>();
        int column = -1;
        Cell last = null;
        for (Cell c : cells) {
            if (last == null || !c.sameColumn(last)) {
                column++;
                last = c;
            }
            if (column >= offset && column < offset + limit) {
                kept.add(c);
            }
        }
        return kept.isEmpty() ? null : kept;
    }

    /**
     * Whether a row fits a fuzzy key: the mask marks each position fixed (0: the row's byte must
     * equal the key's) or free (1: any byte). As in HBase, only the positions both have are
     * compared, so a shorter row whose bytes fit passes.
     */
    private static boolean fuzzyMatch(byte[] row, byte[] key, byte[] mask) throws IOException {
        if (key == null || mask == null || key.length != mask.length) {
            throw new DoNotRetryIOException("A fuzzy key and its mask must have the same length");
        }
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] != 0 && mask[i] != 1) {
                throw new DoNotRetryIOException("A fuzzy key mask holds 0 (fixed) or 1 (free), not " + mask[i]);
            }
        }
        for (int i = 0; i < mask.length && i < row.length; i++) {
            if (mask[i] == 0 && row[i] != key[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean inRange(byte[] row, WMultiRowRangeFilter.WRowRange range) {
        if (range.getStartRow() != null && range.getStartRow().length > 0) {
            int cmp = Bytes.compareTo(row, range.getStartRow());
            if (cmp < 0 || (cmp == 0 && !range.isStartRowInclusive())) {
                return false;
            }
        }
        if (range.getStopRow() != null && range.getStopRow().length > 0) {
            int cmp = Bytes.compareTo(row, range.getStopRow());
            if (cmp > 0 || (cmp == 0 && !range.isStopRowInclusive())) {
                return false;
            }
        }
        return true;
    }

    static boolean startsWith(byte[] bytes, byte[] prefix) {
        if (prefix == null) {
            return true;
        }
        if (bytes == null || bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether "operand OP comparator" holds.
     */
    static boolean compare(byte[] operand, WCompareFilter.CompareOp op, WByteArrayComparable comparator)
                                                                                                  throws IOException {
        if (op == WCompareFilter.CompareOp.NO_OP) {
            return false;
        }
        if (comparator instanceof WNullComparator) {
            boolean isNull = operand == null || operand.length == 0;
            return op == WCompareFilter.CompareOp.EQUAL ? isNull : op == WCompareFilter.CompareOp.NOT_EQUAL && !isNull;
        }
        if (comparator instanceof WBitComparator) {
            WBitComparator bits = (WBitComparator) comparator;
            byte[] mask = bits.getValue();
            boolean nonZero = false;
            if (operand != null && operand.length == mask.length) {
                for (int i = 0; i < mask.length; i++) {
                    int b;
                    switch (bits.getOperator()) {
                        case AND: b = operand[i] & mask[i]; break;
                        case OR: b = operand[i] | mask[i]; break;
                        default: b = operand[i] ^ mask[i]; break;
                    }
                    nonZero |= b != 0;
                }
            }
            return op == WCompareFilter.CompareOp.EQUAL ? nonZero : op == WCompareFilter.CompareOp.NOT_EQUAL && !nonZero;
        }
        int cmp;
        byte[] value = operand == null ? new byte[0] : operand;
        if (comparator instanceof WBinaryPrefixComparator) {
            byte[] prefix = comparator.getValue();
            int len = Math.min(prefix.length, value.length);
            cmp = Bytes.compareTo(value, 0, len, prefix, 0, prefix.length);
        } else if (comparator instanceof WBinaryComparator) {
            cmp = Bytes.compareTo(value, comparator.getValue());
        } else {
            throw new DoNotRetryIOException("comparator " + comparator.getClass().getSimpleName()
                                            + " not supported by the stand-in");
        }
        return test(op, cmp);
    }

    /**
     * Whether "operand OP comparator" holds when both are numbers: big-endian two's complement
     * integers of 1, 2, 4 or 8 bytes, as Bytes.toBytes writes a byte, short, int or long (and as
     * increments keep their counters). A value of another length is no number and fails the test.
     */
    static boolean compareNumbers(byte[] operand, WCompareFilter.CompareOp op, WByteArrayComparable comparator)
                                                                                                  throws IOException {
        if (!(comparator instanceof WBinaryComparator)) {
            throw new DoNotRetryIOException("a numeric filter compares with a binary comparator, not "
                                            + comparator.getClass().getSimpleName());
        }
        Long expected = number(comparator.getValue());
        if (expected == null) {
            throw new DoNotRetryIOException("a numeric filter compares with a number of 1, 2, 4 or 8 bytes");
        }
        Long actual = number(operand);
        return actual != null && test(op, Long.compare(actual, expected));
    }

    private static Long number(byte[] bytes) {
        if (bytes == null || (bytes.length != 1 && bytes.length != 2 && bytes.length != 4 && bytes.length != 8)) {
            return null;
        }
        long n = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            n = (n << 8) | (bytes[i] & 0xff);
        }
        return n;
    }

    /** whether OP holds for a comparison result of operand against the other side */
    private static boolean test(WCompareFilter.CompareOp op, int cmp) {
        switch (op) {
            case LESS: return cmp < 0;
            case LESS_OR_EQUAL: return cmp <= 0;
            case EQUAL: return cmp == 0;
            case NOT_EQUAL: return cmp != 0;
            case GREATER_OR_EQUAL: return cmp >= 0;
            case GREATER: return cmp > 0;
            default: return false;
        }
    }
}
