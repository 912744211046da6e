/*
 * Defines the wire format shared by every wide column filter: write emits the filter's Type
 * ordinal as a VInt and then lets the subclass append its own fields through writeTo. read
 * reverses this by mapping the ordinal back to a Type, creating an empty instance of that class by
 * reflection and calling readFrom on it. A null filter is written as the UNKNOWN ordinal and reads
 * back as null. Because the ordinal itself is the code on the wire, writer and reader must list
 * the Type constants in the same order.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.ReflectionUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the wide column filters. Each filter is serialized as the
 * ordinal of its {@link Type} followed by its own fields.
 */
public abstract class WFilter extends VersionedObjectWithAttributes {
    /**
     * Cap on how many entries subclasses such as WFuzzyRowFilter and
     * WFirstKeyValueMatchingQualifiersFilter print in toString before giving only a shown/total
     * count.
     */
    static protected final int DEFAULT_MAX_COLS = 5;

    /**
     * Constant order fixes each filter's wire code, so inserting or reordering constants shifts
     * the code of every later one; adding at the end keeps existing codes.
     */
    public enum Type {
        UNKNOWN(null), // Used to encode a null filter.
        WColumnCountGetFilter(WColumnCountGetFilter.class),
        WColumnPaginationFilter(WColumnPaginationFilter.class),
        WColumnPrefixFilter(WColumnPrefixFilter.class),
        WColumnRangeFilter(WColumnRangeFilter.class),
        WDependentColumnFilter(WDependentColumnFilter.class),
        WFamilyFilter(WFamilyFilter.class),
        WQualifierFilter(WQualifierFilter.class),
        WRowFilter(WRowFilter.class),
        WValueFilter(WValueFilter.class),
        WFilterList(WFilterList.class),
        WFirstKeyOnlyFilter(WFirstKeyOnlyFilter.class),
        WFuzzyRowFilter(WFuzzyRowFilter.class),
        WInclusiveStopFilter(WInclusiveStopFilter.class),
        WKeyOnlyFilter(WKeyOnlyFilter.class),
        WMultipleColumnPrefixFilter(WMultipleColumnPrefixFilter.class),
        WNonPrefixFilter(WNonPrefixFilter.class),
        WPageFilter(WPageFilter.class),
        WPrefixFilter(WPrefixFilter.class),
        WRandomRowFilter(WRandomRowFilter.class),
        WSingleColumnTimestampFilter(WSingleColumnTimestampFilter.class),
        WSingleColumnValueFilter(WSingleColumnValueFilter.class),
        WSingleColumnValueExcludeFilter(WSingleColumnValueExcludeFilter.class),
        WSingleColumnValueNumFilter(WSingleColumnValueNumFilter.class),
        WSkipFilter(WSkipFilter.class),
        WTimestampsFilter(WTimestampsFilter.class),
        WWhileMatchFilter(WWhileMatchFilter.class),
        WFirstKeyValueMatchingQualifiersFilter(WFirstKeyValueMatchingQualifiersFilter.class),
        WColumnValueFilter(WColumnValueFilter.class),
        WUserDefinedFilter(WUserDefinedFilter.class),

        WMultiRowRangeFilter(WMultiRowRangeFilter.class),
        WOrderPageFilter(WOrderPageFilter.class);

        public static final int UNKNOWN_WFILTER_ORDINAL = UNKNOWN.ordinal();

        private final Class<? extends WFilter> clazz;

        /**
         * Lookup from filter class to its type.
         */
        private static final Map<Class<? extends WFilter>, WFilter.Type> classToEnumMap;
        static {
            // Filled in a static block because enum constants are constructed before the enum's
            // own static fields exist; UNKNOWN contributes a null key, which HashMap accepts.
            classToEnumMap = new HashMap<Class<? extends WFilter>, WFilter.Type>();
            for (WFilter.Type t : WFilter.Type.values()) {
                classToEnumMap.put(t.clazz, t);
            }
        }

        private Type(Class<? extends WFilter> clazz) {
            this.clazz = clazz;
        }

        /**
         * Lookup is by exact runtime class, so a subclass of a listed filter that is not itself
         * listed throws here instead of taking its parent's code.
         */
        public static int getOrdinal(WFilter wfilter) {
            WFilter.Type type = classToEnumMap.get(wfilter.getClass());
            if (type == null) {
                throw new RuntimeException("Unknown wFilter type " + wfilter.getClass());
            }
            return type.ordinal();
        }

        /**
         * create wFilter by ordinal.
         *
         * @param ordinal
         * @return
         */
        public static WFilter fromOrdinal(int ordinal) {
            // Checked before the range test so that UNKNOWN yields null rather than a reflective
            // instance.
            if (ordinal == UNKNOWN_WFILTER_ORDINAL) {
                return null;
            }
            if (ordinal < 0 || ordinal >= Type.values().length) {
                throw new IllegalArgumentException("Unknown wFilter ordinal " + ordinal);
            }
            WFilter.Type type = Type.values()[ordinal];
            // The created instance has only its no-argument constructor state; readFrom fills in
            // the fields afterwards.
            return ReflectionUtils.newInstance(type.clazz);
        }

        /**
         * create wFilter by type.
         *
         * @param type
         * @return
         */
        public static WFilter fromType(Type type) {
            if (type == Type.UNKNOWN) {
                return null;
            }
            return ReflectionUtils.newInstance(type.clazz);
        }
    }

    /**
     * Each concrete filter returns the constant naming its own class, so read recreates the same
     * class that write encoded.
     */
    public abstract WFilter.Type getType();

    /**
     * Written out as a byte array.
     */
    public static void write(DataOutput out, WFilter wFilter) throws IOException {
        if (wFilter == null) {
            WritableUtils.writeVInt(out, Type.UNKNOWN.ordinal());
        } else {
            // The code written comes from the subclass's getType, not from the class lookup in
            // Type.getOrdinal.
            WritableUtils.writeVInt(out, wFilter.getType().ordinal());
            wFilter.writeTo(out);
        }
    }

    /**
     * create wFilter by byte array.
     *
     * @param in
     * @return instance of wFilter
     * @throws IOException
     */
    public static WFilter read(DataInput in) throws IOException {
        int code = WritableUtils.readVInt(in);
        if (code == Type.UNKNOWN.ordinal()) {
            return null;
        }
        // When enabled, a WUserDefinedFilter ordinal is read as a WMultiRowRangeFilter.
        if (ResolveMultiRowRangeFilterCompatibility && code == Type.WUserDefinedFilter.ordinal()) {
            code = Type.WMultiRowRangeFilter.ordinal();
        }
        // Bad codes surface as an IOException here, before fromOrdinal could throw
        // IllegalArgumentException.
        if (code < 0 || code >= Type.values().length) {
            throw new IOException("Unknown wFilter ordinal " + code);
        }
        WFilter wfilter = Type.fromOrdinal(code);
        // readFrom must consume exactly the bytes its writeTo produced, or every later value in
        // the stream is misread.
        wfilter.readFrom(in);
        return wfilter;
    }

    /**
     * Static and mutable, so setting it changes how every later read in the process decodes the
     * WUserDefinedFilter code.
     */
    static public boolean ResolveMultiRowRangeFilterCompatibility = false;

}
