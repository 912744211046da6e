/*
 * Stores java.sql.Time values as their epoch millisecond count. LLong supplies both the eight-byte
 * layout and the numeric conversion, so a time column shares a long's encoding and sort behaviour.
 * Cast rules are borrowed from LDate.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Time;

public class LTime extends LDataType<Time> {

    public static final LTime INSTANCE = new LTime();

    private LTime() {
        super(DataType.TIME, Time.class);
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
        return LDate.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        // Only the epoch milliseconds are kept; the byte layout and DESC handling come from LLong.
        long v = ((Time) object).getTime();
        return LLong.INSTANCE.toBytes(v, sortOrder);
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedTime.INSTANCE)) {
            return object;
        }
        // String input is parsed with Time.valueOf, which takes the hh:mm:ss form, e.g.
        // "12:30:00"; a parse failure keeps the original exception as its cause.
        if (actualType == LString.INSTANCE) {
            try {
                return Time.valueOf((String) object);
            } catch (IllegalArgumentException e) {
                throw new IllegalDataException("Cannot convert string '" + object + "' into Time value.", e);
            }
        }
        long v = 0L;
        // Any other source type is read as a millisecond count through LLong, and LLong's error is
        // replaced by a type-mismatch error naming the source type.
        try {
            v = (long) LLong.INSTANCE.toObject(object, actualType);
        } catch (IllegalDataException t) {
            throw new IllegalDataException(actualType.getClientType(), object, clientType);
        }

        return new Time(v);
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long v = 0L;
        try {
            // Decoding is the plain long decode, and its millisecond result is then wrapped in a
            // Time.
            v = (long) LLong.INSTANCE.toObject(b, offset, length, sortOrder);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("Cannot convert byte[] to Date, because it's not a long value", e);
        }

        return new Time(v);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Time randomData(DataGenerator dataGenerator) {
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646 ms, so random times fall within about
        // 24.8 days after the epoch.
        return new Time(dataGenerator.getRandom().nextInt(Integer.MAX_VALUE));
    }
}
