/*
 * Maps Double values to a fixed eight-byte, sort-order-aware encoding supplied by DataTypeUtils.
 * toObject returns double-valued inputs unchanged and turns other numeric, string, decimal, date
 * or time inputs into a double. Decimals are first checked against the double bounds. The
 * protected constructor lets a subclass reuse all of this under another DataType, while the
 * private one builds the DOUBLE INSTANCE.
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

public class LDouble extends LRealNumberType<Double> {

    public static final LDouble INSTANCE = new LDouble();

    protected LDouble(DataType dataType) {
        super(dataType, Double.class);
    }

    private LDouble() {
        this(DataType.DOUBLE);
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
        // JSON and object targets are accepted outright. Any other target must be a real-number
        // type and one of the listed ones.
        if (targetType == LJson.INSTANCE || targetType == LObject.INSTANCE) {
            return true;
        }
        return targetType instanceof LRealNumberType
            && DataTypeUtils.equalsAny(targetType, INSTANCE, LDecimal.INSTANCE, LDecimalV2.INSTANCE, LObject.INSTANCE);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // Any Number is accepted and widened, so an Integer 3 is written as 3.0. The buffer length
        // comes from getByteSize.
        byte[] ret = new byte[getByteSize()];
        DataTypeUtils.encodeDouble(((Number) value).doubleValue(), ret, 0, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE)) {
            // Double-valued types pass through, returning the same boxed object that was given.
            return value;
        }
        double ret;
        if (DataTypeUtils.equalsAny(actualType, LFloat.INSTANCE, LUnsignedFloat.INSTANCE)) {
            // Each branch unboxes through the exact wrapper class, so a mismatched boxed type
            // throws ClassCastException rather than IllegalDataException.
            ret = ((Float) value).floatValue();
        } else if (DataTypeUtils.equalsAny(actualType, LString.INSTANCE)) {
            try {
                ret = Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalDataException("Cannot convert string value '" + value + "' to double value.", e);
            }
        } else if (DataTypeUtils.equalsAny(actualType, LLong.INSTANCE, LUnsignedLong.INSTANCE, LAccLong.INSTANCE)) {
            // Longs beyond 2^53 can lose precision. For example, 9007199254740993L becomes
            // 9007199254740992.0.
            ret = ((Long) value).longValue();
        } else if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE)) {
            ret = ((Integer) value).intValue();
        } else if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE)) {
            ret = ((Short) value).shortValue();
        } else if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
            ret = ((Byte) value).byteValue();
        } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
            BigDecimal bd = (BigDecimal) value;
            // Decimals above MAX_DOUBLE_AS_DECIMAL or below MIN_DOUBLE_AS_DECIMAL are rejected
            // with the generic conversion error. Values inside those bounds may still round in
            // doubleValue.
            if (bd.compareTo(DataTypeUtils.MAX_DOUBLE_AS_DECIMAL) > 0
                || bd.compareTo(DataTypeUtils.MIN_DOUBLE_AS_DECIMAL) < 0) {
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            ret = bd.doubleValue();
        } else if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
            // Dates and times become epoch milliseconds, for example 86400000.0 one day after the
            // epoch.
            ret = ((Date) value).getTime();
        } else if (DataTypeUtils.equalsAny(actualType, LTime.INSTANCE, LUnsignedTime.INSTANCE)) {
            ret = ((Time) value).getTime();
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
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // A range shorter than eight bytes fails before decoding. decodeDouble is not given the
        // length, so a longer range is not rejected.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        return DataTypeUtils.decodeDouble(value, offset, sortOrder);
    }

    @Override
    public byte[] getNullValue() {
        // Null is stored as the shared zero-double array, the same width as any encoded double.
        return DataTypeUtils.ZERO_DOUBLE_ARRAY;
    }

    @Override
    public Double randomData(DataGenerator dataGenerator) {
        return dataGenerator.getRandom().nextDouble();
    }
}
