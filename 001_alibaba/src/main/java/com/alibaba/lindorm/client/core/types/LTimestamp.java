/*
 * Encodes java.sql.Timestamp in twelve bytes: an eight-byte millisecond count, then a four-byte
 * unsigned nanosecond remainder below one millisecond, both written in the requested sort order.
 * Decoding rebuilds the Timestamp from the millis and then adds the stored remainder, so
 * nanosecond precision survives a round trip. String input is parsed with Timestamp.valueOf, and
 * other types go through LLong as milliseconds.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Timestamp;

public class LTimestamp extends LDataType<Timestamp> {
    /**
     * Divisor for the stored nanosecond remainder; one million nanoseconds is the one millisecond
     * already carried by the millisecond field.
     */
    public static final int MAX_NANO_VALUE = 1000000;

    public static final LTimestamp INSTANCE = new LTimestamp();

    private LTimestamp() {
        super(DataType.TIMESTAMP, Timestamp.class);
    }

    @Override
    public int getByteSize() {
        return 12;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == INSTANCE || targetType == LJson.INSTANCE || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        Timestamp value = (Timestamp)object;
        byte[] ret = new byte[getByteSize()];
        DataTypeUtils.encodeLong(value.getTime(), ret, 0, sortOrder);
        // getTime already includes the whole milliseconds of the nanos, so only the remainder
        // below one million is stored, e.g. nanos 500123456 stores 123456.
        DataTypeUtils.encodeUnsignedInt(value.getNanos() % MAX_NANO_VALUE, ret, 8, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        if (DataTypeUtils.equalsAny(actualType, INSTANCE, LUnsignedTimestamp.INSTANCE)) {
            return object;
        }
        if (actualType == LString.INSTANCE) {
            try {
                return Timestamp.valueOf((String) object);
            } catch (IllegalArgumentException e) {
                throw new IllegalDataException("Cannot convert string '" + object + "' into Timestamp value.", e);
            }
        }
        long v = 0L;
        try {
            v = (long) LLong.INSTANCE.toObject(object, actualType);
        } catch (IllegalDataException t) {
            throw new IllegalDataException(actualType.getClientType(), object, clientType);
        }

        return new Timestamp(v);
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        long millis = DataTypeUtils.decodeLong(b, offset, sortOrder);
        int nanos = DataTypeUtils.decodeUnsignedInt(b, offset + 8, sortOrder);
        Timestamp v = new Timestamp(millis);
        // new Timestamp(millis) already sets the millisecond part of the nanos, e.g. 1500 ms gives
        // 500000000, and adding the stored 123456 gives 500123456. Values written by toBytes are
        // always below MAX_NANO_VALUE; a larger field is taken as the full nanos.
        if (nanos < MAX_NANO_VALUE) {
            v.setNanos(v.getNanos() + nanos);
        } else {
            v.setNanos(nanos);
        }
        return v;
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_TIMESTAMP_ARRAY;
    }

    @Override
    public Timestamp randomData(DataGenerator dataGenerator) {
        // Random timestamps fall within the first Integer.MAX_VALUE milliseconds after the epoch
        // and carry only whole milliseconds.
        return new Timestamp(dataGenerator.getRandom().nextInt(Integer.MAX_VALUE));
    }
}
