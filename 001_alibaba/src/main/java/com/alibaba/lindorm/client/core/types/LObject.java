/*
 * Placeholder handler for the LOBJECT client type, whose value class is Object. It cannot size,
 * serialize, deserialize or generate values: each such method throws, and the short overloads
 * delegate to full overloads that also throw. Its one working answer is isCastableTo, which lists
 * the numeric and string types an Object value may be cast to.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

public class LObject extends LDataType<Object> {

    public static final LObject INSTANCE = new LObject();

    private LObject() {
        super(DataType.LOBJECT, Object.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for " + "variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // Unlike the geometry types, even the per-value size throws, since this type has no byte
        // form.
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for " + "variable length data types");
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Targets are compared by identity and cover the L-prefixed and H-prefixed integer, long,
        // float, double and string singletons, plus LDecimal and HShort.
        return (targetType == LInteger.INSTANCE || targetType == LString.INSTANCE
                || targetType == LFloat.INSTANCE || targetType == LDouble.INSTANCE || targetType == LLong.INSTANCE || targetType == LDecimal.INSTANCE || targetType == HLong.INSTANCE || targetType == HDouble.INSTANCE || targetType == HInteger.INSTANCE || targetType == HFloat.INSTANCE || targetType == HShort.INSTANCE || targetType == HString.INSTANCE
        );
    }

    /**
     * Serialize lindorm datatype into bytes
     */
    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        // The default-order overload still ends in the overload below, which always throws.
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        throw new IllegalDataException("Do not support toBytes for Object Type");
    }

    /**
     * @param value      传入值
     * @param actualType 数值类型
     * @return 解析后的 Lindorm 值
     * @throws IllegalDataException
     */
    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        throw new IllegalDataException("Do not support toObject for Object Type");
    }

    /**
     * @param bytes 待解析的byte数组
     * @return 返回java对象
     * @throws IllegalDataException
     */
    @Override
    public Object toObject(byte[] bytes) throws IllegalDataException {
        return toObject(bytes, 0, bytes.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] bytes, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        throw new IllegalDataException("Do not support toObject for Object Type");
    }

    @Override
    public Object randomData(DataGenerator dataGenerator) {
        // This throws an unchecked RuntimeException rather than IllegalDataException, so callers
        // catching only the checked exception will not see it.
        throw new RuntimeException("Do not support randormData for Object Type");
    }
}
