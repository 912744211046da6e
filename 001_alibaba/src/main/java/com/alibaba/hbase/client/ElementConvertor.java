/*
 * Every member is static and keeps no mutable state, so the conversions can be called from any
 * thread in any order. The operation converters (Get, Scan, Put, Delete, Append, Increment,
 * RowMutations) copy rows, columns, time ranges and flags one by one and hand any attached filter
 * to toLindormFilter. That method walks nested filter lists and wrapping filters recursively,
 * using toLindormCompareOp and toLindormComparator for the compare filters. A feature the service
 * cannot express, such as per-family time ranges, an unknown comparator or an unsupported delete
 * marker, raises an IOException instead of being silently dropped. Descriptors are split by
 * attribute name into table, family and extra attributes, and are rebuilt the same way when read
 * back.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.widecolumnservice.WAppend;
import com.alibaba.lindorm.client.core.widecolumnservice.WColumn;
import com.alibaba.lindorm.client.core.widecolumnservice.WDelete;
import com.alibaba.lindorm.client.core.widecolumnservice.WGet;
import com.alibaba.lindorm.client.core.widecolumnservice.WIncrement;
import com.alibaba.lindorm.client.core.widecolumnservice.WMutation;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;
import com.alibaba.lindorm.client.core.widecolumnservice.WRowMutations;
import com.alibaba.lindorm.client.core.widecolumnservice.WScan;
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
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFuzzyRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WInclusiveStopFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WKeyOnlyFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultiRowRangeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WMultipleColumnPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WNullComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPageFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WPrefixFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WQualifierFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRandomRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRowFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueExcludeFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSingleColumnValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WSkipFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WTimestampsFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WValueFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WWhileMatchFilter;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.OperationTimeoutException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributes;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSnapshotDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.NotServingRegionException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.SnapshotType;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.coprocessor.BigDecimalColumnInterpreter;
import org.apache.hadoop.hbase.client.coprocessor.DoubleColumnInterpreter;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.client.index.AliHBaseIndexDescriptor;
import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.exceptions.TimeoutIOException;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.BinaryPrefixComparator;
import org.apache.hadoop.hbase.filter.BitComparator;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.ColumnCountGetFilter;
import org.apache.hadoop.hbase.filter.ColumnPaginationFilter;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.filter.ColumnValueFilter;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.DependentColumnFilter;
import org.apache.hadoop.hbase.filter.FamilyFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.FuzzyRowFilter;
import org.apache.hadoop.hbase.filter.InclusiveStopFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.filter.MultipleColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.NullComparator;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.QualifierFilter;
import org.apache.hadoop.hbase.filter.RandomRowFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueExcludeFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.SkipFilter;
import org.apache.hadoop.hbase.filter.TimestampsFilter;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.filter.WhileMatchFilter;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.shaded.protobuf.generated.FilterProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Order;

/**
 * Conversions between HBase client objects and the wide-column service's own ones: operations,
 * results, filters, compare operators, table/family/index descriptors, snapshots, table names
 * (the service writes a full name as namespace.table) and exceptions.
 */
public class ElementConvertor {

    /**
     * The prefix includes the dot, so "SYSTEM.CATALOG" matches but a table named just "SYSTEM"
     * does not.
     */
    private static final String PHOENIX_SYSTEM_PREFIX = "SYSTEM.";
    /**
     * Namespace that Phoenix system tables are moved into by handlePhoenixSystemTable.
     */
    private static final String PHOENIX_SYSTEM_NAMESPACE = "SYSTEM";

    /**
     * Takes the filters this class does not know; the base one refuses them all.
     */
    private static final ExtendedElementConvertor EXTENDED_CONVERTOR = new ExtendedElementConvertor();

    // table names

    /**
     * Phoenix names its system tables SYSTEM.X; they live as table X in namespace SYSTEM, the
     * same mapping createTable applies.
     */
    public static TableName handlePhoenixSystemTable(TableName tableName) {
        // Only the qualifier is tested and the input namespace is dropped: default:SYSTEM.CATALOG
        // and ns1:SYSTEM.CATALOG both become SYSTEM:CATALOG.
        String qualifier = tableName.getQualifierAsString();
        if (qualifier.startsWith(PHOENIX_SYSTEM_PREFIX)) {
            // Strips the 7-character prefix, so "SYSTEM.STATS" becomes table "STATS" in namespace
            // "SYSTEM".
            return TableName.valueOf(PHOENIX_SYSTEM_NAMESPACE, qualifier.substring(PHOENIX_SYSTEM_PREFIX.length()));
        }
        // Names without the prefix, including ones already in namespace SYSTEM, pass through
        // unchanged.
        return tableName;
    }

    /**
     * For table "t" in the default namespace this gives "default.t"; toHBaseTableName reverses it.
     */
    public static String toLindormTableFullName(TableName tableName) {
        return tableName.getNamespaceAsString() + "." + tableName.getQualifierAsString();
    }

    /**
     * "namespace.table" (split at the first dot), or a bare name in the default namespace.
     */
    public static TableName toHBaseTableName(String fullName) {
        // Splitting at the first dot round-trips toLindormTableFullName, because an HBase
        // namespace cannot contain a dot while a qualifier can: "ns1.t.a" gives namespace "ns1"
        // and qualifier "t.a".
        int dot = fullName.indexOf('.');
        // No dot (-1) or a leading dot (0) means there is no namespace part, so an empty namespace
        // is never passed to valueOf.
        if (dot <= 0) {
            return TableName.valueOf(fullName);
        }
        return TableName.valueOf(fullName.substring(0, dot), fullName.substring(dot + 1));
    }

