/*
 * Converts column values between Java objects and their stored byte form, and writes type
 * descriptors as bytes. The static toBytes and toObject methods take one of two paths. Primary-key
 * values are converted to the column type, optionally byte-reversed, padded and given a separator,
 * given a null/value prefix byte and finally given a hash prefix; toObject strips these layers in
 * the opposite order. Non-key values are only converted and padded. Subclasses supply each type's
 * own encoding through the abstract toBytes/toObject methods, and LDataTypeFactory returns the
 * instance for a DataType by its ordinal.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.JsonUtils;
import com.alibaba.lindorm.client.core.utils.KeyHashFunction;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.exception.DataExceedsCapacityException;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.SortOrder;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Comparator;

public abstract class LDataType<T> {

    /**
     * The DataType this instance encodes; name and ordinal are both derived from it, so every
     * instance built for the same DataType shares one ordinal.
     */
    protected final DataType clientType;
    protected final String name;
    protected final Class clazz;
    /**
     * LDataTypeFactory sorts types by this value and indexes its array with DataType.ordinal(), so
     * the two must stay equal.
     */
    protected int ordinal;

    LDataType(DataType clientType, Class clazz) {
        this.clientType = clientType;
        this.name = clientType.toString();
        this.ordinal = clientType.ordinal();
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public DataType getClientType() {
        return clientType;
    }

    public Class getJavaClass() {
        return clazz;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * The value's own declared type, not the column's type, drives the conversion into the
     * column's encoding.
     */
    public static byte[] toBytes(LColumn meta, ColumnValue data) throws IllegalDataException {
        Preconditions.checkNotNull(data);
        LDataType actualType = LDataTypeFactory.INSTANCE.getTypeInstance(data.getType());
        return toBytes(meta, data.getValueObject(), actualType);
    }

    public static byte[] toBytes(LColumn meta, Object value, LDataType actualType) throws IllegalDataException {
        return toBytes(meta, value, actualType, true);
    }

    /**
     * With padSuffix false the trailing separator byte is left off, while padding to the column's
     * max length still happens.
     */
    public static byte[] toBytes(LColumn meta, Object value, LDataType actualType, boolean padSuffix) throws IllegalDataException {
        columnValueValidation(meta, value);
        if (meta.isPrimaryKey()) {
            // A null key is encoded only when the column stores key nulls: the result is the null
            // prefix byte, the type's default null bytes and the separator, with the hash prefix
            // added last for HASHED columns.
            if (value == null) {
                if (SchemaUtils.storePkNulls(meta)) {
                    byte[] ret = getDefaultNullValue(meta, actualType);
                    ret = addHashKeyIfNecessary(meta, ret);
                    return ret;
                } else {
                    throw new IllegalDataException("Cannot parse null value for key "
                            + meta.toString() + ", primary key of data table or index column of index table can't be null."
                            + " Index column value can be null by specified parameter: storePkNulls=true");
                }
            }
            try {
                LDataType metaType = meta.getDataType();
                value = DataTypeUtils.roundForDecimalIfNecessary(value, actualType, meta); // RoundIfNecessaryForDecimal
                byte[] ret = metaType.toBytes(value, actualType, meta.getSortOrder());
                // Reversal runs before the padding, separator and prefixes are added, so only the
                // encoded value bytes are reversed; toObject reverses the same span after skipping
                // the prefixes and leaving out the separator and any trailing pad.
                inPlaceReverseIfNecessary(meta, ret, 0, ret.length);
                ret = addSuffixIfNecessary(meta, ret, padSuffix);
                if (SchemaUtils.storePkNulls(meta)) {
                    // The value prefix goes on after the suffix and the hash goes on last, so a
                    // HASHED key with stored nulls is laid out as 8 hash bytes, 1 prefix byte, the
                    // value, then the separator, which is exactly the layout toObject peels back.
                    ret = Bytes.add(SchemaUtils.getValuePrefixBytes(meta.getSortOrder()), ret);
                }
                ret = addHashKeyIfNecessary(meta, ret);
                return ret;
            } catch (IllegalDataException e) {
                throw new IllegalDataException("Failed processing column value for " + meta.toString(), e);
            }
        } else {
            return toBytesForNonPk(meta, meta.getDataType(), value, actualType);
        }
    }

    /**
     * Non-key values never get a prefix, a separator or a hash; a null value yields null bytes
     * rather than an encoded null.
     */
    public static byte[] toBytesForNonPk(LColumn meta, LDataType metaType, Object value, LDataType actualType)
            throws IllegalDataException {
        if (value == null) {
            return null;
        }
        try {
            // An empty String written to a String or Json column is stored as SEPARATOR_BYTES;
            // toObjectForNonPk checks LString.isEmptyString for the same two types and returns ""
            // for it.
            if (actualType == LString.INSTANCE && (metaType == LString.INSTANCE || metaType == LJson.INSTANCE)) {
                if (((String) value).isEmpty()) {
                    return SchemaUtils.SEPARATOR_BYTES;
                }
            }
            value = DataTypeUtils.roundForDecimalIfNecessary(value, actualType, meta); // RoundIfNecessaryForDecimal
            byte[] ret = metaType.toBytes(value, actualType, meta.getSortOrder());
            return doPaddingIfNecessary(meta, ret);
        } catch (IllegalDataException e) {
            throw new IllegalDataException("Failed processing column value for " + meta.toString(), e);
        }
    }

    /**
     * Mutates the caller's array; toBytes only applies it to freshly encoded bytes that nothing
     * else holds.
     */
    public static void inPlaceReverseIfNecessary(LColumn meta, byte[] value, int offset, int length) {
        if (meta.getPkOption() == PrimaryKeyOption.REVERSED) {
            DataTypeUtils.inPlaceByteReverse(value, offset, length);
        }
    }

    /**
     * Reverses the array returned by Bytes.copy rather than value itself, so the caller's buffer
     * is left as it was; offset and length index into that returned array.
     */
    public static byte[] reverseIfNecessary(LColumn meta, byte[] value, int offset, int length) {
        byte[] copyValue = Bytes.copy(value);
        if (meta.getPkOption() == PrimaryKeyOption.REVERSED) {
            DataTypeUtils.inPlaceByteReverse(copyValue, offset, length);
        }
        return copyValue;
    }

    /**
     * The hash is computed over the whole encoded key, including any prefix and separator, and is
     * placed in front of it.
     */
    private static byte[] addHashKeyIfNecessary(LColumn meta, byte[] value) {
        if (meta.getPkOption() == PrimaryKeyOption.HASHED) {
            return Bytes.add(KeyHashFunction.computeHashKeyFromRow(value, 0, value.length), value);
        }
        return value;
    }

    private static byte[] addSuffixIfNecessary(LColumn meta, byte[] ret) throws IllegalDataException {
        return addSuffixIfNecessary(meta, ret, true);
    }

    /**
     * Padding comes before the separator, so the separator always follows the full padded width.
     */
    private static byte[] addSuffixIfNecessary(LColumn meta, byte[] ret, boolean padSuffix) throws IllegalDataException {
        LDataType metaType = meta.getDataType();
        ret = doPaddingIfNecessary(meta, ret);
        if (padSuffix && SchemaUtils.hasSeparatorByte(metaType)) {
            ret = Bytes.add(ret, SchemaUtils.getSeparatorBytes(meta.getSortOrder()));
        }
        return ret;
    }

    /**
     * Only types that DataTypeUtils.needPadding selects are padded. For example, with maxLength
     * 10, a 4-byte value is padded to 10 bytes by the type's pad, and a 12-byte value throws
     * DataExceedsCapacityException(type, 10, 12).
     */
    private static byte[] doPaddingIfNecessary(LColumn meta, byte[] value) throws DataExceedsCapacityException {
        Integer maxLength = meta.getMaxLength();
        if (DataTypeUtils.needPadding(meta.getDataType().getClientType())) {
            if (maxLength < value.length) {
                throw new DataExceedsCapacityException(meta.getDataType().getClientType(), maxLength, value.length);
            }
            return meta.getDataType().pad(value, maxLength, meta.getSortOrder());
        } else {
            return value;
        }
    }

    /**
     * The null value of a DECIMAL column written from a DECIMAL value is
     * LDecimal.DEFAULT_NULL_VALUE fitted to the column's precision and scale. Any other type uses
     * getNullValue, which throws UnsupportedOperationException unless that type overrides it.
     */
    private static byte[] getDefaultNullValue(LColumn meta, LDataType actualType) throws IllegalDataException {
        byte[] defaultValue = null;
        if (actualType.getClientType() == DataType.DECIMAL && meta.getDataType().getClientType() == DataType.DECIMAL) {
            BigDecimal bd = DataTypeUtils.setDecimalWidthAndScale(LDecimal.DEFAULT_NULL_VALUE, meta.getPrecision(), meta.getScale());
            defaultValue = LDecimal.INSTANCE.toBytes(bd);
        } else {
            defaultValue = meta.getDataType().getNullValue();
        }
        // Uses the overload that always appends the separator, so the padSuffix flag of toBytes
        // has no effect on null keys; the caller adds the hash after this prefix.
        defaultValue = addSuffixIfNecessary(meta, defaultValue);
        defaultValue = Bytes.add(SchemaUtils.getNullValuePrefixBytes(meta.getSortOrder()), defaultValue);
        return defaultValue;
    }

    /**
     * Checks only JSON columns that have no column function and a non-null value, unless the
     * column asks to skip the check. A value that is not a String fails the cast, and that failure
     * is caught and rethrown as IllegalDataException just like a parse error.
     */
    private static void columnValueValidation(LColumn dataColumnMeta, Object value) throws IllegalDataException {
        if (dataColumnMeta.skipJsonColumnValidation()) {
            return;
        }
        if (dataColumnMeta.getDataType().getClientType() == DataType.JSON &&
                dataColumnMeta.getColumnFunction() == null && value != null) {
            JsonNode jsonNode = null;
            try {
                String json = (String) value;
                jsonNode = JsonUtils.JSON_MAPPER.readTree(json);
            } catch (Exception e) {
                throw new IllegalDataException("Insert value is not json value format for column ["
                        + dataColumnMeta.getColumnKey() + "]. ", e);
            }
            // Auto-merge JSON columns accept only structured non-array JSON, so scalar and array
            // documents are rejected.
            if (dataColumnMeta.isAutoMergeJsonColumn() && jsonNode != null
                    && (jsonNode.isValueNode() || jsonNode.isArray())) {
                throw new IllegalDataException("Column [" + dataColumnMeta.getColumnKey() + "] is an "
                        + "autoMergeJsonColumn and is not json object.");
            }
        }
    }

    public static Object toObject(LColumn meta, byte[] value) throws IllegalDataException {
        // A null array is passed on with length 0, which the non-key path turns into a null
        // result.
        int length = value == null ? 0 : value.length;
        return toObject(meta, value, 0, length);
    }

    public static Object toObject(LColumn meta, byte[] value, int offset, int length) throws IllegalDataException {
        LDataType metaType = meta.getDataType();
        if (meta.isPrimaryKey()) {
            // Skips the 8-byte hash that addHashKeyIfNecessary put in front of the key.
            if (meta.getPkOption() == PrimaryKeyOption.HASHED) {
                offset += 8;
                length -= 8;
            }
            if (SchemaUtils.storePkNulls(meta)) {
                // This prefix byte exists only when the column stores key nulls; a null-marker
                // byte returns null without decoding the padded default value that follows.
                byte prefix = value[offset];
                boolean isNullValue = SchemaUtils.isNullValueByte(prefix, meta.getSortOrder());
                if (isNullValue) {
                    return null;
                }
                offset++;
                length--;
            }
            // Drops the trailing separator: for example, 6 remaining bytes of a separator type
            // decode 5. The clamp covers a 0-length remainder, which would otherwise give -1.
            int actualLength = SchemaUtils.hasSeparatorByte(meta.getDataType()) ? length - 1 : length;
            if (actualLength < 0) {
                actualLength = 0;
            }
            int valueLength = actualLength;
            if (meta.getPkOption() == PrimaryKeyOption.REVERSED
                    && DataTypeUtils.needPadding(metaType.getClientType())) {
                byte pad = metaType.pad(new byte[0], 1, meta.getSortOrder())[0];
                while (valueLength > 0 && value[offset + valueLength - 1] == pad) {
                    valueLength--;
                }
            }
            value = reverseIfNecessary(meta, value, offset, valueLength);
            return metaType.toObject(value, offset, actualLength, meta.getSortOrder());
        } else {
            return toObjectForNonPk(metaType, value, offset, length);
        }
    }

    /**
     * Empty input means no value. Collection types decode through fromTransferBytes, matching
     * their transfer encoding; everything else decodes with the default sort order.
     */
    public static Object toObjectForNonPk(LDataType metaType, byte[] value, int offset, int length) throws IllegalDataException {
        if (length == 0) {
            return null;
        }
        if (metaType == LString.INSTANCE || metaType == LJson.INSTANCE) {
            if (LString.isEmptyString(value, offset, length)) {
                return "";
            }
        }
        if (metaType instanceof LSet) {
            return ((LSet) metaType).fromTransferBytes(value, offset, length);
        } else if (metaType instanceof LSingleKVSet) {
            return ((LSingleKVSet) metaType).fromTransferBytes(value, offset, length);
        }
        return metaType.toObject(value, offset, length, SortOrder.getDefault());
    }

    /**
     * Byte width of data type in serialized form
     */
    public abstract int getByteSize();

    /**
     * Orders null before any non-null value and treats the same reference as equal without calling
     * compareTo.
     */
    public static Comparator<Comparable> COMPARABLE = new Comparator<Comparable>() {
        @Override
        public int compare(Comparable o1, Comparable o2) {
            if (o1 == o2) { return 0; }
            if (o1 == null) { return -1; }
            if (o2 == null) { return 1; }
            return o1.compareTo(o2);
        }
    };


    public Comparator getComparator() {
        return COMPARABLE;
    }

    /**
     * Null always passes; otherwise the object's runtime class must be clazz or a subclass of it.
     */
    public void validate(Object data) throws IllegalDataException {
        if (data == null) return;
        if (!clazz.isAssignableFrom(data.getClass())) {
            throw new IllegalDataException("expect type: " + clazz + ", data type: " + data.getClass());
        }
    }

    /**
     * Variable-width types must override this, because the base version only answers for
     * fixed-width types.
     */
    public int getByteSize(Object o) {
        if (isFixedWidth())
            return getByteSize();

        throw new UnsupportedOperationException();
    }

    /**
     * @return true if the type is fixed width.
     */
    public abstract boolean isFixedWidth();

    /**
     * Determine if a value of a data type can be cast to another data type without loss of information.
     * @param otherType the data type to cast to
     * @return true if no information can be lost via the conversion and false otherwise
     */
    public abstract boolean isCastableTo(LDataType otherType);

    /**
     * Convert value to byte array
     * @param value non-null instance of the base type. To get an instance of
     * the base type, call Object toObject(Object, LDataType) with the object and
     * its actual type.
     * @return bytes representing the value
     */
    public abstract byte[] toBytes(Object value) throws IllegalDataException;

    /**
     * By default the transfer encoding is the same as the stored encoding; types with their own
     * transfer form override this and the matching fromTransferBytes.
     */
    public byte[] toTransferBytes(Object data) throws IllegalDataException {
        return toBytes(data);
    }

    /**
     * Convert value to byte array, requires passing a sort order
     * @param value non-null instance of the base type. To get an instance of
     * the base type, call Object toObject(Object, LDataType) with the object and
     * its actual type.
     * @return bytes representing the value
     */
    public abstract byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException;

    /**
     * Convert a value of the actualType to this type and then to a byte array in the given sort order.
     * @param value non-null instance of the actualType.
     * @param actualType the type of the value.
     * @return bytes representing the value
     */
    public byte[] toBytes(Object value, LDataType actualType, SortOrder sortOrder) throws IllegalDataException {
        // Converts the value into this type first, so the bytes always follow this type's
        // encoding, whatever actualType was.
        Object v = toObject(value, actualType);
        return toBytes(v, sortOrder);
    }

    /**
     * Convert a value of the actualType to an instance of this type.
     * @param value non-null instance of the actualType.
     * @param actualType the type of the value.
     * @return resulting instance of this type.
     */
    public abstract Object toObject(Object value, LDataType actualType) throws IllegalDataException;

    /**
     * Convert value from byte array
     * @param bytes bytes representing value
     * @return instance of the base type.
     */
    public abstract Object toObject(byte[] bytes) throws IllegalDataException;

    public Object fromTransferBytes(byte[] bytes) throws IllegalDataException {
        return fromTransferBytes(bytes, 0, bytes.length);
    }

    public abstract Object toObject(byte[] bytes, int offset, int length, SortOrder sortOrder) throws IllegalDataException;

    /**
     * Decodes with the default sort order, whatever order the column declares.
     */
    public Object fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        return toObject(bytes, offset, length, SortOrder.getDefault());
    }

    /**
     * Get the Interval bounds over which this type of data ranges based
     * on the key interval.
     * @param lowerInclusiveKey lower interval of the key in this data type
     * @param lowerInclusive true if lowerInclusiveKey is inclusive; false otherwise.
     * @param upperExclusiveKey upper interval of the key in this data type
     * @param upperInclusive true if upperExclusiveKey is inclusive; false otherwise.
     * @return the Interval associated with the key for this data type
     */
    public Interval getKeyInterval(byte[] lowerInclusiveKey, boolean lowerInclusive, byte[] upperExclusiveKey,
            boolean upperInclusive) {
        // For fixed-width types an exclusive lower bound becomes the next key, inclusive.
        if (lowerInclusiveKey != Interval.UNBOUND && !lowerInclusive && isFixedWidth()) {
            // For a fixed-width type, no key can fall between a key and CompilerUtils.nextKey of
            // it, so the exclusive bound can become that next key, inclusive; variable-width keys
            // keep the exclusive bound unchanged.
            lowerInclusiveKey = CompilerUtils.nextKey(lowerInclusiveKey);
            lowerInclusive = true;
        }
        return Interval.create(lowerInclusiveKey, lowerInclusive, upperExclusiveKey, upperInclusive);
    }

    /**
     * Types that DataTypeUtils.needPadding selects must override this, or doPaddingIfNecessary
     * throws.
     */
    public byte[] pad(byte[] value, int maxLength, SortOrder sortOrder) {
        throw new UnsupportedOperationException();
    }

    /**
     * Called only for primary keys that store nulls; any type used there that is not a DECIMAL
     * column written from a DECIMAL value must override this.
     */
    public byte[] getNullValue() throws IllegalDataException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return getClientType().toString();
    }

    /**
     * A non-collection type is one byte holding its ordinal, so ordinals must fit in a byte.
     * fromBytes reads the first byte as the ordinal, so a collection's own bytes must also begin
     * with its ordinal.
     */
    public static byte[] asBytes(LDataType lDataType) {
        byte[] bytes;
        if (lDataType.getClientType().isCollection()) {
            bytes = ((LCollectionType) lDataType).asBytes();
        } else {
            bytes = new byte[] { (byte) lDataType.ordinal };
        }
        return bytes;
    }

    public static LDataType fromBytes(byte[] bytes) throws IllegalDataException {
        return fromBytes(bytes, 0, bytes.length);
    }

    public static LDataType fromBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        // The byte is signed and is widened to int, so only ordinals 0 to 127 come back; higher
        // ones read as negative and getClientTypeByOrdinal rejects them.
        DataType dataType = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(bytes[offset]);
        if (dataType.isCollection()) {
            return collectionTypeFromBytes(bytes, offset, length);
        } else {
            return LDataTypeFactory.INSTANCE.getTypeInstance(dataType);
        }
    }

    public static LCollectionType collectionTypeFromBytes(byte[] bytes) throws IllegalDataException {
        return collectionTypeFromBytes(bytes, 0, bytes.length);
    }

    public static LCollectionType collectionTypeFromBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        DataType dataTypeFromBytes = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(bytes[offset]);
        // The assert runs only when assertions are enabled; otherwise a non-collection ordinal
        // reaches the final else and throws IllegalDataException.
        assert dataTypeFromBytes.isCollection();
        if (dataTypeFromBytes == DataType.MAP) {
            return new LMap(bytes, offset, length);
        } else if (dataTypeFromBytes == DataType.SET) {
            return new LSet(bytes, offset, length);
        } else if (dataTypeFromBytes == DataType.LIST) {
            return new LList(bytes, offset, length);
        } else if (dataTypeFromBytes.isSingleKVCollection()) {
            // Checked after MAP, SET and LIST, so any other single-KV collection ordinal builds an
            // LSingleKVSet from the bytes.
            return new LSingleKVSet(bytes, offset, length);
        } else {
            throw new IllegalDataException("unknown collection data type: " + dataTypeFromBytes);
        }
    }

    /**
     * Subclasses build a value of their own Java type from the supplied generator.
     */
    public abstract T randomData(DataGenerator generator);
}
