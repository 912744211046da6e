/*
 * Handles BigDecimal values as a variable-width type whose encoded size depends on each value.
 * Because of that, the no-argument getByteSize refuses and callers must size per value. Storage
 * encoding and decoding both go through the DataTypeUtils decimal codec with a sort order, while a
 * separate transfer form uses Bytes.toBytes and Bytes.toBigDecimal. toObject widens values
 * reported as integer, floating, string, date or time types into a BigDecimal, and LDecimalV2
 * reuses this same conversion.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

public class LDecimal extends LRealNumberType<BigDecimal> {

    public static final LDecimal INSTANCE = new LDecimal();

    public static final BigDecimal DEFAULT_NULL_VALUE = new BigDecimal(0);

    private LDecimal() {
        super(DataType.DECIMAL, BigDecimal.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object o) {
        // Sizing delegates to the decimal helper with its default encoding, unlike LDecimalV2,
        // which passes DECIMAL_V2.
        return DataTypeUtils.getDecimalByteSize((BigDecimal) o);
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Among real-number types only the two decimal types qualify. LDouble is a real-number
        // type but is not listed, so decimal to double is rejected.
        return targetType instanceof LRealNumberType
            && DataTypeUtils.equalsAny(targetType, INSTANCE, LDecimalV2.INSTANCE, LObject.INSTANCE);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // A null value produces a null array rather than an encoded null marker.
        if (value == null) {
            return null;
        }
        BigDecimal bd = (BigDecimal) value;
        return DataTypeUtils.encodeDecimal(bd, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        if (DataTypeUtils.equalsAny(actualType, LInteger.INSTANCE, LUnsignedInteger.INSTANCE, HInteger.INSTANCE)) {
            // Each branch unboxes through a cast matching the Java type. A value of a mismatched
            // boxed type throws ClassCastException rather than IllegalDataException.
            return BigDecimal.valueOf((int) value);
        }
        if (actualType == INSTANCE || actualType == LDecimalV2.INSTANCE) {
            // Values already of either decimal type are returned unchanged, keeping their
            // precision and scale.
            return value;
        }
        if (actualType == LString.INSTANCE || actualType == HString.INSTANCE) {
            // Malformed text makes the BigDecimal constructor throw NumberFormatException, which
            // is not converted to IllegalDataException here.
            return new BigDecimal((String) value);
        }
        if (DataTypeUtils.equalsAny(actualType, LByte.INSTANCE, LUnsignedByte.INSTANCE)) {
            return BigDecimal.valueOf((byte) value);
        }
        if (DataTypeUtils.equalsAny(actualType, LShort.INSTANCE, LUnsignedShort.INSTANCE, HShort.INSTANCE)) {
            return BigDecimal.valueOf((short) value);
        }
        if (DataTypeUtils.equalsAny(actualType, LLong.INSTANCE, LUnsignedLong.INSTANCE, LLong.INSTANCE, HLong.INSTANCE)) {
            return BigDecimal.valueOf((long) value);
        }
        if (DataTypeUtils.equalsAny(actualType, LFloat.INSTANCE, LUnsignedFloat.INSTANCE, HFloat.INSTANCE)) {
            // BigDecimal.valueOf(double) goes through Double.toString, so the float 0.1f widens to
            // 0.10000000149011612 rather than 0.1.
            return BigDecimal.valueOf((float) value);
        }
        if (DataTypeUtils.equalsAny(actualType, LDouble.INSTANCE, LUnsignedDouble.INSTANCE, LAccDouble.INSTANCE, HDouble.INSTANCE)) {
            return BigDecimal.valueOf((double) value);
        }
        if (DataTypeUtils.equalsAny(actualType, LDate.INSTANCE, LUnsignedDate.INSTANCE)) {
            // Dates and times become their epoch milliseconds as a scale-zero decimal, for example
            // 86400000 one day after the epoch.
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (DataTypeUtils.equalsAny(actualType, LTime.INSTANCE, LUnsignedTime.INSTANCE)) {
            return BigDecimal.valueOf(((Time) value).getTime());
        }
        // Any type not listed above is rejected, with the client types of both sides named in the
        // error.
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        return DataTypeUtils.decodeDecimal(value, offset, length, sortOrder);
    }

    @Override
    public byte[] toTransferBytes(Object data) throws IllegalDataException {
        // The transfer form uses a separate Bytes encoding, not the sortable storage codec, so the
        // two byte forms are not interchangeable.
        return Bytes.toBytes((BigDecimal) data);
    }

    @Override
    public Object fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        return Bytes.toBigDecimal(bytes, offset, length);
    }

    @Override
    public BigDecimal randomData(DataGenerator dataGenerator) {
        return LDecimalV2.INSTANCE.randomData(dataGenerator);
    }
}
