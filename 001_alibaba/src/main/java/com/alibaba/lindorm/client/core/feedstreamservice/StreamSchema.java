/*
 * Carries the stream kind and the list of idempotent families, and turns them into bytes and back.
 * writeTo appends, after the versioned-attributes part, the enum name as a string, a vint count
 * and each family as a byte array, and readFrom reads them in the same order. getBytes and
 * fromBytes wrap these two around in-memory streams, so the whole schema can be stored as one byte
 * array.
 */
package com.alibaba.lindorm.client.core.feedstreamservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Schema of a feed stream table, kept in the table attribute SS_STREAM_SCHEMA: what kind of stream
 * table it is and which families are idempotent (a write repeated with the same key is stored
 * once).
 */
public class StreamSchema extends VersionedObjectWithAttributes {

    public enum SchemaType {
        // messages are appended in arrival order
        STREAMTABLE,
        // rows get an auto-increment id and are read like a data table
        AUTOINCTABLE
    }

    /**
     * A new schema is a STREAMTABLE with no idempotent families.
     */
    private SchemaType schemaType = SchemaType.STREAMTABLE;
    private List<byte[]> idempotentFamilies = new ArrayList<byte[]>();

    public StreamSchema() {
    }

    public StreamSchema(SchemaType schemaType) {
        this.schemaType = schemaType;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(SchemaType schemaType) {
        this.schemaType = schemaType;
    }

    public void addIdempotentFamily(byte[] family) {
        // Families are appended as given: duplicates are kept and the array itself is stored, not
        // a copy.
        idempotentFamilies.add(family);
    }

    public List<byte[]> getIdempotentFamilies() {
        return idempotentFamilies;
    }

    public boolean hasIdempotentFamily() {
        return !idempotentFamilies.isEmpty();
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // The type is written by name, not ordinal, so valueOf on read needs a constant of the
        // same name; an unknown name throws IllegalArgumentException.
        WritableUtils.writeString(out, schemaType.name());
        WritableUtils.writeVInt(out, idempotentFamilies.size());
        for (byte[] family : idempotentFamilies) {
            Bytes.writeByteArray(out, family);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        schemaType = SchemaType.valueOf(WritableUtils.readString(in));
        int size = WritableUtils.readVInt(in);
        // The list is replaced, not appended to, so reading into an existing schema drops the
        // families it held before.
        idempotentFamilies = new ArrayList<byte[]>(size);
        for (int i = 0; i < size; i++) {
            idempotentFamilies.add(Bytes.readByteArray(in));
        }
    }

    public byte[] getBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeTo(out);
            // Closing flushes the DataOutputStream before toByteArray takes the buffer.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers of getBytes and fromBytes need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    public void fromBytes(byte[] bytes) {
        try {
            readFrom(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("StreamSchema[type=").append(schemaType).append(", idempotent=");
        // Families are joined with commas through Bytes.toString, so two families f1 and f2 print
        // as "StreamSchema[type=STREAMTABLE, idempotent=f1,f2]".
        for (int i = 0; i < idempotentFamilies.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(Bytes.toString(idempotentFamilies.get(i)));
        }
        return sb.append("]").toString();
    }
}
