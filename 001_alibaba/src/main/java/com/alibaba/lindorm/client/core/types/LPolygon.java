/*
 * Maps polygon geometry values to and from their stored byte form, and converts other client
 * values into polygons. Encoding and decoding go through DataTypeUtils' geometry codec. Both
 * directions check that the geometry carries the WKB polygon type code before accepting it. The
 * nested LindormPolygon wraps a JTS Polygon, a WKT string or an already-encoded EWKB payload, and
 * toBytes and toObject rely on its validateType check. The constructor is private, so callers
 * share the single INSTANCE.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;

public class LPolygon extends LDataType<LPolygon.LindormPolygon> {

    public static final LPolygon INSTANCE = new LPolygon();

    private LPolygon() {
        super(DataType.POLYGON, LPolygon.LindormPolygon.class);
    }

    @Override
    public int getByteSize() {
        // Polygons have no fixed width, so a size can only be given for a specific value.
        throw new UnsupportedOperationException(
                "Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        if (null == obj) {
            return 0;
        }
        // The size is found by serializing the whole polygon, so each call pays the full encoding
        // cost; null counts as zero bytes.
        return ((LindormPolygon) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // A polygon can only be cast to itself or to the general geometry type.
        return targetType == INSTANCE || targetType == LGeometry.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        LindormPolygon lindormPolygon = (LindormPolygon) value;
        // The wrapper's own WKB type is checked first, so a LindormPolygon holding another kind of
        // geometry is rejected rather than stored under the polygon type.
        if (lindormPolygon.validateType()) {
            return DataTypeUtils.encodeLindormGeometry(lindormPolygon, sortOrder);
        } else {
            throw new IllegalDataException("Invalid Polygon type: "
                    + lindormPolygon.getGeometry().getGeometryType());
        }
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (actualType.getClientType() == DataType.POLYGON) {
            LindormPolygon lindormPolygon = (LindormPolygon) value;
            if (lindormPolygon.validateType()) {
                return lindormPolygon;
            } else {
                throw new IllegalDataException(
                        "Invalid Polygon object: " + lindormPolygon.getGeometry().getGeometryType());
            }
        } else if (actualType.getClientType() == DataType.STRING) {
            // A string is treated as WKT text and handed to the LindormPolygon constructor
            // together with the name "Polygon"; no validateType check runs on this path.
            return new LindormPolygon((String) value);
        } else {
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString()
                    + " into Polygon.");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The bytes are always copied into a new array, so the decoder sees a buffer that starts
        // at zero and the caller's array is never changed.
        byte[] ret = new byte[length];
        // Descending order stores inverted bytes, so they are inverted back before the type code
        // is read.
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        // 3 is the WKB geometry type code for a polygon; a payload with any other code is refused.
        if (3 == DataTypeUtils.getWkbTypeCode(ret)) {
            return DataTypeUtils.decodeLindormGeometry(ret);
        } else {
            throw new IllegalDataException("Invalid Polygon byte array.");
        }
    }

    @Override
    public LindormPolygon randomData(DataGenerator dataGenerator) {
        double a = dataGenerator.getRandom().nextDouble();
        double b = dataGenerator.getRandom().nextDouble();
        // Builds an axis-aligned rectangle with corners (0,0), (0,a), (b,a) and (b,0), closing the
        // ring at (0,0); a and b lie in [0,1), so a=0.5, b=0.2 gives a 0.2 by 0.5 box.
        return new LindormPolygon("POLYGON((0 0,0 " + a + ", " + b + " " + a + ", " + b + " 0,0 0))");
    }

    public static class LindormPolygon extends LGeometry.LindormGeometry {

        public LindormPolygon(Polygon polygon) {
            super(polygon);
        }

        public LindormPolygon(byte isPureEwkb, Envelope bBox, byte[] eWkb) {
            // For a payload that is already encoded, the last argument fixes the WKB type to the
            // polygon code.
            super(isPureEwkb, bBox, eWkb, 3);
        }

        public LindormPolygon(String wkt) {
            super(wkt, "Polygon");
        }

        public boolean validateType() {
            return 3 == getWkbType();
        }
    }
}
