/*
 * Placeholder type for DataType.UNKNOWN with byte[] as its client class. It reports variable
 * width, but every size, cast, conversion and random-data method throws
 * UnsupportedOperationException, so reaching one of them means an unknown-typed value got into an
 * encoding or conversion path.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LUnkown extends LDataType<byte[]> {

    public static final LUnkown INSTANCE = new LUnkown();

    /**
     * Package-private, unlike the other types' private constructors, so code in this package can
     * create instances besides INSTANCE.
     */
    LUnkown() {
        super(DataType.UNKNOWN, byte[].class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Should be never used.");
    }

    @Override
    public boolean isFixedWidth() {
        // Answers false instead of throwing, so width checks can run on this type without failing.
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        throw new UnsupportedOperationException("Should be never used.");
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        throw new UnsupportedOperationException("Should be never used.");
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        throw new UnsupportedOperationException("Should be never used.");
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        throw new UnsupportedOperationException("Should be never used.");
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        throw new UnsupportedOperationException("Should be never used.");
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        throw new UnsupportedOperationException("Should be never used.");
    }

    @Override
    public byte[] randomData(DataGenerator dataGenerator) {
        throw new UnsupportedOperationException("Should be never used.");
    }
}
