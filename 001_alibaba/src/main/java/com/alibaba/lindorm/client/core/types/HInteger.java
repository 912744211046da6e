/*
 * Describes a four-byte integer column type. Conversion from other client types reuses
 * HLong.toObject to get a long and then checks that it fits in an int. HInteger therefore accepts
 * the same source types that HLong accepts. Encoding and decoding use the Bytes helpers and refuse
 * descending order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class HInteger extends LWholeNumberType<Integer> {

    public static final HInteger INSTANCE = new HInteger();

    protected HInteger() {
        super(DataType.HINT, Integer.class);
    }

    @Override
    public int getByteSize() {
        return 4;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Whole-number targets must be one of these singletons, so LShort and HShort are not
        // castable. Any real-number target is allowed.
        if ((targetType instanceof LWholeNumberType) && DataTypeUtils.equalsAny(targetType, LInteger.INSTANCE,
                LLong.INSTANCE, LObject.INSTANCE, HInteger.INSTANCE, HLong.INSTANCE)) {
            return true;
        }
        if ((targetType instanceof LRealNumberType)) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value,
                          SortOrder sortOrder) throws IllegalDataException {
        // intValue narrows silently, so Long 4294967297 encodes as 1.
        int v = ((Number) value).intValue();
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HINT, value = " + v);
        }
        return Bytes.toBytes(v);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        long v = 0;
        try {
            // HLong handles strings, shorts, floats and doubles here. Floats and doubles are
            // truncated there, so 2.9 becomes 2 before the int range check.
            v = (Long) HLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            // The original cause, such as a string parse message, is dropped and replaced with a
            // generic conversion error.
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // For example, the string "3000000000" parses to a long but exceeds 2147483647, so it is
        // rejected here.
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return (int) v;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value,
                           int offset,
                           int length,
                           SortOrder sortOrder) throws IllegalDataException {
        // The length is checked against four bytes before the order check.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HINT, value bytes = " + Bytes
                    .toStringBinary(value));
        }
        // Unlike the float and double types, both offset and length are passed to the decoder.
        return Bytes.toInt(value, offset, length);
    }

    @Override
    public byte[] getNullValue() {
        // Returns the DataTypeUtils constant itself, not a new array.
        return DataTypeUtils.ZERO_INT_ARRAY;
    }

    @Override
    public Integer randomData(DataGenerator dataGenerator) {
        // Reuses LInteger's generator, so both types produce the same kind of random values.
        return LInteger.INSTANCE.randomData(dataGenerator);
    }
}
