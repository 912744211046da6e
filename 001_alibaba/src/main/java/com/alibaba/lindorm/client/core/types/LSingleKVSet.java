/*
 * Describes a set column type tagged SINGLE_KV_SET and moves set values through the collection
 * transfer encoding inherited from LCollectionType. Its element type comes from an LDataType, from
 * a SingleKVSetType schema object resolved through LDataTypeFactory, or from a byte header written
 * by asBytes. That header holds a tag byte, a length byte and the element descriptor. Decoding
 * chooses the kind of result set by element type, so byte-array elements are compared by content.
 * Casting is limited to other single-KV set types and LObject, and equality rests on the element
 * type alone.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SingleKVSetType;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class LSingleKVSet<E> extends LCollectionType<Set<E>> {

        private final LDataType<E> elementType;
        private static final int HEADER_SIZE = 2;     // byte(set) + byte(length of ElementType)
        //        + ElementType bytes;

        public static final LSingleKVSet FAKE_INSTANCE = new LSingleKVSet(LObject.INSTANCE);

        public LSingleKVSet(LDataType<E> elementType) {
            super(DataType.SINGLE_KV_SET, Set.class);
            this.elementType = elementType;
        }

        public LSingleKVSet(SingleKVSetType setType) {
            super(DataType.SINGLE_KV_SET, Set.class);
            // A nested element type is described only by getCollectionDataType, so that takes
            // priority over getDataType.
            if (setType.getCollectionDataType() != null) {
                this.elementType = (LDataType) LDataTypeFactory.INSTANCE
                        .getTypeInstance(setType.getCollectionDataType());
            } else {
                this.elementType = (LDataType) LDataTypeFactory.INSTANCE
                        .getTypeInstance(setType.getDataType());
            }
        }

        /**
         * The inverse of asBytes: after the tag, one signed byte gives the descriptor length,
         * which must be positive.
         */
        public LSingleKVSet(byte[] bytes, int offset, int length) throws IllegalDataException {
            super(DataType.SINGLE_KV_SET, Set.class);
            assert (bytes[offset] == DataType.SINGLE_KV_SET.ordinal());
            offset += 1;
            int elementTypeBytesLength = bytes[offset];
            assert (elementTypeBytesLength > 0);
            offset += 1;
            this.elementType = LDataType.fromBytes(bytes, offset, elementTypeBytesLength);
        }

        @Override
        public byte[] asBytes() {
            byte[] elementTypeBytes = LDataType.asBytes(elementType);
            int length = HEADER_SIZE + elementTypeBytes.length;
            // The descriptor length is written into a single byte, so the header must stay under
            // 127 bytes; a 10-byte descriptor gives a 12-byte header.
            assert (length < Byte.MAX_VALUE);
            byte[] result = new byte[length];
            result[0] = (byte) DataType.SINGLE_KV_SET.ordinal();
            result[1] = (byte) elementTypeBytes.length;
            System.arraycopy(elementTypeBytes, 0, result, HEADER_SIZE, elementTypeBytes.length);
            return result;
        }

        @Override
        public CollectionDataType getCollectionDataType() {
            if (this.elementType instanceof LCollectionType) {
                // A nested collection element type recurses into its own collection description.
                return DataType.singleKVSet(
                        ((LCollectionType) this.elementType).getCollectionDataType());
            } else {
                return DataType.singleKVSet(this.elementType.getClientType());
            }
        }

        public LDataType<E> getElementType() {
            return elementType;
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
        public Set<E> randomData(DataGenerator dataGen) {
            Set<E> result = new HashSet();
            // At least 10 values are drawn, and the HashSet drops any duplicates.
            int count = Math.max(10, dataGen.getCount());
            for (int i = 0; i < count; i++) {
                result.add(elementType.randomData(dataGen));
            }
            return result;
        }

        @Override
        public byte[] toTransferBytes(Object data) throws IllegalDataException {
            // A value that is not a Set fails here, with its actual class in the message, rather
            // than at the cast.
            if (!(data instanceof Set)) {
                throw new IllegalDataException("Data to transfer is not Set. The real data type is: "
                        + data.getClass());
            }
            return toTransferBytes((Set<E>) data, elementType);
        }

        @Override
        public Set<E> fromTransferBytes(byte[] bytes, int offset, int length)
                throws IllegalDataException {
            // byte[] uses identity equals and hashCode, so a hash set would keep two arrays with
            // equal contents; a TreeSet with a content comparator removes such duplicates. Other
            // element types keep the order they were decoded in.
            Set<E> result = elementType.equals(LVarbinary.INSTANCE) ?
                    new TreeSet<>(Bytes.BYTES_COMPARATOR) :   // varbinary 默认使用字典序升序排列
                    new LinkedHashSet<>();
            fromTransferBytes(bytes, offset, length, elementType, result);
            return result;
        }

        @Override
        public boolean isCastableTo(LDataType targetType) {
            // Any single-KV set is a valid target, whatever its element type.
            return targetType instanceof LSingleKVSet || targetType instanceof LObject;
        }

        @Override
        public int getByteSize(Object o) {
            Set set = (Set) o;
            int result = 0;
            for (Object item : set) {
                if (item != null) {
                    // Only non-null element payloads are summed; no tag, length or other framing
                    // bytes are counted.
                    result += elementType.getByteSize(item);
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            LSingleKVSet<?> lSet = (LSingleKVSet<?>) o;

            // Two such set types are equal when their element types are equal, and hashCode
            // follows the same rule.
            return elementType != null ? elementType.equals(lSet.elementType) : lSet.elementType == null;

        }

        @Override
        public int hashCode() {
            return elementType != null ? elementType.hashCode() : 0;
        }

}
