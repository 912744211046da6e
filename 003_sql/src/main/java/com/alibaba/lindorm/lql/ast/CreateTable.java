package com.alibaba.lindorm.lql.ast;

import java.util.List;

public class CreateTable extends Statement {
    private final QualifiedName name;
    private final List<TableElement> elements;
    private final List<ColumnWithSortOrder> pkConstraints;
    private final boolean notExists;
    private final PartitionTableInfo partitionTableInfo;
    private final List<Property> properties;
    private final List<Property> newFormatProperties;

    /**
     * @param pkConstraints null when the statement has no PRIMARY KEY clause
     * @param properties WITH entries whose names are bare words: name = value
     * @param newFormatProperties WITH entries whose names are quoted strings: 'name' = value
     */
    public CreateTable(QualifiedName name, List<TableElement> elements, List<ColumnWithSortOrder> pkConstraints,
                       boolean notExists, PartitionTableInfo partitionTableInfo, List<Property> properties,
                       List<Property> newFormatProperties) {
        this.name = name;
        this.elements = elements;
        this.pkConstraints = pkConstraints;
        this.notExists = notExists;
        this.partitionTableInfo = partitionTableInfo;
        this.properties = properties;
        this.newFormatProperties = newFormatProperties;
    }

    public QualifiedName getName() {
        return name;
    }

    public List<TableElement> getElements() {
        return elements;
    }

    public List<ColumnWithSortOrder> getPkConstraints() {
        return pkConstraints;
    }

    /**
     * True when IF NOT EXISTS was written.
     */
    public boolean isNotExists() {
        return notExists;
    }

    public PartitionTableInfo getPartitionTableInfo() {
        return partitionTableInfo;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<Property> getNewFormatProperties() {
        return newFormatProperties;
    }

    @Override
    public String toString() {
        return "CREATE TABLE " + (notExists ? "IF NOT EXISTS " : "") + name + " " + elements
                + " PRIMARY KEY " + pkConstraints + " " + partitionTableInfo + " WITH " + properties
                + newFormatProperties;
    }
}
