package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * This filter is used to filter based on the cell value. It takes an operator (equal, greater, not
 * equal, etc) and a byte [] comparator for the cell value.
 * <p>
 * This filter can be wrapped with {@link WWhileMatchFilter} and {@link WSkipFilter} to add more
 * control.
 * <p>
 * Multiple filters can be combined using {@link WFilterList}.
 */
public class WValueFilter extends WCompareFilter {

    /**
     * Constructor.
     *
     * @param valueCompareOp the compare op for cell value matching
     * @param valueComparator the comparator for cell value matching
     */
    public WValueFilter(final CompareOp valueCompareOp, final WByteArrayComparable valueComparator) {
        super(valueCompareOp, valueComparator);
    }

    /**
     * Default constructor, filters nothing. Required for RPC deserialization.
     */
    public WValueFilter() {
        super();
    }

    @Override
    public WFilter.Type getType() {
        return Type.WValueFilter;
    }
}