    // exceptions

    /**
     * Remote errors are unwrapped first; the service's table-not-found, not-serving-region,
     * timeout and do-not-retry errors become HBase's, so HBase callers can tell them apart. Others
     * pass unchanged.
     */
    public static IOException toHBaseIOException(IOException e) {
        // Starts from the given exception, so an exception that is not remote is classified as it
        // is.
        IOException ioe = e;
        if (ioe instanceof LDRemoteException) {
            IOException unwrapped = ((LDRemoteException) ioe).unwrapRemoteException();
            // If the remote exception cannot be unwrapped, the remote wrapper itself is classified
            // and, when nothing matches, returned.
            if (unwrapped != null) {
                ioe = unwrapped;
            }
        }
        // The checks run on the unwrapped exception, so a table-not-found raised on the server is
        // still mapped.
        IOException converted;
        if (ioe instanceof com.alibaba.lindorm.client.exception.TableNotFoundException) {
            converted = new TableNotFoundException(ioe.getMessage());
        } else if (ioe instanceof com.alibaba.lindorm.client.exception.NotServingRegionException) {
            converted = new NotServingRegionException(ioe.getMessage());
        } else if (ioe instanceof OperationTimeoutException) {
            converted = new TimeoutIOException(ioe.getMessage());
        } else if (ioe instanceof com.alibaba.lindorm.client.exception.DoNotRetryIOException) {
            converted = new DoNotRetryIOException(ioe.getMessage());
        } else {
            // Unmatched exceptions are returned without a wrapper, possibly as the unwrapped
            // remote one rather than e itself.
            return ioe;
        }
        // The HBase exceptions are built from the message only, so their cause is still unset and
        // initCause can attach the service exception for its stack trace.
        converted.initCause(ioe);
        return converted;
    }

    // compare operators and comparators

    public static WCompareFilter.CompareOp toLindormCompareOp(CompareOperator op) {
        // A one-to-one mapping by meaning; NO_OP is passed through rather than rejected.
        switch (op) {
            case LESS:
                return WCompareFilter.CompareOp.LESS;
            case LESS_OR_EQUAL:
                return WCompareFilter.CompareOp.LESS_OR_EQUAL;
            case EQUAL:
                return WCompareFilter.CompareOp.EQUAL;
            case NOT_EQUAL:
                return WCompareFilter.CompareOp.NOT_EQUAL;
            case GREATER_OR_EQUAL:
                return WCompareFilter.CompareOp.GREATER_OR_EQUAL;
            case GREATER:
                return WCompareFilter.CompareOp.GREATER;
            case NO_OP:
                return WCompareFilter.CompareOp.NO_OP;
            // Reached only for a value outside the seven listed operators.
            default:
                throw new IllegalArgumentException("Unknown compare operator " + op);
        }
    }

    /**
     * Only the byte payload from getValue is carried for the binary and prefix comparators.
     */
    public static WByteArrayComparable toLindormComparator(ByteArrayComparable comparator) throws IOException {
        if (comparator instanceof BinaryComparator) {
            return new WBinaryComparator(comparator.getValue());
        } else if (comparator instanceof BinaryPrefixComparator) {
            return new WBinaryPrefixComparator(comparator.getValue());
        } else if (comparator instanceof BitComparator) {
            BitComparator bit = (BitComparator) comparator;
            // The bitwise operator is mapped by enum name, so each HBase BitwiseOp name (AND, OR,
            // XOR) must exist in the service enum; otherwise valueOf throws
            // IllegalArgumentException.
            return new WBitComparator(bit.getValue(), WBitComparator.BitwiseOp.valueOf(bit.getOperator().name()));
        } else if (comparator instanceof NullComparator) {
            return new WNullComparator();
        }
        // Any other comparator, such as a regex or substring one, fails here, and so does the
        // whole filter conversion that needed it.
        throw new IOException("Unsupport comparator " + comparator.getClass().getName());
    }

    // filters

