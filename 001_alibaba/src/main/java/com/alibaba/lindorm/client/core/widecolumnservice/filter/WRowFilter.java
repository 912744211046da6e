package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * This filter is used to filter based on the row key. It takes an operator (equal, greater, not
 * equal, etc) and a byte [] comparator for the row key.
 * <p>
 * This filter can be wrapped with {@link WWhileMatchFilter} and {@link WSkipFilter} to add more
 * control.
 * <p>
 * Multiple filters can be combined using {@link WFilterList}.
 */
public class WRowFilter extends WCompareFilter {

    /**
     * Constructor.
     *
     * @param rowCompareOp the compare op for row key matching
     * @param rowComparator the comparator for row key matching
     */
    public WRowFilter(final CompareOp rowCompareOp, final WByteArrayComparable rowComparator) {
        super(rowCompareOp, rowComparator);
    }

    /**
     * Default constructor, filters nothing. Required for RPC deserialization.
     */
    public WRowFilter() {
        super();
    }

    @Override
    public WFilter.Type getType() {
        return Type.WRowFilter;
    }
}
