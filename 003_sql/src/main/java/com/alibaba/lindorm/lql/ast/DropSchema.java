/*
 * Holds a DROP SCHEMA statement: the schema's qualified name and whether IF EXISTS was written,
 * both set once by the constructor.
 */
package com.alibaba.lindorm.lql.ast;

public class DropSchema extends Statement {
    private final QualifiedName schemaName;
    private final boolean exists;

    public DropSchema(QualifiedName schemaName, boolean exists) {
        this.schemaName = schemaName;
        this.exists = exists;
    }

    public QualifiedName getSchemaName() {
        return schemaName;
    }

    /**
     * True when IF EXISTS was written.
     */
    public boolean isExists() {
        return exists;
    }
}
