/*
 * Describes an array column type and serializes ArrayList values through DataTypeUtils' array
 * codec. It accepts either a list or a string literal, which ArrayLiteral parses against the
 * element type. Sort order is ignored in both directions, and decoding reads the array without
 * consulting the element type. The element type can be changed through setElementType, and
 * equality, hashing and toString all read its current value.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.expression.ArrayLiteral;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class LSingleKVArray<E> extends LDataType<ArrayList<E>> {

    private LDataType<E> elementType;

    public static final LSingleKVArray FAKE_INSTANCE = LSingleKVArray.of(LObject.INSTANCE);

    /**
     * A list holding one empty string; getNullValue encodes it, so the null value is not an empty
     * byte array.
     */
    private final static ArrayList<String> DEFAULT_EMPTY_ARRAY = new ArrayList<>(Arrays.asList(""));

    public LSingleKVArray(LDataType<E> elementType) {
        super(DataType.ARRAY, ArrayList.class);
        this.elementType = elementType;
    }

    public static LSingleKVArray of(LDataType elementType) {
        return new LSingleKVArray(elementType);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException(
                "Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object o) {
        if (o == null) {
            return 0;
        }
        try {
            // Size is measured by fully encoding the value, and an encoding failure surfaces as an
            // unchecked RuntimeException.
            return toBytes(o).length;
        } catch (IllegalDataException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Any array type is a valid target, whatever its element type.
        return targetType instanceof LSingleKVArray || targetType instanceof LObject;
    }

    public LDataType<E> getElementType() {
        return elementType;
    }

    public void setElementType(LDataType<E> subElementType) {
        elementType = subElementType;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException { return toBytes(value, SortOrder.getDefault()); }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        // This check comes before the null check, so an LObject-typed array such as FAKE_INSTANCE
        // fails even for null input.
        if (elementType == LObject.INSTANCE) {
            throw new IllegalDataException("The elementType is LObject and can not be serialized.");
        }
        if (null == value) {
            return new byte[0];
        }
        if (value instanceof ArrayList) {
            ArrayList valueList = (ArrayList) value;
            // An empty list encodes to zero bytes, the same as null.
            if (valueList.isEmpty()) {
                return new byte[0];
            }
            // Only the first element's class is checked against the element type before encoding.
            DataTypeUtils.checkArrayElementClass(elementType, valueList.get(0));
            try {
                return DataTypeUtils.encodeArray(valueList, elementType);
            } catch (IOException e) {
                throw new IllegalDataException("Array data serialization failed.");
            }
        } else if (value instanceof String) {
            // The string is parsed into a list and re-encoded through toBytes(Object), which uses
            // the default sort order.
            ArrayList valueArray = new ArrayLiteral(getElementType(), (String) value).getValue();
            return toBytes(valueArray);
        } else {
            throw new IllegalDataException("Input data is " +
                    LDataTypeFactory.INSTANCE.getTypeByClassNotThrow(value.getClass()).getName() + " type, expected "
                    + elementType.getName() + "[].");
        }
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        }

        if (actualType instanceof LSingleKVArray) {
            // An array value is returned unchanged, without checking its elements against this
            // element type.
            return value;
        } else if (actualType == LString.INSTANCE) {
            return new ArrayLiteral(getElementType(), (String) value).getValue();
        } else {
            throw new IllegalDataException(
                    "Cannot convert " + actualType.getClientType().toString() + " to ARRAY");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        try {
            // Neither the sort order nor the element type takes part in decoding.
            return DataTypeUtils.decodeArray(value, offset, length);
        } catch (IOException e) {
            throw new IllegalDataException("Array data deserialization failed.");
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

        LSingleKVArray<?> lArray = (LSingleKVArray<?>) o;

        return elementType != null ? elementType.equals(lArray.elementType)
                : lArray.elementType == null;
    }

    @Override
    public int hashCode() {
        return elementType != null ? elementType.hashCode() : 0;
    }

    @Override
    public byte[] getNullValue() {
        try {
            // Encoding fails for an LObject element type, and that failure is rethrown unchecked.
            return toBytes(DEFAULT_EMPTY_ARRAY);
        } catch (IllegalDataException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ArrayList<E> randomData(DataGenerator dataGenerator) {
        ArrayList<E> result = new ArrayList<>();
        // The list always holds at least 10 elements and, unlike the set types, keeps duplicates.
        int count = Math.max(10, dataGenerator.getCount());
        for (int i = 0; i < count; i++) {
            result.add(elementType.randomData(dataGenerator));
        }
        return result;
    }

    @Override
    public String toString() {
        return elementType.getName() + "[]";
    }
}
