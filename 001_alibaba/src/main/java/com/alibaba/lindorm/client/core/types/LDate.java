/*
 * Maps java.sql.Date values to and from a fixed eight-byte encoding by reusing the long type.
 * toBytes takes the epoch milliseconds from getTime and hands them to LLong, and both byte
 * decoders read a long back through LLong and wrap it in a new Date. The object-level toObject
 * passes dates through unchanged and parses strings. Every other source type goes through LLong's
 * own conversion first.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Date;

public class LDate extends LDataType<java.sql.Date> {

    /**
     * The constructor is private, so this is the only instance, and other types can detect dates
     * by reference comparison with it.
     */
    public static final LDate INSTANCE = new LDate();

    private LDate() {
        super(DataType.DATE, java.sql.Date.class);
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
        if (DataTypeUtils.equalsAny(targetType, INSTANCE, LTimestamp.INSTANCE, LJson.INSTANCE, LObject.INSTANCE)) {
            return true;
        }
        // Any target the long type can be cast to is also accepted, because a date is stored as
        // its millisecond long.
        if (LLong.INSTANCE.isCastableTo(targetType)) {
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
        // A date one day after the epoch gives 86400000 ms, which LLong then encodes in the
        // requested sort order.
        long v = ((java.sql.Date) value).getTime();
        return LLong.INSTANCE.toBytes(v, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        // Values from both the signed and the unsigned date types are already java.sql.Date
        // objects, so they are returned as is.
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedDate.INSTANCE)) {
            return value;
        }
        if (actualType == LString.INSTANCE) {
            try {
                // Date.valueOf accepts only the yyyy-[m]m-[d]d form, so a string with a time part
                // is rejected. Its IllegalArgumentException is rewrapped with the cause kept.
                return java.sql.Date.valueOf((String) value);
            } catch (IllegalArgumentException e) {
                throw new IllegalDataException("Cannot convert string '" + value + "' into Date value.", e);
            }
        }
        long v;
        try {
            // Any value LLong can turn into a long becomes the date at that many epoch
            // milliseconds. LLong's message is replaced by a generic error naming both client
            // types.
            v = (long) LLong.INSTANCE.toObject(value, actualType);
        } catch (IllegalDataException e) {
            throw new IllegalDataException(actualType.getClientType(), value, clientType);
        }
        return new java.sql.Date(v);
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long v;
        try {
            // Length and sort-order handling is left to LLong, and its failure is rewrapped with a
            // date-specific message.
            v = (long) LLong.INSTANCE.toObject(value, offset, length, sortOrder);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("Cannot convert byte[] to Date, because it's not a long value", e);
        }
        return new java.sql.Date(v);
    }

    @Override
    public byte[] getNullValue() {
        // Null is stored as the shared zero-long array, the same width as any encoded date.
        return DataTypeUtils.ZERO_LONG_ARRAY;
    }

    @Override
    public java.sql.Date randomData(DataGenerator dataGenerator) {
        // Random dates fall in the first Integer.MAX_VALUE milliseconds after the epoch, roughly
        // 24.8 days.
        return new java.sql.Date(dataGenerator.getRandom().nextInt(Integer.MAX_VALUE));
    }
}
