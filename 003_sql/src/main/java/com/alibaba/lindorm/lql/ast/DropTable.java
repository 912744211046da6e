/*
 * Holds the target of a DROP TABLE statement: the dotted table name and whether IF EXISTS was
 * given, both fixed when it is built.
 */
package com.alibaba.lindorm.lql.ast;

public class DropTable extends Statement {
    private final QualifiedName tableName;
    private final boolean exists;

    public DropTable(QualifiedName tableName, boolean exists) {
        this.tableName = tableName;
        this.exists = exists;
    }

    public QualifiedName getTableName() {
        return tableName;
    }

    /**
     * True when IF EXISTS was written.
     */
    public boolean isExists() {
        return exists;
    }
}
