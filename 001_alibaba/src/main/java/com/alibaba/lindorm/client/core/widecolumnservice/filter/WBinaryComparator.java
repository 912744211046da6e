/*
 * Comparator that only passes its byte array to the base class; it adds no fields, so it
 * serializes exactly like WByteArrayComparable.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

public class WBinaryComparator extends WByteArrayComparable {

    /** Nullary constructor for Writable, do not use */
    public WBinaryComparator() {
        super();
    }

    /**
     * Constructor
     * @param value value
     */
    public WBinaryComparator(byte[] value) {
        super(value);
    }

}
