/*
 * Defines the singleton 4-byte float column type. Number values are encoded through DataTypeUtils
 * with a sort order, fixed-width byte ranges are decoded back into Float, and values tagged with
 * another client type are converted into Float. The conversion in toObject(Object, LDataType)
 * holds the real logic. The single-argument byte methods all delegate to their sort-order
 * overloads, so there is one encoding path and one decoding path.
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

public class LFloat extends LRealNumberType<Float> {

    /**
     * Shared singleton that type checks in this class compare against by identity, which is why
     * the constructor is private.
     */
    public static final LFloat INSTANCE = new LFloat();

    private LFloat() {
        super(DataType.FLOAT, Float.class);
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
        // LObject accepts anything; among numeric targets only float, double and the two decimal
        // types qualify, so integral types are refused.
        if (targetType == LObject.INSTANCE) {
            return true;
        }
        return targetType instanceof LRealNumberType
                && DataTypeUtils.equalsAny(targetType, INSTANCE, LDouble.INSTANCE, LDecimal.INSTANCE, LDecimalV2.INSTANCE);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[getByteSize()];
        // Any Number is accepted and narrowed with floatValue, so a Double 0.1 is stored as the
        // nearest float; a non-Number value fails with ClassCastException before anything is
        // encoded.
        DataTypeUtils.encodeFloat(((Number) value).floatValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        } else if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedFloat.INSTANCE)) {
            return value;
        } else {
            float ret;
            if (DataTypeUtils.equalsAny(actualType, LDouble.INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE)) {
                // A finite double outside plus or minus Float.MAX_VALUE is rejected instead of
                // becoming infinity: 1e39 throws, while 1e-50 passes and floatValue rounds it to
                // 0.0f.
                Double v = (Double) value;
                // NaN and infinities pass through; finite values must fit into a float
                if (!Double.isNaN((Double) value) && v != Double.POSITIVE_INFINITY && v != Double.NEGATIVE_INFINITY
                        && (!(v >= -Float.MAX_VALUE) || !(v <= Float.MAX_VALUE))) {
                    throw new IllegalDataException(actualType.getClientType(), value, clientType);
                } else {
                    ret = v.floatValue();
                }
            } else if (DataTypeUtils.equalsAny(actualType, LString.INSTANCE)) {
                try {
                    // Anything Float.parseFloat accepts is allowed, such as "1e3" or "NaN"; only a
                    // malformed string becomes an IllegalDataException that keeps the parse error
                    // as its cause.
                    ret = Float.parseFloat((String) value);
                } catch (NumberFormatException e) {
                    throw new IllegalDataException("Cannot convert string value \'" + value + "\' to float value.", e);
                }
            } else if (DataTypeUtils.equalsAny(actualType, LLong.INSTANCE, LUnsignedLong.INSTANCE, LAccLong.INSTANCE)) {
                // Widening integral values to float keeps the magnitude but can lose low digits:
                // 16777217L becomes 16777216.0f, because float has a 24-bit significand.
                ret = ((Long) value).longValue();
            } else if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE)) {
                ret = ((Integer) value).intValue();
            } else if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE)) {
                ret = ((Short) value).shortValue();
            } else if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
                ret = ((Byte) value).byteValue();
            } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
                BigDecimal bd = (BigDecimal) value;
                // Decimals are compared against the float bounds held in DataTypeUtils before
                // narrowing, so an out-of-range BigDecimal throws instead of turning into
                // infinity.
                if (bd.compareTo(DataTypeUtils.MAX_FLOAT_AS_DECIMAL) <= 0 &&
                        bd.compareTo(DataTypeUtils.MIN_FLOAT_AS_DECIMAL) >= 0) {
                    ret = bd.floatValue();
                } else {
                    throw new IllegalDataException(actualType.getClientType(), value, clientType);
                }
            } else if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
                // Dates and times convert through their epoch milliseconds; counts above 2^24 are
                // rounded by float, so exact instants are not preserved.
                ret = ((Date) value).getTime();
            } else if (DataTypeUtils.equalsAny(actualType, LTime.INSTANCE, LUnsignedTime.INSTANCE)) {
                ret = ((Time) value).getTime();
            } else {
                // Any source type not listed above is refused with an IllegalDataException naming
                // both client types.
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            return Float.valueOf(ret);
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The length is checked against the 4-byte width before decoding starts at offset.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeFloat(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        // Returns a shared array from DataTypeUtils rather than a fresh one, so callers must not
        // modify it.
        return DataTypeUtils.ZERO_FLOAT_ARRAY;
    }

    @Override
    public Float randomData(DataGenerator dataGenerator) {
        // Generated values lie in [0, 1), so test data never contains negatives, NaN or
        // infinities.
        return dataGenerator.getRandom().nextFloat();
    }
}
