/*
 * Describes a set column type whose element type may itself be a collection, and moves set values
 * into and out of the collection transfer encoding inherited from LCollectionType. The element
 * type can come from a given LDataType, from a SetType schema object resolved through
 * LDataTypeFactory, or from a byte header written by asBytes. Encoding, decoding, validation and
 * size all delegate to elementType one element at a time, while equality and hashing depend on
 * elementType alone.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SetType;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class LSet<K> extends LCollectionType<Set<K>> {

  private static final int HEADER_SIZE = 2; // byte(set) + byte(length of ElementType)
  //        + ElementType bytes;
  private final LDataType<K> elementType;
  public static final LSet FAKE_INSTANCE = new LSet(LString.INSTANCE);

  public LSet(LDataType<K> elementType) {
    super(DataType.SET, Set.class);
    this.elementType = elementType;
  }

  /**
   * A nested element type is described by getCollectionDataType, so that is preferred; a plain
   * element type falls back to getDataType.
   */
  public LSet(SetType setType) {
    super(DataType.SET, Set.class);
    if (setType.getCollectionDataType() != null) {
      this.elementType = (LDataType) LDataTypeFactory.INSTANCE.getTypeInstance(
          setType.getCollectionDataType());
    } else {
      this.elementType = (LDataType) LDataTypeFactory.INSTANCE.getTypeInstance(
          setType.getDataType());
    }
  }

  /**
   * Reverses asBytes: it skips the type tag, reads the one-byte length of the element type
   * descriptor, then rebuilds the element type from that many bytes.
   */
  public LSet(byte[] bytes, int offset, int length) throws IllegalDataException {
    super(DataType.SET, Set.class);
    assert (bytes[offset] == DataType.SET.ordinal());
    offset += 1;
    int elementTypeBytesLength = bytes[offset];
    assert (elementTypeBytesLength > 0);
    offset += 1;
    this.elementType = LDataType.fromBytes(bytes, offset, elementTypeBytesLength);
  }

  public LDataType<K> getElementType() {
    return elementType;
  }

  @Override
  public byte[] asBytes() {
    byte[] elementTypeBytes = LDataType.asBytes(elementType);
    int length = HEADER_SIZE + elementTypeBytes.length;
    // The descriptor length is stored in one signed byte and read back as one, so the whole header
    // must stay under 127 bytes; a 5-byte element descriptor gives a 7-byte header with 5 in byte
    // 1.
    assert (length < Byte.MAX_VALUE);
    byte[] result = new byte[length];
    result[0] = (byte) DataType.SET.ordinal();
    result[1] = (byte) elementTypeBytes.length;
    System.arraycopy(elementTypeBytes, 0, result, HEADER_SIZE, elementTypeBytes.length);
    return result;
  }

  @Override
  public CollectionDataType getCollectionDataType() {
    if (elementType instanceof LCollectionType) {
      // Nested collections recurse, so a set of sets yields set(set(element)).
      return DataType.set(((LCollectionType) elementType).getCollectionDataType());
    } else {
      return DataType.set(elementType.getClientType());
    }
  }

  @Override
  public LDataType getValueType() {
    return getElementType();
  }

  @Override
  public LDataType getKeyType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    LSet<?> lSet = (LSet<?>) o;

    // Two set types are equal when their element types are equal, and hashCode follows the same
    // rule.
    return elementType != null ? elementType.equals(lSet.elementType) : lSet.elementType == null;

  }

  @Override
  public int hashCode() {
    return elementType != null ? elementType.hashCode() : 0;
  }

  @Override
  public Set<K> randomData(DataGenerator dataGen) {
    Set<K> result = new HashSet();
    // At least 10 elements are drawn, but duplicates collapse in the HashSet, so the result can
    // hold fewer.
    int count = Math.max(10, dataGen.getCount());
    for (int i = 0; i < count; i++) {
      result.add(elementType.randomData(dataGen));
    }
    return result;
  }

  @Override
  public byte[] toTransferBytes(Object data) throws IllegalDataException {
    return toTransferBytes((Set<K>) data, elementType);
  }

  @Override
  public Set<K> fromTransferBytes(byte[] bytes, int offset, int length) throws IllegalDataException {
    // A LinkedHashSet keeps the elements in the order they were decoded.
    Set<K> result = new LinkedHashSet<>();
    fromTransferBytes(bytes, offset, length, elementType, result);
    return result;
  }

  @Override
  public void validate(Object data) throws IllegalDataException {
    // The base check runs first, then every element is checked against elementType.
    super.validate(data);
    for (Object item : ((Set) data)) {
      elementType.validate(item);
    }
  }

  @Override
  public int getByteSize(Object o) {
    Set set = (Set) o;
    int result = 0;
    for (Object item : set) {
      if (item != null) {
        // Only element payloads are summed; null elements add nothing, and no header or length
        // bytes are counted.
        result += elementType.getByteSize(item);
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return String.format("Set<%s>", this.elementType);
  }
}
