/*
 * Describes one table column (an optional family, a required name, a data type, and the extra
 * parameters some types need) and orders and compares columns. Every constructor except the empty
 * one ends in a byte[] family constructor. That constructor runs setFamilyName, setColumnName and
 * one setDataType overload, picked by which extras were passed, and each overload checks that the
 * type fits them. String names are first turned into bytes with Bytes.toBytes. Length or
 * precision, scale and the array element are filled only by their matching overloads, and ordering
 * and equality look at family, name, type and collection type only.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LSingleKVArray;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;

import java.util.Arrays;

/**
 * Definition of a column: its optional family, name and data type.
 */
public class ColumnSchema implements Comparable<ColumnSchema> {
    /**
     * Family name represented by byte array, null if no family is set.
     */
    private byte[] familyName;

    /**
     * Column name represented by byte array.
     */
    private byte[] columnName;

    /**
     * Data type of the column.
     */
    private DataType type;

    /**
     * Element description for collection types. It is set together with type by
     * setDataType(DataType, CollectionDataType), whose enum must equal type, and stays null for
     * plain types.
     */
    private CollectionDataType collectionDataType;

    /**
     * maxLength for binary, char and timestamp, precision for decimal.
     */
    private Integer maxLength = null;

    // for decimal type.
    private Integer scale = null;

    // for array type
    private DataType subElementType = null;

    /**
     * Null unless passed to a constructor or to setColumnSchemaOption. Only IDEMPOTENT changes
     * isIdempotentIdColumn, and null and NONE both leave the option out of toString.
     */
    private ColumnSchemaOption option = null;

    /**
     * Set by the wildcard constructors or by setWildCardColumn; it takes no part in compareTo or
     * equals.
     */
    private boolean isWildCardColumn = false;


    /**
     * Leaves every field unset, so name and type stay null until the setters run; compareTo allows
     * a null type on this side.
     */
    public ColumnSchema() {

    }

    /**
     * Passes a null family, which setFamilyName stores as null.
     */
    public ColumnSchema(byte[] columnName, DataType type) {
        this(null, columnName, type);
    }

    /**
     * The option is assigned after delegation because a constructor may make only one this(...)
     * call.
     */
    public ColumnSchema(byte[] columnName, DataType type, ColumnSchemaOption columnSchemaOption) {
        this(null, columnName, type);
        option = columnSchemaOption;
    }

    public ColumnSchema(byte[] columnName, DataType type, boolean isWildCardColumn) {
        this(null, columnName, type);
        this.isWildCardColumn = isWildCardColumn;
    }

    /**
     * The DataType is read from the collection type itself, so the two already agree when
     * setDataType checks that they match.
     */
    public ColumnSchema(byte[] columnName, CollectionDataType type) {
        this(null, columnName, type.getDataTypeEnum(), type);
    }

    public ColumnSchema(byte[] columnName, DataType type, int maxLength) {
        this(null, columnName, type, maxLength);
    }

    public ColumnSchema(byte[] columnName, DataType type, int precision, int scale) {
        this(null, columnName, type, precision, scale);
    }

    /**
     * Encodes the name with Bytes.toBytes and passes a null family to the byte[] base constructor.
     */
    public ColumnSchema(String columnName, DataType type) {
        this(null, Bytes.toBytes(columnName), type);
    }

    public ColumnSchema(String columnName, DataType type, ColumnSchemaOption columnSchemaOption) {
        this(Bytes.toBytes(columnName), type);
        option = columnSchemaOption;
    }

    public ColumnSchema(String columnName, DataType type, boolean isWildCardColumn) {
        this(Bytes.toBytes(columnName), type);
        this.isWildCardColumn = isWildCardColumn;
    }

    public ColumnSchema(String columnName, CollectionDataType collectionDataType) {
        this(null, Bytes.toBytes(columnName), collectionDataType.getDataTypeEnum(), collectionDataType);
    }

    public ColumnSchema(String columnName, DataType type, int length) {
        this(null, Bytes.toBytes(columnName), type, length);
    }

    public ColumnSchema(String columnName, DataType type, int precision, int scale) {
        this(null, Bytes.toBytes(columnName), type, precision, scale);
    }

    /**
     * Routes to the ARRAY-only constructor, so any other type throws IllegalArgumentException.
     */
    public ColumnSchema(String columnName, DataType type, DataType subElementType) {
        this(null, Bytes.toBytes(columnName), type, subElementType);
    }

