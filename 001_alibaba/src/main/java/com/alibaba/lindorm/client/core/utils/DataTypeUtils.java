/*
 * Converts between Java values and byte encodings used for column data. It covers sort-preserving
 * fixed-width encodings of integers and floating-point numbers, two variable-length base-100
 * decimal formats, an 8-byte-group escaping of variable binary, the header of serialized
 * geometries and a versioned ARRAY layout. Most encoders take a SortOrder: DESC output is the ASC
 * output with every byte XOR-ed with 0xFF, so unsigned byte comparison runs in reverse, and each
 * decoder undoes that inversion before parsing. The remaining helpers classify types, check and
 * round decimal precision and scale, build printable strings and compare values by their encoded
 * bytes. All state is static: constants plus two type sets filled once by the static initializer.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.HBoolean;
import com.alibaba.lindorm.client.core.types.HDouble;
import com.alibaba.lindorm.client.core.types.HFloat;
import com.alibaba.lindorm.client.core.types.HInteger;
import com.alibaba.lindorm.client.core.types.HLong;
import com.alibaba.lindorm.client.core.types.HShort;
import com.alibaba.lindorm.client.core.types.HString;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LDataTypeFactory;
import com.alibaba.lindorm.client.core.types.LGeometry;
import com.alibaba.lindorm.client.core.types.LGeometryCollection;
import com.alibaba.lindorm.client.core.types.LLineString;
import com.alibaba.lindorm.client.core.types.LMultiLineString;
import com.alibaba.lindorm.client.core.types.LMultiPoint;
import com.alibaba.lindorm.client.core.types.LMultiPolygon;
import com.alibaba.lindorm.client.core.types.LPoint;
import com.alibaba.lindorm.client.core.types.LPolygon;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.ListType;
import com.alibaba.lindorm.client.schema.MapType;
import com.alibaba.lindorm.client.schema.SetType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.ByteArrayInStream;
import org.locationtech.jts.io.ByteOrderDataInStream;
import org.locationtech.jts.io.InStream;
import org.locationtech.jts.io.ParseException;

/**
 * Every member is static, so callers use the class directly and need no instance.
 */
public class DataTypeUtils {
    public static final byte TRUE_BYTE = (byte)1;
    public static final byte FALSE_BYTE = (byte)0;
    public static final byte[] TRUE_BYTES = new byte[] {TRUE_BYTE};
    public static final byte[] FALSE_BYTES = new byte[] {FALSE_BYTE};
    /**
     * Upper bound of 1024 used by valueToString, both as the number of bytes shown for binary
     * values and the number of characters kept for strings.
     */
    public static final int MAX_BYTES_TO_PRINT = 1 << 10;
    public static final String MAX_LENGTH_ATTR = "MAX_LENGTH";
    public static final String SCALE_ATTR = "SCALE";

    public static final BigDecimal ZERO_DECIMAL = BigDecimal.valueOf(0);

    /* Bounds of double/float values expressed as BigDecimal */
    public static final BigDecimal MIN_DOUBLE_AS_DECIMAL = BigDecimal.valueOf(-Double.MAX_VALUE);
    public static final BigDecimal MAX_DOUBLE_AS_DECIMAL = BigDecimal.valueOf(Double.MAX_VALUE);
    public static final BigDecimal MIN_FLOAT_AS_DECIMAL = BigDecimal.valueOf(-Float.MAX_VALUE);
    public static final BigDecimal MAX_FLOAT_AS_DECIMAL = BigDecimal.valueOf(Float.MAX_VALUE);
    /**
     * Together with DECIMAL_MAX_PRECISION this forms the inclusive precision range 1..38 that
     * validatePrecisionAndScale enforces.
     */
    public static final int DECIMAL_MIN_PRECISION = 1;
    public static final int DECIMAL_MAX_PRECISION = 38;
    public static final int DECIMAL_DEFAULT_SCALE = 0;
    /**
     * Rounds to 38 significant digits, half up; normalize applies it before a DECIMAL value is
     * encoded, so the encoder never sees more digits than this.
     */
    public static final MathContext DEFAULT_MATH_CONTEXT =
        new MathContext(DECIMAL_MAX_PRECISION, RoundingMode.HALF_UP);

    /**
     * Bias added to the base-100 exponent in the DECIMAL_V2 exponent byte; the top bit of that
     * byte is then set for positive numbers and left clear for negative ones.
     */
    private static final int DECIMAL_V2_EXP_BYTE_OFFSET = 64;
    /**
     * A positive DECIMAL_V2 base-100 digit d (0..99) is stored as d + 10, giving bytes 10..109,
     * which lie above both positive terminal bytes.
     */
    private static final int DECIMAL_V2_POS_DIGIT_OFFSET = 1 + 9;
    /**
     * Closes every positive DECIMAL_V2 value whose scale is even; the odd-scale variant below
     * tells the decoder that the last digit byte carries a padding zero.
     */
    private static final byte DECIMAL_V2_POS_TERMINAL_BYTE = (byte)(1);
    private static final byte DECIMAL_V2_POS_TERMINAL_BYTE_IF_SCALE_ODD = (byte)(2);
    /**
     * Negative DECIMAL_V2 digits come out of BigInteger division as -99..0 and are stored as 100 +
     * d, so a larger magnitude gives a smaller byte (1..100).
     */
    private static final int DECIMAL_V2_NEG_DIGIT_OFFSET = 100;
    /**
     * Both negative terminal bytes (101 and 102) are above every negative digit byte; 102 again
     * marks an odd scale.
     */
    private static final byte DECIMAL_V2_NEG_TERMINAL_BYTE = (byte)(101);
    private static final byte DECIMAL_V2_NEG_TERMINAL_BYTE_IF_SCALE_ODD = (byte)(102);
    /**
     * 0x80, the single byte that encodes zero in both decimal formats; the decoders test for
     * exactly this byte at length 1.
     */
    private static final byte ZERO_BYTE = Byte.MIN_VALUE;
    /**
     * Trails negative DECIMAL values; it sits above the negative digit bytes 2..101, so
     * decimalFromBytes can recognise it and skip it.
     */
    private static final byte NEG_TERMINAL_BYTE = (byte)(102);
    /**
     * Longest DECIMAL encoding kept; a 38-digit negative value with odd scale would need 22 bytes
     * and therefore loses its terminal byte.
     */
    private static final int MAX_DECIMAL_BYTES = 21;
    /**
     * Exponent bias for the DECIMAL format, which works out to 65.
     */
    private static final int EXP_BYTE_OFFSET = MAX_DECIMAL_BYTES + 44;

    /**
     * A positive DECIMAL digit d is stored as d + 1, giving bytes 1..100.
     */
    private static final int POS_DIGIT_OFFSET = 1;
    /**
     * A negative DECIMAL digit d (-99..0) is stored as 101 + d, giving bytes 2..101.
     */
    private static final int NEG_DIGIT_OFFSET = 100 + POS_DIGIT_OFFSET ;
    /**
     * While decoding, digits are summed in a long until the partial value reaches this bound; the
     * rest of the sum is done with BigInteger so that multiplying by 100 cannot overflow.
     */
    private static final long MAX_LONG_FOR_DESERIALIZE = (Long.MAX_VALUE / 1000L);
    /**
     * The decimal encoders peel digits off with BigInteger only while the unscaled value lies
     * outside the long range bounded by these two values, and switch to long arithmetic after
     * that.
     */
    private static final BigInteger MAX_LONG		= BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger MIN_LONG 		= BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger ONE_HUNDRED	    = BigInteger.valueOf(100);

    /**
     * ENCODED_VARBINARY splits data into 8-byte groups and follows each group with one marker
     * byte, so each group takes 9 bytes.
     */
    public static final short EB_GROUP_LEN = 8;
    /**
     * A marker of 9 means another group follows; the last group's marker is instead its count of
     * real bytes, 1..8.
     */
    public static final byte EB_GROUP_SIGNAL = (byte)9;

    /* Zero value bytes of a byte field */
    public static final byte[] ZERO_BYTE_ARRAY = new byte[1];
    /* Zero value bytes of a short field */
    public static final byte[] ZERO_SHORT_ARRAY = new byte[2];
    /* Zero value bytes of an int field */
    public static final byte[] ZERO_INT_ARRAY = new byte[4];
    /* Zero value bytes of a long field */
    public static final byte[] ZERO_LONG_ARRAY = new byte[8];
    /* Zero value bytes of a float field */
    public static final byte[] ZERO_FLOAT_ARRAY = new byte[4];
    /* Zero value bytes of a double field */
    public static final byte[] ZERO_DOUBLE_ARRAY = new byte[8];
    /* Zero value bytes of a timestamp field */
    public static final byte[] ZERO_TIMESTAMP_ARRAY = new byte[12];
    /* Zero value bytes of a uuid field */
    public static final byte[] ZERO_UUID_ARRAY = new byte[16];
    /* Zero value bytes of a string field */
    public static final byte[] ZERO_STRING_ARRAY = Bytes.toBytes("");

    public static final String JSON_VALIDATION_FAILED_MSG = "Insert value is not json value format";

    public static final String ARRAY_SUB_ELEMENT_ATTR = "SUB_ELEMENT";

    /**
     * Both sets hold the H-prefixed singleton type instances and are filled once in the static
     * block below; the numeric set is the same list without HString and HBoolean.
     */
    private static final Set<LDataType> hbaseDataType = new HashSet<>();
    private static final Set<LDataType> hbaseNumericDataType = new HashSet<>();

    static {
        hbaseDataType.add(HString.INSTANCE);
        hbaseDataType.add(HBoolean.INSTANCE);
        hbaseDataType.add(HLong.INSTANCE);
        hbaseDataType.add(HFloat.INSTANCE);
        hbaseDataType.add(HDouble.INSTANCE);
        hbaseDataType.add(HInteger.INSTANCE);
        hbaseDataType.add(HShort.INSTANCE);
        hbaseNumericDataType.add(HLong.INSTANCE);
        hbaseNumericDataType.add(HFloat.INSTANCE);
        hbaseNumericDataType.add(HDouble.INSTANCE);
        hbaseNumericDataType.add(HInteger.INSTANCE);
        hbaseNumericDataType.add(HShort.INSTANCE);
    }

