/*
 * Holds one column's meta and converts it between three forms: client schema objects
 * (PrimaryKeySchema, ColumnSchema, or an indexed column resolved against a data table), this
 * object, and the wire format. The index factories look up the data table's LColumn through
 * IndexUtils and copy its type fields, so an index column's type follows the data column it holds.
 * Both deepCopy variants start from copy() and then adjust one or two fields. readFrom must
 * consume exactly what writeTo produced, field for field. The cached collection prefix is never
 * copied, and setFamilyName and readFrom clear it.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LSingleKVArray;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.IndexUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.ColumnNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.ColumnSchemaOption;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One column of a table's meta: its key (family and qualifier), its type, whether it is part of
 * the primary key and at which position, and the encoding details of key columns (sort order,
 * option, length). Columns of an index table also know the data table column they come from.
 * On the wire: the attributes, the key, the type, the flags and numbers, then the optional
 * function, data column key and data column.
 */
public class LColumn extends VersionedObjectWithAttributes {

    /**
     * Key columns carry no family, and non-key columns carry the family from their schema. equals,
     * hashCode and the table's column lookups all go by this key.
     */
    private ColumnKey          columnKey;
    private LDataType          dataType;
    // element type of an ARRAY column; the array type itself does not carry it on the wire
    private LDataType          subElementType;
    /**
     * This flag alone puts a column into the key or non-key list of the table meta. That in turn
     * decides whether toPrimaryKeySchema or toColumnSchema describes it.
     */
    private boolean            primaryKey;
    // place of the column in the table's column list: key columns first, from 0
    private int                position;
    /**
     * The constructors overwrite this default only when the schema gives a non-null order.
     * readFrom can still set it to null when -1 was written.
     */
    private SortOrder          sortOrder        = SortOrder.getDefault();
    /**
     * Null when the key column has no option. isHashed compares it with HASHED.
     */
    private PrimaryKeyOption   pkOption;
    // length of BINARY, CHAR and TIMESTAMP, precision of DECIMAL
    private Integer            maxLength;
    /**
     * Scale of a DECIMAL. It is written as -1 when null and becomes 0 when a schema is rebuilt
     * from this column.
     */
    private Integer            scale;
    private boolean            storeNull;
    private boolean            autoMergeJsonColumn;
    private boolean            skipJsonColumnValidation;
    private ColumnSchemaOption columnOption;
    private boolean            wildCardColumn;
    /**
     * Set for a column computed by a function. The table meta finds such columns by testing this
     * field.
     */
    private FunctionCall       columnFunction;
    // for index table columns: the column of the data table they hold
    private ColumnKey          dataColumnKey;
    /**
     * The resolved data table column, set only by the non-function index factories. Its type
     * fields were copied into this column, and writeTo sends it nested inside this column.
     */
    private LColumn            dataColumnMeta;

    /**
     * Built lazily by getCollectionColumnPrefix. It is not written to the wire, and readFrom and
     * setFamilyName reset it.
     */
    private transient byte[]   collectionColumnPrefix;

    public LColumn() {
    }

    /**
     * The family stays null. Option, length, scale and function are taken from the schema as
     * given, nulls included.
     */
    public LColumn(PrimaryKeySchema pk, int position) {
        this.columnKey = new ColumnKey(null, pk.getName());
        this.dataType = LDataTypeFactory.INSTANCE.getTypeInstance(pk.getDataType());
        this.primaryKey = true;
        this.position = position;
        if (pk.getSortOrder() != null) {
            this.sortOrder = pk.getSortOrder();
        }
        this.pkOption = pk.getPkOption();
        this.maxLength = pk.getMaxLength();
        this.scale = pk.getScale();
        this.columnFunction = pk.getFunction();
    }

