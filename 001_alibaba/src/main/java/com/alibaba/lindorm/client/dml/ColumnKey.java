/*
 * Identifies a column by an optional family and a qualifier, builds a display name from them, and
 * serializes both after the attributes handled by VersionedObjectWithAttributes. A null family and
 * an empty family are handled differently. hasFamily and getFullName treat both as absent, while
 * writeTo, compareTo, equals and hashCode treat an empty array as present. Ordering, equality and
 * hashing use only the two byte arrays, so keys that differ only in their attributes are equal.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Names one column: an optional family and a qualifier. Keys are equal, hash and sort by the
 * content of both parts; a key without a family sorts before any key with one.
 */
public class ColumnKey extends VersionedObjectWithAttributes implements Comparable<ColumnKey> {
    private byte[] family;
    private byte[] qualifier;

    public ColumnKey() {
    }

    public ColumnKey(byte[] qualifier) {
        this(null, qualifier);
    }

    public ColumnKey(String qualifier) {
        this(null, Bytes.toBytes(qualifier));
    }

    public ColumnKey(String family, String qualifier) {
        // A null family stays null rather than becoming an empty array, so the key writes no
        // family at all.
        this(family == null ? null : Bytes.toBytes(family), Bytes.toBytes(qualifier));
    }

    public ColumnKey(byte[] family, byte[] qualifier) {
        this.family = family;
        this.qualifier = qualifier;
    }

    public byte[] getFamily() {
        return family;
    }

    public void setFamily(byte[] family) {
        this.family = family;
    }

    public boolean hasFamily() {
        // An empty array counts as having no family here.
        return family != null && family.length > 0;
    }

    public String getFamilyAsString() {
        return family == null ? null : Bytes.toString(family);
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public void setQualifier(byte[] qualifier) {
        this.qualifier = qualifier;
    }

    public String getQualifierAsString() {
        return qualifier == null ? null : Bytes.toString(qualifier);
    }

    /**
     * The qualifier alone when there is no family, else family, separator and qualifier.
     */
    public byte[] getFullName() {
        if (!hasFamily()) {
            return qualifier;
        }
        // Family "cf" with qualifier "q1" gives "cf", then the separator, then "q1". With no
        // family, the qualifier array itself is returned rather than a copy.
        return Bytes.add(family, Bytes.toBytes(String.valueOf(SchemaUtils.COLUMN_NAME_SEPARATOR)), qualifier);
    }

    public String getFullNameAsString() {
        return Bytes.toString(getFullName());
    }

    public byte[] asBytes() {
        return getFullName();
    }

    /**
     * Bytes the key takes on the wire, not counting attributes: the two parts and their length
     * prefixes.
     */
    public int getByteSize() {
        // The starting value is 1 for the presence flag plus 4 for the qualifier length. Family
        // "cf" with qualifier "q1" gives 1+4+4+2+2 = 13, and qualifier "q1" alone gives 7.
        int size = 1 + 4;
        if (family != null) {
            size += 4 + family.length;
        }
        if (qualifier != null) {
            size += qualifier.length;
        }
        return size;
    }

    /**
     * Layout after the attributes: a family presence flag, the family, then the qualifier.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The flag tests for null, not for length, so an empty family is written as present.
        out.writeBoolean(family != null);
        if (family != null) {
            Bytes.writeByteArray(out, family);
        }
        Bytes.writeByteArray(out, qualifier);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        family = in.readBoolean() ? Bytes.readByteArray(in) : null;
        qualifier = Bytes.readByteArray(in);
    }

    @Override
    public int compareTo(ColumnKey other) {
        // The family is compared first, so (null, "z") sorts before ("a", "a").
        int c = compareNullable(this.family, other.family);
        if (c != 0) {
            return c;
        }
        return compareNullable(this.qualifier, other.qualifier);
    }

    private static int compareNullable(byte[] left, byte[] right) {
        if (left == null) {
            return right == null ? 0 : -1;
        }
        if (right == null) {
            return 1;
        }
        return Bytes.compareTo(left, right);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColumnKey)) {
            return false;
        }
        ColumnKey other = (ColumnKey) obj;
        // Uses the same comparison as compareTo, so equals agrees with the ordering; the arrays'
        // contents matter, not their identity.
        return compareNullable(family, other.family) == 0 && compareNullable(qualifier, other.qualifier) == 0;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes array contents, which matches the content-based equals.
        return 31 * (family == null ? 0 : Arrays.hashCode(family)) + (qualifier == null ? 0 : Arrays.hashCode(qualifier));
    }

    @Override
    public String toString() {
        return getFullNameAsString();
    }
}