    /*
     * Inverts the given byte
     */
    public static byte invert(byte b) {
        // XOR with 0xFF flips all eight bits, so 0x05 becomes 0xFA; inverting twice restores the
        // byte, which is how DESC bytes are both produced and undone.
        return (byte) (b ^ 0xFF);
    }

    /*
     * Inverts each byte in the array
     */
    public static byte[] invert(byte[] src, int srcOffset, int length) {
        // Allocates exactly length bytes and fills them from src[srcOffset..], leaving the source
        // as it was.
        byte[] result = new byte[length];
        invert(src, srcOffset, result, 0, length);
        return result;
    }

    /*
     * Inverts each byte in the array from the source array to the dest array. If the source
     * array is the same as the dest array, the array is inverted in place.
     */
    public static void invert(byte[] src, int srcOffset, byte[] dest, int dstOffset, int length) {
        // In-place use with identical arrays and offsets works because each index is read before
        // it is written and is never read again.
        for (int i = 0; i < length; i++) {
            dest[dstOffset + i] = (byte) (src[srcOffset + i] ^ 0xFF);
        }
    }

    /*
     * Reverses the bytes in the array in place.
     */
    public static void inPlaceByteReverse(byte[] src, int srcOffset, int length) {
        assert src != null;
        assert srcOffset + length <= src.length;
        // Swaps pairs from both ends moving inwards; with an odd length the middle byte stays in
        // place, and a length of 0 or 1 changes nothing.
        int l = srcOffset, r = srcOffset + length - 1;
        for (int step = 0; step < length / 2; step++) {
            byte temp = src[l];
            src[l] = src[r];
            src[r] = temp;
            ++l;
            --r;
        }
    }