    public static WFilter toLindormFilter(Filter filter) throws IOException {
        // Lets callers pass getFilter() straight through; a request without a filter sends none.
        if (filter == null) {
            return null;
        }
        // Checks use instanceof, so the order matters: SingleColumnValueExcludeFilter extends
        // SingleColumnValueFilter and must be tested first, or it would be sent as the plain
        // filter and the tested column would not be excluded. A subclass of any listed filter is
        // converted as its parent.
        if (filter instanceof FilterList) {
            FilterList list = (FilterList) filter;
            List<WFilter> filters = new ArrayList<>(list.getFilters().size());
            for (Filter f : list.getFilters()) {
                // Converted recursively in list order; one unsupported member fails the whole
                // list.
                filters.add(toLindormFilter(f));
            }
            // FilterList has only these two operators, so anything that is not MUST_PASS_ALL is
            // MUST_PASS_ONE.
            WFilterList.Operator op = list.getOperator() == FilterList.Operator.MUST_PASS_ALL
                    ? WFilterList.Operator.MUST_PASS_ALL : WFilterList.Operator.MUST_PASS_ONE;
            return new WFilterList(op, filters);
        } else if (filter instanceof RowFilter) {
            RowFilter f = (RowFilter) filter;
            return new WRowFilter(toLindormCompareOp(f.getCompareOperator()), toLindormComparator(f.getComparator()));
        } else if (filter instanceof QualifierFilter) {
            QualifierFilter f = (QualifierFilter) filter;
            return new WQualifierFilter(toLindormCompareOp(f.getCompareOperator()),
                    toLindormComparator(f.getComparator()));
        } else if (filter instanceof ValueFilter) {
            ValueFilter f = (ValueFilter) filter;
            return new WValueFilter(toLindormCompareOp(f.getCompareOperator()), toLindormComparator(f.getComparator()));
        } else if (filter instanceof FamilyFilter) {
            FamilyFilter f = (FamilyFilter) filter;
            return new WFamilyFilter(toLindormCompareOp(f.getCompareOperator()), toLindormComparator(f.getComparator()));
        } else if (filter instanceof DependentColumnFilter) {
            DependentColumnFilter f = (DependentColumnFilter) filter;
            // A DependentColumnFilter built from only family and qualifier has no comparator; null
            // is passed on rather than converted, which would fail on null.
            WByteArrayComparable comparator = f.getComparator() == null ? null : toLindormComparator(f.getComparator());
            return new WDependentColumnFilter(f.getFamily(), f.getQualifier(), f.dropDependentColumn(),
                    toLindormCompareOp(f.getCompareOperator()), comparator);
        } else if (filter instanceof SingleColumnValueExcludeFilter) {
            SingleColumnValueExcludeFilter f = (SingleColumnValueExcludeFilter) filter;
            return new WSingleColumnValueExcludeFilter(f.getFamily(), f.getQualifier(),
                    toLindormCompareOp(f.getCompareOperator()), toLindormComparator(f.getComparator()),
                    f.getFilterIfMissing(), f.getLatestVersionOnly());
        } else if (filter instanceof SingleColumnValueFilter) {
            SingleColumnValueFilter f = (SingleColumnValueFilter) filter;
            return new WSingleColumnValueFilter(f.getFamily(), f.getQualifier(),
                    toLindormCompareOp(f.getCompareOperator()), toLindormComparator(f.getComparator()),
                    f.getFilterIfMissing(), f.getLatestVersionOnly());
        } else if (filter instanceof ColumnValueFilter) {
            ColumnValueFilter f = (ColumnValueFilter) filter;
            return new WColumnValueFilter(f.getFamily(), f.getQualifier(), toLindormCompareOp(f.getCompareOperator()),
                    toLindormComparator(f.getComparator()));
        } else if (filter instanceof PrefixFilter) {
            return new WPrefixFilter(((PrefixFilter) filter).getPrefix());
        } else if (filter instanceof InclusiveStopFilter) {
            return new WInclusiveStopFilter(((InclusiveStopFilter) filter).getStopRowKey());
        } else if (filter instanceof PageFilter) {
            return new WPageFilter(((PageFilter) filter).getPageSize());
        } else if (filter instanceof KeyOnlyFilter) {
            // KeyOnlyFilter has no getter for lenAsVal; its serialized form carries it.
            try {
                // Parses the filter's own protobuf bytes just to read the lenAsVal flag.
                return new WKeyOnlyFilter(FilterProtos.KeyOnlyFilter.parseFrom(filter.toByteArray()).getLenAsVal());
            } catch (org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException e) {
                throw new IOException(e);
            }
        } else if (filter instanceof FirstKeyOnlyFilter) {
            return new WFirstKeyOnlyFilter();
        } else if (filter instanceof ColumnCountGetFilter) {
            return new WColumnCountGetFilter(((ColumnCountGetFilter) filter).getLimit());
        } else if (filter instanceof ColumnPaginationFilter) {
            ColumnPaginationFilter f = (ColumnPaginationFilter) filter;
            // The filter has two modes: when a column offset (a qualifier) is set it wins, so
            // limit 10 from column "c" starts at "c"; otherwise the integer offset counts columns,
            // e.g. limit 10 offset 20.
            if (f.getColumnOffset() != null) {
                return new WColumnPaginationFilter(f.getLimit(), f.getColumnOffset());
            }
            return new WColumnPaginationFilter(f.getLimit(), f.getOffset());
        } else if (filter instanceof ColumnPrefixFilter) {
            return new WColumnPrefixFilter(((ColumnPrefixFilter) filter).getPrefix());
        } else if (filter instanceof MultipleColumnPrefixFilter) {
            // Passes the whole array of prefixes; a column matching any one of them is kept.
            return new WMultipleColumnPrefixFilter(((MultipleColumnPrefixFilter) filter).getPrefix());
        } else if (filter instanceof ColumnRangeFilter) {
            ColumnRangeFilter f = (ColumnRangeFilter) filter;
            return new WColumnRangeFilter(f.getMinColumn(), f.getMinColumnInclusive(), f.getMaxColumn(),
                    f.getMaxColumnInclusive());
        } else if (filter instanceof FuzzyRowFilter) {
            return toLindormFuzzyRowFilter((FuzzyRowFilter) filter);
        } else if (filter instanceof MultiRowRangeFilter) {
            // Each range is copied with its own start and stop inclusivity flags, in the order
            // getRowRanges returns them.
            List<WMultiRowRangeFilter.WRowRange> ranges = new ArrayList<>();
            for (MultiRowRangeFilter.RowRange r : ((MultiRowRangeFilter) filter).getRowRanges()) {
                ranges.add(new WMultiRowRangeFilter.WRowRange(r.getStartRow(), r.isStartRowInclusive(),
                        r.getStopRow(), r.isStopRowInclusive()));
            }
            return new WMultiRowRangeFilter(ranges);
        } else if (filter instanceof RandomRowFilter) {
            // The chance is the probability in [0, 1] that a row is kept, sent as is.
            return new WRandomRowFilter(((RandomRowFilter) filter).getChance());
        } else if (filter instanceof SkipFilter) {
            // The wrapped filter is converted recursively, so an unsupported inner filter fails
            // the wrapper too.
            return new WSkipFilter(toLindormFilter(((SkipFilter) filter).getFilter()));
        } else if (filter instanceof WhileMatchFilter) {
            return new WWhileMatchFilter(toLindormFilter(((WhileMatchFilter) filter).getFilter()));
        } else if (filter instanceof TimestampsFilter) {
            return new WTimestampsFilter(((TimestampsFilter) filter).getTimestamps());
        }
        // Any filter not matched above, including custom filters, ends here.
        return EXTENDED_CONVERTOR.toLindormFilter(filter);
    }