    /**
     * The type is chosen in this order: a declared collection type, else an ARRAY over the
     * declared sub-element, else the plain data type. Example: a column with sub-element type T
     * and no collection type gets LSingleKVArray.of(T) and keeps T in subElementType, so writeTo
     * can send it.
     */
    public LColumn(ColumnSchema column, int position) {
        this.columnKey = new ColumnKey(column.getFamilyName(), column.getColumnName());
        if (column.getCollectionDataType() != null) {
            this.dataType = LDataTypeFactory.INSTANCE.getTypeInstance(column.getCollectionDataType());
        } else if (column.getSubElement() != null) {
            this.subElementType = column.getSubElement();
            this.dataType = LSingleKVArray.of(subElementType);
        } else {
            this.dataType = LDataTypeFactory.INSTANCE.getTypeInstance(column.getDataType());
        }
        this.primaryKey = false;
        this.position = position;
        this.maxLength = column.getMaxLength();
        this.scale = column.getScale();
        this.columnOption = column.getColumnSchemaOption();
        this.wildCardColumn = column.isWildCardColumn();
    }

    /**
     * The key column of an index table made for one indexed column: typed like the data column
     * it holds (or like the function's result), named as the index stores it.
     */
    public static LColumn createIndexColumnMeta(IndexedColumnSchema indexedColumn, int position, TableMeta dataTableMeta,
                                                TableMeta indexTableMeta) throws ColumnNotFoundException {
        LColumn column = new LColumn();
        column.primaryKey = true;
        column.position = position;
        if (indexedColumn.getSortOrder() != null) {
            column.sortOrder = indexedColumn.getSortOrder();
        }
        column.pkOption = indexedColumn.getPkOption();
        // A function column is not looked up in the data table. It keeps the indexed column's
        // qualifier without a family and marks the function compiled. It takes the function's
        // return type, or UNKNOWN when the call has no function object.
        if (indexedColumn.isFunctionColumn()) {
            FunctionCall function = indexedColumn.getColumnFunction();
            function.setCompiled(true);
            column.columnFunction = function;
            column.columnKey = new ColumnKey(null, indexedColumn.getColumnKey().getQualifier());
            column.dataColumnKey = indexedColumn.getColumnKey();
            column.dataType = function.getFunction() != null ? function.getFunction().returnType()
                : LDataTypeFactory.INSTANCE.getTypeInstance(DataType.UNKNOWN);
            return column;
        }
        // Throws ColumnNotFoundException when the indexed column is not in the data table.
        // Otherwise the index column takes the data column's type, element type, length, scale and
        // JSON merge flag.
        LColumn dataColumn = IndexUtils.resolveIndexColumnFromDataTable(indexedColumn.getColumnKey(), dataTableMeta);
        column.copyTypeOf(dataColumn);
        // The stored qualifier depends on whether the index keeps the family in the qualifier and
        // on its covered column type. Two index tables can therefore name the same data column
        // differently.
        column.columnKey = new ColumnKey(null, IndexUtils.doGetIndexColumnQualifier(dataColumn.getColumnKey(),
            indexTableMeta.isStoreFamilyInQualifier(), indexTableMeta.getCoveredColumnType()));
        column.dataColumnKey = dataColumn.getColumnKey();
        column.dataColumnMeta = dataColumn;
        return column;
    }

    /**
     * The non-key column of an index table that covers one data table column.
     */
    public static LColumn createIndexColumnMeta(ColumnKey coveredColumn, TableMeta dataTableMeta, TableMeta indexTableMeta,
                                                int position) throws ColumnNotFoundException {
        // Unlike the key column factory, this one leaves sort order and key option at their
        // defaults.
        LColumn dataColumn = IndexUtils.resolveIndexColumnFromDataTable(coveredColumn, dataTableMeta);
        LColumn column = new LColumn();
        column.copyTypeOf(dataColumn);
        column.primaryKey = false;
        column.position = position;
        column.columnKey = IndexUtils.getNonPKIndexColumnKey(dataColumn.getColumnKey(), indexTableMeta);
        column.dataColumnKey = dataColumn.getColumnKey();
        column.dataColumnMeta = dataColumn;
        return column;
    }

    /**
     * Copies only the fields that describe the value's type. Role, position, sort order and
     * options stay as the target has them.
     */
    private void copyTypeOf(LColumn other) {
        this.dataType = other.dataType;
        this.subElementType = other.subElementType;
        this.maxLength = other.maxLength;
        this.scale = other.scale;
        this.autoMergeJsonColumn = other.autoMergeJsonColumn;
    }

