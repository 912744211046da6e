/*
 * Time units accepted for a numeric router field, each keyed and printed by its short unit text.
 */
package com.alibaba.lindorm.search.common.cloud;

public enum RouterFieldTimeUnit {
    SECOND("s"), MILLISECOND("ms");

    private String unit;

    public String getUnit() {
        return unit;
    }

    RouterFieldTimeUnit( String name ){
        unit = name;
    }

    @Override
    public String toString() {
        return unit;
    }
}
