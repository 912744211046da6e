/*
 * Maps client String values to and from column bytes as a variable-width type with one shared
 * INSTANCE. Encoding uses Bytes.toBytes, and DESC order inverts every byte; decoding undoes that
 * inversion before building the string. Object conversion passes an existing string value through
 * unchanged. isCastableTo lists the many target types a string may be cast to.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LString extends LDataType<String> {

    public static final LString INSTANCE = new LString();

    /**
     * Private, so INSTANCE is the only plain STRING instance; subclasses use the protected
     * constructor to reuse this string behaviour under another DataType.
     */
    private LString() {
        super(DataType.STRING, String.class);
    }

    protected LString(DataType dataType) {
        super(dataType, String.class);
    }

    @Override
    public int getByteSize() {
        // A string has no fixed width, so the size without a value is refused; callers must size a
        // concrete value instead.
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object v) {
        String str = (String) v;
        // Counts the string's chars, and a null value counts as 0.
        return (str == null ? 0 : str.length());
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return DataTypeUtils.equalsAny(targetType, INSTANCE,
                LBoolean.INSTANCE, LByte.INSTANCE, LUnsignedByte.INSTANCE,
                LShort.INSTANCE, LUnsignedShort.INSTANCE, LInteger.INSTANCE, LUnsignedInteger.INSTANCE,
                LLong.INSTANCE, LUnsignedLong.INSTANCE, LFloat.INSTANCE, LUnsignedFloat.INSTANCE,
                LDouble.INSTANCE, LUnsignedDouble.INSTANCE, LDecimal.INSTANCE, LDecimalV2.INSTANCE,
                LDate.INSTANCE, LUnsignedDate.INSTANCE, LTime.INSTANCE, LUnsignedTime.INSTANCE,
                LTimestamp.INSTANCE, LUnsignedTimestamp.INSTANCE, LJson.INSTANCE, LObject.INSTANCE);
    }

    @Override
    public byte[] toBytes(Object object) throws IllegalDataException {
        return toBytes(object, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object object, SortOrder sortOrder) throws IllegalDataException {
        byte[] b = Bytes.toBytes((String) object);
        // Only DESC is inverted, in place on the freshly encoded array, so descending keys store
        // the inverted form of the string bytes.
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(b, 0, b, 0, b.length);
        }

        return b;
    }

    @Override
    public Object toObject(Object object, LDataType actualType) throws IllegalDataException {
        if (object == null) {
            return null;
        }
        // The value is returned untouched, so only the string, JSON and HString types, whose
        // values are taken as already being strings, are accepted; any other source type becomes
        // an IllegalDataException naming both types.
        if (!(actualType == INSTANCE ||
                actualType == LJson.INSTANCE ||
                actualType == HString.INSTANCE)) {
            throw new IllegalDataException(actualType.getClientType(), object, clientType);
        }

        return object;
    }

    @Override
    public Object toObject(byte[] b) throws IllegalDataException {
        return toObject(b, 0, b.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] b, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        if (sortOrder == SortOrder.DESC) {
            // The inversion writes into a new array, so the caller's buffer keeps its stored,
            // inverted bytes.
            byte[] v = new byte[length];
            DataTypeUtils.invert(b, offset, v, 0, v.length);
            return Bytes.toString(v);
        }
        return Bytes.toString(b, offset, length);
    }

    public static boolean isEmptyString(byte[] b, int offset, int length) {
        // True only for a one-byte slice holding a separator byte; a slice of length 0 does not
        // count.
        return (length == 1 && SchemaUtils.isSeparatorByte(b[offset]));
    }

    @Override
    public byte[] getNullValue() {
        return DataTypeUtils.ZERO_STRING_ARRAY;
    }

    @Override
    public String randomData(DataGenerator dataGenerator) {
        return StringUtils.random(dataGenerator.getRandom(), dataGenerator.getMaxLength());
    }
}
