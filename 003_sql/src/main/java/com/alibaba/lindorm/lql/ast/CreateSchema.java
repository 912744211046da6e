/*
 * Holds a CREATE SCHEMA statement: the schema's qualified name and whether IF NOT EXISTS was
 * written, both fixed by the constructor.
 */
package com.alibaba.lindorm.lql.ast;

public class CreateSchema extends Statement {
    private final QualifiedName schemaName;
    private final boolean notExists;

    public CreateSchema(QualifiedName schemaName, boolean notExists) {
        this.schemaName = schemaName;
        this.notExists = notExists;
    }

    public QualifiedName getSchemaName() {
        return schemaName;
    }

    /**
     * True when IF NOT EXISTS was written.
     */
    public boolean isNotExists() {
        return notExists;
    }
}