    /**
     * Fields are assigned by reference, so the copy shares the key, function and data column meta
     * objects with this column. The attribute entries are put into the copy's attributes.
     * collectionColumnPrefix stays unset, so the copy computes its own.
     */
    private LColumn copy() {
        LColumn c = new LColumn();
        c.columnKey = columnKey;
        c.copyTypeOf(this);
        c.primaryKey = primaryKey;
        c.position = position;
        c.sortOrder = sortOrder;
        c.pkOption = pkOption;
        c.storeNull = storeNull;
        c.skipJsonColumnValidation = skipJsonColumnValidation;
        c.columnOption = columnOption;
        c.wildCardColumn = wildCardColumn;
        c.columnFunction = columnFunction;
        c.dataColumnKey = dataColumnKey;
        c.dataColumnMeta = dataColumnMeta;
        // Holding the lock on this column's attribute map keeps other code that locks the same map
        // from changing it during putAll.
        synchronized (this.attributes) {
            c.attributes.putAll(this.attributes);
        }
        return c;
    }

    /**
     * The same column at another position.
     */
    public LColumn deepCopy(int position) {
        LColumn c = copy();
        c.position = position;
        return c;
    }

    /**
     * The same column under another key and type, e.g. one element of a collection column.
     */
    public LColumn deepCopy(ColumnKey columnKey, LDataType dataType) {
        LColumn c = copy();
        c.columnKey = columnKey;
        c.dataType = dataType;
        // Cleared because otherwise writeTo would send the array flag. readFrom would then rebuild
        // the type as an array of the old element, replacing the new type.
        c.subElementType = null;
        return c;
    }

    /**
     * The descriptor form of a key column.
     */
    public PrimaryKeySchema toPrimaryKeySchema() {
        DataType type = dataType.getClientType();
        byte[] name = getColumnName();
        PrimaryKeySchema pk;
        // A length is passed only for BINARY, CHAR and TIMESTAMP columns that have one. For
        // example, a BINARY key without maxLength takes the last branch and is described with no
        // length.
        if ((type == DataType.BINARY || type == DataType.CHAR || type == DataType.TIMESTAMP) && maxLength != null) {
            pk = new PrimaryKeySchema(name, type, maxLength, sortOrder);
        } else if (type == DataType.DECIMAL) {
            // Example: a DECIMAL key with neither maxLength nor scale becomes precision
            // DECIMAL_MAX_PRECISION with scale 0.
            pk = new PrimaryKeySchema(name, type, getPrecision(), scale == null ? 0 : scale, sortOrder);
        } else {
            pk = new PrimaryKeySchema(name, type, sortOrder, null);
        }
        pk.setOption(pkOption);
        pk.setFunction(columnFunction);
        return pk;
    }

    /**
     * The descriptor form of a non-key column.
     */
    public ColumnSchema toColumnSchema() {
        DataType type = dataType.getClientType();
        byte[] family = getFamilyName();
        byte[] name = getColumnName();
        ColumnSchema cs;
        // The collection and array checks come before the length checks, so a collection column is
        // described by its collection type alone.
        if (dataType instanceof LCollectionType) {
            cs = new ColumnSchema(family, name, type, ((LCollectionType) dataType).getCollectionDataType());
        } else if (type == DataType.ARRAY && subElementType != null) {
            cs = new ColumnSchema(family, name, type, subElementType.getClientType());
        } else if ((type == DataType.BINARY || type == DataType.CHAR || type == DataType.TIMESTAMP) && maxLength != null) {
            cs = new ColumnSchema(family, name, type, maxLength);
        } else if (type == DataType.DECIMAL) {
            cs = new ColumnSchema(family, name, type, getPrecision(), scale == null ? 0 : scale);
        } else {
            cs = new ColumnSchema(family, name, type);
        }
        // The column option and wildcard flag are set whichever branch was taken. storeNull and
        // the JSON flags are not carried into the schema here.
        cs.setColumnSchemaOption(columnOption);
        cs.setWildCardColumn(wildCardColumn);
        return cs;
    }

