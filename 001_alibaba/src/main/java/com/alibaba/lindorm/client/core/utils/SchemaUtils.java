/*
 * Schema helpers: family and column naming, name and value checks, the byte forms of index
 * and table metadata kept in table attributes, and the rules of the primary-key byte layout.
 *
 * Primary-key layout. A row key is the key columns' encodings concatenated in key order, with no
 * extra bytes between them (LDataType.toBytes builds each column's part, columnValuesToRowKey
 * joins them, KeySlot.tryCreateSpan does the same for query points):
 *   [8-byte hash, HASHED columns only] [null/value prefix, columns storing nulls only]
 *   [value bytes, padded for BINARY/CHAR] [separator, separator types only]
 * - Fixed-width types are written as they are, with no separator.
 * - Variable-width types other than VARBINARY, BLOB, ENCODED_VARBINARY and the HBase types are
 *   followed by one separator byte: 0x00 for ASC, 0xFF (the inverted 0x00) for DESC. The
 *   excepted types carry their own length or take the rest of the key, as PrimaryKeyValueAccessor
 *   splits them.
 * - DESC columns store every value byte inverted (the types do it), so byte order is the reverse
 *   of value order; the separator and the prefixes are inverted with them.
 * - A column that stores nulls starts with a prefix byte: 0x00 for null and 0x01 for a value
 *   under ASC, so nulls sort first; 0xFF and 0xFE under DESC, so nulls sort last.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.LindormBasicService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.ExpressionType;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.meta.SilenceIndex;
import com.alibaba.lindorm.client.core.meta.TableMeta;
import com.alibaba.lindorm.client.core.meta.TableMetaChangeEventHandler;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.widecolumnservice.WOperation;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaUtils {

    /**
     * Joins family and qualifier in a full column name, e.g. f:c1.
     */
    public static final char     COLUMN_NAME_SEPARATOR                  = ':';

    /**
     * Family of non-key columns declared without one.
     */
    public static final String   DEFAULT_FAMILY_NAME                    = "f";
    public static final byte[]   DEFAULT_FAMILY_NAME_BYTES              = Bytes.toBytes(DEFAULT_FAMILY_NAME);

    /**
     * Family that a local index keeps its columns in, apart from the data table's families.
     */
    public static final String   DEFAULT_LOCAL_INDEX_FAMILY_NAME        = "L";
    public static final byte[]   DEFAULT_LOCAL_INDEX_FAMILY_NAME_BYTES  = Bytes.toBytes(DEFAULT_LOCAL_INDEX_FAMILY_NAME);

    /**
     * The non-key column every index table has, so that each index row holds a cell.
     */
    public static final String   DEFAULT_COLUMN_NAME                    = "_0";

    public static final byte     SEPARATOR_BYTE                         = 0x00;
    public static final byte     SEPARATOR_BYTE_DESC                    = (byte) 0xFF;
    public static final byte[]   SEPARATOR_BYTES                        = new byte[] { SEPARATOR_BYTE };
    public static final byte[]   SEPARATOR_BYTES_DESC                   = new byte[] { SEPARATOR_BYTE_DESC };

    public static final byte     NULL_VALUE_PREFIX_BYTE                 = 0x00;
    public static final byte     VALUE_PREFIX_BYTE                      = 0x01;
    public static final byte     NULL_VALUE_PREFIX_BYTE_DESC            = (byte) 0xFF;
    public static final byte     VALUE_PREFIX_BYTE_DESC                 = (byte) 0xFE;

    /**
     * Request attribute asking the server to send the table meta back (DmlOperation.TABLE_META_ATTR).
     */
    public static final String   REQUIRE_TABLE_META_ATTR                = "REQUIRE_TABLE_META";

    // ---------------------------------------------------------------- families and names

    /**
     * Only the default family's own name counts; a null family is "no family".
     */
    public static boolean isDefaultFamily(byte[] familyName) {
        return familyName != null && Bytes.equals(DEFAULT_FAMILY_NAME_BYTES, familyName);
    }

    /**
     * True when some column lives in the default family, declared so or declared without family.
     */
    public static boolean hasDefaultFamilyByMeta(List<LColumn> nonPkColumns) {
        if (nonPkColumns == null) {
            return false;
        }
        for (LColumn column : nonPkColumns) {
            if (column.getFamilyName() == null || isDefaultFamily(column.getFamilyName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * family:column, or the column alone when there is no family.
     */
    public static String getFullColumnName(byte[] familyName, byte[] columnName) {
        if (familyName == null || familyName.length == 0) {
            return Bytes.toString(columnName);
        }
        return Bytes.toString(familyName) + COLUMN_NAME_SEPARATOR + Bytes.toString(columnName);
    }

    /**
     * The default column of an index table, in the index's family. It takes no key position.
     */
    public static LColumn getDefaultColumnMeta(TableMeta indexTableMeta) {
        ColumnSchema schema = new ColumnSchema(IndexUtils.getIndexFamily(indexTableMeta),
            Bytes.toBytes(DEFAULT_COLUMN_NAME), DataType.VARBINARY);
        return new LColumn(schema, -1);
    }

    public static void checkNullOrEmpty(String value, String what) throws IllegalRequestException {
        if (value == null || value.isEmpty()) {
            throw new IllegalRequestException(what + " must not be null or empty");
        }
    }

    public static void checkNullOrEmpty(List<?> values, String what) throws IllegalRequestException {
        if (values == null || values.isEmpty()) {
            throw new IllegalRequestException(what + " must not be null or empty");
        }
    }

    /**
     * Letters, digits, '_', '-' and '.', not starting with '-' or '.'.
     */
    public static void validateTableName(String tableName) throws IllegalRequestException {
        checkNullOrEmpty(tableName, "Table name");
        char first = tableName.charAt(0);
        if (first == '-' || first == '.') {
            throw new IllegalRequestException("Illegal table name [" + tableName + "]: must not start with '"
                                              + first + "'");
        }
        for (int i = 0; i < tableName.length(); i++) {
            char c = tableName.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                  || c == '-' || c == '.')) {
                throw new IllegalRequestException("Illegal character '" + c + "' in table name [" + tableName
                                                  + "], only letters, digits, '_', '-' and '.' are allowed");
            }
        }
    }

    public static void validateTimestamp(long ts) {
        if (ts < 0) {
            throw new IllegalArgumentException("Timestamp must not be negative, but has " + ts);
        }
    }

    public static void validateCellTTL(long ttl) {
        if (ttl <= 0) {
            throw new IllegalArgumentException("TTL must be greater than 0, but has " + ttl);
        }
    }

    public static String getReadableOperator(CompareOp op) {
        switch (op) {
            case LESS:
                return "<";
            case LESS_OR_EQUAL:
                return "<=";
            case EQUAL:
                return "=";
            case NOT_EQUAL:
                return "!=";
            case GREATER_OR_EQUAL:
                return ">=";
            case GREATER:
                return ">";
            case IS:
                return "IS";
            case IS_NOT:
                return "IS NOT";
            default:
                return String.valueOf(op);
        }
    }

    // ---------------------------------------------------------------- primary-key layout

    /**
     * Salted (hash-prefixed) key columns: their bytes don't follow value order, so they can't be
     * scanned by range.
     */
    public static boolean isSaltPkOption(PrimaryKeyOption option) {
        return option == PrimaryKeyOption.HASHED;
    }

    public static boolean storePkNulls(LColumn column) {
        return column.isStoreNull();
    }

    /**
     * Types whose key encoding ends with a separator: variable width, and neither a bytes type
     * that takes the rest of the key or carries its own length, nor an HBase type.
     */
    public static boolean hasSeparatorByte(LDataType type) {
        if (type.isFixedWidth()) {
            return false;
        }
        DataType clientType = type.getClientType();
        if (clientType == DataType.VARBINARY || clientType == DataType.BLOB
            || clientType == DataType.ENCODED_VARBINARY) {
            return false;
        }
        return !DataTypeUtils.isHBaseDataType(clientType);
    }

    public static boolean isSeparatorByte(byte b) {
        return b == SEPARATOR_BYTE;
    }

    public static byte[] getSeparatorBytes(SortOrder sortOrder) {
        return sortOrder == SortOrder.DESC ? SEPARATOR_BYTES_DESC : SEPARATOR_BYTES;
    }

    public static byte[] getNullValuePrefixBytes(SortOrder sortOrder) {
        return new byte[] { sortOrder == SortOrder.DESC ? NULL_VALUE_PREFIX_BYTE_DESC : NULL_VALUE_PREFIX_BYTE };
    }

    public static byte[] getValuePrefixBytes(SortOrder sortOrder) {
        return new byte[] { sortOrder == SortOrder.DESC ? VALUE_PREFIX_BYTE_DESC : VALUE_PREFIX_BYTE };
    }

    public static boolean isNullValueByte(byte prefix, SortOrder sortOrder) {
        return prefix == (sortOrder == SortOrder.DESC ? NULL_VALUE_PREFIX_BYTE_DESC : NULL_VALUE_PREFIX_BYTE);
    }

    /**
     * Whether value is a column's encoding of null: for a key column storing nulls, its null
     * prefix (after the hash of a HASHED column); for a non-key column, no bytes at all. Key
     * columns that don't store nulls have no null encoding.
     */
    public static boolean isNullValueBytes(LColumn column, byte[] value, SortOrder sortOrder) {
        if (value == null) {
            return true;
        }
        if (!column.isPrimaryKey()) {
            return value.length == 0;
        }
        if (!storePkNulls(column)) {
            return false;
        }
        int offset = column.getPkOption() == PrimaryKeyOption.HASHED ? 8 : 0;
        return value.length > offset && isNullValueByte(value[offset], sortOrder);
    }

    /**
     * The row key of the given key values, one per key column in key order. A missing value is
     * encoded as null, which only columns storing nulls accept.
     */
    public static byte[] columnValuesToRowKey(List<ColumnValue> values, List<LColumn> pkColumns)
            throws IllegalDataException {
        if (values == null || values.size() != pkColumns.size()) {
            throw new IllegalDataException("Expect " + pkColumns.size() + " primary key values, but has "
                                           + (values == null ? 0 : values.size()));
        }
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        for (int i = 0; i < pkColumns.size(); i++) {
            LColumn column = pkColumns.get(i);
            ColumnValue value = values.get(i);
            byte[] part;
            if (value == null) {
                part = LDataType.toBytes(column, null, column.getDataType());
            } else {
                part = LDataType.toBytes(column, value);
            }
            key.write(part, 0, part.length);
        }
        return key.toByteArray();
    }

    // ---------------------------------------------------------------- byte forms of metadata

    /**
     * VInt count, then each key as ColumnKey writes itself.
     */
    public static byte[] columnKeysToBytes(List<ColumnKey> columnKeys) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableUtils.writeVInt(out, columnKeys.size());
        for (ColumnKey key : columnKeys) {
            key.writeTo(out);
        }
        out.close();
        return bytes.toByteArray();
    }

    public static List<ColumnKey> bytesToColumnKeys(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int size = WritableUtils.readVInt(in);
            List<ColumnKey> keys = new ArrayList<ColumnKey>(size);
            for (int i = 0; i < size; i++) {
                ColumnKey key = new ColumnKey();
                key.readFrom(in);
                keys.add(key);
            }
            return keys;
        } finally {
            in.close();
        }
    }

    /**
     * VInt count, then each name as a string.
     */
    public static byte[] indexNamesToBytes(List<String> indexNames) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            WritableUtils.writeVInt(out, indexNames.size());
            for (String name : indexNames) {
                WritableUtils.writeString(out, name);
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> indexNamesFromBytes(byte[] bytes) {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int size = WritableUtils.readVInt(in);
            List<String> names = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                names.add(WritableUtils.readString(in));
            }
            return names;
        } catch (IOException e) {
            throw new IllegalArgumentException("Broken index names bytes", e);
        } finally {
            closeQuietly(in);
        }
    }

    public static byte[] tableMetaToBytes(TableMeta tableMeta) throws IOException {
        return WritableUtils.getBytes(tableMeta);
    }

    public static TableMeta tableMetaFromBytes(byte[] bytes) throws IOException {
        return (TableMeta) WritableUtils.getWritable(bytes, new TableMeta());
    }

    /**
     * VInt count, then per entry the name and the meta as a byte array.
     */
    public static byte[] tableMetaMapToBytes(Map<String, TableMeta> metas) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableUtils.writeVInt(out, metas.size());
        for (Map.Entry<String, TableMeta> entry : metas.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            Bytes.writeByteArray(out, tableMetaToBytes(entry.getValue()));
        }
        out.close();
        return bytes.toByteArray();
    }

    public static Map<String, TableMeta> tableMetaMapFromBytes(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int size = WritableUtils.readVInt(in);
            Map<String, TableMeta> metas = new HashMap<String, TableMeta>();
            for (int i = 0; i < size; i++) {
                String name = WritableUtils.readString(in);
                metas.put(name, tableMetaFromBytes(Bytes.readByteArray(in)));
            }
            return metas;
        } finally {
            in.close();
        }
    }

    /**
     * The expression's ExpressionType code, then the expression.
     */
    public static byte[] conditionToBytes(Expression condition) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableUtils.writeVInt(out, ExpressionType.getOrdinal(condition));
        condition.writeTo(out);
        out.close();
        return bytes.toByteArray();
    }

    public static Expression bytesToCondition(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            Expression condition = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            condition.readFrom(in);
            return condition;
        } finally {
            in.close();
        }
    }

    /**
     * VInt count, then per entry the id as a VInt and the index name.
     */
    public static byte[] indexIdToBytes(Map<Byte, String> idNames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableUtils.writeVInt(out, idNames.size());
        for (Map.Entry<Byte, String> entry : idNames.entrySet()) {
            WritableUtils.writeVInt(out, entry.getKey());
            WritableUtils.writeString(out, entry.getValue());
        }
        out.close();
        return bytes.toByteArray();
    }

    public static Map<Byte, String> indexIdFromBytes(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int size = WritableUtils.readVInt(in);
            Map<Byte, String> idNames = new HashMap<Byte, String>();
            for (int i = 0; i < size; i++) {
                byte id = (byte) WritableUtils.readVInt(in);
                idNames.put(id, WritableUtils.readString(in));
            }
            return idNames;
        } finally {
            in.close();
        }
    }

    /**
     * VInt count, then per entry the index name and the SilenceIndex.
     */
    public static byte[] silenceIndexToBytes(Map<String, SilenceIndex> silenceIndexes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableUtils.writeVInt(out, silenceIndexes.size());
        for (Map.Entry<String, SilenceIndex> entry : silenceIndexes.entrySet()) {
            WritableUtils.writeString(out, entry.getKey());
            entry.getValue().writeTo(out);
        }
        out.close();
        return bytes.toByteArray();
    }

    public static Map<String, SilenceIndex> silenceIndexFromBytes(byte[] bytes) throws IOException {
        DataInputBuffer in = new DataInputBuffer();
        try {
            in.reset(bytes, 0, bytes.length);
            int size = WritableUtils.readVInt(in);
            Map<String, SilenceIndex> silenceIndexes = new HashMap<String, SilenceIndex>();
            for (int i = 0; i < size; i++) {
                String name = WritableUtils.readString(in);
                SilenceIndex silenceIndex = new SilenceIndex();
                silenceIndex.readFrom(in);
                silenceIndexes.put(name, silenceIndex);
            }
            return silenceIndexes;
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- services

    /**
     * The handler hears about meta changes in the service's connection-wide meta cache.
     */
    public static void registerTableMetaChangedEventHandler(LindormBasicService service,
                                                            TableMetaChangeEventHandler handler)
            throws LindormException {
        service.getLConnection().getTableMetaCache().registerMetaChangeHandler(handler);
    }

    /**
     * Asks the server to return the table meta with the result, for a client that has none cached.
     */
    public static void setRequireTableMetaToAttributes(WOperation operation) {
        operation.setAttribute(REQUIRE_TABLE_META_ATTR, Bytes.toBytes(true));
    }

    private static void closeQuietly(DataInputBuffer in) {
        try {
            in.close();
        } catch (IOException e) {
            // nothing was held open
        }
    }
}
