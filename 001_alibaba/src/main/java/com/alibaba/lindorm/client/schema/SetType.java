/*
 * A set collection type whose element is either a scalar DataType or a nested CollectionDataType.
 * Each constructor fills exactly one of the two and leaves the other null. compareTo orders first
 * by the inherited id and, only when the ids match, compares the two element fields with the
 * inherited compare. equals and hashCode use the same two fields.
 */
package com.alibaba.lindorm.client.schema;

public class SetType extends CollectionDataType {

    private CollectionDataType  collectionDataType;
    private DataType            dataType;

    SetType(CollectionDataType elementType) {
        super(1);
        this.collectionDataType = elementType;
    }

    SetType(DataType elementType) {
        super(1);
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
        return DataType.SET;
    }

    @Override
    public int compareTo(CollectionDataType collectionDataType) {
        // Null sorts below any set type.
        if (collectionDataType == null) {
            return 1;
        }
        int result;
        if (this.id == collectionDataType.id) {
            SetType other = (SetType) collectionDataType;
            result = this.compare(this.collectionDataType, this.dataType, other.collectionDataType, other.dataType);
        } else {
            // Different ids decide the order alone, e.g. this type's 1 against 4 yields -1.
            result = this.id > collectionDataType.id ? 1 : -1;
        }

        return result;
    }

    @Override
    public String toString() {
        // Shows the scalar element when present, otherwise the nested collection type.
        return String.format("Set<%s>", dataType != null ? dataType : collectionDataType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SetType setType = (SetType) o;

        if (collectionDataType != null ? !collectionDataType.equals(setType.collectionDataType) :
            setType.collectionDataType != null) {
            return false;
        }
        // The scalar element type is compared by identity, not with equals.
        return dataType == setType.dataType;
    }

    @Override
    public int hashCode() {
        int result = collectionDataType != null ? collectionDataType.hashCode() : 0;
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        return result;
    }
}
