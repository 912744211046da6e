/*
 * Handles Param values, each wrapping an int id that is stored exactly like an LInteger: four
 * fixed bytes written through LInteger.INSTANCE with the sort order passed along. Reading goes
 * back through LInteger and wraps the resulting Integer in a new Param. toObject(Object, ...)
 * accepts an existing Param, or an INT or UNSIGNED_INTEGER value to wrap. getParamValue extracts
 * the id and rejects anything that is not a Param.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

/**
 * Param value stores as 4-byte signed integers ranging from - 2,147,483,648
 * (-2^31) to 2,147,483,647 (2^31 - 1)
 */
public class LParam extends LDataType<LParam.Param> {

    public static final LParam INSTANCE = new LParam();

    private LParam() {
        super(DataType.PARAM, Param.class);
    }

    @Override
    public int getByteSize() {
        return 4;
    }

    @Override
    public boolean isFixedWidth() {
        return true;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // A Param is never castable to any type, including this one.
        return false;
    }

    /**
     * Serialize lindorm datatype into bytes
     */
    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        // Only the id is written; a value that is not a Param fails the cast with
        // ClassCastException.
        return LInteger.INSTANCE.toBytes(((Param) value).id);
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        return LInteger.INSTANCE.toBytes(((Param) value).id, sortOrder);
    }

    /**
     * @param value      传入值
     * @param actualType 数值类型
     * @return 解析后的 Lindorm 值
     * @throws IllegalDataException
     */
    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        DataType t = actualType.getClientType();
        if (t == DataType.PARAM) {
            // An existing Param is returned as the same object, not copied.
            return value;
        }
        // only INT and UNSIGNED_INTEGER are supported
        if (t == DataType.INT || t == DataType.UNSIGNED_INTEGER) {
            // The value is cast to Integer and unboxed, so a null or a non-Integer value fails
            // here with a runtime exception, not IllegalDataException.
            return new Param((Integer) value);
        }
        throw new IllegalDataException(t, value, clientType);
    }

    /**
     * @param bytes 待解析的byte数组
     * @return 返回java对象
     * @throws IllegalDataException
     */
    @Override
    public Object toObject(byte[] bytes) throws IllegalDataException {
        // This relies on LInteger decoding to an Integer, which is unboxed into the new Param.
        return new Param((Integer) LInteger.INSTANCE.toObject(bytes));
    }

    @Override
    public Object toObject(byte[] bytes, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        return new Param((Integer) LInteger.INSTANCE.toObject(bytes, offset, length, sortOrder));
    }

    @Override
    public Param randomData(DataGenerator dataGenerator) {
        return new Param(LInteger.INSTANCE.randomData(dataGenerator));
    }

    public static class Param {
        private final int id;

        public Param(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            // For example, a Param with id 7 prints as :7.
            return ":" + id;
        }

        @Override
        public int hashCode() {
            // The id alone drives both hashCode and equals, so two Params with the same id are
            // interchangeable as keys.
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Param))
                return false;
            Param other = (Param) obj;
            return (this.id == other.id);
        }
    }

    public static int getParamValue(Object value) throws LindormException {
        if (value instanceof Param) {
            return ((Param) value).getId();
        }
        // Any value that is not a Param, including null, ends here.
        throw new IllegalDataException("This is not a parameterized value, should not call getParamValue()");
    }
}
