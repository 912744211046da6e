/*
 * Options for creating a table modelled on an existing one: whether to copy splits and indexes,
 * and a region-number limit. The defaults are false, false and 1.
 */
package com.alibaba.lindorm.client.schema;

public class CreateTableLikeOptions {

    public static final boolean                       WITH_SPLIT_DEFAULT        = false;

    public static final boolean                       WITH_INDEX_DEFAULT        = false;

    public static final int                           WITH_REGION_NUMBER_DEFAULT   = 1;

    private boolean                                    withSplit           = WITH_SPLIT_DEFAULT;

    private boolean                                    withIndex                = WITH_INDEX_DEFAULT;

    private int                                    maxRegionNumber   = WITH_REGION_NUMBER_DEFAULT;

    public CreateTableLikeOptions() {
    }

    public boolean getWithSplit() {
        return withSplit;
    }

    /**
     * The setters take boxed values, so passing null to any of them throws NullPointerException on
     * unboxing.
     */
    public void setWithSplit(Boolean copyRegion) {
        this.withSplit = copyRegion;
    }


    public int getMaxRegionNumber() {
        return maxRegionNumber;
    }



    public void setMaxRegionNumber(Integer maxRegionNumber) {
        this.maxRegionNumber = maxRegionNumber;
    }



    public boolean getWithIndex() {
        return withIndex;
    }

    public void setWithIndex(Boolean copyIndex) {
        this.withIndex = copyIndex;
    }

    /**
     * Compares against the default of 1, so explicitly setting 1 still reports false.
     */
    public boolean maxRegionNumberHasAssigned() {
        return getMaxRegionNumber() != WITH_REGION_NUMBER_DEFAULT;
    }
}
