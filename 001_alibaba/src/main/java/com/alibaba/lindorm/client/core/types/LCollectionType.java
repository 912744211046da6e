/*
 * Base of the collection column types (set, list, map, single-KV set). A collection has no
 * sortable key form: its stored and transfer forms are the same, so toBytes and toObject go
 * through toTransferBytes and fromTransferBytes. The element helpers write a collection as one
 * byte holding the length of the type descriptor, the descriptor (asBytes), a 4-byte element
 * count, then per element a 4-byte length and the element's transfer bytes; length 0 stands for a
 * null element. LMap writes its entries the same way.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LCollectionType<T> extends LDataType<T> {

    protected LCollectionType(DataType clientType, Class clazz) {
        super(clientType, clazz);
    }

    /**
     * The type descriptor; it begins with the collection's ordinal, as LDataType.fromBytes needs.
     */
    public abstract byte[] asBytes();

    public abstract CollectionDataType getCollectionDataType();

    public abstract LDataType getValueType();

    public abstract LDataType getKeyType();

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return this.equals(targetType) || targetType == LObject.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toTransferBytes(value);
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // Collections are never key columns, so the sort order does not change the bytes.
        return toTransferBytes(value);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null || this.equals(actualType)) {
            return value;
        }
        throw new IllegalDataException(actualType.getClientType(), value, clientType);
    }

    @Override
    public Object toObject(byte[] bytes) throws IllegalDataException {
        return fromTransferBytes(bytes, 0, bytes.length);
    }

    @Override
    public Object toObject(byte[] bytes, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        return fromTransferBytes(bytes, offset, length);
    }

    /**
     * Writes the elements in iteration order, each through elementType's transfer form.
     */
    protected <E> byte[] toTransferBytes(Collection<E> data, LDataType<E> elementType) throws IllegalDataException {
        byte[] typeBytes = asBytes();
        int length = Byte.BYTES + typeBytes.length + Integer.BYTES + Integer.BYTES * data.size();
        List<byte[]> elements = new ArrayList<>(data.size());
        for (E item : data) {
            byte[] bytes = (item == null) ? null : elementType.toTransferBytes(item);
            length += (bytes == null) ? 0 : bytes.length;
            elements.add(bytes);
        }
        byte[] result = new byte[length];
        int offset = 0;
        result[offset++] = (byte) typeBytes.length;
        offset = Bytes.putBytes(result, offset, typeBytes, 0, typeBytes.length);
        offset = Bytes.putInt(result, offset, elements.size());
        for (byte[] bytes : elements) {
            int bytesLength = (bytes == null) ? 0 : bytes.length;
            offset = Bytes.putInt(result, offset, bytesLength);
            if (bytesLength != 0) {
                offset = Bytes.putBytes(result, offset, bytes, 0, bytesLength);
            }
        }
        return result;
    }

    /**
     * Reads what toTransferBytes wrote, adding the elements to result in the order they were
     * written. The descriptor is checked against this type only when assertions are enabled.
     */
    @SuppressWarnings("unchecked")
    protected <E> void fromTransferBytes(byte[] bytes, int offset, int length, LDataType<E> elementType,
                                         Collection<E> result) throws IllegalDataException {
        int typeBytesLength = bytes[offset++];
        assert this.equals(LDataType.fromBytes(bytes, offset, typeBytesLength));
        offset += typeBytesLength;
        int size = Bytes.toInt(bytes, offset, Integer.BYTES);
        offset += Integer.BYTES;
        for (int i = 0; i < size; i++) {
            int elementLength = Bytes.toInt(bytes, offset, Integer.BYTES);
            offset += Integer.BYTES;
            E element = elementLength == 0 ? null : (E) elementType.fromTransferBytes(bytes, offset, elementLength);
            offset += elementLength;
            result.add(element);
        }
    }
}
