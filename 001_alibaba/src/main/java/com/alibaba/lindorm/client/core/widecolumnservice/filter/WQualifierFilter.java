package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * This filter is used to filter based on the column qualifier. It takes an operator (equal, greater, not
 * equal, etc) and a byte [] comparator for the column qualifier.
 * <p>
 * This filter can be wrapped with {@link WWhileMatchFilter} and {@link WSkipFilter} to add more
 * control.
 * <p>
 * Multiple filters can be combined using {@link WFilterList}.
 */
public class WQualifierFilter extends WCompareFilter {

    /**
     * Constructor.
     *
     * @param op the compare op for column qualifier matching
     * @param qualifierComparator the comparator for column qualifier matching
     */
    public WQualifierFilter(final CompareOp op, final WByteArrayComparable qualifierComparator) {
        super(op, qualifierComparator);
    }

    /**
     * Default constructor, filters nothing. Required for RPC deserialization.
     */
    public WQualifierFilter() {
        super();
    }

    @Override
    public WFilter.Type getType() {
        return Type.WQualifierFilter;
    }
}
