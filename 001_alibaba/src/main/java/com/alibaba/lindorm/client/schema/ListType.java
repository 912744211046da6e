/*
 * Describes a list column type whose element is either a plain DataType or a nested
 * CollectionDataType; each constructor sets one and leaves the other null. It carries type id 3
 * for ordering against other collection types and supplies equals, hashCode and toString based on
 * the element.
 */
package com.alibaba.lindorm.client.schema;

/**
 * accurate list type
 */
public class ListType extends CollectionDataType {

    private CollectionDataType collectionDataType;
    private DataType dataType;

    public ListType(DataType dataType) {
        // type id of list
        super(3);
        this.dataType = dataType;
    }

    public ListType(CollectionDataType collectionDataType) {
        super(3);
        this.collectionDataType = collectionDataType;
    }

    @Override
    public DataType getDataTypeEnum() {
        return DataType.LIST;
    }

    public CollectionDataType getCollectionDataType() {
        return this.collectionDataType;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    @Override
    public int compareTo(CollectionDataType collectionDataType) {
        if (collectionDataType == null) {
            // null sorts before any type
            return 1;
        }

        int result;

        // Equal ids are taken to mean another ListType, so the cast holds; the element is compared
        // by the inherited compare helper. Different ids order by id, so a MapType (id 2) sorts
        // before a list.
        if (this.id == collectionDataType.id) {
            ListType other = (ListType) collectionDataType;
            result = compare(this.collectionDataType, this.dataType, other.collectionDataType, other.dataType);
        } else {
            result = this.id > collectionDataType.id ? 1 : -1;
        }

        return  result;
    }

    @Override
    public String toString() {
        // Prints the scalar element when set, else the nested type, e.g. "List<Map<K, V>>" for a
        // list of maps.
        return String.format("List<%s>", dataType != null ? dataType : collectionDataType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListType listType = (ListType) o;

        if (collectionDataType != null ? !collectionDataType.equals(listType.collectionDataType) : listType.collectionDataType != null)
            return false;
        // The nested element is compared by equals, the scalar element by identity.
        return dataType == listType.dataType;
    }

    @Override
    public int hashCode() {
        int result = collectionDataType != null ? collectionDataType.hashCode() : 0;
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        return result;
    }
}
