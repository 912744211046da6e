/*
 * Describes a map column type whose key and value may each be a plain DataType or a nested
 * CollectionDataType. There are four package-private constructors, one per combination, and each
 * fills exactly one field of the key pair and one of the value pair. It carries type id 2, orders
 * by key first and then by value, and builds equals, hashCode and toString on whichever field of
 * each pair is set.
 */
package com.alibaba.lindorm.client.schema;

/**
 * accurate map type
 */
public class MapType extends CollectionDataType {

    private CollectionDataType keyCollectionDataType;
    private DataType keyDataType;
    private CollectionDataType valueCollectionDataType;
    private DataType valueDataType;

    /**
     * Package-private, so maps are built only by code in this package.
     */
    MapType(DataType keyType, DataType valueType){
        // type id of map
        super(2);
        this.keyDataType = keyType;
        this.valueDataType = valueType;
    }

    MapType(CollectionDataType keyType, CollectionDataType valueType){
        super(2);
        this.keyCollectionDataType = keyType;
        this.valueCollectionDataType = valueType;
    }

    MapType(DataType keyType, CollectionDataType valueType){
        super(2);
        this.keyDataType = keyType;
        this.valueCollectionDataType = valueType;
    }

    MapType(CollectionDataType keyType, DataType valueType){
        super(2);
        this.keyCollectionDataType = keyType;
        this.valueDataType = valueType;
    }

    public CollectionDataType getKeyCollectionDataType() {
        return keyCollectionDataType;
    }

    public DataType getKeyDataType() {
        return keyDataType;
    }

    public CollectionDataType getValueCollectionDataType() {
        return valueCollectionDataType;
    }

    public DataType getValueDataType() {
        return valueDataType;
    }

    @Override
    public DataType getDataTypeEnum() {
        return DataType.MAP;
    }

    @Override
    public int compareTo(CollectionDataType collectionDataType) {
        if (collectionDataType == null){
            // null sorts before any type
            return 1;
        }

        int result;

        // Equal ids are taken to mean another MapType, so the cast holds; keys go through the
        // inherited compare helper, and values only break a key tie. Different ids order by id, so
        // a map (2) sorts before a ListType (3).
        if(this.id == collectionDataType.id) {
            MapType other = (MapType) collectionDataType;

            result = compare(this.keyCollectionDataType, this.keyDataType, other.keyCollectionDataType, other.keyDataType);

            if(result == 0) {
                result = compare(this.valueCollectionDataType, this.valueDataType, other.valueCollectionDataType, other.valueDataType);
            }
        } else {
            result = this.id > collectionDataType.id ? 1 : -1;
        }

        return result;
    }

    @Override
    public String toString() {
        // Each side prints its scalar type if set, else its nested type, e.g. "Map<K, List<V>>".
        return String.format("Map<%s, %s>"
                , this.keyDataType != null ? this.keyDataType : this.keyCollectionDataType
                , this.valueDataType != null ? this.valueDataType : this.valueCollectionDataType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapType mapType = (MapType) o;

        // Nested sides are compared by equals, scalar sides by identity, and all four fields must
        // match.
        if (keyCollectionDataType != null ? !keyCollectionDataType.equals(mapType.keyCollectionDataType) : mapType.keyCollectionDataType != null)
            return false;
        if (keyDataType != mapType.keyDataType) return false;
        if (valueCollectionDataType != null ? !valueCollectionDataType.equals(mapType.valueCollectionDataType) : mapType.valueCollectionDataType != null)
            return false;
        return valueDataType == mapType.valueDataType;
    }

    @Override
    public int hashCode() {
        // Folds the four fields with a multiplier of 31 in declaration order, counting null as 0,
        // over the same fields that equals compares.
        int result = keyCollectionDataType != null ? keyCollectionDataType.hashCode() : 0;
        result = 31 * result + (keyDataType != null ? keyDataType.hashCode() : 0);
        result = 31 * result + (valueCollectionDataType != null ? valueCollectionDataType.hashCode() : 0);
        result = 31 * result + (valueDataType != null ? valueDataType.hashCode() : 0);
        return result;
    }
}
