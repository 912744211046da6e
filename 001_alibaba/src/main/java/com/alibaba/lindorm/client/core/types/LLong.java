/*
 * Defines the 64-bit signed integer type: a fixed 8-byte encoding, casting rules and conversion of
 * values from other client types into Long. Encoding and decoding go through DataTypeUtils with a
 * sort order, and reading first checks that at least eight bytes are available. toObject switches
 * on the value's actual type. It widens smaller integers, parses strings, range-checks floating
 * values, requires exact decimals, and turns dates and times into epoch milliseconds.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

public class LLong extends LWholeNumberType<Long> {

    public static final LLong INSTANCE = new LLong();

    /**
     * Lets subclasses reuse the long encoding and conversions under a different client DataType.
     */
    protected LLong(DataType accLong) {
        super(accLong, Long.class);
    }

    private LLong() {
        super(DataType.LONG, Long.class);
    }

    @Override
    public int getByteSize() {
        return Long.BYTES;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // A whole-number target passes only when equalsAny matches it with LLong.INSTANCE; any
        // real-number type, JSON and Object are also accepted.
        if (targetType instanceof LWholeNumberType
                && DataTypeUtils.equalsAny(targetType, LLong.INSTANCE)) {
            return true;
        }
        if (targetType instanceof LRealNumberType) {
            return true;
        }
        if (targetType == LJson.INSTANCE
                || targetType == LObject.INSTANCE) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // Any Number is accepted and narrowed through longValue, so a Double 2.7 is written as 2.
        DataTypeUtils.encodeLong(((Number)value).longValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        Object ret;
        if (DataTypeUtils.equalsAny(actualType, LLong.INSTANCE,
                LUnsignedLong.INSTANCE, LAccLong.INSTANCE)) {
            ret = value;
        } else if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE)) {
            // The casts unbox the boxed value of the matching width, so the value must be an
            // Integer here; an Integer 5 becomes 5L.
            ret = (long)(int)value;
        } else if (DataTypeUtils.equalsAny(actualType, LString.INSTANCE)) {
            try {
                // Only integer text in long range parses: "12" gives 12, while "1.5" or "abc"
                // raise IllegalDataException wrapping the parse error.
                ret = Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalDataException("Cannot convert string value '" + value + "' to long value.", e);
            }
        } else if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE)) {
            ret = (long)(short)value;
        } else if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
            ret = (long)(byte)value;
        } else if (DataTypeUtils.equalsAny(actualType, LDouble.INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE)) {
            // Values outside the long range are rejected instead of clamped. Values inside are
            // truncated toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
            if (((Double) value) < Long.MIN_VALUE || ((Double) value) > Long.MAX_VALUE) {
                throw new IllegalDataException(actualType.getClientType(), value, this.clientType);
            }
            ret = ((Double) value).longValue();
        } else if (DataTypeUtils.equalsAny(actualType, LFloat.INSTANCE, LUnsignedFloat.INSTANCE)) {
            if (((Float) value) < Long.MIN_VALUE || ((Float) value) > Long.MAX_VALUE) {
                throw new IllegalDataException(actualType.getClientType(), value, this.clientType);
            }
            ret = ((Float) value).longValue();
        } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
            BigDecimal bd = (BigDecimal) value;
            try {
                // longValueExact fails on any nonzero fraction or on overflow: 2.0 gives 2, while
                // 2.5 is rejected.
                ret = bd.longValueExact();
            } catch (ArithmeticException e) {
                throw new IllegalDataException(actualType.getClientType(), value, this.clientType);
            }
        } else if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
            // Dates and times convert to their millisecond count since the epoch.
            ret = ((Date) value).getTime();
        } else if (DataTypeUtils.equalsAny(actualType, LTime.INSTANCE, LUnsignedTime.INSTANCE)) {
            ret = ((Time) value).getTime();
        } else {
            throw new IllegalDataException(actualType.getClientType(), value, this.clientType);
        }
        return ret;
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Only the eight bytes from offset are decoded, and a shorter length fails before any byte
        // is read.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), this.clientType);
        return DataTypeUtils.decodeLong(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Long randomData(DataGenerator dataGenerator) {
        // Random values are non-negative and below Integer.MAX_VALUE.
        return (long) dataGenerator.getRandom().nextInt(Integer.MAX_VALUE);
    }
}
