/*
 * Handles BigDecimal values under the DECIMAL_V2 encoding, which limits precision to 38 digits and
 * scale to the range -38 to 38. toBytes checks both limits before encoding, so out-of-range values
 * fail on write. Encoding, decoding and sizing pass DataType.DECIMAL_V2 to the shared decimal
 * helpers, while object conversion and the transfer form match LDecimal. The class also supplies
 * test helpers: random values, a fixed value, a long-range boundary pair and sample partition
 * points.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class LDecimalV2 extends LRealNumberType<BigDecimal> {

    public static final LDecimalV2 INSTANCE = new LDecimalV2();

    public static final BigDecimal DEFAULT_NULL_VALUE = new BigDecimal(0);

    public static final int DECIMAL_V2_MAX_PRECISION = 38;

    public static final int DECIMAL_V2_MAX_SCALE = 38;

    public static final int DECIMAL_V2_MIN_SCALE = -38;

    private LDecimalV2() {
        super(DataType.DECIMAL_V2, BigDecimal.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object o) {
        return DataTypeUtils.getDecimalByteSize((BigDecimal) o, DataType.DECIMAL_V2);
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType instanceof LRealNumberType
            && DataTypeUtils.equalsAny(targetType, LDecimal.INSTANCE, INSTANCE, LObject.INSTANCE);
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        if (value == null) {
            return null;
        }
        BigDecimal bd = (BigDecimal) value;
        // Precision counts unscaled digits. 1234.5678 has precision 8 and passes, while a 39-digit
        // integer fails even though its scale is 0.
        if (bd.precision() > DECIMAL_V2_MAX_PRECISION) {
            throw new IllegalDataException("decimalV2 type support max precision: " + DECIMAL_V2_MAX_PRECISION + ", yours: " + bd.precision());
        }
        // Scale is checked separately. 1E+39 has precision 1 but scale -39, so it fails here
        // despite having a single digit.
        if (bd.scale() > DECIMAL_V2_MAX_SCALE || bd.scale() < DECIMAL_V2_MIN_SCALE) {
            throw new IllegalDataException(String
                .format("decimalV2 type support scale range: [%d, %d], yours: %d", DECIMAL_V2_MIN_SCALE, DECIMAL_V2_MAX_SCALE, bd.scale()));
        }
        return DataTypeUtils.encodeDecimal(bd, sortOrder, DataType.DECIMAL_V2);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // Conversion rules are shared with LDecimal, including its pass-through of values already
        // typed as either decimal. The precision and scale limits are enforced only later, by
        // toBytes.
        return LDecimal.INSTANCE.toObject(value, actualType);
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
        return DataTypeUtils.decodeDecimal(value, offset, length, sortOrder, DataType.DECIMAL_V2);
    }

    @Override
    public byte[] getNullValue() throws IllegalDataException {
        // Null is the encoding of zero, built through toBytes so it carries the DECIMAL_V2 format
        // and the default sort order.
        return toBytes(DEFAULT_NULL_VALUE);
    }

    @Override
    public BigDecimal randomData(DataGenerator dataGenerator) {
        long unscaledVal = dataGenerator.getRandom().nextLong();
        int scaleBound = String.valueOf(unscaledVal).length();
        // The scale bound is the length of the unscaled value's string, including any minus sign.
        // For 12345 the bound is 5, so scales 0 to 4 give 12345 down to 1.2345. For -12345 the
        // bound is 6, allowing -0.12345.
        return BigDecimal.valueOf(unscaledVal, dataGenerator.getRandom().nextInt(scaleBound));
    }

    public Pair<byte[], byte[]> getValueBoundary() throws IllegalDataException {
        // The boundaries cover the long range, not the full 38-digit range the type accepts, and
        // both are encoded in the default sort order.
        byte[] start = toBytes(BigDecimal.valueOf(Long.MIN_VALUE));
        byte[] end = toBytes(BigDecimal.valueOf(Long.MAX_VALUE));
        return new Pair<>(start, end);
    }

    public BigDecimal fixedTestData() {
        // Unscaled 1024 with scale 2 gives 10.24.
        return BigDecimal.valueOf(1024, 2);
    }

    public BigDecimal testDataFrom(int value) {
        return BigDecimal.valueOf(value);
    }

    public Pair<BigDecimal, BigDecimal> getTestMinMaxForTableCreation() {
        return new Pair<>(BigDecimal.valueOf(Long.MIN_VALUE), BigDecimal.valueOf(Long.MAX_VALUE));
    }

    public List<Object> getTestPartitionsForTableCreation() {
        // The split points are in ascending order: -10, 0, 1, 10.
        List<Object> list = new ArrayList<>();
        list.add(BigDecimal.TEN.negate());
        list.add(BigDecimal.ZERO);
        list.add(BigDecimal.ONE);
        list.add(BigDecimal.TEN);
        return list;
    }

    @Override
    public byte[] toTransferBytes(Object data) throws IllegalDataException {
        return Bytes.toBytes((BigDecimal) data);
    }

    @Override
    public Object fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        return Bytes.toBigDecimal(bytes, offset, length);
    }
}
