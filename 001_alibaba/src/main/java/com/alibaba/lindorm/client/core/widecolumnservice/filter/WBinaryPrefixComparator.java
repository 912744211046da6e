/*
 * Comparator that only passes its byte array to the base class; with no fields of its own, it
 * serializes exactly like WByteArrayComparable.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

public class WBinaryPrefixComparator extends WByteArrayComparable {

    /** Nullary constructor for Writable, do not use */
    public WBinaryPrefixComparator() {
        super();
    }

    /**
     * Constructor
     * @param value value
     */
    public WBinaryPrefixComparator(byte[] value) {
        super(value);
    }

}
