/*
 * Describes a list column type by its element type and converts it to and from a compact type
 * descriptor. The descriptor is a tag byte, a length byte and the element type's own descriptor,
 * so nested collections embed their descriptors recursively. Value encoding, validation and size
 * estimation all delegate item by item to the element type. Equality and hashing depend on the
 * element type alone.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.ListType;

import java.util.ArrayList;
import java.util.List;

/**
 * The collection type of {@link List}
 */
public class LList<K> extends LCollectionType<List<K>> {

    /**
     * One byte for the LIST tag plus one byte holding the element descriptor's length.
     */
    private static final int HEADER_SIZE = 2;

    private final LDataType<K> elementType;

    public static final LList FAKE_INSTANCE = new LList(LString.INSTANCE);

    public LList(LDataType<K> elementType) {
        super(DataType.LIST, List.class);
        this.elementType = elementType;
    }

    public LList(ListType listType) {
        super(DataType.LIST, List.class);
        // A non-null collection data type means the elements are themselves collections, so it
        // takes precedence over the plain data type.
        if (listType.getCollectionDataType() != null) {
            this.elementType = (LDataType<K>) LDataTypeFactory.INSTANCE.getTypeInstance(listType.getCollectionDataType());
        } else {
            this.elementType = (LDataType<K>) LDataTypeFactory.INSTANCE.getTypeInstance(listType.getDataType());
        }
    }

    public LList(byte[] bytes, int offset, int length) throws IllegalDataException {
        super(DataType.LIST, List.class);
        // Reads the layout written by asBytes, with the length taken as a signed byte. The asserts
        // run only when assertions are enabled, so otherwise malformed input is not rejected here.
        assert bytes[offset] == DataType.LIST.ordinal();
        int elementTypeBytesLength = bytes[offset + 1];
        assert elementTypeBytesLength > 0;
        this.elementType = (LDataType<K>) LDataType.fromBytes(bytes, offset + 2, elementTypeBytesLength);
    }

    public LDataType<K> getElementType() {
        return elementType;
    }

    @Override
    public byte[] asBytes() {
        byte[] elementTypeBytes = LDataType.asBytes(elementType);
        int length = elementTypeBytes.length + HEADER_SIZE;
        // The length is stored in a signed byte, so the descriptor must stay under 127 bytes; for
        // example, a 4-byte element descriptor yields a 6-byte result.
        assert length < Byte.MAX_VALUE;
        byte[] result = new byte[length];
        result[0] = (byte) DataType.LIST.ordinal();
        result[1] = (byte) elementTypeBytes.length;
        System.arraycopy(elementTypeBytes, 0, result, HEADER_SIZE, elementTypeBytes.length);
        return result;
    }

    @Override
    public CollectionDataType getCollectionDataType() {
        if (elementType instanceof LCollectionType) {
            // Collection elements are described recursively, so a list of maps keeps its inner key
            // and value types.
            return DataType.list(((LCollectionType) elementType).getCollectionDataType());
        } else {
            return DataType.list(elementType.getClientType());
        }
    }

    @Override
    public LDataType getValueType() {
        return getElementType();
    }

    @Override
    public LDataType getKeyType() {
        // List positions act as keys, so the key type is always integer.
        return LInteger.INSTANCE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)  {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LList<?> lList = (LList<?>) o;

        return elementType != null ? elementType.equals(lList.elementType) : lList.elementType == null;
    }

    @Override
    public int hashCode() {
        return elementType != null ? elementType.hashCode() : 0;
    }

    @Override
    public List<K> randomData(DataGenerator dataGen) {
        List<K> result = new ArrayList<K>();
        // Always at least ten elements, and more when the generator's count is larger.
        int count = Math.max(10, dataGen.getCount());
        for (int i = 0; i < count; i++) {
            result.add(elementType.randomData(dataGen));
        }
        return result;
    }

    @Override
    public byte[] toTransferBytes(Object data) throws IllegalDataException {
        // Encoding goes to the two-argument toTransferBytes overload, given this list's element
        // type.
        return toTransferBytes((List<K>) data, this.elementType);
    }

    @Override
    public List<K> fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
        List<K> result = new ArrayList<>();
        fromTransferBytes(bytes, offset, length, elementType, result);
        return result;
    }

    @Override
    public void validate(Object data) throws IllegalDataException {
        super.validate(data);
        // After the base check, each item, including a null one, is passed to the element type's
        // validate.
        for (Object item : (List<?>) data) {
            elementType.validate(item);
        }
    }

    @Override
    public int getByteSize(Object o) {
        List<?> list = (List<?>) o;
        int result = 0;
        for (Object item : list) {
            // Null items add nothing, and no header or length fields are counted; a list of three
            // longs gives 24.
            if (item != null) {
                result += elementType.getByteSize(item);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("List<%s>", this.elementType);
    }
}
