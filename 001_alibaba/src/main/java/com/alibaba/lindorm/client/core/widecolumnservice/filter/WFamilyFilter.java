package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * This filter is used to filter based on the column family. It takes an
 * operator (equal, greater, not equal, etc) and a byte [] comparator for the
 * column family portion of a key.
 * <p>
 * This filter can be wrapped with {@link WWhileMatchFilter} and {@link WSkipFilter}
 * to add more control.
 * <p>
 * Multiple filters can be combined using {@link WFilterList}.
 */
public class WFamilyFilter extends WCompareFilter {

    /**
     * Constructor.
     *
     * @param familyCompareOp  the compare op for column family matching
     * @param familyComparator the comparator for column family matching
     */
    public WFamilyFilter(final CompareOp familyCompareOp, final WByteArrayComparable familyComparator) {
        super(familyCompareOp, familyComparator);
    }

    /**
     * Default constructor, filters nothing. Required for RPC
     * deserialization.
     */
    public WFamilyFilter() {
        // Leaves the operator and comparator null until readFrom fills them.
        super();
    }

    @Override
    public WFilter.Type getType() {
        // Adds no fields of its own. The serialized body is exactly WCompareFilter's operator and
        // comparator.
        return Type.WFamilyFilter;
    }
}
