/*
 * Converts line-string geometry values between client objects, WKT text and the stored geometry
 * byte encoding. Before DataTypeUtils encodes a value with the requested sort order, writing
 * checks that the wrapped geometry really is a line string. Reading copies the bytes, inverting
 * them for DESC, checks the WKB type code and only then decodes. The nested LindormLineString
 * wraps a geometry and fixes its expected kind, which validateType tests on every write and object
 * conversion.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;

public class LLineString extends LDataType<LLineString.LindormLineString> {

    public static final LLineString INSTANCE = new LLineString();

    private LLineString() {
        super(DataType.LINESTRING, LindormLineString.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException(
                "Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // The size is found by serializing the whole geometry and taking the array length, so each
        // call does a full encode.
        return obj == null ? 0 : ((LindormLineString) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        return targetType == LLineString.INSTANCE
                || targetType == LGeometry.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException{
        LindormLineString lindormLineString = (LindormLineString) value;
        // A geometry of another kind, such as a point, is rejected here with its actual type name
        // in the message rather than being written under this column type.
        if (lindormLineString.validateType()) {
            return DataTypeUtils.encodeLindormGeometry(lindormLineString, sortOrder);
        } else {
            throw new IllegalDataException("Invalid LineString type: " + lindormLineString.getGeometry().getGeometryType());
        }
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (actualType.getClientType() == DataType.LINESTRING) {
            LindormLineString lindormLineString = (LindormLineString) value;
            if (lindormLineString.validateType()) {
                return lindormLineString;
            } else {
                throw new IllegalDataException("Invalid LineString object: " + lindormLineString.getGeometry().getGeometryType());
            }
        } else if (actualType.getClientType() == DataType.STRING) {
            // String input is taken as WKT, for example "LINESTRING(0 0, 1 1)", and parsed by the
            // LindormLineString constructor.
            return new LindormLineString((String) value);
        } else {
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString() + " into LineString.");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Decoding always works on this private copy, so the DESC inversion never changes the
        // caller's buffer, and the type check below sees bytes in ascending order.
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        // WKB type code 2 is LineString
        if (2 == DataTypeUtils.getWkbTypeCode(ret)) {
            return DataTypeUtils.decodeLindormGeometry(ret);
        } else {
            throw new IllegalDataException("Invalid LineString byte array.");
        }
    }

    @Override
    public LindormLineString randomData(DataGenerator dataGenerator) {
        double x1 = dataGenerator.getRandom().nextDouble();
        double y1 = dataGenerator.getRandom().nextDouble();
        double x2 = dataGenerator.getRandom().nextDouble();
        double y2 = dataGenerator.getRandom().nextDouble();
        // Builds a two-point WKT line with each coordinate drawn from nextDouble, so all points
        // lie in the range [0, 1).
        return new LindormLineString("LINESTRING(" + x1 + " " + y1 + ", " + x2 + " " + y2 + ")");
    }

    /**
     * Line-string wrapper whose constructors pass the base class the line-string type code 2 or
     * the WKT name "LineString", so the expected kind is fixed at construction.
     */
    public static class LindormLineString extends LGeometry.LindormGeometry {

        public LindormLineString(LineString lineString) {
            super(lineString);
        }

        public LindormLineString(byte flag, Envelope bbox, byte[] eWkb) {
            super(flag, bbox, eWkb, 2);
        }

        public LindormLineString(String wkt) {
            super(wkt, "LineString");
        }

        /**
         * True only when the wrapped geometry's WKB type is the line-string code 2; toBytes and
         * toObject refuse the value otherwise.
         */
        public boolean validateType() {
            return 2 == getWkbType();
        }
    }
}
