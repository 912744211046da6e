package com.alibaba.lindorm.client.core.utils;

/**
 * The Class KeyValuePtr.
 */
public class KeyValuePtr {

    /** The bytes. */
    private final byte[] bytes;
    
    /** The qualifier offset. */
    private final int    qualifierOffset;
    
    /** The qualifier len. */
    private final int    qualifierLength;
    
    /** The value offset. */
    private final int    valueOffset;
    
    /** The value length. */
    private final int    valueLength;

    /**
     * Instantiates a new key value ptr.
     *
     * @param bytes the bytes
     * @param qualifierOffset the qualifier offset
     * @param qualifierLength the qualifier len
     * @param valueOffset the value offset
     * @param valueLength the value length
     */
    public KeyValuePtr(final byte[] bytes, final int qualifierOffset, final int qualifierLength, final int valueOffset,
                       final int valueLength) {
        this.bytes = bytes;
        this.qualifierOffset = qualifierOffset;
        this.qualifierLength = qualifierLength;
        this.valueOffset = valueOffset;
        this.valueLength = valueLength;
    }

    /**
     * Gets the bytes.
     *
     * @return The bytes
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Gets the qualifier len.
     *
     * @return The qualifier len
     */
    public int getQualifierLength() {
        return qualifierLength;
    }

    /**
     * Gets the qualifier offset.
     *
     * @return The qualifier offset
     */
    public int getQualifierOffset() {
        return qualifierOffset;
    }

    /**
     * Gets the value length.
     *
     * @return The value length
     */
    public int getValueLength() {
        return valueLength;
    }

    /**
     * Gets the value offset.
     *
     * @return The value offset
     */
    public int getValueOffset() {
        return valueOffset;
    }

}
