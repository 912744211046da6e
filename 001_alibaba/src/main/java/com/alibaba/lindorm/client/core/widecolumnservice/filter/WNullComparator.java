/*
 * A comparator whose value is a fresh, empty byte array.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

public class WNullComparator extends WByteArrayComparable {

    public WNullComparator() {
        this.value = new byte[0];
    }

}
