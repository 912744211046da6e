/*
 * Stores java.util.UUID in sixteen bytes: a rearranged most-significant long, then the
 * least-significant long, each written as an unsigned long in the requested sort order. encodeMSB
 * moves the four-bit version field to the top of the first long, and for version 1 it also
 * reorders the time fields so the high time bits lead. decodeMSB reads that top nibble to pick the
 * inverse mapping, so the two methods must stay exact inverses.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.UUID;

/**
 * 16 bytes
 * (8 bytes msb) (8 bytes lsb)
 */
public class LUUID extends LDataType<UUID> {

    public static final LUUID INSTANCE = new LUUID();

    private LUUID() {
        super(DataType.UUID, UUID.class);
    }

    @Override
    public int getByteSize() {
        return 16;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return (targetType == INSTANCE || targetType == LObject.INSTANCE);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        // A null UUID gives a null array rather than a null value encoding.
        if (object == null) {
            return null;
        }
        byte[] ret = new byte[16];

        UUID uuid = (UUID)object;
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        long encodedMSB = encodeMSB(msb);
        DataTypeUtils.encodeUnsignedLong(encodedMSB, ret, 0, sortOrder, false);
        DataTypeUtils.encodeUnsignedLong(lsb, ret, 8, sortOrder, false);
        return ret;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }

        if (DataTypeUtils.equalsAny(actualType, INSTANCE)) {
            return object;
        }

        throw new IllegalDataException("Cannot convert " + actualType.getClientType().toString() + " to uuid, value = " + object);
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {

        // Both eight-byte halves are read, so the slice length is checked against 16 first.
        DataTypeUtils.checkForSufficientLength(length, 16, clientType);

        long encodedMSB = DataTypeUtils.decodeUnsignedLong(b, offset, sortOrder);
        long msb = decodeMSB(encodedMSB);
        long lsb = DataTypeUtils.decodeUnsignedLong(b, offset + 8, sortOrder);
        return new UUID(msb, lsb);
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_UUID_ARRAY;
    }

    @Override
    public UUID randomData(DataGenerator dataGenerator) {
        return UUID.randomUUID();
    }

    /**
     * For version 1 the low 16 bits (version and high time) move to the top, bits 16–31 move to
     * bits 32–47 and the high 32 bits drop to the bottom, giving high, middle, low time order.
     * Otherwise the version nibble at bits 12–15 moves to bits 60–63, bits 16–63 shift down into
     * bits 12–59, and the low 12 bits stay where they are.
     */
    public static long encodeMSB(long msb) {
        long ret = 0L;
        int version = versionFromMSB(msb);
        if (version == 1) {
            ret = (msb << 48) & 0xffffffffffff0000L;
            ret |= (msb << 16) & 0x0000ffff00000000L;
            ret |= (msb >>> 32);
        } else {
            ret = (msb << 48) & 0xf000000000000000L;
            ret |= ((msb >>> 4) & 0x0ffffffffffff000L);
            ret |= (msb & 0xfffL);
        }

        return ret;
    }

    /**
     * Reverses encodeMSB; both branches find the version in the top four bits because both encode
     * branches put it there.
     */
    private long decodeMSB(long encodedMSB) {
        long ret = 0L;
        int version = versionFromEncodedMSB(encodedMSB);
        if (version == 1) {
            ret = (encodedMSB << 32) & 0xffffffff00000000L;
            ret |= (encodedMSB >>> 16) & 0x00000000ffff0000L;
            ret |= (encodedMSB >>> 48) & 0x000000000000ffffL ;
        } else {
            ret = (encodedMSB << 4) & 0xffffffffffff0000L;
            ret |= (encodedMSB >>> 48) & 0x000000000000f000L;
            ret |= encodedMSB & 0xfffL;
        }

        return ret;
    }

    private static int versionFromMSB(long msb) {
        // The version field sits in bits 12–15 of the most-significant long.
        return (int) (msb >>> 12 & 0x000fL);
    }

    private int versionFromEncodedMSB(long encodedMSB) {
        return (int) (encodedMSB >>> 60 & 0x000fL);
    }

}
