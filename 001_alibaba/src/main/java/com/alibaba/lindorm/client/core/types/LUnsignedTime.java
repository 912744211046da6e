/*
 * Non-negative java.sql.Time type. It reuses LTime for conversion and cast rules and LUnsignedLong
 * for the eight-byte millisecond layout. Encoding, object conversion and byte decoding each reject
 * a negative epoch millisecond count, that is, a moment before the epoch.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Time;

public class LUnsignedTime extends LDataType<Time> {

    public static final LUnsignedTime INSTANCE = new LUnsignedTime();

    private LUnsignedTime() {
        super(DataType.UNSIGNED_TIME, Time.class);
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
        return LTime.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        // The millis are checked before encoding, so the unsigned layout never receives a negative
        // long.
        long v = ((Time) object).getTime();
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_TIME type, actual value=" + v);
        }
        return LUnsignedLong.INSTANCE.toBytes(v, sortOrder);
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        // LTime converts from the source type first, and only then is the sign checked, e.g. a
        // Time of -1 ms is refused.
        Time v = (Time) LTime.INSTANCE.toObject(object, actualType);
        if (v.getTime() < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_TIME type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long v = 0L;
        try {
            // Any failure of the unsigned long decode, not only an IllegalDataException, is
            // wrapped as the cause of an IllegalDataException.
            v = (long) LUnsignedLong.INSTANCE.toObject(b, offset, length, sortOrder);
        } catch (Throwable t) {
            throw new IllegalDataException("", t);
        }

        // The decoded value is checked again, so bytes holding a negative long are refused instead
        // of being turned into a Time.
        if (v < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_TIME type, actual value=" + v);
        }
        return new Time(v);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public Time randomData(DataGenerator dataGenerator) {
        return LTime.INSTANCE.randomData(dataGenerator);
    }
}