    /**
     * FuzzyRowFilter keeps its keys only in serialized form, with the mask already turned into its
     * fast form (-1 for a fixed byte, 2 for a free one) on platforms that allow it; the service
     * takes HBase's documented form (0 fixed, 1 free).
     */
    private static WFilter toLindormFuzzyRowFilter(FuzzyRowFilter filter) throws IOException {
        // The mask bytes come from a freshly parsed copy, so rewriting them in place leaves the
        // caller's filter untouched.
        FilterProtos.FuzzyRowFilter proto;
        try {
            proto = FilterProtos.FuzzyRowFilter.parseFrom(filter.toByteArray());
        } catch (org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException e) {
            throw new IOException(e);
        }
        List<com.alibaba.lindorm.client.core.utils.Pair<byte[], byte[]>> keys = new ArrayList<>();
        // Each pair holds the fuzzy row key first and its mask second.
        for (HBaseProtos.BytesBytesPair pair : proto.getFuzzyKeysDataList()) {
            byte[] mask = pair.getSecond().toByteArray();
            for (int i = 0; i < mask.length; i++) {
                // Example: a fast-form mask {-1, 2, 2} becomes {0, 1, 1}, meaning the first byte
                // is fixed and the next two are free.
                if (mask[i] == -1) {
                    mask[i] = 0;
                } else if (mask[i] == 2) {
                    mask[i] = 1;
                }
            }
            keys.add(new com.alibaba.lindorm.client.core.utils.Pair<>(pair.getFirst().toByteArray(), mask));
        }
        return new WFuzzyRowFilter(keys);
    }

    // operations

    private static void checkNoFamilyTimeRanges(Map<byte[], TimeRange> familyTimeRanges) throws IOException {
        // Per-family time ranges are rejected rather than ignored, so a read never silently
        // returns cells outside a range the caller asked for.
        if (familyTimeRanges != null && !familyTimeRanges.isEmpty()) {
            throw new IOException("Time range per column family not supported");
        }
    }

