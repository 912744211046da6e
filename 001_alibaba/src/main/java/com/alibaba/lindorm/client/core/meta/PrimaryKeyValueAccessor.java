/*
 * Turns a table's primary-key schema into a byte layout and uses it to cut row keys into
 * per-column slices. compile records, for each column, either a fixed offset and length or a
 * negative marker that says how to measure a variable-length value. parseRowKey either reuses that
 * fixed layout or walks the key to compute one. It returns a ParsedPKValueAccessor that reads
 * column values straight out of the caller's buffer. Hashed columns have 8 extra bytes in front of
 * them in the key, and with storeNull each column carries one extra byte.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class PrimaryKeyValueAccessor extends VersionedObjectWithAttributes {

    /**
     * Negative values in lengths are markers, not lengths: they tell getLength how to measure a
     * variable-length column.
     */
    public final static int  ASC_SEPARATOR_BYTES_MARKER         = -1;
    public final static int  DESC_SEPARATOR_BYTES_MARKER        = -2;
    public final static int  VARBINARY_MARKER                   = -3;
    public final static int  ENCODED_VARBINARY_MARKER           = -4;
    public final static int  HTYPE_MARKER                       = -5;
    /**
     * Set by parseRowKey for a Phoenix key whose separator-terminated column has no separator.
     * getPKValue then returns the copied bytes instead of a slice.
     */
    public final static int  DISGUISED_PK_MARKER                = -10;

    /**
     * Greater than zero only when every PK column is fixed width. A value of 0 means the layout
     * must be computed for each row key.
     */
    private int              totalLength;

    /**
     * Start of each column's value, already past any 8-byte hash prefix. It is null when any
     * column has variable length.
     */
    private int[]            offsets;

    /**
     * Byte length per column, including the null byte when storeNull is set. A variable-length
     * column holds one of the negative markers instead.
     */
    private int[]            lengths;

    /**
     * One entry per column; 1 means the column's value has 8 bytes in front of it in the row key.
     */
    private byte[]           hashTag;

    /**
     * When true, each column has one extra byte counted in its length. For variable-length columns
     * that byte is skipped before measuring.
     */
    private boolean          storeNull                          = false;

    private DataCodec        codec                              = DataCodec.DEFAULT_CODEC;

    public PrimaryKeyValueAccessor() {
    }

    public PrimaryKeyValueAccessor(int totalLength, int[] offsets, int[] lengths) {
        this.totalLength = totalLength;
        this.offsets = offsets;
        this.lengths = lengths;
    }

    public PrimaryKeyValueAccessor(int totalLength, int[] offsets, int[] lengths, byte[] hashTag) {
        this(totalLength, offsets, lengths);
        this.hashTag = hashTag;
    }

    public PrimaryKeyValueAccessor(DataCodec codec, List<LColumn> pkSchema) {
        this(codec, pkSchema, false);
    }

    /**
     * A null codec keeps the default. A null or empty schema is rejected, since there is nothing
     * to lay out.
     */
    public PrimaryKeyValueAccessor(DataCodec codec, List<LColumn> pkSchema, boolean storeNull) {
        if (pkSchema != null && !pkSchema.isEmpty()) {
            this.storeNull = storeNull;
            if (codec != null) {
                this.codec = codec;
            }
            compile(pkSchema);
        } else {
            throw new IllegalArgumentException(
                "Cannot create PK value accessor with empty PK schema");
        }
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public int[] getLengths() {
        return lengths;
    }

    public boolean isStoreNull() {
        return storeNull;
    }

    /**
     * Parse the PK value to byte fragments for individual PK column. Note! The
     * ParsedPKValueAccessor will share the same byte array with input
     * byteArray, so change the byteArray will cause parsedPK variable change.
     * 
     * @param rowkey
     * @return
     * @throws LindormException
     */
    public ParsedPKValueAccessor parseRowKey(byte[] rowkey) throws LindormException {
        return parseRowKey(new ImmutableBytesPtr(rowkey));
    }

    public ParsedPKValueAccessor parseRowKey(ImmutableBytesPtr rowKey) throws LindormException {
        return parseRowKey(rowKey, false);
    }

    /**
     * With allowIncomplete, a key shorter than the full PK can be parsed: the variable path stops
     * at the key's end, and the fixed path skips the length check.
     */
    public ParsedPKValueAccessor parseRowKey(final ImmutableBytesPtr rowKey, boolean allowIncomplete)
                                                                                                     throws LindormException {
        byte[] disguisedPK = null;
        // Variable layout: offsets and lengths are computed for this key. Columns never reached
        // keep offset 0 and length 0.
        if (totalLength <= 0) {
            int offset = 0;
            int[] newOffsets = new int[lengths.length];
            int[] newLengths = new int[lengths.length];
            int realOff = 0;
            for (int i = 0; i < lengths.length; i++) {
                if (allowIncomplete && offset >= rowKey.getLength()) {
                    break;
                }
                // 加上8个字节
                if (hashTag != null && hashTag.length > i && hashTag[i] == 1) {
                    offset += 8;
                }
                // realOff is where measuring starts. offset stays at the column start, so the
                // stored slice includes the null byte.
                realOff = offset;
                int len = lengths[i];
                if (len < 0) {// variable length column, len is a marker
                    if (storeNull) {
                        ++realOff;
                    }
                    // Fixed-width columns keep their compiled length; only negative markers are
                    // measured against the key.
                    len = getLength(rowKey, realOff, lengths[i]);
                    if (storeNull) {
                        ++len;
                    } else {
                        // getLength counts a separator even when none was found, so offset + len
                        // past the key's end means the column ran out without one. Example: 2
                        // bytes left and no zero byte gives len 3. With the Phoenix codec that
                        // value is copied out as a disguised PK.
                        if (codec == DataCodec.PHOENIX && offset + len > rowKey.getLength()
                            && isSeparatorMarker(lengths[i])) {
                            disguisedPK = new byte[len];
                            // Copies the len - 1 bytes actually present, since the counted
                            // separator is not in the key.
                            System.arraycopy(rowKey.get(), rowKey.getOffset() + offset, disguisedPK, 0, len - 1);
                            // The stored offset becomes 0, and the negative length then ends the
                            // walk below.
                            len = DISGUISED_PK_MARKER;
                            offset = 0;
                        }
                    }
                }
                newLengths[i] = len;
                newOffsets[i] = offset;
                offset += len;
                // A negative length, such as the disguised marker, ends the walk, and the
                // remaining columns stay unparsed.
                if (len < 0) {
                    break;
                }
            }
            return new ParsedPKValueAccessor(newOffsets, newLengths, disguisedPK, rowKey, hashTag);
        }
        // Fixed layout: every key shares the compiled offsets and lengths, so only the key length
        // needs checking.
        if (!allowIncomplete && rowKey.getLength() < totalLength) {
            throw new IllegalDataException("Not enough bytes to parse PK columns, expected length:"
                                           + totalLength + ", actual length:" + rowKey.getLength()
                                           + "=>"
                                           + Bytes.toStringBinary(rowKey.get(),
                                               rowKey.getOffset(), rowKey.getLength()));
        }
        return new ParsedPKValueAccessor(offsets, lengths, null, rowKey, hashTag);
    }

    private void compile(List<LColumn> pkSchema) {
        // Example: a hashed fixed column of byte size 4 followed by an unhashed one of byte size
        // 8, without storeNull, gives offsets [8, 12], lengths [4, 8] and totalLength 20.
        offsets = new int[pkSchema.size()];
        lengths = new int[pkSchema.size()];
        hashTag = new byte[pkSchema.size()];
        int offset = 0;
        boolean hasVariableLengthPK = false;
        for (int i = 0; i < pkSchema.size(); i++) {
            LColumn pk = pkSchema.get(i);
            LDataType type = pk.getDataType();
            int len;
            if (pk.isHashed()) {
                hashTag[i] = 1;
            }
            if (type.isFixedWidth()) {
                // BINARY, CHAR and a TIMESTAMP with a max length take their width from the
                // column's max length; other fixed types use the type's byte size.
                if (type.getClientType() == DataType.BINARY || type.getClientType() == DataType.CHAR
                    || (type.getClientType() == DataType.TIMESTAMP && pk.getMaxLength() != null)) {
                    len = pk.getMaxLength();
                } else {
                    len = pk.getDataType().getByteSize();
                }
                // The hash prefix is skipped before the offset is recorded, so offsets point at
                // the value itself.
                if (pk.isHashed()) {
                    offset += 8;
                }
                offsets[i] = offset;
                if (storeNull)
                {
                    ++len;
                }
                offset += len;
                lengths[i] = len;
            } else {
                // Variable-length columns get only a marker. Their hash tag is still set, and
                // parseRowKey adds the 8 bytes while walking.
                hasVariableLengthPK = true;
                int marker;
                if (pk.getDataType().getClientType() == DataType.VARBINARY
                    || pk.getDataType().getClientType() == DataType.BLOB) {
                    marker = VARBINARY_MARKER;
                } else if (pk.getDataType().getClientType() == DataType.ENCODED_VARBINARY) {
                    marker = ENCODED_VARBINARY_MARKER;
                } else {
                    // Among the remaining types, HBase-typed columns take the rest of the key. All
                    // others end at a separator whose byte depends on sort order.
                    if (DataTypeUtils.isHBaseDataType(pk.getDataType())) {
                        marker = HTYPE_MARKER;
                    } else {
                        marker = pk.getSortOrder() == SortOrder.ASC ? ASC_SEPARATOR_BYTES_MARKER
                            : DESC_SEPARATOR_BYTES_MARKER;
                    }
                }
                lengths[i] = marker;
            }
        }

        // A single variable-length column makes the whole layout depend on the row, so the fixed
        // offsets are dropped.
        if (hasVariableLengthPK) {
            offsets = null;
            totalLength = 0;// set total length to 0
        } else {// no variable length pk, so offset is the length
            totalLength = offset;
        }
    }

    /**
     * Returns how many bytes the variable-length value at offset (relative to ptr) occupies.
     * Separator markers scan to the separator and count it. VARBINARY and HTYPE take the rest of
     * the key. Any other marker is measured by DataTypeUtils.getEVarbinaryLen.
     */
    private static int getLength(ImmutableBytesPtr ptr, int offset, int marker) {

        int start = ptr.getOffset() + offset;
        int pos = start;
        byte[] buf = ptr.get();
        if (marker == ASC_SEPARATOR_BYTES_MARKER) {
            // If no separator is found, the scan stops at the key's end and the +1 still counts
            // one. parseRowKey relies on that overshoot to detect a missing separator.
            while (pos < ptr.getOffset() + ptr.getLength()) {
                if (isSeparatorByte(buf[pos])) {
                    break;
                }
                pos++;
            }
            // Need +1 to account for separator byte
            pos++;
        } else if (marker == DESC_SEPARATOR_BYTES_MARKER) {
            while (pos < ptr.getOffset() + ptr.getLength()) {
                if (isSeparatorByteDesc(buf[pos])) {
                    break;
                }
                pos++;
            }
            // Need +1 to account for separator byte
            pos++;
        } else if (marker == VARBINARY_MARKER) {
            // Takes all remaining bytes, so any column after this one would start at the key's
            // end.
            pos = ptr.getOffset() + ptr.getLength();
        } else if (marker == HTYPE_MARKER) {
            pos = ptr.getOffset() + ptr.getLength();
        } else {
            // The length passed is what remains of the key after offset.
            return DataTypeUtils.getEVarbinaryLen(buf, pos, ptr.getLength() - offset);
        }
        return pos - start;
    }

    // the ascending separator is the zero byte
    private static boolean isSeparatorByte(byte b) {
        return b == 0;
    }

    /**
     * Descending keys end with SchemaUtils.SEPARATOR_BYTE_DESC instead of a zero byte.
     */
    private static boolean isSeparatorByteDesc(byte b) {
        return b == SchemaUtils.SEPARATOR_BYTE_DESC;
    }

    /**
     * Only separator-terminated columns can be recognized as disguised PKs.
     */
    private static boolean isSeparatorMarker(int m) {
        return m == ASC_SEPARATOR_BYTES_MARKER || m == DESC_SEPARATOR_BYTES_MARKER;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // These attributes are set before super.writeTo so they are written with the base-class
        // attributes; readFrom reads them back after super.readFrom. Each call overwrites the same
        // three keys.
        setAttribute("STORE_PK_NULLS", Bytes.toBytes(this.storeNull));
        setAttribute("PK_HASHED", this.hashTag);
        setAttribute("DATA_CODEC", Bytes.toBytes(this.codec.name()));
        super.writeTo(out);
        WritableUtils.writeVIntArray(out, lengths);
        WritableUtils.writeVInt(out, totalLength);
        if (totalLength > 0) {
            // offsets is null only when has variable length column
            WritableUtils.writeVIntArray(out, offsets);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // The read order mirrors writeTo: lengths, then totalLength, then offsets only for a fixed
        // layout.
        lengths = WritableUtils.readVIntArray(in);
        totalLength = WritableUtils.readVInt(in);
        if (totalLength > 0) {
            offsets = WritableUtils.readVIntArray(in);
        } else {
            offsets = null;
        }
        // A missing attribute leaves the current value, so on a fresh instance storeNull stays
        // false and the codec stays the default.
        byte[] s = getAttribute("STORE_PK_NULLS");
        if (null != s) {
            storeNull = Bytes.toBoolean(s);
        }
        byte[] p = getAttribute("PK_HASHED");
        if (null != p) {
            hashTag = p;
        }
        byte[] codecBytes = getAttribute("DATA_CODEC");
        if (codecBytes != null) {
            codec = DataCodec.valueOf(Bytes.toString(codecBytes));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two accessors are equal when layout, null handling, hash tags and codec all match;
        // base-class attributes are not compared.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PrimaryKeyValueAccessor)) {
            return false;
        }
        PrimaryKeyValueAccessor other = (PrimaryKeyValueAccessor) obj;
        if (totalLength != other.totalLength) {
            return false;
        }
        if (!Arrays.equals(offsets, other.offsets)) {
            return false;
        }
        if (!Arrays.equals(lengths, other.lengths)) {
            return false;
        }
        if (storeNull != other.storeNull) {
            return false;
        }
        if (!Bytes.equals(hashTag, other.hashTag)) {
            return false;
        }
        if (this.codec != other.codec) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("[totalLength=");
        str.append(totalLength);
        str.append("]");

        // Offsets are printed only for a fixed layout, because they are null otherwise. Each
        // list's trailing comma is cut with setLength.
        if (totalLength > 0) {
            str.append(", offsets:[");
            for (int v : offsets) {
                str.append(v);
                str.append(",");
            }
            str.setLength(str.length() - 1);
            str.append("]");
        }
        str.append(", lengths:[");
        for (int v : lengths) {
            str.append(v);
            str.append(",");
        }
        str.setLength(str.length() - 1);
        str.append("]");

        if (null != hashTag) {
            str.append(", hash tag:[");
            for (byte b : hashTag) {
                str.append(b);
                str.append(",");
            }
            str.setLength(str.length() - 1);
            str.append("]");
        }
        if (this.codec != DataCodec.DEFAULT_CODEC) {
            str.append(", codec:[");
            str.append(this.codec);
            str.append("]");
        }
        str.append(", store null:[").append(this.storeNull).append("]");

        return str.toString();
    }

    /**
     * Result of parseRowKey: per-column offsets and lengths over the row key's own buffer. It
     * keeps a reference, not a copy, so later changes to that buffer show in the values it
     * returns.
     */
    public static class ParsedPKValueAccessor {

        private byte[] disguisedPK = null;
        private byte[] buf;
        private int    offset;
        private int[]  offsets;
        private int[]  lengths;
        private byte[] hashTag;

        private ParsedPKValueAccessor(int[] offsets, int[] lengths, final byte[] disguisedPK,
                                      ImmutableBytesPtr rowKey, byte[] hashTag) {
            this.offsets = offsets;
            this.lengths = lengths;
            this.buf = rowKey.get();
            // The row key's start within buf; column offsets are relative to it.
            this.offset = rowKey.getOffset();
            this.disguisedPK = disguisedPK;
            this.hashTag = hashTag;
        }

        /**
         * get PK value content from byte
         * 
         * @param position
         *            the position of PK column in schema
         * @param result
         *            the content of PK will set to ptr
         */
        public void getPKValue(int position, ImmutableBytesPtr result) {
            // The bound comes from offsets.length, which equals the PK column count in both parse
            // paths.
            if (position < 0 || position >= offsets.length) {
                throw new IllegalArgumentException("PK position out of bound. actual=" + position
                                                   + ", max=" + (offsets.length - 1));
            }
            int actualLength = lengths[position];
            int actualOffset = offsets[position];
            // For a hashed column the slice is widened back over the 8-byte prefix. Example:
            // offset 8 and length 4 return 12 bytes from the key's start.
            if (hashTag != null && hashTag.length > position && hashTag[position] == 1) {
                actualOffset -= 8;
                actualLength += 8;
            }
            // a negative length marks a disguised PK
            if (actualLength < 0) {
                if (disguisedPK != null) {
                    result.set(disguisedPK, 0, disguisedPK.length);
                } else {
                    throw new RuntimeException(
                        "No disguised pk found, but invalid field length either! position="
                                + position);
                }
            } else {
                // The result points into buf; no bytes are copied.
                result.set(buf, offset + actualOffset, actualLength);
            }
        }
    }
}
