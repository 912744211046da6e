/*
 * Base of the collection type descriptors (SetType 1, MapType 2, ListType 3, SingleKVSetType 4).
 * Descriptors of different kinds order by their id; descriptors of the same kind order by their
 * element types through compare.
 */
package com.alibaba.lindorm.client.schema;

public abstract class CollectionDataType implements Comparable<CollectionDataType> {

    /**
     * The kind of collection; subclasses compare it to decide whether another descriptor is of
     * their own class.
     */
    protected final int id;

    protected CollectionDataType(int id) {
        this.id = id;
    }

    /**
     * The DataType constant of this collection kind, e.g. DataType.LIST for a ListType.
     */
    public abstract DataType getDataTypeEnum();

    @Override
    public abstract int compareTo(CollectionDataType collectionDataType);

    /**
     * Compares two elements, each given either as a nested collection or as a plain data type
     * (the other one null). A plain element sorts before a nested one; plain elements order by
     * their DataType, nested ones by compareTo.
     */
    protected int compare(CollectionDataType collectionDataType1, DataType dataType1,
                          CollectionDataType collectionDataType2, DataType dataType2) {
        if (dataType1 != null && dataType2 != null) {
            return dataType1.compareTo(dataType2);
        }
        if (dataType1 != null) {
            return -1;
        }
        if (dataType2 != null) {
            return 1;
        }
        if (collectionDataType1 == null) {
            return collectionDataType2 == null ? 0 : -1;
        }
        return collectionDataType1.compareTo(collectionDataType2);
    }
}
