/*
 * Describes one primary key column: its name bytes, data type, optional length or decimal
 * precision and scale, sort order, a single option and an optional function call. The many
 * constructors fill in defaults and funnel into three validating paths: a plain type, a
 * length-bearing BINARY/CHAR/TIMESTAMP type, or DECIMAL with precision and scale. Equality and
 * ordering consider only name, type and sort order. The option slot is shared by the hashed,
 * auto-increment and reverse flags, so setting one replaces another.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;

import java.util.Arrays;

/**
 * PrimaryKeySchema 定义了主键列的 SCHEMA 信息
 *
 */
public class PrimaryKeySchema implements Comparable<PrimaryKeySchema> {
    private byte[]                name;
    private DataType              type;
    /**
     * Holds the length for BINARY, CHAR and TIMESTAMP and the precision for DECIMAL, so
     * getMaxLength and getPrecision read the same value; null when neither was given.
     */
    private Integer               maxLength = null;
    private Integer               scale     = null;
    private SortOrder             sortOrder;
    /**
     * Null means no option; only one option can be held at a time.
     */
    private PrimaryKeyOption      option    = null;
    private FunctionCall          function  = null;

    public PrimaryKeySchema() {
    }

    /**
     * The column name is the function's name concatenated with the string form of its arguments,
     * and the type starts as UNKNOWN before the function is recorded.
     */
    public PrimaryKeySchema(FunctionCall function) {
        this(function.getName() + function.getArguments(), DataType.UNKNOWN);
        this.function = function;
    }

    public PrimaryKeySchema(byte[] name, DataType type) {
        this(name, type, SortOrder.getDefault());
    }

    @Deprecated
    public PrimaryKeySchema(byte[] name, DataType type, boolean hashed) {
        this(name, type, SortOrder.getDefault(), hashed);
    }

    public PrimaryKeySchema(byte[] name, DataType type, PrimaryKeyOption pkOption) {
        this(name, type, SortOrder.getDefault(), pkOption);
    }

