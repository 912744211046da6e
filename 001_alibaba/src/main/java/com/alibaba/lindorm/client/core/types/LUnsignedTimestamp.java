/*
 * Non-negative java.sql.Timestamp type in LTimestamp's twelve-byte layout: an eight-byte
 * millisecond count, then a four-byte nanosecond remainder below one millisecond. The millis are
 * written with the unsigned long helper, so a moment before the epoch is refused when encoding,
 * converting and decoding. Conversion and cast rules come from LTimestamp.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.sql.Timestamp;

public class LUnsignedTimestamp extends LDataType<Timestamp> {

    public static final LUnsignedTimestamp INSTANCE = new LUnsignedTimestamp();

    private LUnsignedTimestamp() {
        super(DataType.UNSIGNED_TIMESTAMP, Timestamp.class);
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
        return targetType == INSTANCE || LTimestamp.INSTANCE.isCastableTo(targetType);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        Timestamp value = (Timestamp) object;
        byte[] ret = new byte[getByteSize()];
        // encodeUnsignedLong refuses a negative millisecond count.
        DataTypeUtils.encodeUnsignedLong(value.getTime(), ret, 0, sortOrder);
        DataTypeUtils.encodeUnsignedInt(value.getNanos() % LTimestamp.MAX_NANO_VALUE, ret, 8, sortOrder);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        Timestamp v = (Timestamp) LTimestamp.INSTANCE.toObject(object, actualType);
        if (v.getTime() < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_TIMESTAMP type, actual value=" + v);
        }
        return v;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        DataTypeUtils.checkForSufficientLength(length, getByteSize(), clientType);
        long millis = DataTypeUtils.decodeUnsignedLong(b, offset, sortOrder);
        if (millis < 0) {
            throw new IllegalDataException("Cannot set negative value for UNSIGNED_TIMESTAMP type, actual value=" + millis);
        }
        int nanos = DataTypeUtils.decodeUnsignedInt(b, offset + 8, sortOrder);
        Timestamp v = new Timestamp(millis);
        // The same rule as LTimestamp: the stored remainder is added to the millisecond part.
        if (nanos < LTimestamp.MAX_NANO_VALUE) {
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
        return LTimestamp.INSTANCE.randomData(dataGenerator);
    }
}
