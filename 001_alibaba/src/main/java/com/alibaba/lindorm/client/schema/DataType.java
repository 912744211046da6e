/*
 * Lists column data types, each with a fixed numeric id and flags for key support, index support,
 * covering support, and multi-KV or single-KV collection. Three constructors layer defaults onto
 * the six-argument one, so most types are non-collections with covering allowed. Static factories
 * build the SetType, SingleKVSetType, ListType and MapType descriptors from element types.
 * ColumnSchema reads isCollection and isSingleKVCollection to demand a collection descriptor and
 * to block collection array elements.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.types.LCollectionType;
import com.alibaba.lindorm.client.core.types.LDataType;

/**
 * Data type definition for a Column.
 */
public enum DataType {
    BYTE                    (0, true, true),
    BOOLEAN                 (1, true, true),
    SHORT                   (2, true, true),
    INT                     (3, true, true),
    LONG                    (4, true, true),
    FLOAT                   (5, true, true),
    DOUBLE                  (6, true, true),
    STRING                  (7, true, true),
    VARBINARY               (8, true, true),
    BINARY                  (9, true, true),
    DECIMAL                 (10, true, true),
    UNSIGNED_BYTE           (11, true, true),
    UNSIGNED_SHORT          (12, true, true),
    UNSIGNED_INTEGER        (13, true, true),
    UNSIGNED_LONG           (14, true, true),
    UNSIGNED_FLOAT          (15, true, true),
    UNSIGNED_DOUBLE         (16, true, true),
    ENCODED_VARBINARY       (17, true, true),
    ACC_LONG                (18, false, false),
    ACC_DOUBLE              (19, false, false),
    DATE                    (20, true, true),
    UNSIGNED_DATE           (21, true, true),
    TIME                    (22, true, true),
    UNSIGNED_TIME           (23, true, true),
    TIMESTAMP               (24, true, true),
    UNSIGNED_TIMESTAMP      (25, true, true),
    CHAR                    (26, true, true),
    UUID                    (27, true, true),
    DECIMAL_V2              (28, true, true),
    JSON                    (29, false, false),

    /**
     * Multi-KV collections. The five-argument constructor sets isMultiKVCollection, clears
     * isSingleKVCollection and turns covering off; none of them can be a key or be indexed.
     */
    SET                     (4000, false, false, true, false),
    MAP                     (4001, false, false, true, false),
    LIST                    (4002, false, false, true, false),

    PARAM                   (4003, false, false),
    BLOB             (4004, false, false),
    GEOMETRY         (4005, false, false),
    POINT            (4006, false, false),
    LINESTRING       (4007, false, false),
    POLYGON          (4008, false, false),
    MULTIPOINT       (4009, false, false),
    MULTILINESTRING  (4010, false, false),
    MULTIPOLYGON     (4011, false, false),
    GEOMETRYCOLLECTION           (4012, false, false),
    UNKNOWN                 (9999, true, true),

    // hybrid data types
    HBOOLEAN                 (10001, true, true),
    HSHORT                 (10002, true, true),
    HINT                 (10003, true, true),
    HLONG                 (10004, true, true),
    HFLOAT                 (10005, true, true),
    HDOUBLE                 (10006, true, true),
    HSTRING                 (10007, true, true),

    LOBJECT                 (1008, false, false),

    /**
     * The only single-KV collection. isCollection is true for it, so ColumnSchema requires a
     * descriptor, and covering is off.
     */
    SINGLE_KV_SET           (4013, false, false, false, true, false),

    /**
     * Built with the three-argument constructor, so isCollection is false and covering is allowed;
     * it can be indexed but not used as a key.
     */
    ARRAY                   (4014, false, true),

    NESTED                  (4015, false, false),
    ;

    /**
     * Ids are kept apart from the enum ordinal and are not contiguous; ordinal and compareTo
     * follow declaration order instead.
     */
    private final int id;
    private final boolean pkSupported;
    private final boolean indexSupported;
    private final boolean isMultiKVCollection;
    private final boolean coveredSupport;
    private final boolean isSingleKVCollection;

    /**
     * Non-collection default: neither collection flag is set, and coveredSupport is true.
     */
    DataType(int id, boolean pkSupported, boolean indexSupported) {
        this(id, pkSupported, indexSupported, false, false, true);
    }

    /**
     * Multi-KV form; always passes false for isSingleKVCollection.
     */
    DataType(int id, boolean pkSupported, boolean indexSupported, boolean isMultiKVCollection, boolean coveredSupport) {
        this(id, pkSupported, indexSupported, isMultiKVCollection, false, coveredSupport);
    }

    /**
     * Here isSingleKVCollection comes before coveredSupport, a parameter the five-argument form
     * leaves out.
     */
    DataType(int id, boolean pkSupported, boolean indexSupported, boolean isMultiKVCollection,
             boolean isSingleKVCollection, boolean coveredSupport) {
        this.id = id;
        this.pkSupported = pkSupported;
        this.indexSupported = indexSupported;
        this.isMultiKVCollection = isMultiKVCollection;
        this.isSingleKVCollection = isSingleKVCollection;
        this.coveredSupport = coveredSupport;
    }

    public boolean isSingleKVCollection() {
        return isSingleKVCollection;
    }

    public boolean isMultiKVCollection() {
        return isMultiKVCollection;
    }

    /**
     * True for both kinds, so ColumnSchema's descriptor and nesting checks cover SET, MAP, LIST
     * and SINGLE_KV_SET.
     */
    public boolean isCollection() {
        return isMultiKVCollection || isSingleKVCollection;
    }

    public boolean pkSupported() {
        return pkSupported;
    }

    public boolean indexSupported() {
        return indexSupported;
    }

    public boolean isCoveredSupport() {
        return coveredSupport;
    }

    public static SetType set(DataType elementType) {
        return new SetType(elementType);
    }

    public static SetType set(CollectionDataType elementType) {
        return new SetType(elementType);
    }

    /**
     * A collection LDataType contributes its CollectionDataType, which keeps nested element
     * details; any other type contributes only its client DataType.
     */
    public static SetType set(LDataType lDataType) {
        if (lDataType instanceof LCollectionType) {
            return set(((LCollectionType) lDataType).getCollectionDataType());
        }
        return set(lDataType.getClientType());
    }

    public static SingleKVSetType singleKVSet(DataType elementType) {
        return new SingleKVSetType(elementType);
    }

    public static SingleKVSetType singleKVSet(CollectionDataType elementType) {
        return new SingleKVSetType(elementType);
    }

    public static ListType list(DataType elementType) {
        return new ListType(elementType);
    }

    public static ListType list(CollectionDataType elementType) {
        return new ListType(elementType);
    }

    /**
     * Four overloads cover every mix of plain and collection key and value types.
     */
    public static MapType map(DataType keyType, DataType valueType) {
        return new MapType(keyType, valueType);
    }

    public static MapType map(CollectionDataType keyType, CollectionDataType valueType) {
        return new MapType(keyType, valueType);
    }

    public static MapType map(DataType keyType, CollectionDataType valueType) {
        return new MapType(keyType, valueType);
    }

    public static MapType map(CollectionDataType keyType, DataType valueType) {
        return new MapType(keyType, valueType);
    }
}
