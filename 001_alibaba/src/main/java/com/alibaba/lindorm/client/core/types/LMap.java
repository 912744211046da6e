/*
 * Describes a map column type by its key and value types, and serializes both the type descriptor
 * and map values. The descriptor holds a tag byte, the two nested descriptor lengths and the
 * nested descriptors, so maps of collections nest recursively. toTransferBytes writes a value as
 * the descriptor, an entry count, and a length-prefixed key and value per entry; fromTransferBytes
 * reads the same layout back in order. Validation and size estimation walk every entry and
 * delegate to the key and value types.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.MapType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The collection type of {@link Map}
 */
public class LMap<K, V> extends LCollectionType<Map<K, V>> {

    /**
     * Tag byte, key descriptor length byte and value descriptor length byte.
     */
    private static final int HEADER_SIZE = 3;

    /**
     * Set only by the constructors; equals and hashCode depend on it together with valueType.
     */
    private LDataType<K> keyType;

    private LDataType<V> valueType;

    public static final LMap FAKE_INSTANCE = new LMap(LString.INSTANCE, LString.INSTANCE);

    public LMap(LDataType<K> keyType, LDataType<V> valueType) {
        super(DataType.MAP, Map.class);
        this.keyType = keyType;
        this.valueType = valueType;
    }

    /**
     * On each side a non-null plain data type takes precedence; otherwise that side is a
     * collection and its collection data type is used.
     */
    public LMap(MapType mapType) {
        super(DataType.MAP, Map.class);
        if (mapType.getKeyDataType() != null) {
            this.keyType = (LDataType<K>) LDataTypeFactory.INSTANCE.getTypeInstance(mapType.getKeyDataType());
        } else {
            this.keyType = (LDataType<K>) LDataTypeFactory.INSTANCE.getTypeInstance(
                    mapType.getKeyCollectionDataType());
        }
        if (mapType.getValueDataType() != null) {
            this.valueType = (LDataType<V>) LDataTypeFactory.INSTANCE.getTypeInstance(mapType.getValueDataType());
        } else {
            this.valueType = (LDataType<V>) LDataTypeFactory.INSTANCE.getTypeInstance(
                    mapType.getValueCollectionDataType());
        }
    }

    public LMap(byte[] bytes, int offset, int length) throws IllegalDataException {
        super(DataType.MAP, Map.class);
        assert bytes[offset] == DataType.MAP.ordinal();
        // Both lengths are single signed bytes. The key descriptor starts right after the 3-byte
        // header, and the value descriptor right after the key's.
        int keyTypeBytesLength = bytes[offset + 1];
        int valueTypeBytesLength = bytes[offset + 2];
        assert keyTypeBytesLength > 0;
        assert valueTypeBytesLength > 0;
        this.keyType = (LDataType<K>) LDataType.fromBytes(bytes, offset + 3, keyTypeBytesLength);
        this.valueType = (LDataType<V>) LDataType.fromBytes(bytes, offset + 3 + keyTypeBytesLength,
                valueTypeBytesLength);
    }

    @Override
    public LDataType getKeyType() {
        return keyType;
    }

    @Override
    public LDataType getValueType() {
        return valueType;
    }

    @Override
    public byte[] asBytes() {
        byte[] keyTypeBytes = LDataType.asBytes(keyType);
        byte[] valueTypeBytes = LDataType.asBytes(valueType);
        int length = keyTypeBytes.length + valueTypeBytes.length + HEADER_SIZE;
        // The total length must fit in a signed byte; for example, key and value descriptors of 2
        // and 5 bytes give a 10-byte result.
        assert length < Byte.MAX_VALUE;
        byte[] result = new byte[length];
        result[0] = (byte) DataType.MAP.ordinal();
        result[1] = (byte) keyTypeBytes.length;
        result[2] = (byte) valueTypeBytes.length;
        System.arraycopy(keyTypeBytes, 0, result, HEADER_SIZE, keyTypeBytes.length);
        System.arraycopy(valueTypeBytes, 0, result, HEADER_SIZE + keyTypeBytes.length, valueTypeBytes.length);
        return result;
    }

