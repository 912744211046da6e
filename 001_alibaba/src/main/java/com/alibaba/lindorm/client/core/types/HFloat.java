/*
 * Describes a four-byte float column type. It encodes any Number as a float, decodes four-byte
 * slices starting at an offset, and converts values whose client type is given by a singleton
 * type. Double and decimal inputs are range-checked against the float limits before narrowing.
 * String, long, int and short inputs are parsed or converted directly. Descending sort order is
 * refused in both directions, and type matching relies on singleton identity.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;

public class HFloat extends LRealNumberType<Float> {

    public static final HFloat INSTANCE = new HFloat();

    protected HFloat() {
        super(DataType.HFLOAT, Float.class);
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
        // Unlike HDouble, the list also admits LFloat and HFloat. The target must still be a
        // real-number type.
        return ((targetType instanceof LRealNumberType) && DataTypeUtils.equalsAny(targetType, LFloat.INSTANCE,
                LDouble.INSTANCE, HFloat.INSTANCE, HDouble.INSTANCE, LObject.INSTANCE, LDecimal.INSTANCE,
                LDecimalV2.INSTANCE));
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value,
                          SortOrder sortOrder) throws IllegalDataException {
        // Narrowing follows floatValue, so Double 1e39 encodes as positive infinity and 0.1
        // encodes as the nearest float. The conversion runs before the order check.
        float v = ((Number) value).floatValue();
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HFLOAT, value = " + v);
        }
        return Bytes.toBytes(v);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Values already typed as a float pass through as the same object.
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LFloat.INSTANCE)) {
            return value;
        }
        float ret;
        if (DataTypeUtils.equalsAny(actualType, HDouble.INSTANCE)) {
            Double v = (Double) value;
            // NaN and infinities pass through; other values must fit in the float range
            if (!Double.isNaN(v) && v != Double.POSITIVE_INFINITY && v != Double.NEGATIVE_INFINITY &&
                    (v < -Float.MAX_VALUE || v > Float.MAX_VALUE)) {
                // For example, 1e39 is above Float.MAX_VALUE and is rejected here. 1e-50 passes
                // the check and becomes 0.0f by underflow.
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            ret = v.floatValue();
        } else if (DataTypeUtils.equalsAny(actualType, LString.INSTANCE)) {
            try {
                // Float.parseFloat turns "1e39" into Infinity without an error, so string input is
                // not range-checked the way the double path is.
                ret = Float.parseFloat((String) value);
            } catch (NumberFormatException e) {
                throw new IllegalDataException("Cannot convert string value '" + value + "' to float value.", e);
            }
        } else if (actualType == LDecimal.INSTANCE || actualType == LDecimalV2.INSTANCE) {
            BigDecimal bd = (BigDecimal) value;
            // Decimals outside the DataTypeUtils float bounds are rejected here. Without this
            // check, floatValue would round them to an infinity.
            if (bd.compareTo(DataTypeUtils.MAX_FLOAT_AS_DECIMAL) > 0
                    || bd.compareTo(DataTypeUtils.MIN_FLOAT_AS_DECIMAL) < 0) {
                throw new IllegalDataException(actualType.getClientType(), value, clientType);
            }
            ret = bd.floatValue();
        } else if (DataTypeUtils.equalsAny(actualType, HLong.INSTANCE)) {
            // Long and int values wider than 24 bits may round, so Long 16777217 becomes
            // 16777216.0f.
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
        // The length check runs first, so a slice shorter than four bytes fails before the sort
        // order is examined.
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        if (sortOrder == SortOrder.DESC) {
            throw new IllegalDataException("Cannot decode value with descending order to HFLOAT, value bytes = " + Bytes
                    .toStringBinary(value));
        }
        // Only the offset is passed to the decoder; the length argument is not.
        return Bytes.toFloat(value, offset);
    }

    @Override
    public byte[] getNullValue() {
        // Returns the DataTypeUtils constant itself, not a new array.
        return DataTypeUtils.ZERO_FLOAT_ARRAY;
    }

    @Override
    public Float randomData(DataGenerator dataGenerator) {
        return dataGenerator.getRandom().nextFloat();
    }
}