    public ColumnKey getColumnKey() {
        return columnKey;
    }

    public byte[] getColumnName() {
        // Null-safe because a column made by the no-argument constructor has no key until readFrom
        // runs.
        return columnKey == null ? null : columnKey.getQualifier();
    }

    public byte[] getFamilyName() {
        return columnKey == null ? null : columnKey.getFamily();
    }

    public void setFamilyName(byte[] familyName) {
        // Keeps the qualifier and replaces only the family. The prefix cache is then cleared, so
        // the next getCollectionColumnPrefix rebuilds it.
        this.columnKey = new ColumnKey(familyName, getColumnName());
        this.collectionColumnPrefix = null;
    }

    public LDataType getDataType() {
        return dataType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public int getPosition() {
        return position;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public PrimaryKeyOption getPkOption() {
        return pkOption;
    }

    public boolean isHashed() {
        return pkOption == PrimaryKeyOption.HASHED;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * The declared precision, or the largest one when none was declared.
     */
    public int getPrecision() {
        return maxLength == null ? DataTypeUtils.DECIMAL_MAX_PRECISION : maxLength;
    }

    public Integer getScale() {
        return scale;
    }

    public boolean isStoreNull() {
        return storeNull;
    }

    public void setStoreNull(boolean storeNull) {
        this.storeNull = storeNull;
    }

    public boolean isAutoMergeJsonColumn() {
        return autoMergeJsonColumn;
    }

    /**
     * Package-private: TableMeta sets it when its table attributes name this column as the
     * auto-merge JSON column.
     */
    void setAutoMergeJsonColumn(boolean autoMergeJsonColumn) {
        this.autoMergeJsonColumn = autoMergeJsonColumn;
    }

    public boolean skipJsonColumnValidation() {
        return skipJsonColumnValidation;
    }

    public FunctionCall getColumnFunction() {
        return columnFunction;
    }

    public ColumnKey getDataColumnKey() {
        return dataColumnKey;
    }

    public void setDataColumnKey(ColumnKey dataColumnKey) {
        this.dataColumnKey = dataColumnKey;
    }

    public LColumn getDataColumnMeta() {
        return dataColumnMeta;
    }

    public void setDataColumnMeta(LColumn dataColumnMeta) {
        this.dataColumnMeta = dataColumnMeta;
    }

    /**
     * Qualifier prefix of the cells of a collection column: the column name and a separator, so
     * that one column's elements never match another column whose name starts alike.
     */
    public byte[] getCollectionColumnPrefix() {
        // Not synchronized. Two threads may both build the prefix, but both build equal arrays
        // from the same name, so either result serves.
        if (collectionColumnPrefix == null) {
            collectionColumnPrefix = Bytes.add(getColumnName(), SchemaUtils.SEPARATOR_BYTES);
        }
        return collectionColumnPrefix;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // readFrom consumes exactly this sequence, so a field added here must be read at the same
        // place there.
        super.writeTo(out);
        columnKey.writeTo(out);
        // The base type is written even for ARRAY columns. The boolean that follows says whether
        // an element type comes next.
        Bytes.writeByteArray(out, LDataType.asBytes(dataType));
        out.writeBoolean(subElementType != null);
        if (subElementType != null) {
            Bytes.writeByteArray(out, LDataType.asBytes(subElementType));
        }
        out.writeBoolean(primaryKey);
        WritableUtils.writeVInt(out, position);
        // Nullable numbers are written as -1, which readFrom maps back to null. Sort order goes as
        // its enum ordinal, so the order of the SortOrder constants is part of the wire format.
        WritableUtils.writeVInt(out, sortOrder == null ? -1 : sortOrder.ordinal());
        WritableUtils.writeVInt(out, pkOption == null ? -1 : pkOption.getId());
        WritableUtils.writeVInt(out, maxLength == null ? -1 : maxLength);
        WritableUtils.writeVInt(out, scale == null ? -1 : scale);
        out.writeBoolean(storeNull);
        out.writeBoolean(autoMergeJsonColumn);
        out.writeBoolean(skipJsonColumnValidation);
        WritableUtils.writeVInt(out, columnOption == null ? -1 : columnOption.getId());
        out.writeBoolean(wildCardColumn);
        out.writeBoolean(columnFunction != null);
        if (columnFunction != null) {
            columnFunction.writeTo(out);
        }
        out.writeBoolean(dataColumnKey != null);
        if (dataColumnKey != null) {
            dataColumnKey.writeTo(out);
        }
        // The data column meta is written as a full LColumn, including any data column it holds in
        // turn.
        out.writeBoolean(dataColumnMeta != null);
        if (dataColumnMeta != null) {
            dataColumnMeta.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // Every field is assigned or reset while reading, so an object read twice keeps nothing
        // from the first read.
        super.readFrom(in);
        columnKey = new ColumnKey();
        columnKey.readFrom(in);
        dataType = LDataType.fromBytes(Bytes.readByteArray(in));
        subElementType = null;
        if (in.readBoolean()) {
            subElementType = LDataType.fromBytes(Bytes.readByteArray(in));
            // The element type decides: the base type read just above is replaced by an array of
            // this element type.
            dataType = LSingleKVArray.of(subElementType);
        }
        primaryKey = in.readBoolean();
        position = WritableUtils.readVInt(in);
        int v = WritableUtils.readVInt(in);
        // A negative value means null. Any other value indexes SortOrder.values(), which throws
        // ArrayIndexOutOfBoundsException for an ordinal beyond the enum.
        sortOrder = v < 0 ? null : SortOrder.values()[v];
        v = WritableUtils.readVInt(in);
        pkOption = v < 0 ? null : PrimaryKeyOption.fromId(v);
        v = WritableUtils.readVInt(in);
        maxLength = v < 0 ? null : v;
        v = WritableUtils.readVInt(in);
        scale = v < 0 ? null : v;
        storeNull = in.readBoolean();
        autoMergeJsonColumn = in.readBoolean();
        skipJsonColumnValidation = in.readBoolean();
        v = WritableUtils.readVInt(in);
        columnOption = v < 0 ? null : ColumnSchemaOption.fromId(v);
        wildCardColumn = in.readBoolean();
        columnFunction = null;
        if (in.readBoolean()) {
            columnFunction = new FunctionCall();
            columnFunction.readFrom(in);
            // A function read from the wire is marked compiled, as createIndexColumnMeta does for
            // a new one.
            columnFunction.setCompiled(true);
        }
        dataColumnKey = null;
        if (in.readBoolean()) {
            dataColumnKey = new ColumnKey();
            dataColumnKey.readFrom(in);
        }
        dataColumnMeta = null;
        if (in.readBoolean()) {
            dataColumnMeta = new LColumn();
            dataColumnMeta.readFrom(in);
        }
        // Dropped because the key just read may carry another name.
        collectionColumnPrefix = null;
    }

    /**
     * Columns are told apart by their key and role.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LColumn)) {
            return false;
        }
        LColumn other = (LColumn) obj;
        // Type, position and options are ignored. For example, a key and a non-key column with the
        // same key are unequal, while two non-key columns with the same key but different types
        // are equal.
        return primaryKey == other.primaryKey
               && (columnKey == null ? other.columnKey == null : columnKey.equals(other.columnKey));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal columns hash alike.
        return (columnKey == null ? 0 : columnKey.hashCode()) * 31 + (primaryKey ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(columnKey);
        sb.append(" ");
        sb.append(dataType);
        sb.append(DataTypeUtils.lengthToString(maxLength, scale));
        // Sort order and option are printed for key columns only, and of the sort orders only DESC
        // is printed.
        if (primaryKey) {
            if (sortOrder == SortOrder.DESC) {
                sb.append(" DESC");
            }
            if (pkOption != null) {
                sb.append(" ").append(pkOption);
            }
        }
        return sb.toString();
    }
}
