/*
 * Holds one cell of a wide row: family, qualifier, value, timestamp and a one-byte kind. It writes
 * and reads the cell on a DataOutput/DataInput after the attributes handled by the parent class.
 * Tags are not a field of their own in the stream: setupAttributes packs them into a "tags"
 * attribute before writing, and readFrom unpacks that attribute after the fixed fields. The family
 * is never written or read, so a column read back keeps whatever family it already had, which is
 * null for a new object. The TTL lives in the "_ttl" attribute.
 */
package com.alibaba.lindorm.client.core.widecolumnservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataInputBuffer;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.LTag;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represent a cell value(present by column).
 * 
 */
public class WColumn extends VersionedObjectWithAttributes {
    protected byte[]            qualifier;
    protected byte[]            value;
    protected long              ts;
    /**
     * Put is the default kind, so the no-argument constructor yields a Put until readFrom or a
     * constructor sets otherwise.
     */
    protected Type              type = Type.Put;
    /**
     * Null means no tags; setTags stores a copy, so later changes to the caller's list are not
     * seen here.
     */
    protected List<LTag>        tags = null;
    protected byte[]            family;

    public enum Type {
        /**
         * The numeric order matters: isDelete treats every code from Delete (8) to DeleteFamily
         * (14) as a delete, so a new code placed in that range would count as one.
         */
        Minimum((byte) 0), Put((byte) 4), Delete((byte) 8), DeleteColumn((byte) 12), DeleteColumnRange((byte) 13), DeleteFamily(
                                                                                                                               (byte) 14), Maximum(
                                                                                                                                                   (byte) 0xff);

        private final byte          code;

        // reuse stateless Type object
        private static final Type[] types = new Type[256];
        static {
            for (Type t : Type.values()) {
                // Masking turns the signed byte into an index from 0 to 255; Maximum's byte (byte)
                // 0xff is -1 and lands at index 255.
                types[t.getCode() & 0xff] = t;
            }
        }

        Type(final byte c){
            this.code = c;
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Get the Type corresponding to this code.
         */
        public static Type codeToType(final byte b) {
            // Codes with no constant, such as 5, leave a null slot and end in the exception below.
            Type type = types[b & 0xff];
            if (type != null) {
                return type;
            }
            throw new RuntimeException("Unknown code " + b);
        }
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setTags(List<LTag> tags) {
        this.tags = new ArrayList<LTag>(tags);
    }

    public WColumn(){
        super();
    }

    public WColumn(byte[] family, byte[] qulifier, byte[] value){
        // Long.MAX_VALUE is the timestamp that toString prints as LATEST_TIMESTAMP.
        this(family, qulifier, value, Long.MAX_VALUE, Type.Put);
    }

    public WColumn(byte[] family, byte[] qulifier, byte[] value, long ts){
        this(family, qulifier, value, ts, Type.Put);
    }

    public WColumn(byte[] family, byte[] qulifier, byte[] value, long ts, Type type){
        this.family = family;
        this.qualifier = qulifier;
        this.value = value;
        this.ts = ts;
        this.type = type;
    }

    /**
     * @return qulifier
     */
    public byte[] getQualifier() {
        return qualifier;
    }

    /**
     * @return ts
     */
    public long getTs() {
        return ts;
    }

    /**
     * @return value
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * @return family
     */
    public byte[] getFamily() {
        return family;
    }

    public void setFamily(byte[] family) {
        this.family = family;
    }

    public Type getType() {
        return type;
    }

    public List<LTag> getTags() {
        return tags;
    }

    /**
     * Packs tags as a vint count followed by each tag's own encoding. A null or empty list leaves
     * any existing "tags" attribute as it was.
     */
    private void setupAttributes() throws IOException {
        if (tags != null && !tags.isEmpty()) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            try {
                WritableUtils.writeVInt(out, tags.size());
                for (LTag tag : tags) {
                    tag.writeTo(out);
                }
                // Closing flushes the data stream before toByteArray takes the bytes.
                out.close();
                setAttribute("tags", byteStream.toByteArray());
            } finally {
                if (out != null) out.close();
            }

        }
    }

