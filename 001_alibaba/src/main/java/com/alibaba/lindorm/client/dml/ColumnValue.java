package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LDecimal;
import com.alibaba.lindorm.client.core.types.LGeometry;
import com.alibaba.lindorm.client.core.types.LGeometryCollection;
import com.alibaba.lindorm.client.core.types.LInteger;
import com.alibaba.lindorm.client.core.types.LLineString;
import com.alibaba.lindorm.client.core.types.LList;
import com.alibaba.lindorm.client.core.types.LMap;
import com.alibaba.lindorm.client.core.types.LMultiLineString;
import com.alibaba.lindorm.client.core.types.LMultiPoint;
import com.alibaba.lindorm.client.core.types.LMultiPolygon;
import com.alibaba.lindorm.client.core.types.LParam;
import com.alibaba.lindorm.client.core.types.LPoint;
import com.alibaba.lindorm.client.core.types.LPolygon;
import com.alibaba.lindorm.client.core.types.LSet;
import com.alibaba.lindorm.client.core.types.LSingleKVArray;
import com.alibaba.lindorm.client.core.types.LUUID;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataInputBuffer;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The wrapper of a value of a column with "family:column" name.
 */
public class ColumnValue extends VersionedObjectWithAttributes implements Cloneable, Comparable<ColumnValue> {

    private static final String            COLLECTION_DATA_TYPE_ATTR = "C_TYPE";

    private static final String            COLLECTION_OPERATION_ATTR = "C_OPERATION";

    private static final String            ARRAY_ELEMENT_TYPE_ATTR   = "A_TYPE";

    private static LDataTypeFactory        TYPE_FACTORY              = LDataTypeFactory.INSTANCE;

    private ColumnKey                      columnKey;
    private DataType                       type;                                                // user-defined data type
    private LCollectionType                lCollectionType;
    private LDataType                      subElementType;                                      // user-defined data type
    private CollectionOperation            operation;
    private Object                         value;
    /**
     * Long.MAX_VALUE means no version was given. toString leaves the timestamp out in that case,
     * and getTimestamp returns it unchanged.
     */
    private long                           ts                        = Long.MAX_VALUE;
    /**
     * This holds the null state on its own. The typed getters and equals test it rather than
     * value, and writeTo sends it as a boolean flag.
     */
    private boolean                        isNotNull;

    /**
     * Tags are sent as the "tags" attribute. setupAttributes encodes them as a varint count
     * followed by each tag, and readFrom decodes the same layout.
     */
    protected List<LTag>                   tags                      = null;
    /**
     * This keeps the placeholder after resetParamValue has replaced value. A later call can then
     * rebind from the same parameter index.
     */
    private LParam.Param                   param                     = null;

    public ColumnValue() {
    }

    /**
     * Create a column value.
     *
     * @param name
     * @param value
     * @throws LindormException
     */
    public ColumnValue(byte[] name, Object value) throws LindormException {
        this(null, name, Long.MAX_VALUE, value);
    }

    /**
     * Create a column value.
     *
     * @param name
     * @param value
     * @throws LindormException
     */
    public ColumnValue(String name, Object value) throws LindormException {
        this(null, Bytes.toBytes(name), Long.MAX_VALUE, value);
    }

    /**
     * Create a collection column value.
     *
     * @param name
     * @param value
     * @param collectionDataType
     * @param operation
     * @throws LindormException
     */
    public ColumnValue(String name, Object value, CollectionDataType collectionDataType,
                       CollectionOperation operation) throws LindormException {
        this(null, Bytes.toBytes(name), Long.MAX_VALUE, value,
            collectionDataType.getDataTypeEnum(), collectionDataType, operation, null);
    }

    /**
     * Create array column value.
     *
     * @param name
     * @param value
     * @param subElementType
     */
    public ColumnValue(String name, Object value, DataType subElementType) throws LindormException {
        // The column type comes from the value's Java class, and a null value is typed VARBINARY.
        // The element type given here is only used for ARRAY encoding.
        this(null, Bytes.toBytes(name), Long.MAX_VALUE, value, (value == null) ? DataType.VARBINARY : TYPE_FACTORY
            .getTypeByClass(value.getClass()).getClientType(), null, null, subElementType);
    }

    /**
     * Create a column value.
     *
     * @param name
     * @param value
     * @throws LindormException
     */
    public ColumnValue(byte[] name, long ts, Object value) throws LindormException {
        this(null, name, ts, value);
    }

    /**
     * Create a column value.
     *
     * @param name
     * @param value
     * @throws LindormException
     */
    public ColumnValue(String name, long ts, Object value) throws LindormException {
        this(null, Bytes.toBytes(name), ts, value);
    }

    /**
     * Create a collection column value.
     *
     * @param name
     * @param value
     * @param collectionDataType
     * @param operation
     * @throws LindormException
     */
    public ColumnValue(String name, long ts, Object value, CollectionDataType collectionDataType,
                       CollectionOperation operation) throws LindormException {
        this(null, Bytes.toBytes(name), ts, value, collectionDataType.getDataTypeEnum(), collectionDataType,
            operation, null);
    }

    /**
     * Create a column value.
     *
     * @param familyName
     * @param columnName
     * @param value
     * @throws LindormException
     */
    public ColumnValue(byte[] familyName, byte[] columnName, Object value) throws LindormException {
        this(familyName, columnName, Long.MAX_VALUE, value);
    }

