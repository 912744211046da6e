/*
 * Keeps one shared registry that maps DataType ordinals and Java classes to LDataType singletons.
 * The constructor adds every singleton to a set sorted by ordinal and flattens it into an array,
 * so getTypeInstance can index by DataType.ordinal(). This is correct only when the registered
 * ordinals run from 0 without gaps. The same constructor fills the class-to-type map for a chosen
 * subset of types. Collection types that carry element types are built on first request and cached
 * under the instance lock.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.ListType;
import com.alibaba.lindorm.client.schema.MapType;
import com.alibaba.lindorm.client.schema.SetType;
import com.alibaba.lindorm.client.schema.SingleKVSetType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class LDataTypeFactory {

    public static final LDataTypeFactory INSTANCE = new LDataTypeFactory();

    private final SortedSet<LDataType> types;
    /**
     * Filled only inside the synchronized getTypeInstance(CollectionDataType), so lookups depend
     * on CollectionDataType equality and hashing.
     */
    final Map<CollectionDataType, LCollectionType> collectionTypes = new HashMap<>();
    private final LDataType[] orderedTypes;
    private final Map<Class, LDataType> classToDataType;
    private final Map<Class, Class> primitiveClassToPackageClass;

    @SuppressWarnings("unchecked")
    private LDataTypeFactory() {
        // Compares by ordinal only, so if two types share an ordinal the TreeSet keeps the one
        // added first and drops the later one.
        types = new TreeSet<>(new Comparator<LDataType>() {
            @Override
            public int compare(LDataType t1, LDataType t2) {
                int x = t1.getOrdinal();
                int y = t2.getOrdinal();
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        });
        types.add(LByte.INSTANCE);
        types.add(LBoolean.INSTANCE);
        types.add(LShort.INSTANCE);
        types.add(LInteger.INSTANCE);
        types.add(LLong.INSTANCE);
        types.add(LFloat.INSTANCE);
        types.add(LDouble.INSTANCE);
        types.add(LString.INSTANCE);
        types.add(LVarbinary.INSTANCE);
        types.add(LBinary.INSTANCE);
        types.add(LDecimal.INSTANCE);
        types.add(LUnsignedByte.INSTANCE);
        types.add(LUnsignedShort.INSTANCE);
        types.add(LUnsignedInteger.INSTANCE);
        types.add(LUnsignedLong.INSTANCE);
        types.add(LUnsignedFloat.INSTANCE);
        types.add(LUnsignedDouble.INSTANCE);
        types.add(LEncodedVarbinary.INSTANCE);
        types.add(LAccLong.INSTANCE);
        types.add(LAccDouble.INSTANCE);
        types.add(LDate.INSTANCE);
        types.add(LUnsignedDate.INSTANCE);
        types.add(LTime.INSTANCE);
        types.add(LUnsignedTime.INSTANCE);
        types.add(LTimestamp.INSTANCE);
        types.add(LUnsignedTimestamp.INSTANCE);
        types.add(LChar.INSTANCE);
        types.add(LUUID.INSTANCE);
        types.add(LDecimalV2.INSTANCE);
        types.add(LJson.INSTANCE);
        types.add(LGeometry.INSTANCE);
        types.add(LPoint.INSTANCE);
        types.add(LPolygon.INSTANCE);
        types.add(LLineString.INSTANCE);
        types.add(LMultiPoint.INSTANCE);
        types.add(LMultiLineString.INSTANCE);
        types.add(LMultiPolygon.INSTANCE);
        types.add(LGeometryCollection.INSTANCE);
        types.add(HBoolean.INSTANCE);
        types.add(HShort.INSTANCE);
        types.add(HInteger.INSTANCE);
        types.add(HLong.INSTANCE);
        types.add(HFloat.INSTANCE);
        types.add(HDouble.INSTANCE);
        types.add(HString.INSTANCE);
        // The collection entries are placeholder instances; parameterized collection types come
        // from getTypeInstance(CollectionDataType) instead.
        types.add(LSet.FAKE_INSTANCE);
        types.add(LMap.FAKE_INSTANCE);
        types.add(LList.FAKE_INSTANCE);
        types.add(LParam.INSTANCE);
        types.add(LBlob.INSTANCE);
        types.add(LUnkown.INSTANCE);
        types.add(LObject.INSTANCE);
        types.add(LSingleKVSet.FAKE_INSTANCE);
        types.add(LSingleKVArray.FAKE_INSTANCE);
        // Position i holds the type with the i-th smallest ordinal, which equals its ordinal only
        // while ordinals are contiguous from 0.
        this.orderedTypes = types.toArray(new LDataType[0]);
        classToDataType = CollectionUtils.newHashMapWithExpectedSize(types.size());
        for (LDataType type : orderedTypes) {
            // The listed types, HBase types and unsigned types get no class-to-type mapping
            if (type == LAccLong.INSTANCE || type == LAccDouble.INSTANCE
                    || type == LDecimalV2.INSTANCE || type == LJson.INSTANCE
                    || type == LBlob.INSTANCE || type == LUnkown.INSTANCE || type == LObject.INSTANCE
                    || DataTypeUtils.isHBaseDataType(type)) {
                continue;
            }
            // Every bytes type maps its Java class to LVarbinary, and LChar's class maps to
            // LString, so a class lookup resolves to the general type. Unsigned types add nothing.
            // If two remaining types share a Java class, the one with the higher ordinal wins,
            // because later puts overwrite earlier ones.
            if (DataTypeUtils.isBytesType(type.getClientType())) {
                classToDataType.put(type.getJavaClass(), LVarbinary.INSTANCE);
            } else if (type == LChar.INSTANCE) {
                classToDataType.put(type.getJavaClass(), LString.INSTANCE);
            } else if (!DataTypeUtils.isUnsignedType(type.getClientType())) {
                classToDataType.put(type.getJavaClass(), type);
            }
        }

        // Used only by getTypeByClassNotThrow; getTypeByClass does not unwrap primitives, so
        // int.class fails there but resolves here.
        primitiveClassToPackageClass = new HashMap<>();
        primitiveClassToPackageClass.put(short.class, Short.class);
        primitiveClassToPackageClass.put(int.class, Integer.class);
        primitiveClassToPackageClass.put(long.class, Long.class);
        primitiveClassToPackageClass.put(byte.class, Byte.class);
        primitiveClassToPackageClass.put(boolean.class, Boolean.class);
        primitiveClassToPackageClass.put(float.class, Float.class);
        primitiveClassToPackageClass.put(double.class, Double.class);

    }

    /**
     * Returns the internal sorted set itself, so changes made by a caller reach the factory.
     */
    public Set<LDataType> getTypes() {
        return types;
    }

    public LDataType[] getOrderedTypes() {
        return orderedTypes;
    }

    /**
     * Array lookup with no bounds check; for SET, MAP and LIST it returns the placeholder
     * instance, not a parameterized type.
     */
    public LDataType getTypeInstance(DataType type) {
        return orderedTypes[type.ordinal()];
    }

    /**
     * Synchronizing the whole method makes the check-then-put atomic, so concurrent callers
     * receive the same cached instance. An unsupported subclass throws before anything is cached.
     */
    public synchronized LDataType getTypeInstance(final CollectionDataType collectionDataType) {
        assert collectionDataType != null;

        LCollectionType result = collectionTypes.get(collectionDataType);
        // lazy load
        if (result == null) {
            if (collectionDataType instanceof SetType) {
                result = new LSet((SetType) collectionDataType);
            } else if (collectionDataType instanceof MapType) {
                result = new LMap((MapType) collectionDataType);
            } else if (collectionDataType instanceof ListType) {
                result = new LList((ListType) collectionDataType);
            } else if (collectionDataType instanceof SingleKVSetType) {
                result = new LSingleKVSet((SingleKVSetType) collectionDataType);
            } else {
                String msg = String.format("type instance not found. collectionDataType: %s", collectionDataType);
                throw new IllegalArgumentException(msg);
            }
            collectionTypes.put(collectionDataType, result);
        }
        return result;
    }

    public DataType getClientTypeByOrdinal(final int ordinal) throws IllegalDataException {
        // DataType.values() returns a new array on every call; the bounds check turns an
        // out-of-range ordinal into IllegalDataException instead of an index error.
        final DataType[] clientTypes = DataType.values();
        if (ordinal < 0 || ordinal >= clientTypes.length) {
            throw new IllegalDataException("Unknown data type " + ordinal);
        }
        return clientTypes[ordinal];
    }

    /**
     * An unmapped class, including any primitive class, throws LindormException that names the
     * class.
     */
    public LDataType getTypeByClass(Class clazz) throws LindormException {
        LDataType type = classToDataType.get(clazz);
        if (type == null) { throw new LindormException("Unknown data type " + clazz.getSimpleName()); }
        return type;
    }

    public LDataType getTypeByClassNotThrow(Class clazz) {
        // Primitives without a wrapper entry here, such as void.class, return null.
        if (clazz.isPrimitive()) {
            clazz = primitiveClassToPackageClass.get(clazz);
            if (clazz == null) { return null; }
        }
        return classToDataType.get(clazz);
    }

    /**
     * Writes one line per type as "ordinal name", in ordinal order.
     */
    public String dumpOrderedTypes() {
        StringBuilder ret = new StringBuilder();
        for (LDataType t : orderedTypes) {
            ret.append(t.getOrdinal());
            ret.append(" ");
            ret.append(t.getName());
            ret.append("\n");
        }
        return ret.toString();
    }
}
