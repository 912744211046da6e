package com.alibaba.lindorm.client.core.widecolumnservice.filter;

/**
 * A wFilter that will only return the first Key value from each row.
 * <p>
 * This wFilter can be used to grab all of the Keys without having to also grab
 * the values.
 */
public class WFirstKeyOnlyFilter extends WFilter {

    /**
     * Default constructor, filters nothing. Required for RPC
     * deserialization.
     */
    public WFirstKeyOnlyFilter() {
        super();
    }

    @Override
    public WFilter.Type getType() {
        // No fields are added, so the serialized body is only what the base class writes.
        return Type.WFirstKeyOnlyFilter;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

}
