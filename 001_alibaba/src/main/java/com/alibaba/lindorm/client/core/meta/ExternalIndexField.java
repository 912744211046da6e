/*
 * Describes how one source column, given by family and qualifier, maps to a named field in an
 * external index, together with the kind of value that field holds. Instances travel as binary
 * data. writeTo writes the parent's versioned attributes first and then four strings in a fixed
 * order, and readFrom must read them back in that same order. The nested ValueType converts schema
 * DataType values into the smaller set of index value kinds.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ExternalIndexField extends VersionedObjectWithAttributes {

    private String family;

    private String qualifier;

    private String targetFieldName;

    private ValueType type;

    public ExternalIndexField() {

    }

    public ExternalIndexField(String family, String qualifier, String targetFieldName, ValueType type) {
        this.family = family;
        this.qualifier = qualifier;
        this.targetFieldName = targetFieldName;
        this.type = type;
    }

    public String getFamily() {
        return family;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public ValueType getType() {
        return type;
    }

    public enum ValueType {
        INT("int"),
        LONG("long"),
        STRING("string"),
        BOOLEAN("boolean"),
        FLOAT("float"),
        DOUBLE("double"),
        SHORT("short"),
        BIGDECIMAL("bigdecimal"),
        LDATATYPE("ldatatype");

        private String valueType;

        ValueType(String valueType) {
            this.valueType = valueType;
        }

        @Override
        public String toString() {
            return this.valueType;
        }

        /**
         * Each H-prefixed data type and its plain twin map to the same kind, for example HLONG and
         * LONG both give LONG. Any type not listed falls to LDATATYPE, so this method never
         * returns BIGDECIMAL. A null argument throws NullPointerException from the switch.
         */
        public static ValueType getValueTypeFromWildType(DataType dataType) {
            switch (dataType) {
                case HBOOLEAN:
                case BOOLEAN:
                    return BOOLEAN;
                case HSTRING:
                case STRING:
                    return STRING;
                case HSHORT:
                case SHORT:
                    return SHORT;
                case HFLOAT:
                case FLOAT:
                    return FLOAT;
                case HLONG:
                case LONG:
                    return LONG;
                case HINT:
                case INT:
                    return INT;
                case HDOUBLE:
                case DOUBLE:
                    return DOUBLE;
                default:
                    return LDATATYPE;
            }
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, family);
        WritableUtils.writeString(out, qualifier);
        WritableUtils.writeString(out, targetFieldName);
        // Writes name() (for example "BIGDECIMAL") rather than toString() ("bigdecimal") because
        // readFrom resolves the text with valueOf, which matches only constant names. A null type
        // throws NullPointerException here.
        WritableUtils.writeString(out, type.name());
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // Reads the parent state first so the stream lines up with the order writeTo used.
        super.readFrom(in);
        family = WritableUtils.readString(in);
        qualifier = WritableUtils.readString(in);
        targetFieldName = WritableUtils.readString(in);
        // Throws IllegalArgumentException if the stored text matches no constant name.
        type = ValueType.valueOf(WritableUtils.readString(in));
    }

}
