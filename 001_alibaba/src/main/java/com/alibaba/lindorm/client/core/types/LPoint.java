/*
 * Converts Point geometries for the client, with LindormPoint as the value class and one shared
 * INSTANCE. A LindormPoint is built from a JTS Point, from raw WKB parts, from x/y(/z) coordinates
 * or from WKT, and must report WKB type 1. toBytes checks that code and encodes with
 * DataTypeUtils.encodeLindormGeometry. toObject(byte[], ...) copies the slice, inverting it for
 * DESC, and decodes only buffers whose type code is 1. Points created from coordinates get SRID
 * 4326 from a new GeometryFactory.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;

public class LPoint extends LDataType<LPoint.LindormPoint> {

    public static final LPoint INSTANCE = new LPoint();

    private LPoint() {
        super(DataType.POINT, LindormPoint.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for " + "variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // The size is the length of a full serialization, so this is as costly as encoding; null
        // gives 0.
        return obj == null ? 0 : ((LindormPoint) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Points may be cast only to this type or to the generic LGeometry type, checked by
        // reference.
        return targetType == INSTANCE || targetType == LGeometry.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        LindormPoint lindormPoint = (LindormPoint) value;
        // A wrapper holding a non-point geometry is refused before encoding; a non-LindormPoint
        // value already fails on the cast.
        if (lindormPoint.validateType()) {
            return DataTypeUtils.encodeLindormGeometry(lindormPoint, sortOrder);
        } else {
            throw new IllegalDataException("Invalid point type: " + lindormPoint.getGeometry().getGeometryType());
        }
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // A POINT value is validated and returned as the same object, a STRING is parsed as WKT
        // expecting a Point, and any other client type throws.
        if (actualType.getClientType() == DataType.POINT) {
            LindormPoint lindormPoint = (LindormPoint) value;
            if (lindormPoint.validateType()) {
                return lindormPoint;
            } else {
                throw new IllegalDataException("Invalid Point object: " + lindormPoint.getGeometry().getGeometryType());
            }
        } else if (actualType.getClientType() == DataType.STRING) {
            return new LindormPoint((String) value);
        } else {
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString() + " into Point.");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The copy starts at index 0 and leaves the caller's array unchanged; DESC slices are
        // inverted while copying so that the check and the decoder read the restored bytes.
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        // Only type code 1 is decoded; any other geometry kind raises IllegalDataException.
        if (DataTypeUtils.getWkbTypeCode(ret) == 1) {
            return DataTypeUtils.decodeLindormGeometry(ret);
        } else {
            throw new IllegalDataException("Invalid Point byte array.");
        }
    }

    @Override
    public LindormPoint randomData(DataGenerator dataGenerator) {
        // The first random double becomes x and the second becomes y; the point goes through the
        // two-coordinate constructor and so gets SRID 4326.
        return new LindormPoint(dataGenerator.getRandom().nextDouble(), dataGenerator.getRandom().nextDouble());
    }

    public static class LindormPoint extends LGeometry.LindormGeometry {

        public LindormPoint(Point geom) {
            super(geom);
        }

        /**
         * The WKB form fixes type code 1 for the base class.
         */
        public LindormPoint(byte crsCode, Envelope bBox, byte[] wkb) {
            super(crsCode, bBox, wkb, 1);
        }

        public LindormPoint(double x, double y) {
            // Creates a 2D JTS point on a new GeometryFactory with a default PrecisionModel and
            // SRID 4326, then wraps it through the Point constructor.
            this(new GeometryFactory(new PrecisionModel(), 4326).createPoint(new Coordinate(x, y)));
        }

        public LindormPoint(double x, double y, double z) {
            // Same as the two-coordinate form, but the coordinate also carries z.
            this(new GeometryFactory(new PrecisionModel(), 4326).createPoint(new Coordinate(x, y, z)));
        }

        public LindormPoint(String wkt) {
            // Parses WKT, with Point given to the base constructor as the expected type name.
            super(wkt, "Point");
        }

        public boolean validateType() {
            // True only when the stored geometry's WKB type is 1.
            return 1 == getWkbType();
        }
    }
}