    /**
     * Flipping the sign bit turns signed order into unsigned byte order: -128 becomes 0x00, -1
     * becomes 0x7F, 0 becomes 0x80 and 127 becomes 0xFF. The return value is the number of bytes
     * written.
     */
    public static int encodeByte(byte v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 1);
        if (sortOrder == SortOrder.ASC) {
            out[offset] = (byte) (v ^ (byte)0x80);
        } else {
            // For DESC the sign-flipped byte is inverted as well, so 127 gives 0x00 and -128 gives
            // 0xFF.
            out[offset] = (byte) ((v ^ (byte)0x80) ^ 0xff);
        }
        return 1;
    }

    /**
     * Undoes encodeByte: for DESC it inverts first and then flips the sign bit back; the cast to
     * byte discards the int's upper bits.
     */
    public static byte decodeByte(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 1);
        int ret;
        if (sortOrder == SortOrder.ASC) {
            ret = v[offset] ^ 0x80;
        } else {
            ret = (v[offset] ^ 0xff) ^ 0x80;
        }
        return (byte) ret;
    }

    /**
     * Values meant to be non-negative already sort correctly as raw bytes, so ASC writes the byte
     * unchanged and DESC only inverts it.
     */
    public static int encodeUnsignedByte(byte v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 1);
        if (sortOrder == SortOrder.ASC) {
            out[offset] = v;
        } else {
            out[offset] = (byte) (v ^ (byte)0xff);
        }
        return 1;
    }

    public static byte decodeUnsignedByte(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 1);
        int ret;
        if (sortOrder == SortOrder.ASC) {
            ret = v[offset];
        } else {
            ret = v[offset] ^ 0xff;
        }
        return (byte) ret;
    }

    /**
     * Big-endian, with only the sign bit of the high byte flipped; for example -1 becomes 7F FF, 0
     * becomes 80 00 and 1 becomes 80 01.
     */
    public static int encodeShort(short v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 2);
        if (sortOrder == SortOrder.ASC) {
            out[offset + 0] = (byte) ((v >> 8) ^ 0x80);
            out[offset + 1] = (byte) v;
        } else {
            out[offset + 0] = (byte) (((v >> 8) ^ 0x80) ^ 0xff);
            out[offset + 1] = (byte) (v ^ 0xff);
        }
        return 2;
    }

    /**
     * Rebuilds the value in an int from the sign-restored high byte and the unsigned low byte,
     * then casts to short; for 7F FF this gives 255 << 8 plus 255, which is 65535, and the cast
     * turns it into -1.
     */
    public static short decodeShort(byte[] v, int offset, SortOrder sortOrder) {
        int ret;
        if (sortOrder == SortOrder.ASC) {
            ret = v[offset] ^ 0x80;
            for (int i = 1; i < 2; i++) {
                ret = (ret << 8) + (v[offset + i] & 0xff);
            }
        } else {
            // In DESC, every byte is inverted back before the same sign flip and assembly as the
            // ASC branch.
            ret = (v[offset] ^ 0xff) ^ 0x80;
            for (int i = 1; i < 2; i++) {
                ret = (ret << 8) + ((v[offset + i] ^ 0xff) & 0xff);
            }
        }
        return (short) ret;
    }

    /**
     * Negative input is rejected instead of written, and no sign bit is flipped, because
     * non-negative shorts already sort correctly in plain big-endian order.
     */
    public static int encodeUnsignedShort(short v, byte[] out, int offset, SortOrder sortOrder)
        throws IllegalDataException {
        checkForSufficientLength(out, offset, 2);
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_SHORT , value=" + v);
        }

        if (sortOrder == SortOrder.ASC) {
            out[offset + 0] = (byte) (v >> 8);
            out[offset + 1] = (byte) v;
        } else {
            out[offset + 0] = (byte) ((v >> 8) ^ 0xff);
            out[offset + 1] = (byte) (v ^ 0xff);
        }
        return 2;
    }

    /**
     * The loop shifts both bytes into ret; the final cast to short keeps only the low 16 bits,
     * which are exactly those two bytes, so the value ret starts with falls away.
     */
    public static short decodeUnsignedShort(byte[] v, int offset, SortOrder sortOrder) {
        int ret = v[offset];
        if (sortOrder == SortOrder.ASC) {
            for (int i = 0; i < 2; i++) {
                ret = (ret << 8) + (v[offset + i] & 0xff);
            }
        } else {
            for (int i = 0; i < 2; i++) {
                ret = (ret << 8) + ((v[offset + i] ^ 0xff) & 0xff);
            }
        }
        return (short) ret;
    }

    /**
     * Big-endian with the top bit of the first byte flipped: 1 becomes 80 00 00 01 and -1 becomes
     * 7F FF FF FF, so unsigned comparison of the bytes matches int order.
     */
    public static int encodeInt(int v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 4);
        if (sortOrder == SortOrder.ASC) {
            out[offset + 0] = (byte) ((v >> 24) ^ (byte)0x80);
            out[offset + 1] = (byte) (v >> 16);
            out[offset + 2] = (byte) (v >> 8);
            out[offset + 3] = (byte) v;
        } else {
            out[offset + 0] = (byte) (((v >> 24) ^ (byte)0x80) ^ 0xff);
            out[offset + 1] = (byte) ((v >> 16) ^ 0xff);
            out[offset + 2] = (byte) ((v >> 8) ^ 0xff);
            out[offset + 3] = (byte) (v ^ 0xff);
        }
        return 4;
    }

    /** Decode a signed int value from given bytes and offset. */
    public static int decodeInt(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 4);
        int ret;
        if (sortOrder == SortOrder.ASC) {
            // The high byte is sign-restored first; the three following bytes are masked with 0xff
            // so that their sign extension cannot leak into the accumulated value.
            ret = v[offset] ^ 0x80;
            for (int i = 1; i < 4; i++) {
                ret = (ret << 8) + (v[offset + i] & 0xff);
            }
        } else {
            ret = (v[offset] ^ 0xff) ^ 0x80;
            for (int i = 1; i < 4; i++) {
                ret = (ret << 8) + ((v[offset + i] ^ 0xff) & 0xff);
            }
        }
        return ret;
    }

    /** Encode a unsigned int value to given bytes and return the length. */
    public static int encodeUnsignedInt(int v, byte[] out, int offset, SortOrder sortOrder) throws IllegalDataException {
        checkForSufficientLength(out, offset, 4);
        // Only non-negative ints are accepted, and they are written as plain big-endian bytes
        // (inverted for DESC) with no sign flip.
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_INTEGER , value=" + v);
        }
        if (sortOrder == SortOrder.ASC) {
            out[offset + 0] = (byte) ((v >> 24));
            out[offset + 1] = (byte) (v >> 16);
            out[offset + 2] = (byte) (v >> 8);
            out[offset + 3] = (byte) v;
        } else {
            out[offset + 0] = (byte) (((v >> 24)) ^ 0xff);
            out[offset + 1] = (byte) ((v >> 16) ^ 0xff);
            out[offset + 2] = (byte) ((v >> 8) ^ 0xff);
            out[offset + 3] = (byte) (v ^ 0xff);
        }
        return 4;
    }

    /** Decode an unsigned int value from given bytes and offset. */
    public static int decodeUnsignedInt(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 4);
        // ret starts at the first byte, but the four 8-bit shifts in the loop push that value
        // completely out of the 32-bit int, so the result is made only of the four masked bytes.
        int ret = v[offset];
        if (sortOrder == SortOrder.ASC) {
            for (int i = 0; i < 4; i++) {
                ret = (ret << 8) + (v[offset + i] & 0xff);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                ret = (ret << 8) + ((v[offset + i] ^ 0xff) & 0xff);
            }
        }
        return ret;
    }

    /** Encode a signed long value to given bytes and return the length. */
    public static int encodeLong(long v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 8);
        if (sortOrder == SortOrder.ASC) {
            for (int i = offset + 7; i > offset; i--) {
                out[i] = (byte) v;
                v >>>= 8;
            }
            // After seven unsigned shifts of 8, only the original top byte remains in the low bits
            // of v.
            out[offset] = (byte) (v ^ (byte)0x80);
        } else {
            for (int i = offset + 7; i > offset; i--) {
                out[i] = (byte) (v ^ 0xff);
                v >>>= 8;
            }
            out[offset] = (byte) ((v ^ (byte)0x80) ^ 0xff);
        }
        return 8;
    }

    /** Decode a signed long value from given bytes and offset. */
    public static long decodeLong(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 8);
        long ret;
        if (sortOrder == SortOrder.ASC) {
            // The same scheme as decodeInt over eight bytes; because ret is a long, the shifts
            // keep all 64 bits.
            ret = v[offset] ^ 0x80;
            for (int i = 1; i < 8; i++) {
                ret = (ret << 8) + (v[offset + i] & 0xff);
            }
        } else {
            ret = (v[offset] ^ 0xff) ^ 0x80;
            for (int i = 1; i < 8; i++) {
                ret = (ret << 8) + ((v[offset + i] ^ 0xff) & 0xff);
            }
        }
        return ret;
    }

    /** Encode a unsigned long value to given bytes and return the length. */
    public static int encodeUnsignedLong(long v, byte[] out, int offset, SortOrder sortOrder)
        throws IllegalDataException {
        // Delegates with the negative check switched on.
        return encodeUnsignedLong(v, out, offset, sortOrder, true);
    }

    /** Encode a unsigned long value to given bytes and return the length. */
    public static int encodeUnsignedLong(long v, byte[] out, int offset, SortOrder sortOrder,
                                         boolean checkNegative) throws IllegalDataException {
        checkForSufficientLength(out, offset, 8);
        // With checkNegative false, a negative long is written as its raw two's-complement bytes;
        // -1 gives eight 0xFF bytes, which sort after every non-negative value.
        if (checkNegative && v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_LONG , value=" + v);
        }
        if (sortOrder == SortOrder.ASC) {
            // Unlike encodeLong, the loop also covers index offset and never flips the sign bit.
            for (int i = offset + 7; i >= offset; i--) {
                out[i] = (byte) v;
                v >>>= 8;
            }
        } else {
            for (int i = offset + 7; i >= offset; i--) {
                out[i] = (byte) (v ^ 0xff);
                v >>>= 8;
            }
        }
        return 8;
    }

    /** Decode a unsigned long value from given bytes and offset. */
    public static long decodeUnsignedLong(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 8);
        long ret = 0;
        if (sortOrder == SortOrder.ASC) {
            for (int i = 0; i < 8; i++) {
                ret = (ret << 8) + (v[offset + i] & 0xff);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                ret = (ret << 8) + ((v[offset + i] ^ 0xff) & 0xff);
            }
        }
        return ret;
    }

    /** Encode a float value to given bytes and return the length. */
    public static int encodeFloat(float v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 4);
        // Starts from the raw IEEE 754 bit pattern of the float.
        int i = Float.floatToIntBits(v);
        // For a negative float, i >> 31 is -1, so every bit flips; otherwise only the sign bit
        // flips. Then 1 is added. For example 0.0f becomes 0x80000001, -0.0f becomes 0x80000000
        // and 1.0f becomes 0xBF800001, so unsigned order matches float order.
        i = ((i ^ ((i >> Integer.SIZE - 1) | Integer.MIN_VALUE)) + 1);
        Bytes.putInt(out, offset, i);
        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, 4);
        }
        return 4;
    }

    /** Decode a float value from given bytes and offset. */
    public static float decodeFloat(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 4);
        int tmp = 0;
        if (sortOrder == SortOrder.DESC) {
            // For DESC, each byte is un-inverted while it is shifted in, so no temporary copy is
            // needed; the 0xff mask keeps sign extension out of tmp.
            for (int i = offset; i < offset + 4; i++) {
                tmp = tmp << 8;
                tmp = tmp ^ (v[i] ^ 0xff) & 0xff;
            }
        } else {
            tmp = Bytes.toInt(v, offset);
        }
        // Undoes the encoder's +1; a set top bit then means the float was non-negative.
        tmp = tmp - 1;
        // If the top bit of tmp is set, ~tmp >> 31 is 0 and only the sign bit is flipped back; if
        // it is clear, all bits flip. This reverses the encoding for both signs.
        tmp = tmp ^ ((~(tmp) >> Integer.SIZE - 1) | Integer.MIN_VALUE);
        return Float.intBitsToFloat(tmp);
    }

    /** Encode a unsigned float value to given bytes and return the length. */
    public static int encodeUnsignedFloat(float v, byte[] out, int offset, SortOrder sortOrder)
        throws IllegalDataException {
        checkForSufficientLength(out, offset, 4);
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_FLOAT , value=" + v);
        }

        // Raw IEEE bits, with no sign manipulation; for non-negative floats the raw bit patterns
        // already increase with the value.
        int i = Float.floatToIntBits(v);
        Bytes.putInt(out, offset, i);
        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, 4);
        }
        return 4;
    }

    /** Decode a unsigned float value from given bytes and offset. */
    public static float decodeUnsignedFloat(byte[] v, int offset, SortOrder sortOrder)
        throws IllegalDataException {
        checkForSufficientLength(v, offset, 4);
        float value;
        if (sortOrder == SortOrder.DESC) {
            // A copy is inverted for DESC, so the caller's array is left unchanged.
            byte[] tmp = new byte[4];
            invert(v, offset, tmp, 0, 4);
            value = Bytes.toFloat(tmp);
        } else {
            value = Bytes.toFloat(v, offset);
        }

        if (value < 0) {
            throw new IllegalDataException("Illegal data , Cannot decode negative value for UNSIGNED_FLOAT " +
                                               "type, actual value=" + value);
        }
        return value;
    }

    /** Encode a double value to given bytes and return the length. */
    public static int encodeDouble(double v, byte[] out, int offset, SortOrder sortOrder) {
        checkForSufficientLength(out, offset, 8);
        // Same transform as encodeFloat but with 64-bit shifts: for negative values all bits flip,
        // otherwise only the sign bit, and then 1 is added.
        long tmp = Double.doubleToLongBits(v);
        // Encode it just like the float encoding above
        tmp = (tmp ^ ((tmp >> Long.SIZE - 1) | Long.MIN_VALUE)) + 1;
        Bytes.putLong(out, offset, tmp);
        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, 8);
        }
        return 8;
    }

    /** Decode a double value from given bytes and offset. */
    public static double decodeDouble(byte[] v, int offset, SortOrder sortOrder) {
        checkForSufficientLength(v, offset, 8);
        long tmp = 0;
        if (sortOrder == SortOrder.DESC) {
            for (int i = offset; i < offset + 8; i++) {
                tmp = tmp << 8;
                tmp = tmp ^ (((v[i]) ^ 0xff) & 0xff);
            }
        } else {
            tmp = Bytes.toLong(v, offset);
        }
        // Reverses encodeDouble in the same way as decodeFloat: subtract 1, then flip either only
        // the sign bit or all bits, depending on the top bit.
        tmp = tmp - 1;
        tmp = tmp ^ ((~(tmp) >> Long.SIZE - 1) | Long.MIN_VALUE);
        return Double.longBitsToDouble(tmp);
    }

    /** Encode a unsigned double value to given bytes and return the length. */
    public static int encodeUnsignedDouble(double v, byte[] out, int offset, SortOrder sortOrder)
        throws IllegalDataException {
        checkForSufficientLength(out, offset, 8);
        if (v < 0) {
            throw new IllegalDataException("Cannot encode negative value to UNSIGNED_DOUBLE , value=" + v);
        }

        // Raw IEEE bits are written after the negative check, and the bytes are inverted in place
        // for DESC.
        long tmp = Double.doubleToLongBits(v);
        Bytes.putLong(out, offset, tmp);
        if (sortOrder == SortOrder.DESC) {
            invert(out, offset, out, offset, 8);
        }
        return 8;
    }

    /** Decode a unsigned double value from given bytes and offset. */
    public static double decodeUnsignedDouble(byte[] v, int offset, SortOrder sortOrder)
        throws IllegalDataException {
        checkForSufficientLength(v, offset, 8);
        double value;
        if (sortOrder == SortOrder.DESC) {
            byte[] tmp = new byte[8];
            invert(v, offset, tmp, 0, 8);
            value = Bytes.toDouble(tmp);
        } else {
            value = Bytes.toDouble(v, offset);
        }
        if (value < 0) {
            throw new IllegalDataException("Illegal data , Cannot decode negative value for UNSIGNED_DOUBLE " +
                                                                 "type, actual value=" + value);
        }
        return value;
    }

    /**
     * Return the number of decimal bytes required to hold a decimal value of a
     * given precision/scale.
     *
     * @param bd - decimal to get number of bytes needed for storage
     */
    public static int getDecimalByteSize(BigDecimal bd) {
        return getDecimalByteSize(bd, DataType.DECIMAL);
    }

    /**
     * Returns 1 for zero. For example, 12.5 (precision 3, scale 1) needs 1 + (3+1+1)/2 = 3 bytes
     * as DECIMAL, 4 bytes as a negative DECIMAL because of the terminal byte, and 2 + (3+1+1)/2 =
     * 4 bytes as DECIMAL_V2.
     */
    public static int getDecimalByteSize(BigDecimal bd, DataType dataType) {
        assert (bd != null);
        int signum = bd.signum();
        if (signum == 0) {
            return 1; // zero is stored using single byte
        }
        if (dataType == DataType.DECIMAL_V2) {
            // DECIMAL_V2 always reserves an exponent byte and a terminal byte, whatever the sign;
            // an odd scale adds one decimal digit of padding, and base-100 digits are counted by
            // rounding the digit count up to pairs.
            return 2 + (bd.precision() + (bd.scale() % 2 == 0 ? 0 : 1) + 1) / 2;
        }
        // Sign byte plus precision, plus 1 if scale is odd
        return (signum < 0 ? 2 : 1) + (bd.precision() + 1 + (bd.scale() % 2 == 0 ? 0 : 1)) / 2;
    }

    /**
     * Encode BigDecimal in sortable numeric byte format. The encoding is of
     * variable length size.
     *
     * @param v - Big Decimal to encode
     * @param sortOrder - Sort Order of the encoded bytes
     * @return byte array holding bytes which represent sortable big decimal
     */
    public static byte[] encodeDecimal(BigDecimal v, SortOrder sortOrder) {
        // Uses the original DECIMAL format, which normalizes the value first.
        return encodeDecimal(v, sortOrder, DataType.DECIMAL);
    }

    public static byte[] encodeDecimal(BigDecimal v, SortOrder sortOrder, DataType dataType) {
        BigDecimal bd;
        // DECIMAL_V2 encodes the value exactly as given, so its scale survives: 12.50 stays at
        // scale 2. DECIMAL rounds to 38 digits and strips trailing zeros first, which the decoder
        // relies on.
        if (dataType == DataType.DECIMAL_V2) {
            bd = v;
        } else {
            bd = normalize(v);
        }
        int len = getDecimalByteSize(bd, dataType);
        byte[] ret = new byte[len];
        int actualLen;
        if (dataType == DataType.DECIMAL_V2) {
            actualLen = decimalV2ToBytes(bd, ret, 0, len);
        } else {
            actualLen = decimalToBytes(bd, ret, 0, len);
        }
        // The writers return a length different from the allocated one only for a 22-byte negative
        // DECIMAL, which is written as 21 bytes without a terminal, so the array is trimmed to
        // match.
        if (actualLen != len) {
            byte[] tmp = new byte[actualLen];
            System.arraycopy(ret, 0, tmp, 0, actualLen);
            ret = tmp;
        }
        // DESC is applied last, across the whole encoding, exponent and terminal bytes included.
        if (sortOrder == SortOrder.DESC) {
            invert(ret, 0, ret, 0, ret.length);
        }
        return ret;
    }

    /**
     * Decode bytes to bigdecimal
     * @param v - bytes to decode the value from
     * @param offset - offset into v to begin reading.
     * @param length - length of the byte stream
     * @param sortOrder - sort order
     */
    public static BigDecimal decodeDecimal(final byte[] v, int offset, int length, SortOrder sortOrder) {
        return decodeDecimal(v, offset, length, sortOrder, DataType.DECIMAL);
    }

    public static BigDecimal decodeDecimal(byte[] v, int offset, int length, SortOrder sortOrder,
                                           DataType dataType) {
        // DESC input is inverted into a fresh copy, so the caller's bytes are never modified and
        // the format decoders always see ASC bytes starting at offset 0.
        if (sortOrder == SortOrder.DESC) {
            byte[] copy = new byte[length];
            invert(v, offset, copy, 0, length);
            v = copy;
            offset = 0;
        }
        if (dataType == DataType.DECIMAL_V2) {
           return decimalV2FromBytes(v, offset, length);
        }
        return decimalFromBytes(v, offset, length);
    }

    /**
     * Writes an exponent byte at offset, base-100 digits from the end backwards, and a terminal
     * byte as the last byte. For example 12.5 (unscaled 125, scale 1) becomes C0 16 3C 02, while
     * 12.50 becomes C0 16 3C 01. It always returns length, or 1 for zero.
     */
    private static int decimalV2ToBytes(BigDecimal v, byte[] result, int offset, int length) {
        int signum = v.signum();
        if (signum == 0) {
            result[offset] = ZERO_BYTE;
            return 1;
        }
        // index starts one past the end; each --index fills the encoding from its least
        // significant digit byte towards the exponent byte.
        int index = offset + length;
        int scale = v.scale();
        // Equals 1 for any odd scale, positive or negative, and 0 for any even scale.
        int expOffset = (scale % 2) * (scale < 0 ? -1 : 1);
        int multiplyBy;
        BigInteger divideBy;
        // With an odd scale the lowest decimal digit is placed in the tens position of the last
        // base-100 digit, so 125 at scale 1 becomes the digits 12 and 50; only that first digit is
        // split by 10, and later digits use 100.
        if (expOffset == 0) {
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        } else {
            multiplyBy = 10;
            divideBy = BigInteger.TEN;
        }
        int digitOffset;
        BigInteger compareAgainst;
        if (signum == 1) {
            digitOffset = DECIMAL_V2_POS_DIGIT_OFFSET;
            compareAgainst = MAX_LONG;
            // The terminal byte is written before any digit, so the digits end just in front of
            // it.
            result[--index] = scale % 2 == 0 ? DECIMAL_V2_POS_TERMINAL_BYTE : DECIMAL_V2_POS_TERMINAL_BYTE_IF_SCALE_ODD;

            // Removes twice the number of digit bytes minus one, so the exponent byte stores the
            // scale of the leading digit pair; the decoder adds the same amount back from the
            // length it sees.
            scale -=  ((length - 1 - 1 - 1) * 2);
            // For 12.5 this is (-(-1+1))/2 + 64 = 64, with the top bit set, giving 0xC0; a set top
            // bit is how the decoder recognises a positive value.
            result[offset] = (byte)(((-(scale + expOffset)) / 2 + DECIMAL_V2_EXP_BYTE_OFFSET) | 0x80);
        } else {
            digitOffset = DECIMAL_V2_NEG_DIGIT_OFFSET;
            compareAgainst = MIN_LONG;
            result[--index] = scale % 2 == 0 ? DECIMAL_V2_NEG_TERMINAL_BYTE : DECIMAL_V2_NEG_TERMINAL_BYTE_IF_SCALE_ODD;

            scale -=  ((length - 1 - 1 - 1) * 2);
            // Exponent byte is inverted for negative numbers
            result[offset] = (byte)((~(((-(scale + expOffset)) / 2 + DECIMAL_V2_EXP_BYTE_OFFSET) + Byte.MAX_VALUE + 1)) & 0x7F);
        }
        BigInteger bi = v.unscaledValue();
        // compareTo times signum is positive only while the value lies beyond the long range in
        // the direction of its sign, so BigInteger division is used only for that oversized part;
        // after the first pass, later digits are plain base-100.
        while (bi.compareTo(compareAgainst) * signum > 0) {
            BigInteger[] dandr = bi.divideAndRemainder(divideBy);
            bi = dandr[0];
            int digit = dandr[1].intValue();
            result[--index] = (byte)((digit * multiplyBy) + digitOffset);
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        }
        // The value now fits in a long; for a negative number the remainders are negative, which
        // digitOffset turns into bytes in the 1..100 range.
        long l = bi.longValue();
        do {
            // divBy is 10 only for the first, padded digit and 100 after that; the do-while always
            // writes at least one digit byte.
            long divBy = 100 / multiplyBy;
            long digit = l % divBy;
            l = l / divBy;
            result[--index] = (byte)((digit * multiplyBy) + digitOffset);
            multiplyBy = 1;
        } while (l != 0);
        return length;
    }

    /**
     * Same layout as the V2 writer but with other offsets, and with a terminal byte only for
     * negative values. 12.5 becomes C1 0D 33, and -12.5 becomes 3E 59 33 66 with 0x66 (102) as the
     * terminal. Zero is the single byte 0x80.
     */
    private static int decimalToBytes(BigDecimal v, byte[] result, int offset, int length) {
        int signum = v.signum();
        if (signum == 0) {
            result[offset] = ZERO_BYTE;
            return 1;
        }
        int index = offset + length;
        int scale = v.scale();
        int expOffset = (scale % 2) * (scale < 0 ? -1 : 1);
        int multiplyBy;
        BigInteger divideBy;
        if (expOffset == 0) {
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        } else {
            multiplyBy = 10;
            divideBy = BigInteger.TEN;
        }
        int digitOffset;
        BigInteger compareAgainst;
        if (signum == 1) {
            digitOffset = POS_DIGIT_OFFSET;
            compareAgainst = MAX_LONG;
            // A positive value has length - 1 digit bytes, so the exponent is shifted by twice
            // (digit bytes - 1).
            scale -=  ((length - 2) * 2);
            result[offset] = (byte)(((-(scale + expOffset)) / 2 + EXP_BYTE_OFFSET) | 0x80);
        } else {
            digitOffset = NEG_DIGIT_OFFSET;
            compareAgainst = MIN_LONG;
            // A negative value spends one byte on the terminal, so one fewer digit byte counts
            // here; the shift is computed from the original length even when the 21-byte limit
            // below applies.
            scale -=  ((length - 2 - 1) * 2);
            // Exponent byte is inverted for negative numbers
            result[offset] = (byte)((~(((-(scale + expOffset)) / 2 + EXP_BYTE_OFFSET) + Byte.MAX_VALUE + 1)) & 0x7F);
            // Only a 38-digit negative value with odd scale is sized at 22 bytes. Its 20 digit
            // bytes plus the exponent byte fill exactly 21 bytes, so it is written without a
            // terminal, and the decoder sees no trailing 102.
            if (length <= MAX_DECIMAL_BYTES) {
                result[--index] = NEG_TERMINAL_BYTE;
            } else {
                // For negative numbers, if we've reached MAX_DECIMAL_BYTES, then we don't have
                // room to have a terminal byte.
                length = MAX_DECIMAL_BYTES;
                index = offset + length;
            }
        }
        BigInteger bi = v.unscaledValue();
        while (bi.compareTo(compareAgainst) * signum > 0) { // Use compare call instead of ==
            BigInteger[] dandr = bi.divideAndRemainder(divideBy);
            bi = dandr[0];
            int digit = dandr[1].intValue();
            result[--index] = (byte)((digit * multiplyBy) + digitOffset);
            multiplyBy = 1;
            divideBy = ONE_HUNDRED;
        }
        long l = bi.longValue();
        do {
            long divBy = 100 / multiplyBy;
            long digit = l % (divBy);
            l = l / divBy;
            result[--index] = (byte)((digit * multiplyBy) + digitOffset);
            multiplyBy = 1;
        } while (l != 0);
        return length;
    }

    /**
     * Mirrors decimalV2ToBytes. The last byte is always the terminal, the exponent byte gives the
     * sign and the scale of the leading digit, and digits are summed from least to most
     * significant. Decoding C0 16 3C 02 gives unscaled 125 at scale 1, which is 12.5.
     */
    private static BigDecimal decimalV2FromBytes(byte[] bytes, int offset, int length) {
        if (length == 1 && bytes[offset] == ZERO_BYTE) {
            return BigDecimal.ZERO;
        }
        byte[] b = bytes;
        // A clear top bit in the exponent byte means the value is negative; zero was already
        // handled above by the single 0x80 byte.
        int signum = ((b[offset] & 0x80) == 0) ? -1 : 1;
        long l;
        int scale;
        int index;
        byte terminal;
        long multiplier = 100L;
        int begIndex = offset + 1;
        int digitOffset;
        if (signum == 1) {
            digitOffset = DECIMAL_V2_POS_DIGIT_OFFSET;
            // For 0xC0 this gives (64 - 64) * -2 = 0; the scale is later adjusted for the number
            // of digit bytes.
            scale = (byte)(((b[offset] & 0x7F) - DECIMAL_V2_EXP_BYTE_OFFSET) * -2);
            index = offset + length - 1;
            terminal = b[index];
        } else {
            digitOffset = -DECIMAL_V2_NEG_DIGIT_OFFSET;
            // Reverses the complemented, 7-bit negative exponent; the cast to byte wraps the
            // intermediate product back into the range the encoder started from.
            scale = (byte)(((~b[offset] - DECIMAL_V2_EXP_BYTE_OFFSET) - Byte.MAX_VALUE - 1) * -2);
            index = offset + length - 1;
            terminal = b[index];
        }
        // From here on, length counts the exponent byte plus the digit bytes, and leaves out the
        // terminal byte.
        length = index - offset;

        l = signum * b[--index] - digitOffset;
        // The terminal decides whether the last digit's trailing zero is padding, because V2 keeps
        // real trailing zeros: with terminal 02 the digit 50 becomes 5 at one lower scale, while
        // with terminal 01 the 50 is kept and 12.50 decodes with scale 2.
        if (l % 10 == 0 && (terminal == DECIMAL_V2_NEG_TERMINAL_BYTE_IF_SCALE_ODD || terminal == DECIMAL_V2_POS_TERMINAL_BYTE_IF_SCALE_ODD)) {
            scale--;
            l = l / 10;
            multiplier = 10;
        }
        // From this point on, we don't care about byte boundaries, so we can iterate from longs to bytes smoothly.
        while (index > begIndex) {
            // Stops summing in a long before another ×100 step could overflow. Dividing the
            // multiplier by 100 here is undone by the ×100 that starts the BigInteger stage, so
            // the place value carries on unchanged.
            if (l >= MAX_LONG_FOR_DESERIALIZE || multiplier >= Long.MAX_VALUE / 100) {
                multiplier = LongMath.divide(multiplier, 100L, RoundingMode.UNNECESSARY);
                break;
            }
            int digit100 = signum * b[--index] - digitOffset;
            l += digit100 * multiplier;
            multiplier = LongMath.checkedMultiply(multiplier, 100L);
        }
        BigInteger bi;
        if (index > begIndex) {
            bi = BigInteger.valueOf(l);
            // Continues with the remaining higher digits in BigInteger. The sum is built from
            // magnitudes, because signum * byte - digitOffset yields a non-negative digit for both
            // signs, and the sign is applied once at the end.
            BigInteger biMultiplier = BigInteger.valueOf(multiplier).multiply(ONE_HUNDRED);
            do {
                int digit100 = signum * b[--index] - digitOffset;
                bi = bi.add(biMultiplier.multiply(BigInteger.valueOf(digit100)));
                biMultiplier = biMultiplier.multiply(ONE_HUNDRED);
            } while (index > begIndex);
            if (signum == -1) {
                bi = bi.negate();
            }
        } else {
            bi = BigInteger.valueOf(l * signum);
        }
        // Adds back twice (digit bytes - 1), undoing the shift applied when encoding; for 12.5
        // that adds 2 to the interim scale of -1, giving 1.
        scale += ((length - 2) * 2);
        return new BigDecimal(bi, scale);
    }

    /**
     * Decoder for the DECIMAL format. Decoding C1 0D 33 gives the digits 12 and 50; the trailing
     * zero is dropped, giving 125 at scale 1.
     */
    private static BigDecimal decimalFromBytes(byte[] bytes, int offset, int length) {
        if (length == 1 && bytes[offset] == ZERO_BYTE) {
            return BigDecimal.ZERO;
        }
        byte[] b = bytes;
        int signum = ((b[offset] & 0x80) == 0) ? -1 : 1;
        long l;
        int scale;
        int index;
        int digitOffset;
        long multiplier = 100L;
        int begIndex = offset + 1;
        if (signum == 1) {
            digitOffset = POS_DIGIT_OFFSET;
            scale = (byte)(((b[offset] & 0x7F) - EXP_BYTE_OFFSET) * -2);
            index = offset + length;
        } else {
            digitOffset = -NEG_DIGIT_OFFSET;
            scale = (byte)(((~b[offset] - EXP_BYTE_OFFSET) - Byte.MAX_VALUE - 1) * -2);
            // Skip the terminal byte if present
            index = (b[offset + length - 1] == NEG_TERMINAL_BYTE ? offset + length - 1 : offset + length);
        }
        // length now counts the exponent byte plus the digit bytes, without any terminal, so the
        // scale correction at the end is right in both cases.
        length = index - offset;
        l = signum * b[--index] - digitOffset;
        // This test needs no terminal marker because DECIMAL values are normalized: with trailing
        // zeros stripped, a last base-100 digit that is a multiple of ten can only come from
        // odd-scale padding.
        if (l % 10 == 0) {
            scale--;
            l = l / 10;
            multiplier = 10;
        }
        // From this point on, we don't care about byte boundaries, so we can iterate from longs to bytes smoothly.
        while (index > begIndex) {
            // Same switch from long to BigInteger as in decimalV2FromBytes; dividing the
            // multiplier by 100 here is undone by the ×100 in the BigInteger stage.
            if (l >= MAX_LONG_FOR_DESERIALIZE || multiplier >= Long.MAX_VALUE / 100) {
                multiplier = LongMath.divide(multiplier, 100L, RoundingMode.UNNECESSARY);
                break;
            }
            int digit100 = signum * b[--index] - digitOffset;
            l += digit100 * multiplier;
            multiplier = LongMath.checkedMultiply(multiplier, 100L);
        }
        BigInteger bi;
        if (index > begIndex) {
            bi = BigInteger.valueOf(l);
            BigInteger biMultiplier = BigInteger.valueOf(multiplier).multiply(ONE_HUNDRED);
            do {
                int digit100 = signum * b[--index] - digitOffset;
                bi = bi.add(biMultiplier.multiply(BigInteger.valueOf(digit100)));
                biMultiplier = biMultiplier.multiply(ONE_HUNDRED);
            } while (index > begIndex);
            if (signum == -1) {
                bi = bi.negate();
            }
        } else {
            // When every digit fit in the long, the magnitude is given its sign here instead of
            // negating a BigInteger.
            bi = BigInteger.valueOf(l * signum);
        }
        scale += ((length - 2) * 2);
        return new BigDecimal(bi, scale);
    }

    /**
     * Throws an unchecked RuntimeException when fewer than requiredLength bytes remain after
     * offset; for example, a 4-byte array read at offset 1 for 4 bytes reports "had: 3".
     */
    public static void checkForSufficientLength(byte[] b, int offset, int requiredLength) {
        if (b.length < offset + requiredLength) {
            throw new RuntimeException(
                "Not enough bytes, required:" + requiredLength + ", had: " + (b.length - offset));
        }
    }

    /**
     * Checked variant for callers that already know the available length; the message names the
     * DataType being parsed.
     */
    public static void checkForSufficientLength(int actualLength, int requiredLength, DataType type)
        throws IllegalDataException {
        if (actualLength < requiredLength) {
            throw new IllegalDataException("Not enough bytes to parse " + type + " value, required length=" +
                                               requiredLength + ", actual length=" + actualLength);
        }
    }

    /**
     * Linear scan using lhs.equals; it returns false when no candidates are given.
     */
    public static boolean equalsAny(LDataType lhs, LDataType... rhs) {
        for (int i = 0; i < rhs.length; i++) {
            if (lhs.equals(rhs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * BINARY, CHAR and DECIMAL carry a declared length; needPadding below is the same set without
     * DECIMAL.
     */
    public static boolean needLength(DataType type) {
        if (type == DataType.BINARY || type == DataType.CHAR ||
            type == DataType.DECIMAL) {
            return true;
        }
        return false;
    }

    public static boolean needPadding(DataType type) {
        if (type == DataType.BINARY || type == DataType.CHAR) {
            return true;
        }
        return false;
    }

    /**
     * Types whose value is stored as the bytes themselves; ENCODED_VARBINARY is left out because
     * it goes through the group encoding above.
     */
    public static boolean isDirectBytesType(DataType type) {
        return type == DataType.BINARY ||
            type == DataType.VARBINARY ||
            type == DataType.BLOB;
    }

    /**
     * Every type whose Java value is a byte array, the escaped ENCODED_VARBINARY included;
     * valueToString prints all of them as binary.
     */
    public static boolean isBytesType(DataType type) {
        return type == DataType.BINARY ||
            type == DataType.VARBINARY ||
            type == DataType.ENCODED_VARBINARY ||
            type == DataType.BLOB;
    }

    /**
     * Relies only on the enum constant's name, so any DataType whose name begins with UNSIGNED_
     * counts.
     */
    public static boolean isUnsignedType(DataType type) {
        return type.name().startsWith("UNSIGNED_");
    }

    /**
     * Produces "(10,2)" for maxLength 10 with scale 2, "(10)" with a null scale, and an empty
     * string whenever maxLength is null, even if a scale is given.
     */
    public static String lengthToString(Integer maxLength, Integer scale) {
        if (maxLength != null) {
            StringBuilder str = new StringBuilder();
            str.append("(");
            str.append(maxLength);

            if (scale != null) {
                str.append(",");
                str.append(scale);
            }

            str.append(")");
            return str.toString();
        }
        return "";
    }

    /**
     * Validate data type length, if length <= 0 throws {@link IllegalArgumentException}
     * @param length
     */
    public static void validateLength(int length) throws IllegalArgumentException{
        // Zero is rejected along with negative lengths.
        if (length <= 0) {
            throw new IllegalArgumentException("Data type length must be greater than zero" +
                                                   ", but has " + length);
        }
    }

    /**
     * Validate precision and scale value, if illegal, throws {@link IllegalArgumentException}
     * @param precision
     * @param scale
     */
    public static void validatePrecisionAndScale(int precision, int scale)
        throws IllegalArgumentException {
        // Precision must lie in 1..38, and scale in 0..precision; for example (10, 11) and (39, 0)
        // are both rejected.
        if (precision < DECIMAL_MIN_PRECISION || precision > DECIMAL_MAX_PRECISION) {
            throw new IllegalArgumentException("Illegal precision for DECIMAL, must be within " +
                                                   "[" + DECIMAL_MIN_PRECISION + ", " + DECIMAL_MAX_PRECISION + "]" +
                                                   ", but has " + precision);
        }
        if (scale < 0 || scale > precision) {
            throw new IllegalArgumentException("Illegal scale for DECIMAL, must be within [0, precision]" +
                                                   ", but has " + scale);
        }
    }

    /**
     * Rounds to 38 significant digits half up, then strips trailing zeros: 12.500 becomes 12.5,
     * and 100 becomes 1E+2 with scale -2, a negative scale the decimal encoders handle.
     */
    public static BigDecimal normalize(BigDecimal bigDecimal) {
        return bigDecimal.round(DEFAULT_MATH_CONTEXT).stripTrailingZeros();
    }

    /**
     * Rounds only when both the value's type and the column's type map to client type DECIMAL; the
     * value is then cast to BigDecimal, and any other combination is returned as it is.
     */
    public static Object roundForDecimalIfNecessary(Object value, LDataType actualType, LColumn meta)
        throws IllegalDataException {
        if (actualType.getClientType() == DataType.DECIMAL
            && meta.getDataType().getClientType() == DataType.DECIMAL) {
            return setDecimalWidthAndScale((BigDecimal)value, meta.getPrecision(), meta.getScale());
        }
        return value;
    }

    public static BigDecimal setDecimalWidthAndScale(BigDecimal decimal,
                                                     int precision, Integer scaleOrNull) throws IllegalDataException {
        // A null scale is treated as 0 for the integer-digit check below, but no rescaling
        // happens.
        int scale = (scaleOrNull == null ? 0 : scaleOrNull);
        // Compares the number of integer digits allowed with the number present. With precision 5
        // and scale 2, three integer digits are allowed, so 1234.5 (4 integer digits) is rejected
        // while 123.456 passes.
        if (precision - scale < decimal.precision() - decimal.scale()) {
            throw new IllegalDataException("Illegal decimal value " +
                                               decimal + " " + lengthToString(decimal.precision(), decimal.scale()) +
                                               ", but schema is " + lengthToString(precision, scale));
        }
        if (scaleOrNull != null) {
            // ROUND_DOWN truncates toward zero, so 123.456 becomes 123.45 and -123.456 becomes
            // -123.45; a larger declared scale pads with zeros.
            decimal = decimal.setScale(scale, BigDecimal.ROUND_DOWN);
        }
        return decimal;
    }
    /**
     * Renders nested collections recursively: sets and maps are wrapped in braces, with map
     * entries as key:value, and lists in brackets. Element order is whatever the underlying Set or
     * Map iterator gives.
     */
    public static String valueToString(CollectionDataType type, Object value) {
        String printableValue;
        if (value != null) {
            if (type instanceof SetType) {
                SetType setType = (SetType) type;
                List<String> elementStrList = new ArrayList<>();
                for (Object obj : (Set) value) {
                    // A null element DataType means the elements are themselves collections, so
                    // recursion uses the collection overload instead of the scalar one.
                    if (setType.getDataType() == null) {
                        elementStrList.add(valueToString(setType.getCollectionDataType(), obj));
                    } else {
                        elementStrList.add(valueToString(setType.getDataType(), obj));
                    }
                }

                StringBuilder builder = new StringBuilder();
                builder.append("{");
                builder.append(StringUtils.join(",", elementStrList));
                builder.append("}");

                printableValue = builder.toString();
            } else if (type instanceof MapType) {
                MapType mapType = (MapType) type;
                List<String> elementStrList = new ArrayList<>();

                // Keys and values are each routed to the scalar or the collection overload
                // independently, so a map may pair scalar keys with collection values.
                Map<Object, Object> map = (Map<Object, Object>) value;
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    String keyStr;
                    String valueStr;
                    if (mapType.getKeyDataType() == null) {
                        // 如果不是基本数据类型的话，则认为其是collection data type
                        keyStr = valueToString(mapType.getKeyCollectionDataType(), entry.getKey());
                    } else {
                        keyStr = valueToString(mapType.getKeyDataType(), entry.getKey());
                    }

                    if (mapType.getValueDataType() == null) {
                        // 如果不是基本数据类型的话，则认为其是collection data type
                        valueStr = valueToString(mapType.getValueCollectionDataType(), entry.getValue());
                    } else {
                        valueStr = valueToString(mapType.getValueDataType(), entry.getValue());
                    }

                    elementStrList.add(keyStr + ":" + valueStr);
                }

                StringBuilder builder = new StringBuilder();
                builder.append("{");
                builder.append(StringUtils.join(",", elementStrList));
                builder.append("}");

                printableValue = builder.toString();
            } else if (type instanceof ListType) {
                ListType listType = (ListType)type;
                List<String> elementStrList = new ArrayList<>();
                for (Object obj : (List)value) {
                    if (listType.getDataType() == null) {
                        // 如果不是基本数据类型的话，则认为其是一个collection data type
                        elementStrList.add(valueToString(listType.getCollectionDataType(), obj));
                    } else {
                        // 其为一个基本数据类型
                        elementStrList.add(valueToString(listType.getDataType(), obj));
                    }
                }

                StringBuilder builder = new StringBuilder();
                builder.append("[");
                builder.append(StringUtils.join(",", elementStrList));
                builder.append("]");

                printableValue = builder.toString();
            } else {
                throw new RuntimeException("unknown collection data type: " + type);
            }
        } else {
            printableValue = "null";
        }

        return printableValue;
    }

    /**
     * Byte-valued types are printed with Bytes.toStringBinary; strings are cut off after 1024
     * characters with a note giving the count left out; any other type uses the value's own
     * toString.
     */
    public static String valueToString(DataType type, Object value) {
        String printableValue;
        if (value != null) {
            switch (type) {
                case BLOB:
                case VARBINARY:
                case BINARY:
                case ENCODED_VARBINARY:
                    byte[] bytes = (byte[])value;
                    // Only the first 1024 bytes are rendered, followed by the count of bytes not
                    // shown; for a 1500-byte value that suffix reads "...<476 bytes more>".
                    if (bytes.length > MAX_BYTES_TO_PRINT) {
                        printableValue = Bytes.toStringBinary((byte[]) value, 0, MAX_BYTES_TO_PRINT);
                        printableValue += " ...<" + (bytes.length - MAX_BYTES_TO_PRINT) + " bytes more>";
                    } else {
                        printableValue = Bytes.toStringBinary((byte[]) value);
                    }
                    break;
                case STRING:
                    printableValue = (String) value;
                    if (printableValue.length() > MAX_BYTES_TO_PRINT) {
                        printableValue = printableValue.substring(0, MAX_BYTES_TO_PRINT);
                        printableValue += "...<" + (((String) value).length() - MAX_BYTES_TO_PRINT)
                            + " chars more>";
                    }
                    break;
                default:
                    printableValue = value.toString();
                    break;
            }
        } else {
            // Any other type prints a plain "null"; only STRING gets the extra marker.
            if (type.equals(DataType.STRING)) {
                // 用于在出现空字符串和空值的时候，区分开来
                printableValue = "null @isNull";
            } else {
                printableValue = "null";
            }
        }


        return printableValue;
    }

    /**
     * Compares the given ranges with Bytes.compareTo and negates the result for DESC; the slice
     * overload and the whole-array overload below differ only in the range compared.
     */
    public static int compareValueBytes(byte[] lhs, int lhsOffset, int lhsLength,
                                    byte[] rhs, int rhsOffset, int rhsLength, SortOrder sortOrder) {
        int ret = Bytes.compareTo(lhs, lhsOffset, lhsLength, rhs, rhsOffset, rhsLength);
        if (sortOrder == SortOrder.ASC) {
            return ret;
        } else {
            return ret * -1;
        }
    }

    public static int compareValueBytes(byte[] lhs, byte[] rhs, SortOrder sortOrder) {
        int ret = Bytes.compareTo(lhs, rhs);
        if (sortOrder == SortOrder.ASC) {
            return ret;
        } else {
            return ret * -1;
        }
    }

    /** 按value比较，而不是直接对bytes进行比较 */
    public static int compareValue(Object o1, Object o2, LDataType dataType, SortOrder sortOrder)
        throws IllegalDataException {
        // Both values are converted with the type's own toBytes before the bytes are compared, so
        // the resulting order is the byte order of that type's encoding, negated for DESC.
        byte[] o1ValueBytes = dataType.toBytes(o1);
        byte[] o2ValueBytes = dataType.toBytes(o2);

        int ret = Bytes.compareTo(o1ValueBytes, 0, o1ValueBytes.length,
            o2ValueBytes, 0, o2ValueBytes.length);
        if (sortOrder == SortOrder.ASC) {
            return ret;
        } else {
            return ret * -1;
        }
    }

    /**
     * Looks up the type instance registered for this type's client type and compares the two
     * objects with that instance's comparator.
     */
    public static int compareHbaseNumericTypeValue(Object o1, Object o2, LDataType dataType) {
        return LDataTypeFactory.INSTANCE.getTypeInstance(dataType.getClientType()).getComparator()
                .compare(o1, o2);
    }


    /**
     * Applies the 8-byte group encoding, then inverts the whole result for DESC, markers included.
     */
    public static byte[] encodeEVarbinary(byte[] src, int offset, int length, SortOrder sortOrder) {
        byte[] v = encodeEVarbinaryToBytes(src, offset, length);

        // The encoded array is new, so it can be inverted in place.
        if (sortOrder == SortOrder.DESC) {
            invert(v, 0, v, 0, v.length);
        }

        return v;
    }

    /**
     * DESC input is un-inverted into a copy, so the caller's buffer stays unchanged and the group
     * decoder only ever sees ASC markers.
     */
    public static byte[] decodeEVarbinary(byte[] value, int offset, int length,  SortOrder sortOrder) {
        if (sortOrder == SortOrder.DESC) {
            byte[] copy = new byte[length];
            invert(value, offset, copy, 0, length);
            return decodeEVarbinaryFromBytes(copy, 0, length);
        }

        return decodeEVarbinaryFromBytes(value, offset, length);
    }

    /**
     * Finds the length of one encoded value at offset by scanning group markers. If the first
     * marker is neither 9 nor -10 (9 inverted by DESC), the value is a single 9-byte group. An ASC
     * 18-byte value with markers 9 and then 2 returns 18.
     */
    public static int getEVarbinaryLen(byte[] v, int offset, int len) {
        if (len <= DataTypeUtils.EB_GROUP_LEN) {
            throw new IllegalArgumentException("length " + len + " must be greater than " + EB_GROUP_LEN);
        }

        // The first group's marker sits right after its 8 data bytes, at offset + 8.
        byte mark = v[offset + EB_GROUP_LEN];

        // -(EB_GROUP_SIGNAL + 1) equals -10, the byte 0xF6, which is 9 XOR 0xFF, so both ASC and
        // DESC continuation markers are recognised.
        if (mark != EB_GROUP_SIGNAL && mark != -(EB_GROUP_SIGNAL + 1)) {
            return 9;
        }

        int group = 1;
        // The marker of group g sits at offset + 9g - 1, so the loop checks offsets 8, 17, 26 and
        // onward while they still hold the continuation mark.
        int index = offset + (EB_GROUP_LEN + 1) * group - 1;
        while (index < offset + len && v[index] == mark) {
            group += 1;
            index = offset + (EB_GROUP_LEN + 1) * group - 1;
        }

        // If the scan runs past len, the last position it tested lies outside the buffer, so that
        // group is not counted.
        if (index >= offset + len) {
            group -= 1;
        }

        return (EB_GROUP_LEN + 1) * group;
    }

    /**
     * Copies full 8-byte groups, each followed by marker 9, or by 8 when it is the very last
     * group; a partial tail is copied into a final zero-filled group whose marker is its byte
     * count. For example 10 bytes become 18: eight bytes, 9, two bytes, six zeros, 2.
     */
    private static byte[] encodeEVarbinaryToBytes(byte[] v, int offset, int len) {
        int retLen = 0;
        int retOffset = 0;

        // group counts only full groups; an empty input gives a zero-length result.
        int group = len/ EB_GROUP_LEN;

        // Lengths that are a multiple of 8 need no extra group; otherwise one more group holds the
        // partial tail.
        if (len % EB_GROUP_LEN == 0) {
            retLen = group * (EB_GROUP_LEN + 1);
        } else {
            retLen = (group + 1) * (EB_GROUP_LEN + 1);
        }

        byte[] ret = new byte[retLen];

        while (group > 0) {
            group -= 1;
            System.arraycopy(v, offset, ret, retOffset, EB_GROUP_LEN);
            len -= EB_GROUP_LEN;
            offset += EB_GROUP_LEN;
            retOffset += EB_GROUP_LEN;

            // When the data ends exactly on a group boundary, the last full group's marker is 8
            // instead of 9, which tells the decoder all 8 bytes are real.
            if (len == 0) {
                ret[retOffset++] = (byte) EB_GROUP_LEN;
            } else {
                ret[retOffset++] = EB_GROUP_SIGNAL;
            }
        }

        // Bytes of the final group past the tail are left as the array's zeros, and its marker at
        // position 8 records how many are real.
        if (len != 0) {
            System.arraycopy(v, offset, ret, retOffset, len);
            // retOffset + 8 is the marker slot of the final group, because retOffset points at the
            // start of that group.
            ret[retOffset + EB_GROUP_LEN] = (byte) len;
        }
        return ret;
    }

    /**
     * Expects a whole number of 9-byte groups. The output length is 8 for each group but the last,
     * plus the last group's marker: an 18-byte input ending in marker 2 yields 10 bytes.
     */
    private static byte[] decodeEVarbinaryFromBytes(byte[] v, int offset, int len) {
        assert len % (EB_GROUP_LEN + 1) == 0;
        int group = len / (EB_GROUP_LEN + 1);
        // The last byte of the input is the final group's marker, which holds its count of real
        // bytes.
        int retLen = (group - 1) * EB_GROUP_LEN + v[offset + (len - 1)];
        byte[] ret = new byte[retLen];
        int retOffset = 0;
        byte flag;
        while (group > 0) {
            group -= 1;
            // Any marker other than 9 closes the value: its own count of bytes is copied and the
            // loop ends.
            flag = v[offset + EB_GROUP_LEN];
            if (EB_GROUP_SIGNAL != flag) {
                len = flag;
                System.arraycopy(v, offset, ret, retOffset, len);
                break;
            }

            System.arraycopy(v, offset, ret, retOffset, EB_GROUP_LEN);
            retOffset += EB_GROUP_LEN;
            offset += (EB_GROUP_LEN + 1);
            len -= (EB_GROUP_LEN + 1);
        }

        return ret;
    }

    /**
     * The geometry serializes itself; for DESC, a new inverted copy is returned and the serialized
     * array stays as it was.
     */
    public static byte[] encodeLindormGeometry(LGeometry.LindormGeometry lGeometry, SortOrder sortOrder) {
        byte[] serialized = lGeometry.serialize();
        if (sortOrder == SortOrder.DESC) {
            byte[] descValue = new byte[serialized.length];
            invert(serialized, 0, descValue, 0, serialized.length);
            return descValue;
        } else {
            return serialized;
        }
    }

    /**
     * Decode bytes to a list of {flag, boundingBox, Extended-WKB}.
     */
    public static List<Object> decodeLindormGeometryBytes(final byte[] v) throws IllegalDataException {
        // The list always holds three entries in this order: the flag as a Byte, the Envelope or
        // null, and the extended WKB bytes. The input must have at least the two header bytes.
        List<Object> params = new ArrayList<>(3);
        // Byte 0 is the version and byte 1 the flag; the flag is added to the list before the
        // version is checked.
        byte version = v[0], flag = v[1];
        params.add(flag);
        if (!LGeometry.LindormGeometry.checkVersionValid(version)) {
            throw new IllegalDataException("Version not supported");
        }

        Envelope boundingBox;
        byte[] eWkb;
        // Flag bit 8 marks a stored bounding box
        if (LGeometry.LindormGeometry.checkFlag(flag, 8)) {
            // The four bounds are floats at offsets 2, 6, 10 and 14. Math.nextAfter moves each one
            // float step outward (minimums down, maximums up), so the box built from them is never
            // smaller than the stored float bounds.
            double xmin = Math.nextAfter(Bytes.toFloat(v, 2), Double.NEGATIVE_INFINITY);
            double xmax = Math.nextAfter(Bytes.toFloat(v, 2 + 4), Double.POSITIVE_INFINITY);
            double ymin = Math.nextAfter(Bytes.toFloat(v, 2 + 4 + 4), Double.NEGATIVE_INFINITY);
            double ymax = Math.nextAfter(Bytes.toFloat(v, 2 + 4 + 4 + 4), Double.POSITIVE_INFINITY);
            boundingBox = new Envelope(xmin, xmax, ymin, ymax);
            // With a bounding box present, the extended WKB begins after 2 header bytes and 16
            // bound bytes, at offset 18; without one it begins at offset 2.
            eWkb = Arrays.copyOfRange(v, 2 + 4 + 4 + 4 + 4, v.length);
        } else {
            boundingBox = null;
            eWkb = Arrays.copyOfRange(v, 2, v.length);
        }
        params.add(boundingBox);
        params.add(eWkb);
        return params;
    }

    /**
     * Chooses the concrete geometry class from the base WKB type code; any other code falls back
     * to the generic geometry, which keeps the code itself.
     */
    public static Object decodeLindormGeometry(final byte[] v) throws IllegalDataException {
        List<Object> params = decodeLindormGeometryBytes(v);
        byte flag = (byte) params.get(0);
        Envelope boundingBox = (Envelope) params.get(1);
        byte[] eWkb = (byte[]) params.get(2);
        // getWkbTypeCode parses the same input again to reach the WKB header, so v must be the
        // whole serialized value.
        int wkbTypeCode = getWkbTypeCode(v);
        // The codes are the standard WKB base types 1 to 7: Point, LineString, Polygon,
        // MultiPoint, MultiLineString, MultiPolygon and GeometryCollection.
        switch (wkbTypeCode) {
            case 1:return new LPoint.LindormPoint(flag, boundingBox, eWkb);
            case 2:return new LLineString.LindormLineString(flag, boundingBox, eWkb);
            case 3:return new LPolygon.LindormPolygon(flag, boundingBox, eWkb);
            case 4:return new LMultiPoint.LindormMultiPoint(flag, boundingBox, eWkb);
            case 5:return new LMultiLineString.LindormMultiLineString(flag, boundingBox, eWkb);
            case 6:return new LMultiPolygon.LindormMultiPolygon(flag, boundingBox, eWkb);
            case 7:return new LGeometryCollection.LindormGeometryCollection(flag, boundingBox, eWkb);
            default:return new LGeometry.LindormGeometry(flag, boundingBox, eWkb, wkbTypeCode);
        }
    }

    /**
     * Get the base WKB type code, dropping the extended flag bits and the
     * thousands used for the Z/M dimensions.
     */
    public static int getWkbTypeCode(final byte[] v) throws IllegalDataException {
        // Reads the WKB byte-order byte and then the 32-bit type word, using JTS stream classes
        // set to the declared byte order.
        byte[] eWkb = (byte[]) decodeLindormGeometryBytes(v).get(2);
        InStream is = new ByteArrayInStream(eWkb);
        ByteOrderDataInStream dis = new ByteOrderDataInStream();
        dis.setInStream(is);
        byte byteOrderWKB;
        int typeInt;
        try {
            byteOrderWKB = dis.readByte();
            // 1 = little endian (NDR), 0 = big endian (XDR)
            if (byteOrderWKB == 1)
                dis.setOrder(2);
            else if (byteOrderWKB == 0)
                dis.setOrder(1);
            typeInt = dis.readInt();
        } catch (IOException e) {
            throw new IllegalDataException("Error while read geometry byte array.");
        } catch (ParseException e) {
            throw new IllegalDataException("Error while parse geometry wkb type.");
        }
        // Keeping the low 16 bits drops extended-WKB flag bits in the high half; for example
        // 0x20000001 becomes 1.
        typeInt = typeInt & 0xffff;
        // Removes the thousands used for Z, M and ZM variants, so 1001 and 3002 become 1 and 2.
        return typeInt % 1000;
    }

    /**
     * True for the thirteen signed, unsigned and decimal numeric types listed; the H-prefixed
     * numeric types do not count here.
     */
    public static boolean isNumberType(DataType type) {
        if (type != DataType.INT && type != DataType.DECIMAL && type != DataType.LONG &&
            type != DataType.SHORT && type != DataType.FLOAT && type != DataType.DOUBLE &&
            type != DataType.DECIMAL_V2 && type != DataType.UNSIGNED_BYTE &&
            type != DataType.UNSIGNED_INTEGER && type != DataType.UNSIGNED_DOUBLE &&
            type != DataType.UNSIGNED_FLOAT && type != DataType.UNSIGNED_SHORT &&
            type != DataType.UNSIGNED_LONG) {
            return false;
        }
        return true;
    }

    /**
     * Accepts text that any of the java.sql parsers take: a full timestamp first, then time only,
     * then date only; only IllegalArgumentException moves on to the next attempt.
     */
    public static boolean canConvertToTimeType(String input) {
        try {
            Timestamp.valueOf(input);
            return true;
        } catch (IllegalArgumentException e) {
            try {
                // Only have hms segment
                Time.valueOf(input);
                return true;
            } catch (IllegalArgumentException e1) {
                try {
                    // Only have ymd segment
                    Date.valueOf(input);
                    return true;
                } catch (IllegalArgumentException e2) {
                    return false;
                }
            }
        }
    }

    /**
     * Checks the seven H-prefixed enum values; the two overloads below check LDataType instances
     * against the sets built in the static block.
     */
    public static boolean isHBaseDataType(DataType type) {
        return type == DataType.HBOOLEAN || type == DataType.HLONG
            || type == DataType.HFLOAT || type == DataType.HDOUBLE
            || type == DataType.HINT || type == DataType.HSHORT
            || type == DataType.HSTRING;
    }

    public static boolean isHBaseDataType(LDataType type) {
        return hbaseDataType.contains(type);
    }

    public static boolean isHBaseNumericType(LDataType type) {
        return hbaseNumericDataType.contains(type);
    }


    // ARRAY layout, version 1:
    //  | Version(byte) | Number(VInt) | Element type ordinal(VInt) | Element | ... | Element |
    // Variable-width element: | LEN(VInt), -1 for null | ValueBytes |
    // Fixed-width element:    | null signal(byte) | ValueBytes, zero-filled placeholder for null |
    public static byte[] encodeArray(ArrayList<Object> items, LDataType elementType) throws IOException {
        // A null list is rejected, while an empty list encodes as just the header with a count of
        // 0.
        if (items == null) {
            throw new IllegalDataException("ARRAY items cannot be null.");
        }
        // The element type's fixed-width flag chooses between a length prefix and a null-flag byte
        // per element; decodeArray makes the same choice from the ordinal stored in the header.
        boolean needsLengthPrefix = !elementType.isFixedWidth();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream tmp = new DataOutputStream(outputStream);
        byte version = 1; // Fixed value for Lindorm Version.
        tmp.writeByte(version); // Write the version
        WritableUtils.writeVInt(tmp, items.size()); // Write the number of elements
        WritableUtils.writeVInt(tmp, elementType.getOrdinal()); // Write the type of element

        if (needsLengthPrefix) {
            for (int i = 0; i < items.size(); i++) {
                // A null element writes a length of -1 and no value bytes, which keeps it apart
                // from an empty value of length 0.
                byte[] itemBytes = items.get(i) == null ? new byte[0] : elementType.toBytes(items.get(i));
                int itemLength = items.get(i) == null ? -1 : itemBytes.length;
                WritableUtils.writeVInt(tmp, itemLength); // Write the length of the current element
                tmp.write(itemBytes); // Write the bytes of the current element
            }
        } else {
            for (Object item : items) {
                // Write the signal value.
                tmp.write(item == null ? 1 : 0);
                // A null element still takes getByteSize zero bytes after its flag of 1, so every
                // fixed-width element occupies one flag byte plus the type's width.
                byte[] itemBytes = item == null ? new byte[elementType.getByteSize()] : elementType.toBytes(item);
                tmp.write(itemBytes); // Write the bytes of the current element
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Reverses encodeArray for the range offset..offset+length. Elements are read until the range
     * runs out; the count in the header only sizes the result list.
     */
    public static ArrayList<Object> decodeArray(byte[] bytes, int offset, int length) throws IOException {
        // A zero-length array decodes to an empty list before any header is read.
        if (Arrays.equals(bytes, new byte[0])) {
            return new ArrayList<Object>();
        }
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Input bytes for ARRAY cannot be null or empty.");
        }
        // The stream is bounded to the given range, so available() reaches zero at offset + length
        // and not at the end of the array.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes, offset, length);
        DataInputStream tmp = new DataInputStream(inputStream);
        byte version = tmp.readByte(); // Read the version
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported version for ARRAY data: " + version);
        }
        // The stored count sets the list's initial capacity but does not limit the loops below.
        int size = WritableUtils.readVInt(tmp); // Read the number of elements
        ArrayList<Object> decodedItems = new ArrayList<>(size);
        // Parse the type for elements, and generate method.
        int typeOrdinal = WritableUtils.readVInt(tmp);
        // The element ordinal is mapped back to a client type and then to its type instance, which
        // gives both the fixed-width flag and the width.
        DataType elementType = LDataTypeFactory.INSTANCE.getClientTypeByOrdinal(typeOrdinal);
        LDataType lDataType = LDataTypeFactory.INSTANCE.getTypeInstance(elementType);
        boolean hasLengthPrefix = !lDataType.isFixedWidth();

        if (hasLengthPrefix) {
            // A length of -1 adds null; otherwise exactly that many bytes are read and decoded
            // with fromTransferBytes.
            while (tmp.available() > 0) {
                int itemLength = WritableUtils.readVInt(tmp);
                if (itemLength == -1) {
                    decodedItems.add(null);
                } else {
                    byte[] itemBytes = new byte[itemLength];
                    tmp.read(itemBytes);
                    decodedItems.add(lDataType.fromTransferBytes(itemBytes));
                }
            }
        } else {
            int dataTypeLength = lDataType.getByteSize();
            while (tmp.available() > 0) {
                byte isNullFlag = tmp.readByte();
                if (isNullFlag == 1) {
                    decodedItems.add(null);
                    // Skips the zero-filled placeholder that encodeArray wrote for a null, so the
                    // next flag byte lines up.
                    tmp.read(new byte[dataTypeLength]);
                    continue;
                }
                byte[] itemBytes = new byte[dataTypeLength];
                tmp.read(itemBytes);
                Object deserializedItem = lDataType.fromTransferBytes(itemBytes);
                decodedItems.add(deserializedItem);
            }
        }
        return decodedItems;
    }

    // Check that the array element has the expected class; nested ArrayLists are rejected.
    public static void checkArrayElementClass(LDataType dataType, Object value) {
        // Takes the expected class from the type's Java class and applies the class check below.
        checkArrayElementClass(dataType.getJavaClass(), value);
    }
    /**
     * Null passes; a nested ArrayList is refused; any other class must equal origin exactly, so an
     * instance of a subclass is rejected too.
     */
    public static void checkArrayElementClass(Class<?> origin, Object newObj) {
        if (newObj == null) { // Null elements are allowed.
            return;
        }
        // The check compares the exact class, so only a java.util.ArrayList counts as nesting
        // here.
        if (newObj.getClass() == ArrayList.class) {
            throw new IllegalArgumentException("ARRAY type does not support array nesting, please check your input data.");
        }
        // On a mismatch, both classes are translated to type names for the message; if that lookup
        // itself throws LindormException, it is wrapped in a RuntimeException.
        if (origin != newObj.getClass()) {
            try {
                throw new IllegalArgumentException("The element in your list is " + LDataTypeFactory.INSTANCE.getTypeByClass(origin) + " type, which is not compatible with " +
                        LDataTypeFactory.INSTANCE.getTypeByClass(newObj.getClass()) + "[].");
            } catch (LindormException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Returns true if the list is non-empty and every element is null.
    public static boolean isNullValueArray(ArrayList<?> list) {
        // A HashSet collapses duplicates, so [null, null] becomes {null} and passes, while an
        // empty list gives an empty set and returns false.
        HashSet set = new HashSet<>(list);
        if (set.size() == 1 && set.contains(null)) {
            return true;
        }
        return false;
    }
}
