/*
 * Reuses the parent's single-column value test unchanged. Every constructor passes straight to the
 * matching parent constructor, and writeTo and readFrom are inherited, so the wire layout is the
 * parent's. Only getType differs, so the type code alone tells this filter and its parent apart on
 * the wire.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * Same test as {@link WSingleColumnValueFilter}, but the tested column itself is left out of the
 * rows returned.
 */
public class WSingleColumnValueExcludeFilter extends WSingleColumnValueFilter {

    /**
     * Leaves every field at the parent's defaults so that readFrom can fill them.
     */
    public WSingleColumnValueExcludeFilter() {
        super();
    }

    public WSingleColumnValueExcludeFilter(byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                           byte[] value) {
        super(family, qualifier, compareOp, value);
    }

    public WSingleColumnValueExcludeFilter(byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                           WByteArrayComparable comparator) {
        super(family, qualifier, compareOp, comparator);
    }

    public WSingleColumnValueExcludeFilter(byte[] family, byte[] qualifier, WCompareFilter.CompareOp compareOp,
                                           WByteArrayComparable comparator, boolean filterIfMissing,
                                           boolean latestVersionOnly) {
        super(family, qualifier, compareOp, comparator, filterIfMissing, latestVersionOnly);
    }

    @Override
    public Type getType() {
        return Type.WSingleColumnValueExcludeFilter;
    }
}
