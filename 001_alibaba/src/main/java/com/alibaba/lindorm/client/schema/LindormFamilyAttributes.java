/*
 * Holds a column family name with its list of attributes and serializes them after the fields of
 * VersionedObjectWithAttributes. writeTo and readFrom must stay in matching order: parent fields,
 * then the name string, then a variable-length count, then each attribute record. Equality and
 * hashing use only the family name, and checkDuplicateAttributes relies on that to reject repeated
 * families.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LindormFamilyAttributes extends VersionedObjectWithAttributes {
    private String           familyName; // name of column family
    private List<LindormAttribute> attrs;    // attributes of family

    /**
     * Leaves both fields null, so readFrom must fill the instance before any other method uses it.
     */
    public LindormFamilyAttributes() {
    }

    /**
     * A null or empty name or attribute list is rejected with IllegalRequestException. The list is
     * kept as given, not copied.
     */
    public LindormFamilyAttributes(String familyName, List<LindormAttribute> attrs) throws IllegalRequestException {
        SchemaUtils.checkNullOrEmpty(familyName, "Family name");
        SchemaUtils.checkNullOrEmpty(attrs, "Family attributes");

        this.familyName = familyName;
        this.attrs = attrs;
    }

    public String getFamilyName() {
        return familyName;
    }

    public List<LindormAttribute> getAttributes() {
        return attrs;
    }

    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, familyName);
        // The count lets readFrom size its list and know how many attribute records follow. For
        // two attributes, the stream holds the value 2 and then two records.
        WritableUtils.writeVInt(out, attrs.size());
        for (LindormAttribute attr : attrs) {
            attr.writeTo(out);
        }
    }

    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.familyName = WritableUtils.readString(in);
        int attrSize = WritableUtils.readVInt(in);
        // Replaces any earlier list, so reading into a reused instance drops its previous
        // attributes.
        this.attrs = new ArrayList<LindormAttribute>(attrSize);
        for (int i = 0; i < attrSize; ++i) {
            LindormAttribute attr = new LindormAttribute();
            attr.readFrom(in);
            this.attrs.add(attr);
        }
    }

    /**
     * Hashes only the name so that it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return familyName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !(obj instanceof LindormFamilyAttributes)) {
            return false;
        } else {
            LindormFamilyAttributes other = (LindormFamilyAttributes) obj;
            // Attribute lists are ignored, so two entries both named "cf" but with different
            // attributes compare equal.
            if (!this.familyName.equals(other.familyName)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        str.append("[");
        str.append(this.familyName);
        str.append("=");
        str.append(this.attrs.size());
        str.append("@(");
        for (LindormAttribute attr : this.attrs) {
            str.append(attr.toString());
            str.append(", ");
        }
        if (!this.attrs.isEmpty()) {
            str.setLength(str.length() - 2);
        }
        str.append(")]");

        return str.toString();
    }

    public static void checkDuplicateAttributes(List<LindormFamilyAttributes> attrs) throws IllegalRequestException {
        if (attrs == null || attrs.isEmpty()) {
            return;
        }

        // HashSet.add returns false for an entry whose name is already in the set, so the first
        // repeated name raises the error. A null or empty list passes without error.
        Set<LindormFamilyAttributes> tmp = new HashSet<LindormFamilyAttributes>();
        for (LindormFamilyAttributes attr : attrs) {
            if (!tmp.add(attr)) {
                throw new IllegalRequestException("Found duplicate family attribute : " + attr.getFamilyName());
            }
        }
    }
}
