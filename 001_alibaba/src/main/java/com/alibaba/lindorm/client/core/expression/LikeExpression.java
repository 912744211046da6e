/*
 * A LIKE condition: the column's value matches a pattern where '%' stands for any run of
 * characters and '_' for one character, unless preceded by the escape character. Matching uses
 * LikePattern. The literal text before the first wildcard bounds the key range (getPrefix).
 * On the wire, after the Condition part: column key, pattern, an escape flag and character, then
 * a 0/1 flag and the column meta.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.compile.Interval;
import com.alibaba.lindorm.client.core.compile.LikePattern;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LString;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LikeExpression extends SimilarityExpression {

    protected String    pattern;
    protected Character escapeCharacter;
    private LikePattern compiled;

    public LikeExpression() {
    }

    public LikeExpression(byte[] familyName, byte[] columnName, String pattern) {
        this(familyName, columnName, pattern, null);
    }

    public LikeExpression(byte[] familyName, byte[] columnName, String pattern, Character escapeCharacter) {
        this.columnKey = new ColumnKey(familyName, columnName);
        this.pattern = pattern;
        this.escapeCharacter = escapeCharacter;
    }

    public String getPattern() {
        return pattern;
    }

    public Character getEscapeCharacter() {
        return escapeCharacter;
    }

    public boolean containsWildcards() {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (escapeCharacter != null && c == escapeCharacter) {
                i++;
            } else if (LikePattern.isWildcard(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern's text up to its first wildcard, with escapes removed.
     */
    private String literalPrefix() {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (escapeCharacter != null && c == escapeCharacter && i + 1 < pattern.length()) {
                prefix.append(pattern.charAt(++i));
            } else if (LikePattern.isWildcard(c)) {
                break;
            } else {
                prefix.append(c);
            }
        }
        return prefix.toString();
    }

    /**
     * Without wildcards, the single stored value equal to the pattern's text. With wildcards, the
     * range of stored values that start with the literal prefix; the whole range when there is no
     * prefix or when the stored form does not keep prefixes together (hashed or reversed keys,
     * padded types).
     */
    public Interval getPrefix(LColumn column) throws LindormException {
        String literal = literalPrefix();
        if (!containsWildcards()) {
            return Interval.create(LDataType.toBytes(column, literal, LString.INSTANCE));
        }
        if (literal.isEmpty() || DataTypeUtils.needPadding(column.getDataType().getClientType())
                || (column.isPrimaryKey() && (column.getPkOption() == PrimaryKeyOption.HASHED
                    || column.getPkOption() == PrimaryKeyOption.REVERSED))) {
            return Interval.EVERYTHING_RANGE;
        }
        byte[] lower = LDataType.toBytes(column, literal, LString.INSTANCE, false);
        byte[] upper = CompilerUtils.nextKey(lower);
        return Interval.create(lower, true, upper == null ? Interval.UNBOUND : upper, false);
    }

    private LikePattern getCompiled() throws LindormException {
        if (compiled == null) {
            compiled = LikePattern.compile(pattern, escapeCharacter);
        }
        return compiled;
    }

    @Override
    public boolean match(byte[] value) throws LindormException {
        return getCompiled().matcher(value).matches();
    }

    @Override
    public boolean match(String value) throws LindormException {
        return getCompiled().matcher(value).matches();
    }

    @Override
    public void resetCompiledStatus() {
        this.compiled = null;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    protected String op() {
        return "like";
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        columnKey.writeTo(out);
        WritableUtils.writeString(out, pattern);
        out.writeBoolean(escapeCharacter != null);
        if (escapeCharacter != null) {
            out.writeChar(escapeCharacter);
        }
        writeColumn(out, column);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.columnKey = new ColumnKey();
        columnKey.readFrom(in);
        this.pattern = WritableUtils.readString(in);
        this.escapeCharacter = in.readBoolean() ? in.readChar() : null;
        this.column = readColumn(in);
        this.compiled = null;
    }

    @Override
    public String toString() {
        return "(" + columnKey + " " + op() + " '" + pattern + "'"
                + (escapeCharacter == null ? "" : " escape '" + escapeCharacter + "'") + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LikeExpression other = (LikeExpression) o;
        return (columnKey == null ? other.columnKey == null : columnKey.equals(other.columnKey))
                && (pattern == null ? other.pattern == null : pattern.equals(other.pattern))
                && (escapeCharacter == null ? other.escapeCharacter == null
                                            : escapeCharacter.equals(other.escapeCharacter));
    }

    @Override
    public int hashCode() {
        int result = columnKey == null ? 0 : columnKey.hashCode();
        result = 31 * result + (pattern == null ? 0 : pattern.hashCode());
        return 31 * result + (escapeCharacter == null ? 0 : escapeCharacter.hashCode());
    }
}