    public PrimaryKeySchema(String name, DataType type) {
        this(Bytes.toBytes(name), type, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, SortOrder sortOrder) {
        this(Bytes.toBytes(name), type, sortOrder);
    }

    @Deprecated
    public PrimaryKeySchema(byte[] name, DataType type, SortOrder sortOrder, boolean hashed) {
        this(name, type, sortOrder);
        setHashed(hashed);
    }

    public PrimaryKeySchema(byte[] name, DataType type, int maxLength) {
        this(name, type, maxLength, SortOrder.getDefault());
    }

    public PrimaryKeySchema(byte[] name, DataType type, int precision, int scale) {
        this(name, type, precision, scale, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, int maxLength) {
        this(Bytes.toBytes(name), type, maxLength, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, int precision, int scale) {
        this(Bytes.toBytes(name), type, precision, scale, SortOrder.getDefault());
    }

    public PrimaryKeySchema(String name, DataType type, int maxLength, SortOrder sortOrder) {
        this(Bytes.toBytes(name), type, maxLength, sortOrder);
    }

    public PrimaryKeySchema(String name, DataType type, SortOrder sortOrder, PrimaryKeyOption option) {
        this(Bytes.toBytes(name), type, sortOrder, option);
    }

    public PrimaryKeySchema(String name, DataType type, int precision, int scale, SortOrder sortOrder) {
        this(Bytes.toBytes(name), type, precision, scale, sortOrder);
    }

    /**
     * Name, sort order and type are each validated by their setters, so an empty name, null order
     * or bad length throws before the object is usable.
     */
    public PrimaryKeySchema(byte[] name, DataType type, int maxLength, SortOrder sortOrder) {
        if (type != DataType.BINARY && type != DataType.CHAR && type != DataType.TIMESTAMP) {
            throw new IllegalArgumentException("Only DataType#BINARY and DataType#CHAR type support this constructor.");
        }

        setName(name);
        setSortOrder(sortOrder);
        setType(type, maxLength);
    }

    public PrimaryKeySchema(byte[] name, DataType type, SortOrder sortOrder) {
        this(name, type, sortOrder, null);
    }

    /**
     * Base path for plain types; passing null for option leaves the column without any option.
     */
    public PrimaryKeySchema(byte[] name, DataType type, SortOrder sortOrder, PrimaryKeyOption option) {
        setName(name);
        setType(type);
        setSortOrder(sortOrder);
        this.option = option;
    }

    public PrimaryKeySchema(byte[] name, DataType type, int precision, int scale, SortOrder sortOrder) {
        // Only DECIMAL reaches the setters; any other type throws without setting any field.
        if (type == DataType.DECIMAL) {
            setName(name);
            setSortOrder(sortOrder);
            setType(type, precision, scale);
        } else {
            throw new IllegalArgumentException("Only DataType#DECIMAL type supports this constructor.");
        }
    }

    public byte[] getName() {
        return name;
    }

    public String getNameAsString() {
        return Bytes.toString(name);
    }

    public void setName(String name) {
        setName(Bytes.toBytes(name));
    }

    public void setName(byte[] name) {
        // Every constructor except the no-arg one passes through this check, so an empty name
        // can't come from them.
        if (name == null || name.length == 0) {
            throw new IllegalArgumentException("Primary key column name must not be null or empty.");
        }
        this.name = name;
    }

    public DataType getDataType() {
        return type;
    }

    public void setType(DataType type) {
        if (type == null) {
            throw new IllegalArgumentException("Primary key's data type must not be null.");
        }

        // Types that need a length must go through setType(type, maxLength) instead; this overload
        // also rejects types not allowed in a primary key.
        if (DataTypeUtils.needLength(type)) {
            throw new IllegalArgumentException("You must specify length for type " + type);
        }

        if (!type.pkSupported()) {
            throw new IllegalArgumentException("primary key column can't be type " + type);
        }

        this.type = type;
    }

    public void setType(DataType type, int maxLength) {
        if (type != DataType.BINARY && type != DataType.CHAR && type != DataType.TIMESTAMP) {
            throw new IllegalArgumentException("You cannot specify length for type " + type);
        }

        // The length is checked by DataTypeUtils before either field changes, so a rejected call
        // leaves the old type and length in place.
        DataTypeUtils.validateLength(maxLength);

        this.type = type;
        this.maxLength = maxLength;
    }

    public void setType(DataType type, int precision, int scale) {
        if (type == DataType.DECIMAL) {
            // Validation runs before any field is written, and precision is stored in maxLength.
            DataTypeUtils.validatePrecisionAndScale(precision, scale);

            this.type = type;
            this.maxLength = precision;
            this.scale = scale;
        } else {
            throw new IllegalArgumentException("You can only specify precision/scale for DECIMAL, not " + type);
        }
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getPrecision() { return maxLength; }

    public Integer getScale() {
        return scale;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        if (sortOrder == null) {
            throw new IllegalArgumentException("Primary key's sort order must not be null.");
        }
        this.sortOrder = sortOrder;
    }

    /**
     * Useful for debugging.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Bytes.toString(name));
        sb.append(" ");
        sb.append(type);
        // The length or precision/scale text comes from DataTypeUtils; the sort order is then
        // appended only when it is DESC, and the option name only when one is set.
        sb.append(DataTypeUtils.lengthToString(maxLength, scale));

        if (sortOrder == SortOrder.DESC) {
            sb.append(" ");
            sb.append(sortOrder.toString());
        }

        if (option != null) {
            sb.append(" ");
            sb.append(getOptionDescription());
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof PrimaryKeySchema)) {
            return false;
        }

        // Equality delegates to compareTo, so two columns differing only in length, scale, option
        // or function are equal.
        return this.compareTo((PrimaryKeySchema) obj) == 0;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(name);
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (sortOrder == null ? 0 : sortOrder.hashCode());
        return result;
    }

    @Override
    public int compareTo(PrimaryKeySchema other) {
        // Name decides first, then type, then sort order; when this side's type or sort order is
        // null it sorts before a non-null one.
        int result = Bytes.compareTo(name, other.name);

        if (result == 0) {
            if (type == null) {
                result = other.type == null ? 0 : -1;
            } else {
                result = type.compareTo(other.type);
            }
        }

        if (result == 0) {
            if (sortOrder == null) {
                result = other.sortOrder == null ? 0 : -1;
            } else {
                result = sortOrder.compareTo(other.sortOrder);
            }
        }

        return result;
    }

    /**
     * 说明该字段内容本身是否是哈希值
     *
     * @param hashed 为 true 的时候表示字段是哈希值
     */
    public void setHashed(boolean hashed) {
        // All three option flags write the same field, and false clears it whatever it held, so
        // setHashed(true) followed by setAutoIncrement(false) leaves no option and isHashed()
        // returns false.
        if (hashed) {
            option = PrimaryKeyOption.HASHED;
        } else {
            option = null;
        }
    }

    /**
     * @return true 表示字段内容是哈希值
     */
    public boolean isHashed () {
        return option == PrimaryKeyOption.HASHED;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        if (autoIncrement) {
            option = PrimaryKeyOption.AUTO_INCREMENT;
        } else {
            option = null;
        }
    }

    public boolean isAutoIncrement() {
        return option == PrimaryKeyOption.AUTO_INCREMENT;
    }

    public void setReverse(boolean reverse) {
        if (reverse) {
            option = PrimaryKeyOption.REVERSED;
        } else {
            option = null;
        }
    }

    public boolean isReverse() {
        return option == PrimaryKeyOption.REVERSED;
    }


    /**
     * Returns an empty string when no option is set; toString does not call it in that case.
     */
    public String getOptionDescription() {
        if (option != null) {
            return option.toString();
        } else {
            return "";
        }
    }

    public PrimaryKeyOption getPkOption() {
        return option;
    }

    /**
     * Besides the constructor, the only way to assign UNIQUE or NONE; null clears the option.
     */
    public void setOption(PrimaryKeyOption option) {
        this.option = option;
    }

    public void setFunction(FunctionCall function) {
        // A null argument is ignored, so a function once set cannot be cleared here;
        // isFunctionPkSchema relies on the field being non-null.
        if (function != null) {
            this.function = function;
        }
    }

    public FunctionCall getFunction() {
        return function;
    }

    public boolean isFunctionPkSchema() {
        return function != null;
    }


}
