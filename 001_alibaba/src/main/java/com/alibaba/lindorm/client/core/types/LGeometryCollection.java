/*
 * Defines the variable-width GeometryCollection column type, a narrowed form of the generic
 * geometry type that admits only values whose OGC type code is 7. Its value class reuses
 * LindormGeometry construction and adds only validateType. Object conversion, encoding and byte
 * decoding each check the type code before handing off to the shared DataTypeUtils geometry codec.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryCollection;

public class LGeometryCollection extends LDataType<LGeometryCollection.LindormGeometryCollection> {

    public static final LGeometryCollection INSTANCE = new LGeometryCollection();

    private LGeometryCollection() {
        super(DataType.GEOMETRYCOLLECTION, LindormGeometryCollection.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        return obj == null ? 0 : ((LindormGeometryCollection) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // A collection may widen to the generic geometry type but not to any other shape.
        return targetType == INSTANCE || targetType == LGeometry.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        LindormGeometryCollection lindormGeometryCollection = (LindormGeometryCollection) value;
        // validateType rejects values built from GeometryCollection subclasses: a JTS MultiPoint
        // is a GeometryCollection, but createFromGeometry gives it type code 4, so it fails here.
        if (lindormGeometryCollection.validateType())
            return DataTypeUtils.encodeLindormGeometry(lindormGeometryCollection, sortOrder);
        else
            throw new IllegalDataException("Invalid GeometryCollection type: " + lindormGeometryCollection
                    .getGeometry().getGeometryType());
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // Only values already tagged as GeometryCollection, or strings, are accepted; other
        // geometry shapes fail even though they share the value class.
        if (actualType.getClientType() == DataType.GEOMETRYCOLLECTION) {
            LindormGeometryCollection lindormGeometryCollection = (LindormGeometryCollection) value;
            // String input goes through the WKT constructor, which rejects any text that does not
            // parse as a GeometryCollection.
            if (lindormGeometryCollection.validateType())
                return lindormGeometryCollection;
            else
                throw new IllegalDataException("Invalid GeometryCollection object: " + lindormGeometryCollection
                        .getGeometry().getGeometryType());
        } else if (actualType.getClientType() == DataType.STRING)
            return new LindormGeometryCollection((String) value);
        else
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString() + " into GeometryCollection.");
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }

        // The type code is read from the restored bytes before decoding, so stored data of another
        // shape fails here instead of being returned as a collection.
        if (LGeometry.LindormGeometry.WKB_TYPECODE_GEOMETRYCOLLECTION == DataTypeUtils.getWkbTypeCode(ret))
            return DataTypeUtils.decodeLindormGeometry(ret);
        else
            throw new IllegalDataException("Invalid GeometryCollection byte array.");
    }

    @Override
    public LindormGeometryCollection randomData(DataGenerator dataGenerator) {
        // The collection always holds the fixed line from (0 0) to (1 1) plus one point with
        // coordinates in [0, 1).
        double a = dataGenerator.getRandom().nextDouble();
        double b = dataGenerator.getRandom().nextDouble();
        return new LindormGeometryCollection("GEOMETRYCOLLECTION(LINESTRING(0 0,1 1), POINT(" + a + " " + b + "))");
    }

    public static class LindormGeometryCollection extends LGeometry.LindormGeometry {
        public LindormGeometryCollection(GeometryCollection geometryCollection) {
            super(geometryCollection);
        }

        /**
         * Rebuilds from stored parts with the type code fixed to 7, without inspecting eWkb.
         */
        public LindormGeometryCollection(byte flag, Envelope bBox, byte[] eWkb) {
            super(flag, bBox, eWkb, WKB_TYPECODE_GEOMETRYCOLLECTION);
        }

        public LindormGeometryCollection(String wkt) {
            // Parsing "POINT(1 2)" here throws IllegalArgumentException, because the JTS type name
            // must be GeometryCollection.
            super(wkt, JTS_TYPENAME_GEOMETRYCOLLECTION);
        }

        public boolean validateType() {
            return WKB_TYPECODE_GEOMETRYCOLLECTION == getWkbType();
        }
    }
}