    /**
     * Get's family map gives a family with no qualifiers for a whole-family read; that case maps
     * to addFamily, otherwise each named column is added.
     */
    public static WGet toLindormGet(Get get) throws IOException {
        checkNoFamilyTimeRanges(get.getColumnFamilyTimeRange());
        WGet wGet = new WGet(get.getRow());
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : get.getFamilyMap().entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                wGet.addFamily(entry.getKey());
            } else {
                for (byte[] qualifier : entry.getValue()) {
                    wGet.addColumn(entry.getKey(), qualifier);
                }
            }
        }
        TimeRange tr = get.getTimeRange();
        // An all-time range is not sent, leaving the service default; otherwise the range is [min,
        // max), as in HBase.
        if (!tr.isAllTime()) {
            wGet.setTimeRange(tr.getMin(), tr.getMax());
        }
        // Copied even when it is the default of 1, so only the newest version of each column comes
        // back unless the caller asked for more.
        wGet.setMaxVersions(get.getMaxVersions());
        wGet.setCacheBlocks(get.getCacheBlocks());
        wGet.setFilter(toLindormFilter(get.getFilter()));
        return wGet;
    }

    public static List<WGet> toLindormGets(List<Get> gets) throws IOException {
        List<WGet> wGets = new ArrayList<>(gets.size());
        for (Get get : gets) {
            wGets.add(toLindormGet(get));
        }
        return wGets;
    }

    /**
     * Start and stop rows keep HBase's meaning: for a forward scan an excluded start row or an
     * included stop row is expressed by appending a zero byte (the next possible row); a reversed
     * scan takes only the default bounds (start included, stop excluded).
     */
    public static WScan toLindormScan(Scan scan) throws IOException {
        // The bound rewriting must happen before the WScan is built, since its constructor takes
        // the final start and stop rows.
        checkNoFamilyTimeRanges(scan.getColumnFamilyTimeRange());
        byte[] start = scan.getStartRow();
        byte[] stop = scan.getStopRow();
        if (!scan.isReversed()) {
            // Example: start "row1" excluded becomes "row1\x00", the smallest row after row1, so
            // an inclusive start there skips exactly row1. An empty start means the first row and
            // is left as is.
            if (!scan.includeStartRow() && start.length > 0) {
                start = Bytes.add(start, new byte[] { 0 });
            }
            // Example: stop "row9" included becomes "row9\x00", so the exclusive stop still
            // returns row9. An empty stop means the table's end and is left as is.
            if (scan.includeStopRow() && stop.length > 0) {
                stop = Bytes.add(stop, new byte[] { 0 });
            }
        } else if (!scan.includeStartRow() || scan.includeStopRow()) {
            throw new IOException("Reversed scan with an excluded start row or an included stop row not supported");
        }
        WScan wScan = new WScan(start, stop);
        for (Map.Entry<byte[], NavigableSet<byte[]>> entry : scan.getFamilyMap().entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                wScan.addFamily(entry.getKey());
            } else {
                for (byte[] qualifier : entry.getValue()) {
                    wScan.addColumn(entry.getKey(), qualifier);
                }
            }
        }
        TimeRange tr = scan.getTimeRange();
        if (!tr.isAllTime()) {
            wScan.setTimeRange(tr.getMin(), tr.getMax());
        }
        wScan.setMaxVersions(scan.getMaxVersions());
        wScan.setCacheBlocks(scan.getCacheBlocks());
        wScan.setFilter(toLindormFilter(scan.getFilter()));
        wScan.setReversed(scan.isReversed());
        // Caching, batch and limit are sent only when positive; unset values (zero or negative)
        // leave the service defaults in place.
        if (scan.getCaching() > 0) {
            wScan.setCaching(scan.getCaching());
        }
        if (scan.getBatch() > 0) {
            wScan.setBatch(scan.getBatch());
        }
        if (scan.getLimit() > 0) {
            wScan.setLimit(scan.getLimit());
        }
        return wScan;
    }

    /**
     * Only SKIP_WAL changes anything; every other Durability value leaves the service's default
     * write-ahead logging on.
     */
    private static void copyDurability(Mutation mutation, WMutation wMutation) {
        if (mutation.getDurability() == Durability.SKIP_WAL) {
            wMutation.setWriteToWAL(false);
        }
    }

    public static WPut toLindormPut(Put put) throws IOException {
        // The row-level timestamp is passed, and each cell below also carries its own timestamp.
        WPut wPut = new WPut(put.getRow(), put.getTimestamp());
        for (List<Cell> cells : put.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                // Family, qualifier and value are cloned out of the cell's backing arrays, so each
                // one is a byte array of its own.
                wPut.add(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell), cell.getTimestamp(),
                        CellUtil.cloneValue(cell));
            }
        }
        // getTTL returns Long.MAX_VALUE when no TTL was set, so only an explicit TTL is sent.
        if (put.getTTL() != Long.MAX_VALUE) {
            wPut.setTTL(put.getTTL());
        }
        copyDurability(put, wPut);
        return wPut;
    }

    public static List<WPut> toLindormPuts(List<Put> puts) throws IOException {
        List<WPut> wPuts = new ArrayList<>(puts.size());
        for (Put put : puts) {
            wPuts.add(toLindormPut(put));
        }
        return wPuts;
    }

    /**
     * A Delete without cells deletes the whole row up to its timestamp; each cell is a delete
     * marker of one version (Delete), all versions of a column (DeleteColumn) or of a family
     * (DeleteFamily). The marker for one version of a whole family has no counterpart.
     */
    public static WDelete toLindormDelete(Delete delete) throws IOException {
        // The row timestamp bounds a whole-row delete when the Delete has no cells.
        WDelete wDelete = new WDelete(delete.getRow(), delete.getTimestamp());
        for (List<Cell> cells : delete.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                byte[] family = CellUtil.cloneFamily(cell);
                switch (cell.getType()) {
                    // HBase's Delete marker removes one version and maps to deleteColumn; the
                    // plural deleteColumns below removes all versions up to the timestamp. The
                    // names differ by one letter, so keep them apart.
                    case Delete:
                        wDelete.deleteColumn(family, CellUtil.cloneQualifier(cell), cell.getTimestamp());
                        break;
                    case DeleteColumn:
                        wDelete.deleteColumns(family, CellUtil.cloneQualifier(cell), cell.getTimestamp());
                        break;
                    case DeleteFamily:
                        wDelete.deleteFamily(family, cell.getTimestamp());
                        break;
                    // Reached by DeleteFamilyVersion and any other marker type, which fails the
                    // whole conversion.
                    default:
                        throw new IOException("Delete type " + cell.getType() + " not supported");
                }
            }
        }
        copyDurability(delete, wDelete);
        return wDelete;
    }

    public static List<WDelete> toLindormDeleteList(List<Delete> deletes) throws IOException {
        List<WDelete> wDeletes = new ArrayList<>(deletes.size());
        for (Delete delete : deletes) {
            wDeletes.add(toLindormDelete(delete));
        }
        return wDeletes;
    }

    public static WAppend toLindormAppend(Append append) throws IOException {
        // Only the row and the appended family, qualifier and value bytes are copied, plus the
        // flags below.
        WAppend wAppend = new WAppend(append.getRow());
        for (List<Cell> cells : append.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                wAppend.add(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell), CellUtil.cloneValue(cell));
            }
        }
        // When false, the service need not send back the new values.
        wAppend.setReturnResults(append.isReturnResults());
        copyDurability(append, wAppend);
        return wAppend;
    }

    /**
     * Each cell of an Increment holds its amount as an 8-byte long.
     */
    public static WIncrement toLindormIncrement(Increment increment) throws IOException {
        WIncrement wIncrement = new WIncrement(increment.getRow());
        for (List<Cell> cells : increment.getFamilyCellMap().values()) {
            for (Cell cell : cells) {
                // Bytes.toLong throws IllegalArgumentException unless the value is exactly 8
                // bytes. An increment by 5 is stored as seven zero bytes then 0x05.
                wIncrement.addColumn(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell),
                        Bytes.toLong(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength()));
            }
        }
        TimeRange tr = increment.getTimeRange();
        // As for reads, the time range is sent only when it is narrower than all time.
        if (!tr.isAllTime()) {
            wIncrement.setTimeRange(tr.getMin(), tr.getMax());
        }
        wIncrement.setReturnResults(increment.isReturnResults());
        copyDurability(increment, wIncrement);
        return wIncrement;
    }

    /**
     * Mutations keep their order, so puts and deletes on the row apply in the sequence the caller
     * added them.
     */
    public static WRowMutations toLindormWRowMutation(RowMutations rowMutations) throws IOException {
        WRowMutations wRowMutations = new WRowMutations(rowMutations.getRow());
        for (Mutation mutation : rowMutations.getMutations()) {
            if (mutation instanceof Put) {
                wRowMutations.add(toLindormPut((Put) mutation));
            } else if (mutation instanceof Delete) {
                wRowMutations.add(toLindormDelete((Delete) mutation));
            } else {
                // Only Put and Delete are allowed; an Append or Increment in the group fails the
                // whole conversion.
                throw new IOException("Mutation " + mutation.getClass().getName() + " in row mutations not supported");
            }
        }
        return wRowMutations;
    }

    // results

    public static Result toHBaseResult(WResult wResult) {
        // A missing row gives an empty Result rather than null, as HBase readers expect.
        if (wResult == null) {
            return Result.create(new Cell[0]);
        }
        List<WColumn> columns = wResult.raw();
        Cell[] cells = new Cell[columns.size()];
        byte[] row = wResult.getRowKey();
        for (int i = 0; i < cells.length; i++) {
            WColumn c = columns.get(i);
            // Every column is rebuilt as a Put-type KeyValue on the result's row key with its own
            // timestamp and value.
            cells[i] = new KeyValue(row, c.getFamily(), c.getQualifier(), c.getTs(), KeyValue.Type.Put, c.getValue());
        }
        // Result looks cells up by binary search in CellComparator order, so without this sort
        // getValue could miss columns the service returned in another order.
        Arrays.sort(cells, CellComparator.getInstance());
        return Result.create(cells);
    }

    /**
     * A missing row (null) gives an empty Result; with checkExistenceOnly, a Result that only
     * tells whether the row has cells.
     */
    public static Result toHBaseResult(WResult wResult, boolean checkExistenceOnly) {
        if (checkExistenceOnly) {
            // The cell array is null and only the exists flag is set: true when the row was found
            // with at least one cell.
            return Result.create(null, wResult != null && !wResult.isEmpty());
        }
        return toHBaseResult(wResult);
    }

    /**
     * One Result per Get; slots the service left out or null are missing rows.
     */
    public static Result[] toHBaseResults(WResult[] wResults, List<Get> gets) {
        Result[] results = new Result[gets.size()];
        for (int i = 0; i < results.length; i++) {
            // A shorter result array fills the tail with missing rows: with 3 gets and 2 results,
            // the third Result is empty.
            WResult wResult = i < wResults.length ? wResults[i] : null;
            // Each slot follows its own Get's existence-only flag, so one batch can mix both
            // kinds.
            results[i] = toHBaseResult(wResult, gets.get(i).isCheckExistenceOnly());
        }
        return results;
    }

    // descriptors

    private static boolean isHBaseFamilyDefault(String key, String value) {
        // Compares the attribute's value as a string with HBase's default for the same key; a key
        // without an HBase default is never treated as a default.
        String defaultValue = ColumnFamilyDescriptorBuilder.getDefaultValues().get(key);
        return defaultValue != null && defaultValue.equals(value);
    }

    /**
     * The service uses HBase's names for the family attributes it shares with HBase (VERSIONS,
     * TTL, COMPRESSION, BLOCKSIZE...); other values travel as extra attributes. Unless withDefaults
     * is set, values equal to HBase's defaults are left out, so the service's own defaults apply.
     */
    public static ColumnFamilyDescriptor toLindormcolumnFamilyDescriptor(
            org.apache.hadoop.hbase.client.ColumnFamilyDescriptor hcd, boolean withDefaults) {
        ColumnFamilyDescriptor lcd = new ColumnFamilyDescriptor(hcd.getName());
        for (Map.Entry<org.apache.hadoop.hbase.util.Bytes, org.apache.hadoop.hbase.util.Bytes> entry
                : hcd.getValues().entrySet()) {
            // Keys and values are copied out of HBase's Bytes wrappers, so the service descriptor
            // does not share their arrays.
            String key = Bytes.toString(entry.getKey().copyBytes());
            byte[] value = entry.getValue().copyBytes();
            // Example: VERSIONS equal to HBase's default is skipped unless withDefaults is set, so
            // the family gets the service's own version count.
            if (!withDefaults && isHBaseFamilyDefault(key, Bytes.toString(value))) {
                continue;
            }
            // Keys the service knows as family attributes go into its attribute map; all others
            // are kept as raw byte pairs.
            if (FamilyAttributes.isFamilyAttributes(key)) {
                lcd.getFamilyAttributes().setAttribute(key, value);
            } else {
                lcd.setOtherAttr(new ImmutableBytesPtr(Bytes.toBytes(key)), new ImmutableBytesPtr(value));
            }
        }
        return lcd;
    }

    public static List<LindormFamilyAttributes> toLindormFamilyAttributes(
            org.apache.hadoop.hbase.client.ColumnFamilyDescriptor hcd, boolean withDefaults) throws IOException {
        // Only the known family attributes are kept here; extra attributes in the descriptor's
        // other map are not carried into the result.
        ColumnFamilyDescriptor lcd = toLindormcolumnFamilyDescriptor(hcd, withDefaults);
        List<LindormAttribute> attributes = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : lcd.getFamilyAttributes().getAttributesMap().entrySet()) {
            attributes.add(new LindormAttribute(entry.getKey(), Bytes.toString(entry.getValue())));
        }
        // Always a single-element list, keyed by the family's name.
        return Collections.singletonList(new LindormFamilyAttributes(hcd.getNameAsString(), attributes));
    }

    /**
     * Table values named like the service's table attributes become table attributes, values
     * named like family attributes become the table-wide family defaults, and the rest travel as
     * extra attributes.
     */
    public static LindormTableDescriptor toLindormTableDescripter(TableDescriptor td, boolean withDefaults) {
        // Only the qualifier names the table; the namespace is not part of the descriptor and is
        // supplied separately by callers.
        LindormTableDescriptor ltd = new LindormTableDescriptor(td.getTableName().getQualifierAsString());
        for (org.apache.hadoop.hbase.client.ColumnFamilyDescriptor hcd : td.getColumnFamilies()) {
            // Families are converted first; table-level values that match family attribute names
            // become defaults for all of them below.
            ltd.addFamily(toLindormcolumnFamilyDescriptor(hcd, withDefaults));
        }
        for (Map.Entry<org.apache.hadoop.hbase.util.Bytes, org.apache.hadoop.hbase.util.Bytes> entry
                : td.getValues().entrySet()) {
            String key = Bytes.toString(entry.getKey().copyBytes());
            byte[] value = entry.getValue().copyBytes();
            if (TableAttributes.isTableAttributes(key)) {
                ltd.setTableAttributes(key, value);
            } else if (FamilyAttributes.isFamilyAttributes(key)) {
                ltd.setFamilyAttributes(key, Bytes.toString(value));
            } else {
                // The extra-attribute holder is created on first use and stays null when every key
                // is recognised.
                if (ltd.getOtherAttributes() == null) {
                    ltd.setOtherAttributes(new BytesKeyAttributes());
                }
                ltd.getOtherAttributes().set(new ImmutableBytesPtr(Bytes.toBytes(key)), new ImmutableBytesPtr(value));
            }
        }
        return ltd;
    }

    private static void setValues(Map<String, byte[]> attributes, HColumnDescriptor hcd) {
        for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
            hcd.setValue(Bytes.toBytes(entry.getKey()), entry.getValue());
        }
    }

    /**
     * A table that is not HBase-like (its primary key is not the single ROW column) belongs to
     * the table service and is marked so, which modifyTable reads.
     */
    public static HTableDescriptor toHbaseTableDescriptor(String namespace, LindormTableDescriptor ltd) {
        // The namespace comes from the caller, since the service descriptor names the table only.
        HTableDescriptor htd = new HTableDescriptor(TableName.valueOf(namespace, ltd.getName()));
        for (Map.Entry<String, byte[]> entry : ltd.getTableAttributes().getAttributesMap().entrySet()) {
            htd.setValue(Bytes.toBytes(entry.getKey()), entry.getValue());
        }
        if (ltd.getOtherAttributes() != null) {
            for (Map.Entry<ImmutableBytesPtr, ImmutableBytesPtr> entry
                    : ltd.getOtherAttributes().getAttributes().entrySet()) {
                htd.setValue(entry.getKey().copyBytes(), entry.getValue().copyBytes());
            }
        }
        for (ColumnFamilyDescriptor lcd : ltd.getFamilies()) {
            HColumnDescriptor hcd = new HColumnDescriptor(lcd.getName());
            // Table-wide family defaults are applied first and the family's own values second, so
            // a key set at both levels ends with the family's value.
            setValues(ltd.getFamilyAttributes().getAttributesMap(), hcd);
            setValues(lcd.getFamilyAttributes().getAttributesMap(), hcd);
            // Extra attributes of the family are copied as raw bytes under their own keys.
            if (lcd.getOtherAttr() != null) {
                for (Map.Entry<ImmutableBytesPtr, ImmutableBytesPtr> entry : lcd.getOtherAttr().getAttributes().entrySet()) {
                    hcd.setValue(entry.getKey().copyBytes(), entry.getValue().copyBytes());
                }
            }
            htd.addFamily(hcd);
        }
        if (isTableServiceTable(ltd)) {
            // Stored as Bytes.toBytes(true); no marker is written for wide-column tables.
            htd.setValue(AliHBaseConstants.TABLESERVICE_ATTRIBUTES_KEY_BYTES, Bytes.toBytes(true));
        }
        return htd;
    }

    private static boolean isTableServiceTable(LindormTableDescriptor ltd) {
        // An explicit HBase-like flag settles it before the primary key is looked at.
        if (Boolean.TRUE.equals(ltd.getTableAttributes().getHbaseLikeAttribute())) {
            return false;
        }
        List<PrimaryKeySchema> pks = ltd.getPkColumns();
        // A table without primary key columns is treated as a wide-column table.
        if (pks == null || pks.isEmpty()) {
            return false;
        }
        // Example: a primary key of (id, ts) marks a table-service table; a single ROW column does
        // not.
        return !(pks.size() == 1 && "ROW".equals(pks.get(0).getNameAsString()));
    }

    // snapshots

    public static LindormSnapshotDescriptor toLindormSnapshotDescriptor(SnapshotDescription snapshot, String idc) {
        // The snapshot type is mapped by enum name, and idc is passed through as given.
        return new LindormSnapshotDescriptor(snapshot.getTableName().getQualifierAsString(), snapshot.getName(), idc,
                LindormSnapshotDescriptor.SnapshotType.fromName(snapshot.getType().name()));
    }

    public static SnapshotDescription toHBaseSnapshotDescription(LindormSnapshotDescriptor descriptor) {
        // A missing type reads back as FLUSH.
        SnapshotType type = descriptor.getType() == null ? SnapshotType.FLUSH
                : SnapshotType.valueOf(descriptor.getType().name());
        // The service stores the full name as namespace.table, so it is split at the first dot.
        TableName tableName = descriptor.getTableName() == null ? null : toHBaseTableName(descriptor.getTableName());
        return new SnapshotDescription(descriptor.getSnapshotName(), tableName, type, null,
                descriptor.getCreatedTime(), -1);
    }

    // secondary indexes

    /**
     * "All columns" of an HBase table are its dynamic columns.
     */
    public static LindormIndexDescriptor toLindormIndexDescriptor(AliHBaseIndexDescriptor descriptor) {
        LindormIndexDescriptor lid = new LindormIndexDescriptor(descriptor.getIndexName(),
                descriptor.getDataTable().getQualifierAsString());
        for (AliHBaseIndexDescriptor.IndexedColumn column : descriptor.getIndexedColumns()) {
            // Only DESCENDING maps to DESC; every other order is sent as ASC.
            SortOrder order = column.getOrder() == Order.DESCENDING ? SortOrder.DESC : SortOrder.ASC;
            lid.addIndexedColumns(new IndexedColumnSchema(column.getFamily(), column.getQualifier(), order));
        }
        // Covering all columns sends the dynamic-columns marker alone, and any covered columns
        // listed as well are ignored.
        if (descriptor.isCoveredAllColumns()) {
            lid.addCoveredColumn(LindormSecondaryIndexDescriptor.COVERED_DYNAMIC_COLUMNS);
        } else {
            for (AliHBaseIndexDescriptor.Column column : descriptor.getCoveredColumns()) {
                lid.addCoveredColumn(new ColumnKey(column.getFamily(), column.getQualifier()));
            }
        }
        for (Map.Entry<String, String> entry : descriptor.getIndexAttributes().entrySet()) {
            // Index attributes are split by name: family attribute names go to the family
            // settings, everything else is treated as a table attribute.
            if (FamilyAttributes.isFamilyAttributes(entry.getKey())) {
                lid.setFamilyAttributes(entry.getKey(), entry.getValue());
            } else {
                lid.setTableAttributes(entry.getKey(), entry.getValue());
            }
        }
        return lid;
    }

    public static AliHBaseIndexDescriptor toAliHBaseIndexDescriptor(String namespace, LindormIndexDescriptor lid) {
        AliHBaseIndexDescriptor descriptor = new AliHBaseIndexDescriptor(lid.getIndexName(),
                TableName.valueOf(namespace, lid.getDataTableName()));
        for (IndexedColumnSchema column : lid.getIndexedColumns()) {
            ColumnKey key = column.getColumnKey();
            descriptor.addIndexedColumn(key.getFamily(), key.getQualifier(),
                    column.getSortOrder() == SortOrder.DESC ? Order.DESCENDING : Order.ASCENDING);
        }
        for (ColumnKey key : lid.getCoveredColumns()) {
            // Both the dynamic and the schema-wide markers read back as covering all columns, so
            // the two cannot be told apart after a round trip.
            if (LindormSecondaryIndexDescriptor.COVERED_DYNAMIC_COLUMNS.equals(key)
                    || LindormSecondaryIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA.equals(key)) {
                descriptor.setCoveredAllColumns(true);
            } else {
                descriptor.addCoveredColumn(key.getFamily(), key.getQualifier());
            }
        }
        // Table and family attributes merge into one map; family attributes are applied second, so
        // a key present in both ends with the family value.
        for (Map.Entry<String, byte[]> entry : lid.getTableAttributes().getAttributesMap().entrySet()) {
            descriptor.setIndexAttribute(entry.getKey(), Bytes.toString(entry.getValue()));
        }
        for (Map.Entry<String, byte[]> entry : lid.getFamilyAttributes().getAttributesMap().entrySet()) {
            descriptor.setIndexAttribute(entry.getKey(), Bytes.toString(entry.getValue()));
        }
        // The index state is copied as reported by the service.
        descriptor.setIndexState(lid.getIndexState());
        return descriptor;
    }

    // aggregation

    /**
     * The type sums and averages are computed in, after HBase's column interpreter.
     */
    public static DataType toInterpreterDataType(String interpreterClassName) {
        // Interpreters are matched by exact class name, so a subclass or custom interpreter falls
        // through to the exception.
        if (LongColumnInterpreter.class.getName().equals(interpreterClassName)) {
            return DataType.LONG;
        } else if (DoubleColumnInterpreter.class.getName().equals(interpreterClassName)) {
            return DataType.DOUBLE;
        } else if (BigDecimalColumnInterpreter.class.getName().equals(interpreterClassName)) {
            return DataType.DECIMAL;
        }
        throw new UnsupportedOperationException("Unsupported column interpreter " + interpreterClassName);
    }

    /**
     * An aggregate value in the bytes the interpreter reads back from a cell; null when there is
     * no value.
     */
    public static <T, S, P extends com.google.protobuf.Message, Q extends com.google.protobuf.Message,
            R extends com.google.protobuf.Message> byte[] toValueBytes(ColumnValue value, ColumnInterpreter<T, S, P, Q, R> ci)
            throws IOException {
        // Null covers both a missing aggregate and one with no value.
        if (value == null || value.getValueObject() == null) {
            return null;
        }
        // Bytes match what each interpreter reads back: 8 bytes for a long, 8 for a double, and
        // HBase's variable-length encoding for a BigDecimal.
        if (ci instanceof LongColumnInterpreter) {
            return Bytes.toBytes(value.getLong());
        } else if (ci instanceof DoubleColumnInterpreter) {
            return Bytes.toBytes(value.getDouble());
        } else if (ci instanceof BigDecimalColumnInterpreter) {
            return Bytes.toBytes(value.getDecimal());
        }
        // Any other interpreter gets the value's raw binary form.
        return value.getBinary();
    }
}
