/*
 * Maps annotated long fields onto the attributes of a versioned object. writeTo copies each
 * non-static public annotated field into its named attribute and only then lets the superclass
 * serialize the attributes. readFrom works the other way round: the superclass reads the
 * attributes first, then each such field is set from its attribute or its default.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.annotions.DefaultAttributes;
import com.alibaba.lindorm.client.annotions.OptionalAttribute;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Carries its public long fields marked with {@link OptionalAttribute} as attributes, so peers
 * that do not know a field simply ignore its attribute, and a field whose attribute is missing
 * takes the value of its {@link DefaultAttributes.DefaultLong} (0 without one).
 */
public class CompatibleVersionedObjectWithAttributes extends VersionedObjectWithAttributes {

    public CompatibleVersionedObjectWithAttributes() {
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        try {
            // getFields returns only public fields, including inherited ones, so an annotated
            // field that is not public is never carried.
            for (Field field : getClass().getFields()) {
                OptionalAttribute attr = field.getAnnotation(OptionalAttribute.class);
                // Static fields are skipped because they belong to no single instance.
                if (attr == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // The attribute is set before super.writeTo below, so the serialized attributes
                // hold the current field values.
                setAttribute(attr.attributeName(), Bytes.toBytes(field.getLong(this)));
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        super.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        // The attributes must be read before the loop, or getAttribute would only see what was set
        // locally.
        super.readFrom(in);
        try {
            for (Field field : getClass().getFields()) {
                OptionalAttribute attr = field.getAnnotation(OptionalAttribute.class);
                if (attr == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                byte[] value = getAttribute(attr.attributeName());
                if (value != null) {
                    field.setLong(this, Bytes.toLong(value));
                } else {
                    DefaultAttributes.DefaultLong defaultLong = field
                        .getAnnotation(DefaultAttributes.DefaultLong.class);
                    // A missing attribute overwrites the field. For example, with no DefaultLong
                    // on the field it becomes 0 even if it held 5 before readFrom.
                    field.setLong(this, defaultLong == null ? 0L : defaultLong.value());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }
}
