/*
 * Handles MultiLineString geometry values through one shared INSTANCE. Values arrive as
 * LindormMultiLineString objects or as WKT strings, must carry WKB type code 5, and are written by
 * DataTypeUtils.encodeLindormGeometry in the requested sort order. Reading copies the byte slice,
 * inverting it for DESC, checks for the same code 5 and passes the buffer to
 * DataTypeUtils.decodeLindormGeometry. Because both directions check the code, no other geometry
 * kind is written or decoded through this class.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.MultiLineString;

public class LMultiLineString extends LDataType<LMultiLineString.LindormMultiLineString> {

    public static final LMultiLineString INSTANCE = new LMultiLineString();

    private LMultiLineString() {
        super(DataType.MULTILINESTRING, LindormMultiLineString.class);
    }

    @Override
    public int getByteSize() {
        // Values are variable length, so there is no size to report without a value to measure.
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for " + "variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // The size comes from serializing the whole value, so each call pays for a full encode;
        // null counts as 0.
        return obj == null ? 0 : ((LindormMultiLineString) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Casting is allowed only to this singleton or to the generic LGeometry singleton,
        // compared by identity.
        return targetType == INSTANCE || targetType == LGeometry.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        LindormMultiLineString lindormMultiLineString = (LindormMultiLineString) value;
        // A value of another class fails on the cast above with ClassCastException; a wrapper that
        // holds a non-MultiLineString geometry is rejected here, before any encoding.
        if (lindormMultiLineString.validateType()) {
            return DataTypeUtils.encodeLindormGeometry(lindormMultiLineString, sortOrder);
        } else {
            throw new IllegalDataException("Invalid MultiLineString type: " + lindormMultiLineString.getGeometry().getGeometryType());
        }
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // An already typed value is re-checked and returned as the same object; a STRING is parsed
        // as WKT by the constructor that is given the expected type name.
        if (actualType.getClientType() == DataType.MULTILINESTRING) {
            LindormMultiLineString lindormMultiLineString = (LindormMultiLineString) value;
            if (lindormMultiLineString.validateType()) {
                return lindormMultiLineString;
            } else {
                throw new IllegalDataException("Invalid MultiLineString object: " + lindormMultiLineString.getGeometry().getGeometryType());
            }
        } else if (actualType.getClientType() == DataType.STRING) {
            return new LindormMultiLineString((String) value);
        } else {
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString() + " into MultiLineString.");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Decoding works on a fresh zero-based copy, so the caller's array is left untouched; DESC
        // slices are inverted during the copy, and other orders are copied as they are.
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        if (DataTypeUtils.getWkbTypeCode(ret) == 5) {
            return DataTypeUtils.decodeLindormGeometry(ret);
        } else {
            throw new IllegalDataException("Invalid MultiLineString byte array.");
        }
    }

    @Override
    public LindormMultiLineString randomData(DataGenerator dataGenerator) {
        double a = dataGenerator.getRandom().nextDouble();
        double b = dataGenerator.getRandom().nextDouble();
        // Example: a = 0.5 and b = 0.25 give MULTILINESTRING((0 0,0 0.5), (0.25 0.5, 0.25 0)), two
        // line strings of two points each.
        String wkt = "MULTILINESTRING((0 0,0 " + a + "), (" + b + " " + a + ", " + b + " 0))";
        return new LindormMultiLineString(wkt);
    }

    /**
     * Every constructor pins the kind: the WKB one passes code 5 and the WKT one passes the name
     * MultiLineString, while validateType re-checks code 5 on whatever geometry ends up stored.
     */
    public static class LindormMultiLineString extends LGeometry.LindormGeometry {
        public LindormMultiLineString(MultiLineString geom) {
            super(geom);
        }

        public LindormMultiLineString(byte crsCode, Envelope bBox, byte[] wkb) {
            super(crsCode, bBox, wkb, 5);
        }

        public LindormMultiLineString(String wkt) {
            super(wkt, "MultiLineString");
        }

        public boolean validateType() {
            return 5 == getWkbType();
        }
    }
}