    /**
     * Create a column value.
     *
     * @param familyName
     * @param columnName
     * @param value
     * @throws LindormException
     */
    public ColumnValue(String familyName, String columnName, Object value) throws LindormException {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), Long.MAX_VALUE, value);
    }

    /**
     * Create a column value.
     *
     * @param familyName
     * @param columnName
     * @param ts
     * @param value
     * @throws LindormException
     */
    public ColumnValue(String familyName, String columnName, long ts, Object value) throws LindormException {
        this(Bytes.toBytes(familyName), Bytes.toBytes(columnName), ts, value);
    }

    /**
     * Create a column value.
     *
     * @param familyName
     * @param columnName
     * @param ts
     * @param value
     * @throws LindormException
     */
    public ColumnValue(byte[] familyName, byte[] columnName, long ts, Object value) throws LindormException {
        // With no explicit type, the type is taken from the value's class; a null value gets
        // VARBINARY so that type is never null.
        this(familyName, columnName, ts, value, (value == null) ? DataType.VARBINARY : TYPE_FACTORY
            .getTypeByClass(value.getClass()).getClientType(), null, null, null);
    }

    /**
     * Create a column value.
     *
     * @param familyName
     * @param columnName
     * @param ts
     * @param value
     * @param dataType
     * @param subElementType for ARRAY only
     * @throws LindormException
     */
    public ColumnValue(byte[] familyName, byte[] columnName, long ts, Object value, DataType dataType,
                       CollectionDataType collectionDataType, CollectionOperation operation, DataType subElementType)
                                                                                                                 throws LindormException {
        // The timestamp is checked before any field is set, so a rejected timestamp leaves no
        // half-built object.
        SchemaUtils.validateTimestamp(ts);

        this.columnKey = new ColumnKey(familyName, columnName);
        this.ts = ts;
        this.type = dataType;
        this.operation = operation;
        // The collection type and element type are resolved before the value is stored, because
        // validateValue, through validateCollectionValue, reads lCollectionType and operation to
        // pick the rule.
        if (collectionDataType != null) {
            this.lCollectionType = (LCollectionType) LDataTypeFactory.INSTANCE.getTypeInstance(collectionDataType);
        }
        if (subElementType != null) {
            this.subElementType = LDataTypeFactory.INSTANCE.getTypeInstance(subElementType);
        }
        // A null value is legal and is marked with isNotNull false; only non-null values go
        // through validateValue.
        if (value == null) {
            this.value = null;
            this.isNotNull = false;
        } else {
            this.value = value;
            this.isNotNull = true;
            validateValue();
        }
    }

    /**
     * Create a column value.
     *
     * @param familyName
     * @param columnName
     * @param value
     * @param type
     * @throws LindormException
     */
    public ColumnValue(byte[] familyName, byte[] columnName, Object value, DataType type, long ts)
                                                                                                  throws LindormException {
        this(new ColumnKey(familyName, columnName), value, type, ts);
    }

    /**
     * Create a column value.
     *
     * @param columnKey
     * @param value
     * @param type
     * @throws IllegalDataException
     */
    public ColumnValue(ColumnKey columnKey, Object value, DataType type, long ts) throws IllegalDataException {
        this(columnKey, value, type, ts, null, null);
    }

    /**
     * Create a column value.
     *
     * @param columnKey
     * @param value
     * @param type
     * @throws IllegalDataException
     */
    public ColumnValue(ColumnKey columnKey, Object value, DataType type, long ts, LCollectionType lCollectionType,
                       CollectionOperation operation) throws IllegalDataException {
        // This constructor calls setValue before it assigns lCollectionType. On a new object
        // validateValue therefore sees a null collection type, so only the empty byte array check
        // runs here.
        SchemaUtils.validateTimestamp(ts);

        this.columnKey = columnKey;
        this.ts = ts;
        setValue(value, type);
        this.lCollectionType = lCollectionType;
        this.operation = operation;
    }

    /**
     * Create a column value.
     *
     * @param columnKey
     * @param value
     * @param type
     * @throws IllegalDataException
     */
    public ColumnValue(ColumnKey columnKey, Object value, DataType type, long ts, DataType subElementType)
                                                                                                          throws IllegalDataException {
        // setValue runs before subElementType is assigned, and ARRAY values are not checked
        // against the element type at this point.
        SchemaUtils.validateTimestamp(ts);

        this.columnKey = columnKey;
        this.ts = ts;
        setValue(value, type);
        this.subElementType = LDataTypeFactory.INSTANCE.getTypeInstance(subElementType);
    }

    /**
     * @param familyName the familyName to set
     */
    public void setFamilyName(byte[] familyName) {
        this.columnKey.setFamily(familyName);
    }

    /**
     * @return the familyName
     */
    public byte[] getFamilyName() {
        return this.columnKey.getFamily();
    }

    /**
     * @return the familyName as a string.
     */
    public String getFamilyNameAsString() {
        return this.columnKey.getFamilyAsString();
    }

    /**
     * @param columnName the columnName to set
     */
    public void setColumnName(byte[] columnName) {
        this.columnKey.setQualifier(columnName);
    }

    /**
     * @return the columnName
     */
    public byte[] getColumnName() {
        return this.columnKey.getQualifier();
    }

    /**
     * @return the qualifer as a string.
     */
    public String getColumnNameAsString() {
        return this.columnKey.getQualifierAsString();
    }

    /**
     * @return familyName:columnName.
     */
    public byte[] getFullName() {
        return this.columnKey.getFullName();
    }

    /**
     * @return the full name as a string.
     */
    public String getFullNameAsString() {
        return this.columnKey.getFullNameAsString();
    }

    public ColumnKey getColumnKey() {
        return this.columnKey;
    }

    public void setColumnKey(ColumnKey columnKey) {
        this.columnKey = columnKey;
    }

    /**
     * @param ts The specified cell version. If the original timestampe is not right. the behavior of
     *            the affected column value will be undefined.
     */
    public void setTimestamp(long ts) {
        this.ts = ts;
    }

    /**
     * @return the specified cell version if it exists. Otherwise, Long.MAX_VALUE
     *         will be returned.
     */
    public long getTimestamp() {
        return ts;
    }

    /**
     * @param tags cell tags for the column family
     */
    public void setTags(List<LTag> tags) {
        // A null argument leaves the current tags unchanged. A non-null list is copied, so later
        // changes by the caller are not seen here.
        if (tags != null) {
            this.tags = new ArrayList<LTag>(tags);
        }
    }

    /**
     * @return cell tags for the column family
     */
    public List<LTag> getTags() {
        return this.tags;
    }

    public LCollectionType getlCollectionType() {
        return lCollectionType;
    }

    public CollectionOperation getOperation() {
        return operation;
    }

    public Object getValueObject() {
        return this.value;
    }

    public boolean isNotNull() {
        return isNotNull;
    }

    /**
     * The estimate is the column key size plus fixed header bytes (1 + 8 + 4) plus 1 byte for the
     * type, then the encoded value and the attributes. A null value adds no value bytes.
     */
    public int getEstimatedSize() {
        int l = columnKey.getByteSize() + 1 + 8 + 4; // ColumnKey + fixed-size header fields
        l++; // value type
        if (isNotNull) {
            if (type.isCollection()) {
                // This uses lCollectionType.getByteSize on the whole value whatever the operation.
                // For discard and by-index operations it is an estimate, not the exact wire size.
                l += lCollectionType.getByteSize(value);
            } else if (type == DataType.ARRAY) {
                // ARRAY values need subElementType to be sized. The same rule is enforced again
                // when the value is written.
                Preconditions.checkArgument(subElementType != null, "subElementType should not be null");
                l += LSingleKVArray.of(subElementType).getByteSize(value);
            } else {
                l += LDataTypeFactory.INSTANCE.getTypeInstance(type).getByteSize(value);
            }
        }
        l += getAttrEstimatedSize();
        return l;
    }

    /**
     * If qualifier type can be cast to <code>DataType.BYTE</code>,
     * this method will return a byte value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return byte type column value
     */
    public Byte asByte() {
        validateDataType(DataType.BYTE);
        // Any Number is narrowed with byteValue, so a castable wider value may be truncated.
        // Example: 300 becomes 44.
        return isNotNull ? Byte.valueOf(((Number) value).byteValue()) : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.BYTE</code>,
     * this method will return a byte value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return byte type column value
     */
    @Deprecated
    public Byte getByte() {
        return asByte();
    }

    /**
     * If qualifier type can be cast to <code>DataType.BOOLEAN</code>,
     * this method will return a true or false value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return boolean type column value
     */
    public Boolean asBoolean() {
        validateDataType(DataType.BOOLEAN);
        return (Boolean) value;
    }

    /**
     * If qualifier type can be cast to <code>DataType.BOOLEAN</code>,
     * this method will return a true or false value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return boolean type column value
     */
    @Deprecated
    public Boolean getBoolean() {
        return asBoolean();
    }

    /**
     * If qualifier type can be cast to <code>DataType.SHORT</code>,
     * this method will return a short value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return short type column value
     */
    public Short asShort() {
        validateDataType(DataType.SHORT);
        return isNotNull ? Short.valueOf(((Number) value).shortValue()) : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.SHORT</code>,
     * this method will return a short value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return short type column value
     */
    @Deprecated
    public Short getShort() {
        return asShort();
    }

    /**
     * If qualifier type can be cast to <code>DataType.INT</code>,
     * this method will return a integer value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return int type column value
     */
    public Integer asInt() {
        validateDataType(DataType.INT);
        return isNotNull ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    public UUID asUUID() {
        validateDataType(DataType.UUID);
        return isNotNull ? (UUID) value : null;
    }

    public List asList() {
        // The list is only returned for LIST_VALUE. Mutation operations such as LIST_APPEND hold a
        // partial value, or a Pair or index, and throw here instead.
        if (type != DataType.LIST || operation != CollectionOperation.LIST_VALUE) {
            throw new IllegalStateException("The type of column [" + Bytes.toString(getFullName()) + "] is "
                                            + this.type.toString() + ", operation: " + operation + ", cannot be converted to " + DataType.LIST);
        }
        // (value == null) means value has not been set
        return isNotNull ? (List) value : null;
    }

    public Set asSet() {
        if (type != DataType.SET || operation != CollectionOperation.SET_VALUE) {
            throw new IllegalStateException("The type of column [" + Bytes.toString(getFullName()) + "] is "
                                            + this.type.toString() + ", operation: " + operation + ", cannot be converted to " + DataType.SET);
        }
        // (value == null) means value has not been set
        return isNotNull ? (Set) value : null;
    }

    public Map asMap() {
        if (type != DataType.MAP || operation != CollectionOperation.MAP_VALUE) {
            throw new IllegalStateException("The type of column [" + Bytes.toString(getFullName()) + "] is "
                                            + this.type.toString() + ", operation: " + operation + ", cannot be converted to " + DataType.MAP);
        }
        // (value == null) means value has not been set
        return isNotNull ? (Map) value : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.INT</code>,
     * this method will return a integer value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return int type column value
     */
    @Deprecated
    public Integer getInt() {
        return asInt();
    }

    /**
     * If qualifier type can be cast to <code>DataType.LONG</code>,
     * this method will return a long value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return long type column value
     */
    public Long asLong() {
        validateDataType(DataType.LONG);
        return isNotNull ? Long.valueOf(((Number) value).longValue()) : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.LONG</code>,
     * this method will return a long value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return long type column value
     */
    @Deprecated
    public Long getLong() {
        return asLong();
    }

    /**
     * If qualifier type can be cast to <code>DataType.FLOAT</code>,
     * this method will return a float value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return float type column value
     */
    public Float asFloat() {
        validateDataType(DataType.FLOAT);
        return isNotNull ? Float.valueOf(((Number) value).floatValue()) : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.FLOAT</code>,
     * this method will return a float value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return float type column value
     */
    @Deprecated
    public Float getFloat() {
        return asFloat();
    }

    /**
     * If qualifier type can be cast to <code>DataType.DOUBLE</code>,
     * this method will return a double value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return double type column value
     */
    public Double asDouble() {
        validateDataType(DataType.DOUBLE);
        return isNotNull ? Double.valueOf(((Number) value).doubleValue()) : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.DOUBLE</code>,
     * this method will return a double value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return double type column value
     */
    @Deprecated
    public Double getDouble() {
        return asDouble();
    }

    /**
     * If qualifier type can be cast to <code>DataType.STRING</code>,
     * this method will return a string value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return String type column value
     */
    public String asString() {
        validateDataType(DataType.STRING);
        return (String) value;
    }

    /**
     * If qualifier type can be cast to <code>DataType.STRING</code>,
     * this method will return a string value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return String type column value
     */
    @Deprecated
    public String getString() {
        return asString();
    }

    /**
     * If qualifier type can be cast to <code>DataType.VARBINARY</code>,
     * this method will return a byte array.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return byte array type column value
     */
    public byte[] asBinary() {
        validateDataType(DataType.VARBINARY);
        return (byte[]) value;
    }

    /**
     * If qualifier type can be cast to <code>DataType.VARBINARY</code>,
     * this method will return a byte array.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return byte array type column value
     */
    @Deprecated
    public byte[] getBinary() {
        return asBinary();
    }

    /**
     * If qualifier type can be cast to <code>DataType.DECIMAL</code>,
     * this method will return a BigDecimal value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return BigDecimal type column value
     */
    public BigDecimal asDecimal() {
        validateDataType(DataType.DECIMAL);
        // DECIMAL and DECIMAL_V2 values are already BigDecimal. Other castable types are converted
        // through LDecimal, and a failed conversion is rethrown as IllegalStateException.
        if (type == DataType.DECIMAL || type == DataType.DECIMAL_V2) {
            return (BigDecimal) value;
        }
        try {
            return (BigDecimal) LDecimal.INSTANCE.toObject(value, LDataTypeFactory.INSTANCE.getTypeInstance(type));
        } catch (Throwable t) {
            throw new IllegalStateException("Failed converting " + DataTypeUtils.valueToString(type, value)
                                            + " to Decimal", t);
        }
    }

    /**
     * If qualifier type can be cast to <code>DataType.DECIMAL</code>,
     * this method will return a BigDecimal value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return BigDecimal type column value
     */
    @Deprecated
    public BigDecimal getDecimal() {
        return asDecimal();
    }

    /**
     * If qualifier type can be cast to <code>DataType.DATE</code>,
     * this method will return a Date value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return date type column value
     */
    public Date asDate() {
        validateDataType(DataType.DATE);
        return isNotNull ? (Date) value : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.DATE</code>,
     * this method will return a Date value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return date type column value
     */
    @Deprecated
    public Date getDate() {
        return asDate();
    }

    /**
     * If qualifier type can be cast to <code>DataType.TIME</code>,
     * this method will return a Time value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return time type column value
     */
    public Time asTime() {
        validateDataType(DataType.TIME);
        return isNotNull ? (Time) value : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.TIME</code>,
     * this method will return a Time value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return time type column value
     */
    @Deprecated
    public Time getTime() {
        return asTime();
    }

    /**
     * If qualifier type can be cast to <code>DataType.TIMESTAMP</code>,
     * this method will return a Timestamp value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return timestamp type column value
     */
    public Timestamp asTimestampValue() {
        validateDataType(DataType.TIMESTAMP);
        return isNotNull ? (Timestamp) value : null;
    }

    /**
     * If qualifier type can be cast to <code>DataType.TIMESTAMP</code>,
     * this method will return a Timestamp value.
     * Otherwise an IllegalStateException is thrown.
     *
     * @return timestamp type column value
     */
    @Deprecated
    public Timestamp getTimestampValue() {
        return asTimestampValue();
    }

    /**
     * If qualifier type can be cast to <code>DataType.GEOMETRY</code>, this method will return a
     * lindormGeometry value.
     *
     * @return geometry type column value
     */
    public LGeometry.LindormGeometry asGeometry() {
        validateDataType(DataType.GEOMETRY);
        return isNotNull ? (LGeometry.LindormGeometry) value : null;
    }

    public LGeometry.LindormGeometry getGeometry() {
        return asGeometry();
    }

    /**
     * If qualifier type can be cast to <code>DataType.POINT</code>, this method will return a
     * lindormPoint value.
     *
     * @return geometry type column value
     */
    public LPoint.LindormPoint asPoint() {
        validateDataType(DataType.POINT);
        return isNotNull ? (LPoint.LindormPoint) value : null;
    }

    public LPoint.LindormPoint getPoint() {
        return asPoint();
    }

    /**
     * If qualifier type can be cast to <code>DataType.LINESTRING</code>, this method will return a
     * LindormLineString value.
     *
     * @return geometry type column value
     */
    public LLineString.LindormLineString asLineString() {
        validateDataType(DataType.LINESTRING);
        return isNotNull ? (LLineString.LindormLineString) value : null;
    }

    public LLineString.LindormLineString getLineString() {
        return asLineString();
    }

    /**
     * If qualifier type can be cast to <code>DataType.POLYGON</code>, this method will return a
     * lindormPolygon value.
     *
     * @return geometry type column value
     */
    public LPolygon.LindormPolygon asPolygon() {
        validateDataType(DataType.POLYGON);
        return isNotNull ? (LPolygon.LindormPolygon) value : null;
    }

    public LPolygon.LindormPolygon getPolygon() {
        return asPolygon();
    }

    /**
     * If qualifier type can be cast to <code>DataType.MULTIPOINT</code>, this method will return a
     * lindormMultiPoint value.
     *
     * @return geometry type column value
     */
    public LMultiPoint.LindormMultiPoint asMultiPoint() {
        validateDataType(DataType.MULTIPOINT);
        return isNotNull ? (LMultiPoint.LindormMultiPoint) value : null;
    }

    public LMultiPoint.LindormMultiPoint getMultiPoint() {
        return asMultiPoint();
    }

    /**
     * If qualifier type can be cast to <code>DataType.MULTILINESTRING</code>, this method will return a
     * lindormMultiLineString value.
     *
     * @return geometry type column value
     */
    public LMultiLineString.LindormMultiLineString asMultiLineString() {
        validateDataType(DataType.MULTILINESTRING);
        return isNotNull ? (LMultiLineString.LindormMultiLineString) value : null;
    }

    public LMultiLineString.LindormMultiLineString getMultiLineString() {
        return asMultiLineString();
    }

    /**
     * If qualifier type can be cast to <code>DataType.MULTIPOLYGON</code>, this method will return a
     * lindormMultiPolygon value.
     *
     * @return geometry type column value
     */
    public LMultiPolygon.LindormMultiPolygon asMultiPolygon() {
        validateDataType(DataType.MULTIPOLYGON);
        return isNotNull ? (LMultiPolygon.LindormMultiPolygon) value : null;
    }

    public LMultiPolygon.LindormMultiPolygon getMultiPolygon() {
        return asMultiPolygon();
    }

    /**
     * If qualifier type can be cast to <code>DataType.GEOMETRYCOLLECTION</code>, this method will return a
     * lindormGeometryCollection value.
     *
     * @return geometry type column value
     */
    public LGeometryCollection.LindormGeometryCollection asGeometryCollection() {
        validateDataType(DataType.GEOMETRYCOLLECTION);
        return isNotNull ? (LGeometryCollection.LindormGeometryCollection) value : null;
    }

    public LGeometryCollection.LindormGeometryCollection getGeometryCollection() {
        return asGeometryCollection();
    }

    /**
     * Get json-format column value for the qualifier
     *
     * @return json type qualifier value
     */
    public String asJson() {
        validateDataType(DataType.JSON);
        return (String) value;
    }

    /**
     * Set the column value (json type) for the qualifier.
     *
     * @param value
     */
    public void setJson(String value) throws IllegalDataException {
        setValue(value, DataType.JSON);
    }

    /**
     * Get the column value byte array for the qualifier.
     *
     * @return byte array type qualifier value
     */
    public byte[] asBlob() {
        validateDataType(DataType.BLOB);
        return (byte[]) value;
    }

    /**
     * Set the column value byte array for the qualifier.
     *
     * @param value
     */
    public void setBlob(byte[] value) throws IllegalDataException {
        setValue(value, DataType.BLOB);
    }

    /**
     * Get array type column value for the qualifier
     *
     * @return array type column value
     */
    public ArrayList asArray() {
        validateDataType(DataType.ARRAY);
        return (ArrayList) value;
    }

    /**
     * Get data type.
     */
    public DataType getType() {
        return type;
    }

    /**
     * Sets the value and its data type, validating non-null values.
     *
     * @param value      the value as an object
     * @param type       the value type
     * @exception IllegalDataException Thrown when the type is null or the value is invalid.
     */
    public void setValue(Object value, DataType type) throws IllegalDataException {
        // A null type is refused even for a null value, because writeTo and the getters always use
        // the type.
        if (type == null) {
            throw new IllegalDataException("Data type must not be null.");
        }

        /* Set field values */
        this.value = value;
        this.type = type;

        if (value != null) {
            this.isNotNull = true;
            validateValue();
        } else {
            this.isNotNull = false;
        }
    }

    /**
     * Set the value of the column to a Byte value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setByte(Byte value) throws IllegalDataException {
        setValue(value, DataType.BYTE);
    }

    public void setUUID(UUID value) throws IllegalDataException {
        setValue(value, DataType.UUID);
    }

    /**
     * Set the value of the column to a Boolean value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setBoolean(Boolean value) throws IllegalDataException {
        setValue(value, DataType.BOOLEAN);
    }

    /**
     * Set the value of the column to a Short value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setShort(Short value) throws IllegalDataException {
        setValue(value, DataType.SHORT);
    }

    /**
     * Set the value of the column to a Integer value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setInt(Integer value) throws IllegalDataException {
        setValue(value, DataType.INT);
    }

    /**
     * Set the value of the column to a Long value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setLong(Long value) throws IllegalDataException {
        setValue(value, DataType.LONG);
    }

    /**
     * Set the value of the column to a Float value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setFloat(Float value) throws IllegalDataException {
        setValue(value, DataType.FLOAT);
    }

    /**
     * Set the value of the column to a Double value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setDouble(Double value) throws IllegalDataException {
        setValue(value, DataType.DOUBLE);
    }

    /**
     * Set the value of the column to a String value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setString(String value) throws IllegalDataException {
        setValue(value, DataType.STRING);
    }

    /**
     * Set the value of the column to a Binary value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setBinary(byte[] value) throws IllegalDataException {
        setValue(value, DataType.BINARY);
    }

    /**
     * Set the value of the column to a BigDecimal value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setDecimal(BigDecimal value) throws IllegalDataException {
        setValue(value, DataType.DECIMAL);
    }

    /**
     * Set the value of the column to a Date value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setDate(Date value) throws IllegalDataException {
        setValue(value, DataType.DATE);
    }

    /**
     * Set the value of the column to a Time value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setTime(Time value) throws IllegalDataException {
        setValue(value, DataType.TIME);
    }

    /**
     * Set the value of the column to a Timestamp value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setTimestampValue(Timestamp value) throws IllegalDataException {
        setValue(value, DataType.TIMESTAMP);
    }

    /**
     * Set the value of the column to a LindormGeometry value.
     *
     * @param value the value to be set.
     * @throws IllegalDataException if the value is invalid
     */
    public void setGeometry(LGeometry.LindormGeometry value) throws IllegalDataException {
        setValue(value, DataType.GEOMETRY);
    }

    @Override
    public String toString() {
        return "(" + Bytes.toString(getFullName()) + "=" + DataTypeUtils.valueToString(type, value)
               + ((ts == Long.MAX_VALUE) ? "" : " @" + ts + " " + new java.util.Date(ts))
               + ((getTTL() == Long.MAX_VALUE) ? "" : " TTL: " + getTTL()) + ")";
    }

    /**
     * The check compares the column's DataType with the requested one by castability. It does not
     * inspect the value itself.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void validateDataType(DataType targetType) {
        LDataType current = TYPE_FACTORY.getTypeInstance(type);
        LDataType target = TYPE_FACTORY.getTypeInstance(targetType);

        if (!current.isCastableTo(target)) {
            throw new IllegalStateException("The type of column [" + Bytes.toString(getFullName()) + "] is "
                                            + this.type.toString() + " cannot be converted to " + targetType.toString());
        }

    }

    /**
     * @return Returns true if this object equals to the given object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Two values are equal only if they have the same key, timestamp, null state, collection
        // type and operation. Tags, attributes and the array element type are not compared.
        if (obj == null || !(obj instanceof ColumnValue)) {
            return false;
        }

        ColumnValue that = (ColumnValue) obj;
        if (!this.columnKey.equals(that.columnKey)) {
            return false;
        }
        if (this.ts != that.ts) {
            return false;
        }
        if (this.isNotNull != that.isNotNull) {
            return false;
        }
        if (this.lCollectionType != null ? !this.lCollectionType.equals(that.lCollectionType)
            : that.lCollectionType != null) {
            return false;
        }
        if (this.operation != that.operation) {
            return false;
        }
        // Type and value are only compared when both values are non-null. Two null values with
        // different types are therefore equal.
        if (this.isNotNull) {
            if (type != that.type) {
                return false;
            }
            // Byte array types are compared by content, because byte[].equals compares references.
            if (type == DataType.VARBINARY || type == DataType.BINARY || type == DataType.BLOB
                || type == DataType.ENCODED_VARBINARY) {
                if (!Arrays.equals((byte[]) this.value, (byte[]) that.value)) {
                    return false;
                }
            } else {
                if (!this.value.equals(that.value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses only fields that equals compares, so equal values always give the same hash.
     */
    @Override
    public int hashCode() {
        int result = columnKey == null ? 0 : columnKey.hashCode();
        result = 31 * result + (int) (ts ^ (ts >>> 32));
        result = 31 * result + (isNotNull ? 1 : 0);
        result = 31 * result + (operation == null ? 0 : operation.hashCode());
        if (isNotNull) {
            result = 31 * result + (type == null ? 0 : type.hashCode());
            if (value instanceof byte[]) {
                result = 31 * result + Arrays.hashCode((byte[]) value);
            }
        }
        return result;
    }

    /**
     * The wire order is attributes, column key, vlong timestamp, vint type ordinal, a null flag,
     * then length-prefixed value bytes. readFrom must read in exactly this order.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Attributes are built before super.writeTo runs, because the superclass writes them out.
        // readFrom needs the collection type, operation and array element type from them before it
        // can decode the value bytes.
        setupAttributes();
        super.writeTo(out);
        columnKey.writeTo(out);
        WritableUtils.writeVLong(out, ts);
        // The type is sent by its ordinal, so reordering DataType constants changes the wire
        // format. readFrom maps the ordinal back with getClientTypeByOrdinal.
        WritableUtils.writeVInt(out, type.ordinal());
        if (isNotNull) {
            out.writeBoolean(true);
            byte[] valueBytes;
            // Collection and array values need their own encoders. Every other type uses the
            // scalar type instance for that DataType.
            switch (type) {
                case SET:
                case SINGLE_KV_SET:
                    valueBytes = lCollectionType.toTransferBytes(value);
                    break;
                case MAP:
                    valueBytes = valueAsBytesForMap();
                    break;
                case LIST:
                    valueBytes = valueAsBytesForList();
                    break;
                case ARRAY:
                    valueBytes = LSingleKVArray.of(subElementType).toTransferBytes(value);
                    break;
                default:
                    valueBytes = LDataTypeFactory.INSTANCE.getTypeInstance(type).toTransferBytes(value);
            }
            Bytes.writeByteArray(out, valueBytes);
        } else {
            out.writeBoolean(false);
        }
    }

    /**
     * MAP_DISCARD carries only the keys to remove. Its value is a Set, so it is encoded as a set
     * of the map's key type rather than as a map.
     */
    private byte[] valueAsBytesForMap() throws IllegalDataException {
        byte[] valueBytes;
        if (operation == CollectionOperation.MAP_DISCARD) {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            LSet lset = (LSet) LDataTypeFactory.INSTANCE.getTypeInstance(DataType.set(((LMap) lCollectionType)
                .getKeyType()));
            valueBytes = lset.toTransferBytes((Set) value);
        } else {
            valueBytes = lCollectionType.toTransferBytes(value);
        }
        return valueBytes;
    }

    /**
     * This mirrors valueAsBytesForMap: for MAP_DISCARD the bytes hold a set of keys, and for any
     * other operation they hold the whole map.
     */
    private Object valueFromBytesForMap(byte[] bytes) throws IllegalDataException {
        Object value;
        if (operation == CollectionOperation.MAP_DISCARD) {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            LSet lset = (LSet) LDataTypeFactory.INSTANCE.getTypeInstance(DataType.set(((LMap) lCollectionType)
                .getKeyType()));
            value = lset.fromTransferBytes(bytes);
        } else {
            value = lCollectionType.fromTransferBytes(bytes);
        }
        return value;
    }

    /**
     * The layout depends on the operation. LIST_SET_BY_INDEX writes a 4-byte index then the
     * element, LIST_DISCARD writes a set of elements, LIST_DISCARD_BY_INDEX writes only a 4-byte
     * int, and anything else writes the whole list.
     */
    private byte[] valueAsBytesForList() throws IllegalDataException {
        byte[] valueBytes;
        if (operation == CollectionOperation.LIST_SET_BY_INDEX) {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Pair<Integer, Object> pair = (Pair<Integer, Object>) value;
            @SuppressWarnings("rawtypes")
            LDataType elementType = ((LList) lCollectionType).getElementType();
            if (pair.getSecond() == null) {
                // a null element is sent as the index alone
                valueBytes = new byte[4];
                Bytes.putInt(valueBytes, 0, pair.getFirst());
            } else {
                byte[] bytes = elementType.toTransferBytes(pair.getSecond());
                // Example: index 2 with an element that encodes to 3 bytes gives 7 bytes in total,
                // the index at offset 0 and the element from offset 4.
                valueBytes = new byte[bytes.length + 4];
                Bytes.putInt(valueBytes, 0, pair.getFirst());
                Bytes.putBytes(valueBytes, 4, bytes, 0, bytes.length);
            }
        } else if (operation == CollectionOperation.LIST_DISCARD) {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            LSet lset = (LSet) LDataTypeFactory.INSTANCE.getTypeInstance(DataType.set(((LList) lCollectionType)
                .getElementType()));
            valueBytes = lset.toTransferBytes(value);
        } else if (operation == CollectionOperation.LIST_DISCARD_BY_INDEX) {
            valueBytes = Bytes.toBytes((int) value);
        } else {
            valueBytes = lCollectionType.toTransferBytes(value);
        }
        return valueBytes;
    }

    /**
     * This must stay the inverse of valueAsBytesForList for every operation, or values sent by
     * writeTo will not read back.
     */
    private Object valueFromBytesForList(byte[] bytes) throws IllegalDataException {
        Object value;
        if (operation == CollectionOperation.LIST_SET_BY_INDEX) {
            int index = Bytes.toInt(bytes, 0, 4);
            @SuppressWarnings("rawtypes")
            LDataType elementType = ((LList) lCollectionType).getElementType();
            // A payload of exactly 4 bytes means the element was null, matching the index-only
            // form written for a null element.
            int valueBytesLength = bytes.length - 4;
            // The element is decoded from offset 4 for the remaining length. Example: 7 bytes give
            // index bytes 0 to 3 and a 3-byte element.
            Object obj = valueBytesLength == 0 ? null : elementType.fromTransferBytes(bytes, 4, valueBytesLength);
            value = new Pair<Integer, Object>(index, obj);
        } else if (operation == CollectionOperation.LIST_DISCARD) {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            LSet lset = (LSet) LDataTypeFactory.INSTANCE.getTypeInstance(DataType.set(((LList) lCollectionType)
                .getElementType()));
            value = lset.fromTransferBytes(bytes);
        } else if (operation == CollectionOperation.LIST_DISCARD_BY_INDEX) {
            // The payload for LIST_DISCARD_BY_INDEX is a single int, written with Bytes.toBytes on
            // an int.
            value = Integer.valueOf(Bytes.toInt(bytes));
        } else {
            value = lCollectionType.fromTransferBytes(bytes);
        }
        return value;
    }

    /**
     * Attributes from an earlier type are removed when they no longer apply. This matters when an
     * object's type changes through setValue and the object is then written again.
     */
    private void setupAttributes() throws IOException {
        if (type.isCollection()) {
            // Collection values must have both an operation and a collection type. This is only
            // checked when assertions are enabled; otherwise a missing one fails with a
            // NullPointerException on the next line.
            assert operation != null && lCollectionType != null;
            // The operation travels as one byte, and readFrom reads only the first byte back
            // through CollectionOperation.valueOf.
            this.setAttribute(COLLECTION_OPERATION_ATTR, new byte[] { operation.getValue() });
            this.setAttribute(COLLECTION_DATA_TYPE_ATTR, lCollectionType.asBytes());
        } else {
            this.removeAttribute(COLLECTION_DATA_TYPE_ATTR);
            this.removeAttribute(COLLECTION_OPERATION_ATTR);
        }

        if (type == DataType.ARRAY) {
            Preconditions.checkArgument(subElementType != null, "Your ARRAY sub element type is empty.");
            this.setAttribute(ARRAY_ELEMENT_TYPE_ATTR, LDataType.asBytes(subElementType));
        } else {
            this.removeAttribute(ARRAY_ELEMENT_TYPE_ATTR);
        }

        // Null or empty tags produce no "tags" attribute. An attribute set by an earlier write is
        // not removed here.
        if (tags != null && !tags.isEmpty()) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            try {
                WritableUtils.writeVInt(out, tags.size());
                for (LTag tag : tags) {
                    tag.writeTo(out);
                }
                // The stream is closed before toByteArray so the DataOutputStream has written
                // everything through. The second close in finally is harmless.
                out.close();
                this.setAttribute("tags", byteStream.toByteArray());
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * The superclass is read first because the collection type, operation, array element type and
     * tags are all taken from its attributes below.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        columnKey = new ColumnKey();
        columnKey.readFrom(in);
        ts = WritableUtils.readVLong(in);
        int typeOrdinal = WritableUtils.readVInt(in);
        // The ordinal must fall within the client types the factory knows. It is read before the
        // null flag, so a null value still keeps its type.
        this.type = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(typeOrdinal);
        if (this.type.isCollection()) {
            byte[] typeBytes = getAttribute(COLLECTION_DATA_TYPE_ATTR);
            byte[] operationBytes = getAttribute(COLLECTION_OPERATION_ATTR);
            // The collection attributes must be present and non-empty. This is only enforced when
            // assertions are enabled.
            assert typeBytes != null && typeBytes.length > 0 && operationBytes != null && operationBytes.length > 0;
            this.lCollectionType = (LCollectionType) LDataType.fromBytes(typeBytes);
            this.operation = CollectionOperation.valueOf(operationBytes[0]);
        }
        if (type == DataType.ARRAY) {
            byte[] subElementTypeBytes = getAttribute(ARRAY_ELEMENT_TYPE_ATTR);
            // An ARRAY value cannot be decoded without its element type, so a missing attribute
            // fails here before any value bytes are read.
            Preconditions.checkArgument(subElementTypeBytes != null && subElementTypeBytes.length > 0,
                "Your ARRAY sub element type is empty.");
            this.subElementType = LDataType.fromBytes(subElementTypeBytes);
        }
        this.isNotNull = in.readBoolean();
        if (this.isNotNull) {
            byte[] valueBytes = Bytes.readByteArray(in);
            switch (type) {
                case SET:
                case SINGLE_KV_SET:
                    this.value = lCollectionType.fromTransferBytes(valueBytes);
                    break;
                case MAP:
                    this.value = valueFromBytesForMap(valueBytes);
                    break;
                case LIST:
                    this.value = valueFromBytesForList(valueBytes);
                    break;
                case ARRAY:
                    this.value = LSingleKVArray.of(subElementType).fromTransferBytes(valueBytes);
                    break;
                default:
                    this.value = LDataTypeFactory.INSTANCE.getTypeInstance(type).fromTransferBytes(valueBytes);
            }
        } else {
            this.value = null;
        }

        // Tags are rebuilt only when the attribute exists. Otherwise this.tags keeps whatever the
        // object held before readFrom was called.
        byte[] t = getAttribute("tags");
        if (t != null) {
            this.tags = new ArrayList<LTag>();
            DataInputBuffer tagIn = new DataInputBuffer();
            try {
                tagIn.reset(t, 0, t.length);
                int size = WritableUtils.readVInt(tagIn);
                for (int i = 0; i < size; i++) {
                    LTag ltag = new LTag();
                    ltag.readFrom(tagIn);
                    this.tags.add(ltag);
                }
            } finally {
                tagIn.close();
            }
        }
    }

    /**
     * The column key and byte[] values are copied so the clone can change them without touching
     * the original. Other value objects, tags and attributes are still shared with the original.
     */
    @Override
    public ColumnValue clone() throws CloneNotSupportedException {
        ColumnValue copy = (ColumnValue) super.clone();
        copy.columnKey = new ColumnKey(Bytes.copy(this.columnKey.getFamily()), Bytes.copy(this.columnKey.getQualifier()));
        if (this.value instanceof byte[]) {
            copy.value = Arrays.copyOf((byte[]) this.value, ((byte[]) this.value).length);
        }
        copy.ts = this.ts;
        return copy;
    }

    /**
     * Replaces a parameter placeholder value with the bound parameter at its index.
     * @param params
     * @throws LindormException
     */
    public void resetParamValue(List<Object> params) throws LindormException {
        // An index of -1 means there is no placeholder, and the call then leaves the value as it
        // is.
        int index = -1;
        // On the first call the placeholder is remembered in param. On later calls value holds the
        // bound value, so the index comes from the remembered param.
        if (value instanceof LParam.Param) {
            index = LParam.getParamValue(value);
            this.param = (LParam.Param) value;
        } else if (this.param != null) {
            index = this.param.getId();
        }

        {
            if (index >= 0) {
                // params must contain the index, or List.get throws IndexOutOfBoundsException.
                Object newValue = params.get(index);
                // The bound value's type is taken from its class, and null becomes VARBINARY, as
                // in the untyped constructors. Any earlier declared type is replaced.
                DataType newType = newValue == null ? DataType.VARBINARY : TYPE_FACTORY
                    .getTypeByClass(newValue.getClass()).getClientType();
                setValue(newValue, newType);
            }
        }
    }

    /**
     * Compares two objects for order. Returns a negative integer, zero, or a
     * positive integer as the first argument is less than, equal to, or greater
     * than the second.
     *
     * @param v1
     *            the first value
     * @param v2
     *            the second value
     * @return a negative integer, zero, or a positive integer as the first
     *         argument is less than, equal to, or greater than the second.
     */
    @SuppressWarnings("unchecked")
    public static int compare(ColumnValue v1, ColumnValue v2) {
        // Both values must be non-null and of the same DataType; mixed types are rejected, not
        // converted.
        Preconditions.checkNotNull(v1);
        Preconditions.checkNotNull(v2);
        if (v1.getValueObject() == null || v2.getValueObject() == null) {
            throw new IllegalStateException("Can not compare null values.");
        }

        if (v1.getType() != v2.getType()) {
            throw new IllegalStateException("Can not compare value with different type");
        }

        switch (v1.getType()) {
            case BYTE:
            case UNSIGNED_BYTE:
                // Subtracting two bytes cannot overflow an int: the range is -255 to 255.
                return v1.getByte() - v2.getByte();

            case BOOLEAN:
                // false orders before true.
                return (v1.getBoolean().booleanValue() == v2.getBoolean().booleanValue()) ? 0 : v1.getBoolean() ? 1 : -1;

            case SHORT:
            case UNSIGNED_SHORT:
                // Short differences range from -65535 to 65535, which also fits an int.
                return v1.getShort() - v2.getShort();

            case INT:
            case UNSIGNED_INTEGER:
                // The result comes from explicit comparisons, not subtraction, because subtracting
                // ints can overflow.
                return (v1.getInt() < v2.getInt()) ? -1 : (v1.getInt().intValue() == v2.getInt().intValue()) ? 0 : 1;

            case LONG:
            case UNSIGNED_LONG:
            case ACC_LONG:
                return (v1.getLong() < v2.getLong()) ? -1 : (v1.getLong().longValue() == v2.getLong().longValue()) ? 0 : 1;

            case FLOAT:
            case UNSIGNED_FLOAT:
                // Float.compare gives NaN and -0.0 a fixed order, unlike the < operator.
                return Float.compare(v1.getFloat(), v2.getFloat());

            case DOUBLE:
            case UNSIGNED_DOUBLE:
            case ACC_DOUBLE:
                return Double.compare(v1.getDouble(), v2.getDouble());

            case STRING:
            case CHAR:
            case JSON:
                return v1.getString().compareTo(v2.getString());

            case BLOB:
            case VARBINARY:
            case BINARY:
            case ENCODED_VARBINARY:
                return Bytes.compareTo(v1.getBinary(), v2.getBinary());

            case DECIMAL:
            case DECIMAL_V2:
                return v1.getDecimal().compareTo(v2.getDecimal());

            case UUID:
                try {
                    // UUIDs are ordered by their encoded bytes, not by UUID.compareTo.
                    return Bytes.compareTo(LUUID.INSTANCE.toBytes(v1.asUUID()), LUUID.INSTANCE.toBytes(v2.asUUID()));
                } catch (IllegalDataException e) {
                    throw new IllegalArgumentException("illegal data for uuid type");
                }

            // Collections, geometry, dates and other types have no ordering here and throw.
            default:
                throw new IllegalArgumentException("Unknown data type" + v1.getType());
        }
    }

    @Override
    public int compareTo(ColumnValue o) {
        return ColumnValue.compare(this, o);
    }

    /**
     * Only non-null values reach this method. An empty byte array is rejected in every case, so
     * the caller must use null for "no value".
     */
    private void validateValue() throws IllegalDataException {
        assert (this.value != null);
        if (this.value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            if (bytes.length == 0) {
                throw new IllegalDataException("Must not use byte[0] for BINARY/VARBINARY, please use null instead. "
                                               + "columnName=" + columnKey.toString());
            }
        }
        if (lCollectionType != null) {
            validateCollectionValue();
        }
    }

    /**
     * Each operation's value shape is checked against the type the encoder will later use, so
     * writeTo does not fail on a badly shaped value.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void validateCollectionValue() throws IllegalDataException {
        if (lCollectionType instanceof LList) {
            if (operation == CollectionOperation.LIST_SET_BY_INDEX) {
                // LIST_SET_BY_INDEX needs a Pair of an Integer index and an element. The element
                // may be null, which is sent as the index alone.
                if (!(value instanceof Pair)) {
                    throw new IllegalDataException("expect type: pair, data type: " + value.getClass());
                }
                Object index = ((Pair) value).getFirst();
                Object item = ((Pair) value).getSecond();
                ((LList) lCollectionType).getElementType().validate(item);
                LInteger.INSTANCE.validate(index);
            } else if (operation == CollectionOperation.LIST_DISCARD) {
                // LIST_DISCARD removes by value, so the value must be a set of the list's element
                // type.
                LSet lset = (LSet) LDataTypeFactory.INSTANCE.getTypeInstance(DataType.set(((LList) lCollectionType)
                    .getElementType()));
                lset.validate(value);
            } else if (operation == CollectionOperation.LIST_DISCARD_BY_INDEX) {
                LInteger.INSTANCE.validate(value);
            } else {
                lCollectionType.validate(value);
            }
        } else if (lCollectionType instanceof LMap && operation == CollectionOperation.MAP_DISCARD) {
            LSet lset = (LSet) LDataTypeFactory.INSTANCE.getTypeInstance(DataType.set(((LMap) lCollectionType)
                .getKeyType()));
            lset.validate(value);
        } else {
            lCollectionType.validate(value);
        }
    }

    public boolean hasTTL() {
        return hasAttribute("_ttl");
    }

    /**
     * The TTL comes from the "_ttl" attribute as a long. Long.MAX_VALUE means no TTL, and toString
     * relies on that to leave it out.
     */
    public Long getTTL() {
        byte[] ttlBytes = getAttribute("_ttl");
        if (ttlBytes != null) {
            return Bytes.toLong(ttlBytes);
        } else {
            return Long.MAX_VALUE;
        }
    }

    public static ColumnValue sSet(String name, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.SET_SET);
    }

    public static ColumnValue sSet(String name, long ts, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.SET_SET);
    }

    public static ColumnValue sAdd(String name, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.SET_ADD);
    }

    public static ColumnValue sAdd(String name, long ts, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.SET_ADD);
    }

    /**
     * A single element is wrapped in a set and sent as SET_ADD.
     */
    public static ColumnValue sAddElement(String name, Object value, CollectionDataType type) throws LindormException {
        Set set = new HashSet();
        set.add(value);
        return sAdd(name, set, type);
    }

    public static ColumnValue sAddElement(String name, long ts, Object value, CollectionDataType type)
                                                                                                     throws LindormException {
        Set set = new HashSet();
        set.add(value);
        return sAdd(name, ts, set, type);
    }

    public static ColumnValue sDiscard(String name, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.SET_DISCARD);
    }

    public static ColumnValue sDiscard(String name, long ts, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.SET_DISCARD);
    }

    public static ColumnValue sDiscardElement(String name, Object value, CollectionDataType type)
                                                                                                 throws LindormException {
        HashSet<Object> set = new HashSet<Object>();
        set.add(value);
        return sDiscard(name, set, type);
    }

    public static ColumnValue sDiscardElement(String name, long ts, Object value, CollectionDataType type)
                                                                                                          throws LindormException {
        HashSet<Object> set = new HashSet<Object>();
        set.add(value);
        return sDiscard(name, ts, set, type);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue lSet(String name, List value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.LIST_SET);
    }

    public static ColumnValue lSet(String name, long ts, List value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_SET);
    }

    public static ColumnValue lSetByIndex(String name, int index, Object value, CollectionDataType type)
                                                                                                       throws LindormException {
        // The index and element go in a Pair, the shape validateCollectionValue and
        // valueAsBytesForList expect for LIST_SET_BY_INDEX.
        return new ColumnValue(name, new Pair<Integer, Object>(index, value), type, CollectionOperation.LIST_SET_BY_INDEX);
    }

    public static ColumnValue lSetByIndex(String name, long ts, int index, Object value, CollectionDataType type)
                                                                                                                 throws LindormException {
        return new ColumnValue(name, ts, new Pair<Integer, Object>(index, value), type,
            CollectionOperation.LIST_SET_BY_INDEX);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue lAppend(String name, List value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.LIST_APPEND);
    }

    public static ColumnValue lAppendElement(String name, Object value, CollectionDataType type) throws LindormException {
        List list = new ArrayList();
        list.add(value);
        return lAppend(name, list, type);
    }

    public static ColumnValue lAppend(String name, long ts, List value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_APPEND);
    }

    public static ColumnValue lAppendElement(String name, long ts, Object value, CollectionDataType type)
                                                                                                        throws LindormException {
        List list = new ArrayList();
        list.add(value);
        return lAppend(name, ts, list, type);
    }

    public static ColumnValue lPrependElement(String name, Object value, CollectionDataType type) throws LindormException {
        List list = new ArrayList();
        list.add(value);
        return lPrepend(name, list, type);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue lPrepend(String name, List value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.LIST_PREPEND);
    }

    public static ColumnValue lPrependElement(String name, long ts, Object value, CollectionDataType type)
                                                                                                          throws LindormException {
        List list = new ArrayList();
        list.add(value);
        return lPrepend(name, ts, list, type);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue lPrepend(String name, long ts, List value, CollectionDataType type)
                                                                                                 throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_PREPEND);
    }

    /**
     * Elements are removed by value, so they are given as a set; repeated values collapse to one
     * entry.
     */
    public static ColumnValue lDiscard(String name, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.LIST_DISCARD);
    }

    public static ColumnValue lDiscard(String name, long ts, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.LIST_DISCARD);
    }

    public static ColumnValue lDiscardElement(String name, Object value, CollectionDataType type)
                                                                                                 throws LindormException {
        Set<Object> s = new HashSet<Object>();
        s.add(value);
        return lDiscard(name, s, type);
    }

    public static ColumnValue lDiscardElement(String name, long ts, Object value, CollectionDataType type)
                                                                                                          throws LindormException {
        Set<Object> s = new HashSet<Object>();
        s.add(value);
        return lDiscard(name, ts, s, type);
    }

    public static ColumnValue lDiscardByIndex(String name, int index, CollectionDataType type) throws LindormException {
        // The int index is boxed to an Integer and sent as a 4-byte int.
        return new ColumnValue(name, index, type, CollectionOperation.LIST_DISCARD_BY_INDEX);
    }

    public static ColumnValue lDiscardByIndex(String name, long ts, int index, CollectionDataType type)
                                                                                                       throws LindormException {
        return new ColumnValue(name, ts, index, type, CollectionOperation.LIST_DISCARD_BY_INDEX);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue mSet(String name, Map value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.MAP_SET);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue mSet(String name, long ts, Map value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.MAP_SET);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue mPut(String name, Map value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, value, type, CollectionOperation.MAP_PUT);
    }

    @SuppressWarnings({ "rawtypes" })
    public static ColumnValue mPut(String name, long ts, Map value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.MAP_PUT);
    }

    public static ColumnValue mPutElement(String name, Object key, Object value, CollectionDataType type)
                                                                                                         throws LindormException {
        Map<Object, Object> map = new HashMap<>();
        map.put(key, value);
        return mPut(name, map, type);
    }

    public static ColumnValue mPutElement(String name, long ts, Object key, Object value, CollectionDataType type)
                                                                                                                  throws LindormException {
        Map<Object, Object> map = new HashMap<>();
        map.put(key, value);
        return mPut(name, ts, map, type);
    }

    public static ColumnValue mDiscard(String name, Set value, CollectionDataType type) throws LindormException {
        // The value is the set of keys to remove, not a map.
        return new ColumnValue(name, value, type, CollectionOperation.MAP_DISCARD);
    }

    public static ColumnValue mDiscard(String name, long ts, Set value, CollectionDataType type) throws LindormException {
        return new ColumnValue(name, ts, value, type, CollectionOperation.MAP_DISCARD);
    }

    public static ColumnValue mDiscardElement(String name, Object key, CollectionDataType type) throws LindormException {
        Set<Object> set = new HashSet<>();
        set.add(key);
        return mDiscard(name, set, type);
    }

    public static ColumnValue mDiscardElement(String name, long ts, Object key, CollectionDataType type)
                                                                                                        throws LindormException {
        Set<Object> set = new HashSet<>();
        set.add(key);
        return mDiscard(name, ts, set, type);
    }
}