    public void writeTo(DataOutput out) throws IOException {
        // Tags must become an attribute before super.writeTo, because readFrom expects to find
        // them among the attributes read by the parent.
        setupAttributes();
        super.writeTo(out);
        // Field order is qualifier, value, vlong timestamp, type byte, and readFrom must read them
        // in exactly this order.
        Bytes.writeByteArray(out, qualifier);
        Bytes.writeByteArray(out, value);
        WritableUtils.writeVLong(out, ts);
        out.writeByte(type.getCode());
    }

    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        qualifier = Bytes.readByteArray(in);
        value = Bytes.readByteArray(in);
        ts = WritableUtils.readVLong(in);

        byte typeByte = in.readByte();
        type = Type.codeToType(typeByte);

        // Tags are rebuilt only when the attribute is present; otherwise the tags field keeps its
        // previous value.
        byte[] t = getAttribute("tags");
        if (t != null) {
            tags = new ArrayList<LTag>();
            DataInputBuffer tagIn = new DataInputBuffer();
            try {
                tagIn.reset(t, 0, t.length);
                // Mirrors setupAttributes: read the vint count, then that many tags in order.
                int size = WritableUtils.readVInt(tagIn);
                for (int i = 0; i < size; i++) {
                    LTag ltag = new LTag();
                    ltag.readFrom(tagIn);
                    tags.add(ltag);
                }
            } finally {
                tagIn.close();
            }
        }

    }

    public boolean isMatchingQualifier(byte[] qual) {
        return Bytes.equals(qual, qualifier);
    }

    public long getLength() {
        // A null qualifier or value counts as 0, and a flat 16 is added. For example, a 3-byte
        // qualifier and a 5-byte value give 3 + 5 + 16 = 24. Family, tags and attributes are not
        // counted.
        return (qualifier == null ? 0 : qualifier.length) + (value == null ? 0 : value.length)
               + 8 + 8;
    }

    public long getValueLength() {
        if (value == null) {
            return 0;
        }
        return value.length;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder(64);

        String familyStr = family == null ? "" : Bytes.toStringBinary(family);
        String qulifierStr = qualifier == null ? "" : Bytes.toStringBinary(qualifier);

        int vlen = (value == null ? 0 : value.length);
        String timestampStr = humanReadableTimestamp(this.ts);

        buffer.append(familyStr).append(":").append(qulifierStr).append("/").append(timestampStr)
            .append("/").append(type).append("/").append("vlen=").append(vlen);

        // The TTL is shown only when the "_ttl" attribute is set, because getTTL returns
        // Long.MAX_VALUE when it is absent.
        if (this.getTTL() != Long.MAX_VALUE) {
            buffer.append("/ttl=").append(this.getTTL());
        }

        return buffer.toString();
    }

    public static String humanReadableTimestamp(final long timestamp) {
        if (timestamp == Long.MAX_VALUE) {
            return "LATEST_TIMESTAMP";
        }
        if (timestamp == Long.MIN_VALUE) {
            return "OLDEST_TIMESTAMP";
        }
        return String.valueOf(timestamp);
    }

    public boolean isDelete() {
        // The comparison is on signed bytes, so the delete kinds are Delete, DeleteColumn,
        // DeleteColumnRange and DeleteFamily (8 to 14). Put (4) and Minimum (0) fall outside, and
        // so does Maximum, whose byte is -1.
        return Type.Delete.getCode() <= type.getCode()
               && type.getCode() <= Type.DeleteFamily.getCode();
    }

    /**
     * @return True if this column has a ttl attribute.
     */
    public boolean hasTTL() {
        return hasAttribute("_ttl");
    }

    /**
     * Get ttl attribute of caller tcolumn.
     */
    public Long getTTL() {
        // This is the same "_ttl" key that WMutation uses for its operation TTL; its bytes are
        // decoded with Bytes.toLong.
        byte[] ttlBytes = getAttribute("_ttl");

        if (ttlBytes != null) {
            return Bytes.toLong(ttlBytes);
        }

        return Long.MAX_VALUE;
    }

    public int getEstimatedSize() {
        int qualifierLength = qualifier == null ? 0 : qualifier.length;
        int valueLength = value == null ? 0 : value.length;
        // Counts 8 for the timestamp and 1 for the type byte, plus the attributes' estimate. For
        // example, 3 + 5 + 8 + 1 = 17 before attributes. This differs from getLength, which adds
        // 16 and ignores attributes.
        return qualifierLength + valueLength + 8 + 1 + getAttrEstimatedSize();
    }
}
