package com.alibaba.lindorm.client.core.widecolumnservice.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of WFilter that represents an ordered List of WFilters
 * which will be evaluated with a specified boolean operator {@link Operator#MUST_PASS_ALL}
 * (<code>AND</code>) or {@link Operator#MUST_PASS_ONE} (<code>OR</code>).
 * Since you can use WFilter Lists as children of WFilter Lists, you can create a
 * hierarchy of filters to be evaluated.
 * Defaults to {@link Operator#MUST_PASS_ALL}.
 */
public class WFilterList extends WFilter {
    /** set operator **/
    public static enum Operator {
        MUST_PASS_ALL,
        MUST_PASS_ONE
    }

    private static final int MAX_LOG_FILTERS = 5;
    private Operator operator = Operator.MUST_PASS_ALL;
    private List<WFilter> filters = new ArrayList<WFilter>();

    /**
     * Default constructor, filters nothing. Required for RPC
     * deserialization.
     */
    public WFilterList() {
        super();
    }

    /**
     * Constructor that takes a set of {@link WFilter}s. The default operator
     * MUST_PASS_ALL is assumed.
     *
     * @param rowFilters list of filters
     */
    public WFilterList(final List<WFilter> rowFilters) {
        // Stores the caller's list without copying, so later changes to that list show up here. A
        // fixed-size list makes addFilter throw.
        this.filters = rowFilters;
    }

    /**
     * Constructor that takes a var arg number of {@link WFilter}s. The default operator
     * MUST_PASS_ALL is assumed.
     * @param rowFilters
     */
    public WFilterList(final WFilter... rowFilters) {
        // Appends to the field's own ArrayList, so addFilter keeps working.
        filters.addAll(Arrays.asList(rowFilters));
    }

    /**
     * Constructor that takes an operator.
     *
     * @param operator Operator to process filter set with.
     */
    public WFilterList(final Operator operator) {
        this.operator = operator;
    }

    /**
     * Constructor that takes a set of {@link WFilter}s and an operator.
     *
     * @param operator Operator to process filter set with.
     * @param rowFilters Set of row filters.
     */
    public WFilterList(final Operator operator, final List<WFilter> rowFilters) {
        // Stores the caller's list without copying, the same as the list-only constructor.
        this.filters = rowFilters;
        this.operator = operator;
    }

    /**
     * Constructor that takes a var arg number of {@link WFilter}s and an operator.
     *
     * @param operator Operator to process filter set with.
     * @param rowFilters Filters to use
     */
    public WFilterList(final Operator operator, final WFilter... rowFilters) {
        // Copied so that addFilter can still append to the list.
        this.filters = new ArrayList<WFilter>(Arrays.asList(rowFilters));
        this.operator = operator;
    }

    /** Get the operator.*/
    public Operator getOperator() {
        return operator;
    }

    /** Get the filters. */
    public List<WFilter> getFilters() {
        return filters;
    }

    /** add filter. */
    public void addFilter(WFilter filter) {
        this.filters.add(filter);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The operator is one byte holding its ordinal, so reordering Operator changes meaning on
        // the wire. Each child is written with its own type code, which allows null children and
        // nested lists.
        out.writeByte(operator.ordinal());
        out.writeInt(filters.size());
        for (WFilter wFilter : filters) {
            WFilter.write(out, wFilter);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        byte opByte = in.readByte();
        // Rejects a byte outside Operator's range before indexing values().
        if (opByte < 0 || opByte >= Operator.values().length) {
            throw new IOException("Unknown operator " + opByte);
        }
        operator = Operator.values()[opByte];
        int size = in.readInt();
        // When the size is zero or negative, the current list is kept. On a default instance that
        // list is empty.
        if (size > 0) {
            filters = new ArrayList<WFilter>();
            for (int i = 0; i < size; i++) {
                // A child may come back null if it was written as UNKNOWN.
                WFilter wfilter = WFilter.read(in);
                filters.add(wfilter);
            }
        }
    }

    @Override
    public WFilter.Type getType() {
        return WFilter.Type.WFilterList;
    }

    @Override
    public String toString() {
        return toString(MAX_LOG_FILTERS);
    }

    protected String toString(int maxFilters) {
        // The printed count is capped. For example, eight filters with a cap of 5 print "(5/8)"
        // and the first five.
        int endIndex = this.filters.size() < maxFilters ? this.filters.size() : maxFilters;

        return String.format("%s %s (%d/%d): %s",
                this.getClass().getSimpleName(),
                this.operator == Operator.MUST_PASS_ALL ? "AND" : "OR",
                endIndex,
                this.filters.size(),
                this.filters.subList(0, endIndex).toString());
    }
}
