/*
 * Describes an eight-byte long column type and holds the whole-number conversion that HInteger and
 * HShort call before they narrow. toObject(Object, LDataType) widens int and short values and
 * parses strings. It truncates float and double values after a range check and rejects every other
 * source type. Encoding and decoding go through the Bytes helpers and refuse descending order.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class HLong extends LWholeNumberType<Long> {

    public static final HLong INSTANCE = new HLong();

    protected HLong() {
        super(DataType.HLONG, Long.class);
    }

    @Override
    public int getByteSize() {
        return 8;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // LInteger, LShort and their H forms are not listed, so only long and object whole-number
        // targets pass. Every real-number target is allowed.
        if ((targetType instanceof LWholeNumberType)
                && DataTypeUtils.equalsAny(targetType, LLong.INSTANCE, HLong.INSTANCE, LObject.INSTANCE)) {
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
        // Any Number is accepted. Doubles truncate through longValue, so 3.7 encodes as 3.
        long v = ((Number) value).longValue();
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HLONG, value = " + v);
        }
        return Bytes.toBytes(v);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Values already typed as a long pass through as the same object.
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LLong.INSTANCE)) {
            return value;
        }
        long ret;
        // Both the H and L forms of int and short are widened here. This lets HInteger and HShort
        // reuse this method for any of them.
        if (DataTypeUtils.equalsAny(actualType, HInteger.INSTANCE, LInteger.INSTANCE)) {
            ret = ((Integer) value).intValue();
        } else if (DataTypeUtils.equalsAny(actualType, LString.INSTANCE)) {
            try {
                // Long.parseLong allows no decimal point and no blanks, so "12.0" and " 12" are
                // both rejected.
                ret = Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalDataException("Cannot convert string value '" + value + "' to long value.", e);
            }
        } else if (DataTypeUtils.equalsAny(actualType, HShort.INSTANCE, LShort.INSTANCE)) {
            ret = ((Short) value).shortValue();
        } else if (DataTypeUtils.equalsAny(actualType, HDouble.INSTANCE)) {
            Double v = (Double) value;
            // Values such as 1e19 are rejected. Values that pass have their fraction dropped
            // toward zero, so -2.9 becomes -2.
            if (v < Long.MIN_VALUE || v > Long.MAX_VALUE) {
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            ret = v.longValue();
        } else if (DataTypeUtils.equalsAny(actualType, HFloat.INSTANCE)) {
            Float v = (Float) value;
            // Floats are checked the same way, so 1e20f is rejected and 5.5f becomes 5.
            if (v < Long.MIN_VALUE || v > Long.MAX_VALUE) {
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            ret = v.longValue();
        } else {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return ret;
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
        // The length is checked against eight bytes before the order check.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HLONG, value bytes = " + Bytes
                    .toStringBinary(value));
        }
        // Both offset and length are passed on to the decoder.
        return Bytes.toLong(value, offset, length);
    }

    @Override
    public byte[] getNullValue() {
        // Returns the DataTypeUtils constant itself, not a new array.
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Long randomData(DataGenerator dataGenerator) {
        // The int from nextInt(Integer.MAX_VALUE) is widened to long, so random values stay within
        // the int range.
        return (long) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }
}
