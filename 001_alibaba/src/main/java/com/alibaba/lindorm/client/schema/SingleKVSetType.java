/*
 * A single-KV set collection type whose element is either a scalar DataType or a nested
 * CollectionDataType. Exactly one of the two is set per instance, chosen by the constructor
 * called. Ordering compares the inherited id first and falls back to the inherited element
 * comparison only for equal ids. Equality and hashing both use the same pair of element fields.
 */
package com.alibaba.lindorm.client.schema;

public class SingleKVSetType extends CollectionDataType {

    private CollectionDataType  collectionDataType;
    private DataType            dataType;

    SingleKVSetType(CollectionDataType elementType) {
        super(4);
        this.collectionDataType = elementType;
    }

    SingleKVSetType(DataType elementType) {
        super(4);
        this.dataType = elementType;
    }

    public CollectionDataType getCollectionDataType() {
        return collectionDataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public DataType getDataTypeEnum() {
        return DataType.SINGLE_KV_SET;
    }

    @Override
    public int compareTo(CollectionDataType collectionDataType) {
        if (collectionDataType == null) {
            // A null argument always ranks lower.
            return 1;
        }
        int result;
        if (this.id == collectionDataType.id) {
            SingleKVSetType other = (SingleKVSetType) collectionDataType;
            result = this.compare(this.collectionDataType, this.dataType, other.collectionDataType, other.dataType);
        } else {
            // Unequal ids settle the result, e.g. 4 against a set type's 1 gives 1.
            result = this.id > collectionDataType.id ? 1 : -1;
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("SingleKVSet<%s>", dataType != null ? dataType : collectionDataType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SingleKVSetType setType = (SingleKVSetType) o;

        if (collectionDataType != null ? !collectionDataType.equals(setType.collectionDataType) :
                setType.collectionDataType != null) {
            return false;
        }
        // The scalar element must be the same instance, since it is compared with ==.
        return dataType == setType.dataType;
    }

    @Override
    public int hashCode() {
        int result = collectionDataType != null ? collectionDataType.hashCode() : 0;
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        return result;
    }
}
