/*
 * Describes a two-byte short column type. Conversion from other client types first goes through
 * HLong.toObject to get a long and then checks that it fits in a short. Encoding narrows any
 * Number to a short, and decoding reads a two-byte slice. Both directions refuse descending order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class HShort extends LWholeNumberType<Short> {

    /**
     * Sole instance, since the constructor is private. The identity checks across the type classes
     * rely on it.
     */
    public static final HShort INSTANCE = new HShort();

    private HShort() {
        super(DataType.HSHORT, Short.class);
    }

    @Override
    public int getByteSize() {
        return 2;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Any of the listed whole-number singletons, or LObject, passes. Any real-number target
        // also passes.
        if ((targetType instanceof LWholeNumberType) && DataTypeUtils.equalsAny(targetType, LShort.INSTANCE,
                LInteger.INSTANCE, LLong.INSTANCE, HShort.INSTANCE, HInteger.INSTANCE, HLong.INSTANCE,
                LObject.INSTANCE)) {
            return true;
        }
        if (targetType instanceof LRealNumberType) {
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
        // shortValue keeps only the low 16 bits, so Integer 70000 encodes as 4464.
        short v = ((Number) value).shortValue();
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot encode value with descending order to HSHORT, value = " + v);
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
            // As in HInteger, HLong does the type dispatch and parsing, and the long is narrowed
            // below. An HLong error is replaced with a generic conversion error.
            v = (Long) HLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        // For example, the string "40000" parses to a long but is above 32767, so it is rejected
        // here.
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return (short) v;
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
        // The length is checked against two bytes before the order check.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HSHORT, value bytes = " + Bytes
                    .toStringBinary(value));
        }
        // Both offset and length are passed on to the decoder.
        return Bytes.toShort(value, offset, length);
    }

    @Override
    public byte[] getNullValue() {
        // Returns the DataTypeUtils constant itself, not a new array.
        return DataTypeUtils.ZERO_SHORT_ARRAY;
    }

    @Override
    public Short randomData(DataGenerator dataGenerator) {
        // The cast keeps the low 16 bits of the int, so results can be negative; 40000 becomes
        // -25536.
        return (short) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }
}