    @Override
    public CollectionDataType getCollectionDataType() {
        // Key and value are each described recursively when they are collections and by their
        // client DataType otherwise, giving four combinations.
        if (keyType instanceof LCollectionType) {
            CollectionDataType keyCollectionDataType = ((LCollectionType) keyType).getCollectionDataType();
            if (valueType instanceof LCollectionType) {
                return DataType.map(
                        keyCollectionDataType,
                        ((LCollectionType) valueType).getCollectionDataType());
            } else {
                return DataType.map(
                        keyCollectionDataType,
                        valueType.getClientType());
            }
        } else {
            DataType keyDataType = keyType.getClientType();
            if (valueType instanceof LCollectionType) {
                return DataType.map(
                        keyDataType,
                        ((LCollectionType) valueType).getCollectionDataType());
            } else {
                return DataType.map(
                        keyDataType,
                        valueType.getClientType());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LMap<?, ?> lMap = (LMap<?, ?>) o;

        if (keyType != null ? !keyType.equals(lMap.keyType) : lMap.keyType != null) {
            return false;
        }
        return valueType != null ? valueType.equals(lMap.valueType) : lMap.valueType == null;
    }

    @Override
    public int hashCode() {
        int result = keyType != null ? keyType.hashCode() : 0;
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        return result;
    }

    @Override
    public Map<K, V> randomData(DataGenerator dataGen) {
        Map<K, V> result = new HashMap<K, V>();
        // At least ten puts are made, but a repeated random key overwrites the earlier entry, so
        // the map can end up smaller.
        int count = Math.max(10, dataGen.getCount());
        for (int i = 0; i < count; i++) {
            result.put(this.keyType.randomData(dataGen), this.valueType.randomData(dataGen));
        }
        return result;
    }

    @Override
    public byte[] toTransferBytes(Object map) throws IllegalDataException {
        Map<K, V> data = (Map<K, V>) map;
        byte[] typeBytes = asBytes();
        // The fixed part is one byte for the descriptor length, the descriptor, a 4-byte entry
        // count and two 4-byte length fields per entry, and the loop adds the encoded key and
        // value lengths. One entry with a 5-byte descriptor, a 3-byte key and an 8-byte value
        // gives 1 + 5 + 4 + 8 + 3 + 8 = 29 bytes.
        int length = Byte.BYTES + typeBytes.length + Integer.BYTES + (Integer.BYTES * 2) * data.size();
        List<byte[]> keyList = new ArrayList<>();
        List<byte[]> valueList = new ArrayList<>();
        byte[] bytes;
        // The first pass encodes every key and value once and keeps them in entry order, so index
        // i in both lists belongs to the same entry during the writing pass.
        for (Map.Entry<K, V> item : data.entrySet()) {
            // A null key or value is stored as a zero length with no following bytes.
            bytes = (item.getKey() == null) ? null : keyType.toTransferBytes(item.getKey());
            length += (bytes == null) ? 0 : bytes.length;
            keyList.add(bytes);

            bytes = (item.getValue() == null) ? null : valueType.toTransferBytes(item.getValue());
            length += (bytes == null) ? 0 : bytes.length;
            valueList.add(bytes);
        }
        byte[] result = new byte[length];
        int offset = 0;
        // The descriptor length is written as one byte, which asBytes keeps under 127.
        result[offset++] = (byte) typeBytes.length;
        offset = Bytes.putBytes(result, offset, typeBytes, 0, typeBytes.length);
        offset = Bytes.putInt(result, offset, data.size());
        for (int i = 0; i < data.size(); i++) {
            byte[] keyBytes = keyList.get(i);
            byte[] valueBytes = valueList.get(i);
            int keyBytesLength = (keyBytes == null) ? 0 : keyBytes.length;
            int valueBytesLength = (valueBytes == null) ? 0 : valueBytes.length;
            offset = Bytes.putInt(result, offset, keyBytesLength);
            // In the writing pass each putInt or putBytes call returns the offset just past what
            // it wrote.
            if (keyBytesLength != 0) {
                offset = Bytes.putBytes(result, offset, keyBytes, 0, keyBytesLength);
            }
            offset = Bytes.putInt(result, offset, valueBytesLength);
            if (valueBytesLength != 0) {
                offset = Bytes.putBytes(result, offset, valueBytes, 0, valueBytesLength);
            }
        }
        return result;
    }

    @Override
    public Map<K, V> fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        // Reads the descriptor written by toTransferBytes; the match with this type is checked
        // only when assertions are enabled.
        int typeBytesLength = bytes[offset++];
        LDataType typeFromBytes = LDataType.fromBytes(bytes, offset, typeBytesLength);
        assert this.equals(typeFromBytes);
        offset += typeBytesLength;
        int size = Bytes.toInt(bytes, offset, Integer.BYTES);
        offset += Integer.BYTES;
        // LinkedHashMap keeps entries in the order they were written.
        Map<K, V> result = new LinkedHashMap<>(size);
        for (int i = 0; i < size; i++) {
            int keyLength = Bytes.toInt(bytes, offset, Integer.BYTES);
            offset += Integer.BYTES;
            // A zero length decodes as null, so an entry whose key or value encoded to no bytes
            // also comes back as null.
            K key = keyLength == 0 ? null : (K) keyType.fromTransferBytes(bytes, offset, keyLength);
            offset += keyLength;
            int valueLength = Bytes.toInt(bytes, offset, Integer.BYTES);
            offset += Integer.BYTES;
            V value = valueLength == 0 ? null : (V) valueType.fromTransferBytes(bytes, offset, valueLength);
            offset += valueLength;
            result.put(key, value);
        }
        return result;
    }

    @Override
    public void validate(Object data) throws IllegalDataException {
        // After the base check, every key and value, nulls included, is passed to its type's
        // validate.
        super.validate(data);
        Map<Object, Object> map = (Map<Object, Object>) data;
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            keyType.validate(entry.getKey());
            valueType.validate(entry.getValue());
        }
    }

    @Override
    public int getByteSize(Object o) {
        Map<Object, Object> map = (Map<Object, Object>) o;
        int result = 0;
        for (Map.Entry<Object, Object> item : map.entrySet()) {
            // Null keys and values add nothing, and neither the descriptor nor the length fields
            // are counted; one entry with a long key and a long value gives 16.
            if (item.getKey() != null) {
                result += this.keyType.getByteSize(item.getKey());
            }
            if (item.getValue() != null) {
                result += this.valueType.getByteSize(item.getValue());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("Map<%s, %s>", this.keyType, this.valueType);
    }
}
