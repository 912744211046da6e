/*
 * Describes an eight-byte double column type. toBytes encodes any Number as a double, and the
 * byte-array toObject overloads decode starting at an offset. toObject(Object, LDataType) converts
 * a value whose client type is given by a singleton type. Values typed as HFloat, HLong, HInteger,
 * HShort, string or decimal are widened, parsed or range-checked into a double. Descending sort
 * order is refused both when encoding and when decoding.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;

public class HDouble extends LRealNumberType<Double> {

    public static final HDouble INSTANCE = new HDouble();

    protected HDouble() {
        super(DataType.HDOUBLE, Double.class);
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
        // Returns true only when the target is a real-number type and is also one of the listed
        // singletons; both conditions must hold.
        return ((targetType instanceof LRealNumberType)
                && DataTypeUtils.equalsAny(targetType, LDouble.INSTANCE, HDouble.INSTANCE,
                LObject.INSTANCE, LDecimal.INSTANCE, LDecimalV2.INSTANCE));
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value,
                          SortOrder sortOrder) throws IllegalDataException {
        // Any Number is accepted and converted with doubleValue, so Integer 7 becomes 7.0. The
        // conversion happens before the sort-order check.
        double v = ((Number) value).doubleValue();
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HDOUBLE, value = " + v);
        }
        return Bytes.toBytes(v);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Values already typed as a double pass through as the same object.
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LDouble.INSTANCE)) {
            return value;
        }
        double ret;
        if (DataTypeUtils.equalsAny(actualType, HFloat.INSTANCE)) {
            // Widening from float keeps the float's binary value, so 0.1f becomes
            // 0.10000000149011612 and not 0.1.
            ret = ((Float) value).floatValue();
        } else if (DataTypeUtils.equalsAny(actualType, LString.INSTANCE)) {
            try {
                // Parsing follows Double.parseDouble, so "1e3", "NaN", "Infinity" and a value with
                // surrounding blanks such as " 2.5 " are all accepted.
                ret = Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalDataException("Cannot convert string value '" + value + "' to double value.", e);
            }
        } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
            BigDecimal bd = (BigDecimal) value;
            // Decimals outside the DataTypeUtils double bounds are rejected here. Without this
            // check, doubleValue would turn them into an infinity.
            if (bd.compareTo(DataTypeUtils.MAX_DOUBLE_AS_DECIMAL) > 0
                    || bd.compareTo(DataTypeUtils.MIN_DOUBLE_AS_DECIMAL) < 0) {
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            ret = bd.doubleValue();
        } else if (DataTypeUtils.equalsAny(actualType, HLong.INSTANCE)) {
            // Long values above 2^53 may lose low bits, so 9007199254740993 becomes
            // 9007199254740992.0.
            ret = ((Long) value).longValue();
        } else if (DataTypeUtils.equalsAny(actualType, HInteger.INSTANCE)) {
            ret = ((Integer) value).intValue();
        } else if (DataTypeUtils.equalsAny(actualType, HShort.INSTANCE)) {
            ret = ((Short) value).shortValue();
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
        // The length check runs before the order check, so a short slice fails on length even in
        // descending order.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HDouble, value bytes = " + Bytes
                    .toStringBinary(value));
        }
        // Only the offset is passed to the decoder; the length argument is not.
        return Bytes.toDouble(value, offset);
    }

    @Override
    public byte[] getNullValue() {
        // Returns the DataTypeUtils constant itself, not a new array.
        return DataTypeUtils.ZERO_DOUBLE_ARRAY;
    }

    @Override
    public Double randomData(DataGenerator dataGenerator) {
        return dataGenerator.getRandom().nextDouble();
    }
}