    /**
     * Both names are converted to bytes before delegating to the three-argument byte[]
     * constructor.
     */
    public ColumnSchema(String familyName, String columnName, DataType type) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type);
    }

    public ColumnSchema(String familyName, String columnName, DataType type, ColumnSchemaOption columnSchemaOption) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type);
        option = columnSchemaOption;
    }

    public ColumnSchema(String familyName, String columnName, DataType type, boolean isWildCardColumn) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type);
        this.isWildCardColumn = isWildCardColumn;
    }

    public ColumnSchema(String familyName, String columnName, DataType type, int length) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type, length);
    }

    public ColumnSchema(String familyName, String columnName, DataType type, int precision, int scale) {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), type, precision, scale);
    }

    /**
     * Base constructor. The family is normalised first, then the name is checked, and then
     * setDataType rejects a null type, a type that needs a length, and a collection type given
     * without a descriptor.
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type) {
        setFamilyName(familyName);
        setColumnName(columnName);
        setDataType(type);
    }

    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type, ColumnSchemaOption columnSchemaOption) {
        this(familyName, columnName, type);
        option = columnSchemaOption;
    }

    /**
     * Used for collection columns; setDataType checks that collectionDataType reports the same
     * DataType as type.
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type, CollectionDataType collectionDataType) {
        setFamilyName(familyName);
        setColumnName(columnName);
        setDataType(type, collectionDataType);
    }

    /**
     * The type is checked before any field is touched, so a rejected call leaves the new object
     * unset rather than half set.
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type, int maxLength) {
        if (type != DataType.BINARY && type != DataType.CHAR && type != DataType.TIMESTAMP) {
            throw new IllegalArgumentException("Only DataType#BINARY and DataType#CHAR type support this constructor.");
        }

        setFamilyName(familyName);
        setColumnName(columnName);
        setDataType(type, maxLength);
    }

    /**
     * DECIMAL only; precision and scale are validated by DataTypeUtils inside setDataType.
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type, int precision, int scale) {
        if (type != DataType.DECIMAL) {
            throw new IllegalArgumentException("Only DataType#DECIMAL type supports this constructor.");
        }

        setFamilyName(familyName);
        setColumnName(columnName);
        setDataType(type, precision, scale);
    }

    public ColumnSchema(byte[] columnName, DataType type, DataType subElementType) {
        this(null, columnName, type, subElementType);
    }

    /**
     * The nesting check runs here before setDataType, and setDataType repeats it for callers who
     * use it directly.
     */
    public ColumnSchema(byte[] familyName, byte[] columnName, DataType type, DataType subElementType) {
        if (type != DataType.ARRAY) {
            throw new IllegalArgumentException("Only DataType#ARRAY type supports this constructor.");
        }

        setFamilyName(familyName);
        setColumnName(columnName);
        if (subElementType.isCollection()) {
            throw new IllegalArgumentException("Array nesting is not supported.");
        }
        setDataType(type, subElementType);
    }

    /**
     * Null and zero-length arrays are both stored as null, so getFamilyName never returns an empty
     * array. A non-empty array is stored by reference, so later changes by the caller show up in
     * this schema.
     */
    public void setFamilyName(byte[] familyName) {
        if (familyName == null || familyName.length == 0) {
            this.familyName = null;
        } else {
         this.familyName = familyName;
        }
    }

    public void setFamilyName(String familyName) {
        setFamilyName(Bytes.toBytes(familyName));
    }

    public byte[] getFamilyName() {
        return familyName;
    }

    public String getFamilyNameAsString() {
        return Bytes.toString(familyName);
    }

    /**
     * Rejects null or empty names; like the family, a valid array is stored by reference.
     */
    public void setColumnName(byte[] columnName) {
        if (columnName == null || columnName.length == 0) {
            throw new IllegalArgumentException("Column name must not be null or empty.");
        }

        this.columnName = columnName;
    }

    public void setColumnName(String columnName) {
        setColumnName(Bytes.toBytes(columnName));
    }

    public byte[] getColumnName() {
        return columnName;
    }

    public String getColumnNameAsString() {
        return Bytes.toString(columnName);
    }

    /**
     * Routes through the collection overload with no descriptor, so collection types fail here.
     */
    public void setDataType(DataType type) {
        setDataType(type, (CollectionDataType) null);
    }

    /**
     * Rules: type must be non-null; types that DataTypeUtils says need a length must use the
     * length overload; collection and single-KV collection types need a descriptor; and a given
     * descriptor must report the same enum as type. Fields change only after every check passes.
     */
    public void setDataType(DataType type, CollectionDataType collectionDataType) {
        if (type == null) {
            throw new IllegalArgumentException("Column data type must not be null.");
        }
        if (DataTypeUtils.needLength(type)) {
            throw new IllegalArgumentException("You must specify length for type " + type);
        }

        if (type.isCollection() && collectionDataType == null) {
            throw new IllegalArgumentException("collectionDataType is null.");
        }
        if (type.isSingleKVCollection() && collectionDataType == null) {
            throw new IllegalArgumentException("collectionDataType is null.");
        }
        if (collectionDataType != null) {
            if (collectionDataType.getDataTypeEnum() != type) {
                throw new IllegalArgumentException("dataType is " + type +" but collectionDataType is " + collectionDataType);
            }
        }

        this.type = type;
        this.collectionDataType = collectionDataType;
    }


    /**
     * Only BINARY, CHAR or TIMESTAMP reach the assignment, after DataTypeUtils validates the
     * length. collectionDataType and scale are left as they were.
     */
    public void setDataType(DataType type, int maxLength) {
        if (type != DataType.BINARY && type != DataType.CHAR && type != DataType.TIMESTAMP) {
            throw new IllegalArgumentException("You cannot specify length for type " + type);
        }

        DataTypeUtils.validateLength(maxLength);

        this.type = type;
        this.maxLength = maxLength;
    }

    /**
     * Precision goes into maxLength, which getPrecision reads back. For example, precision 10 and
     * scale 2 give maxLength 10 and scale 2, which toString prints through
     * DataTypeUtils.lengthToString.
     */
    public void setDataType(DataType type, int precision, int scale) {
        if (type != DataType.DECIMAL) {
            throw new IllegalArgumentException("You cannot specify length for type " + type);
        }

        DataTypeUtils.validatePrecisionAndScale(precision, scale);

        this.type = type;
        this.maxLength = precision;
        this.scale = scale;
    }

    /**
     * Keeps the element type but stores as the column type the client type of the LSingleKVArray
     * built for that element through LDataTypeFactory, not the passed type itself. Any element for
     * which isCollection is true is rejected, so SET, MAP, LIST and SINGLE_KV_SET cannot be array
     * elements.
     */
    public void setDataType(DataType type, DataType subElementType) {
        if (type != DataType.ARRAY) {
            throw new IllegalArgumentException("You cannot specify sub element type for type " + type);
        } else {
            if (subElementType.isCollection()) {
                throw new IllegalArgumentException("Array nesting is not supported.");
            } else {
                this.subElementType = subElementType;
                this.type = LSingleKVArray.of(LDataTypeFactory.INSTANCE.getTypeInstance(subElementType)).getClientType();
            }
        }
    }

    public void setColumnSchemaOption(ColumnSchemaOption option) {
        this.option = option;
    }

    /**
     * True only when option is IDEMPOTENT; null and NONE both give false.
     */
    public boolean isIdempotentIdColumn() {
        return option == ColumnSchemaOption.IDEMPOTENT;
    }

    public void setWildCardColumn(boolean isWildCardColumn) {
        this.isWildCardColumn = isWildCardColumn;
    }

    public boolean isWildCardColumn() {
        return this.isWildCardColumn;
    }

    public DataType getDataType() {
        return type;
    }

    public CollectionDataType getCollectionDataType() {
        return collectionDataType;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * Precision shares the maxLength field, so for BINARY, CHAR or TIMESTAMP columns this returns
     * the length.
     */
    public Integer getPrecision() {
        return maxLength;
    }

    public Integer getScale() {
        return scale;
    }

    /**
     * Resolves the element type through LDataTypeFactory on every call; returns null when no array
     * element was set.
     */
    public LDataType getSubElement() {
        return (null == subElementType) ? null :
                LDataTypeFactory.INSTANCE.getTypeInstance(subElementType);
    }

    public ColumnSchemaOption getColumnSchemaOption() {
        return option;
    }

    /**
     * An ARRAY column prints its element type followed by [], for example INT[]; other columns
     * print the enum name. The length part comes from DataTypeUtils.lengthToString, and the option
     * follows after a space unless it is null or NONE.
     */
    @Override
    public String toString() {
        String formattedTypeName = null;
        if (type == DataType.ARRAY) {
            formattedTypeName = subElementType.toString() + "[]";
        } else {
            formattedTypeName = type.toString();
        }
        return SchemaUtils.getFullColumnName(familyName, columnName) + " " + formattedTypeName
                + DataTypeUtils.lengthToString(maxLength, scale)
                + (option == null || option == ColumnSchemaOption.NONE ? "" : " " + option);
    }

    /**
     * Equality means compareTo returns 0, so maxLength, scale, subElementType, option and the
     * wildcard flag do not count.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj != null && obj instanceof ColumnSchema) {
            return compareTo((ColumnSchema) obj) == 0;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(familyName);
        result = 31 * result + Arrays.hashCode(columnName);
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    /**
     * Orders by family bytes, then column name bytes, then type, then collectionDataType, and
     * stops at the first difference. Types compare in enum declaration order, not by id. A null
     * type or collection type on this side sorts before a non-null one on the other.
     */
    @Override
    public int compareTo(ColumnSchema other) {
        int result = Bytes.compareTo(familyName, other.familyName);

        if (result == 0) {
            result = Bytes.compareTo(columnName, other.columnName);
        }

        if (result == 0) {
            if (type == null) {
                result = other.type == null ? 0 : -1;
            } else {
                result = type.compareTo(other.type);
            }
        }

        if (result == 0) {
            if (collectionDataType == null) {
                result = other.collectionDataType == null ? 0 : -1;
            } else {
                result = collectionDataType.compareTo(other.collectionDataType);
            }
        }

        return result;
    }
}
