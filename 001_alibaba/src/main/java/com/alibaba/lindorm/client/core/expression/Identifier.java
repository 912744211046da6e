/*
 * A column reference by name. The name is the qualifier, or family, separator and qualifier
 * (ColumnKey.getFullNameAsString); toColumnKey splits it back at the first separator.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Identifier extends Expression {

    private String value;

    public Identifier() {
    }

    public Identifier(String value) {
        this.value = value;
    }

    /**
     * This name gives back the same family and qualifier through toColumnKey as long as the family
     * holds no separator, since the split is at the first one.
     */
    public Identifier(ColumnKey columnKey) {
        this.value = columnKey.getFullNameAsString();
    }

    public String getValue() {
        return value;
    }

    public ColumnKey toColumnKey() {
        // With no separator the whole name is the qualifier; otherwise the text before the first
        // separator is the family and all after it, further separators included, the qualifier.
        int splitPoint = value.indexOf(SchemaUtils.COLUMN_NAME_SEPARATOR);
        if (splitPoint < 0) {
            return new ColumnKey(value);
        }
        return new ColumnKey(value.substring(0, splitPoint), value.substring(splitPoint + 1));
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, value);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.value = WritableUtils.readString(in);
    }

    @Override
    public String toString() {
        // Prints the bare name without any alias.
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Identifier)) {
            return false;
        }
        Identifier other = (Identifier) o;
        // Equality and hash use the name only; the alias is ignored.
        return value == null ? other.value == null : value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
