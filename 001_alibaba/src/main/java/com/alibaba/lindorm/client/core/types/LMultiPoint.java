/*
 * Converts MultiPoint geometries between LindormMultiPoint wrappers, WKT strings and bytes, using
 * one shared INSTANCE. Writing checks that the wrapper's WKB type is 4 and encodes it with
 * DataTypeUtils.encodeLindormGeometry in the given sort order. Reading copies the requested slice,
 * inverting it when the order is DESC, and decodes it only if its embedded type code is 4. Any
 * other geometry kind raises IllegalDataException in either direction.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.MultiPoint;

public class LMultiPoint extends LDataType<LMultiPoint.LindormMultiPoint> {

    public static final LMultiPoint INSTANCE = new LMultiPoint();

    private LMultiPoint() {
        super(DataType.MULTIPOINT, LindormMultiPoint.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for " + "variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // The measured size is the length of a full serialization; a null value is counted as 0
        // bytes.
        return obj == null ? 0 : ((LindormMultiPoint) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Only this singleton or the generic LGeometry singleton is an accepted cast target.
        return targetType == INSTANCE || targetType == LGeometry.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        LindormMultiPoint lindormMultiPoint = (LindormMultiPoint) value;
        // The WKB type check rejects wrappers holding another geometry kind; a value that is not a
        // LindormMultiPoint already fails on the cast.
        if (lindormMultiPoint.validateType()) {
            return DataTypeUtils.encodeLindormGeometry(lindormMultiPoint, sortOrder);
        } else {
            throw new IllegalDataException("Invalid MultiPoint type: " + lindormMultiPoint.getGeometry().getGeometryType());
        }
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // A MULTIPOINT value is validated and returned unchanged, a STRING is parsed as WKT
        // expecting a MultiPoint, and every other client type is refused.
        if (actualType.getClientType() == DataType.MULTIPOINT) {
            LindormMultiPoint lindormMultiPoint = (LindormMultiPoint) value;
            if (lindormMultiPoint.validateType()) {
                return lindormMultiPoint;
            } else {
                throw new IllegalDataException("Invalid MultiPoint object: " + lindormMultiPoint.getGeometry().getGeometryType());
            }
        } else if (actualType.getClientType() == DataType.STRING) {
            return new LindormMultiPoint((String) value);
        } else {
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString() + " into MultiPoint.");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The slice is always copied into a new array that starts at index 0; for DESC it passes
        // through DataTypeUtils.invert instead of a plain copy.
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        // The type code is read from the copied buffer, so a DESC slice is checked after
        // inversion; only 4 goes on to decoding.
        if (DataTypeUtils.getWkbTypeCode(ret) == 4) {
            return DataTypeUtils.decodeLindormGeometry(ret);
        } else {
            throw new IllegalDataException("Invalid MultiPoint byte array.");
        }
    }

    @Override
    public LindormMultiPoint randomData(DataGenerator dataGenerator) {
        double a = dataGenerator.getRandom().nextDouble();
        double b = dataGenerator.getRandom().nextDouble();
        // The text places the two random values at the corners 0 0, 0 a, b a and b 0; for example,
        // a = 0.5 and b = 0.25 give the points 0 0, 0 0.5, 0.25 0.5 and 0.25 0.
        String wkt = "MULTIPOINT(0 0," + "0 " + a + ", " + b + " " + a + ", " + b + " " + "0)";
        return new LindormMultiPoint(wkt);
    }

    /**
     * The WKB constructor fixes code 4, the WKT constructor expects the name MultiPoint, and
     * validateType compares the stored type with 4.
     */
    public static class LindormMultiPoint extends LGeometry.LindormGeometry {
        public LindormMultiPoint(MultiPoint geom) {
            super(geom);
        }

        public LindormMultiPoint(byte crsCode, Envelope bBox, byte[] wkb) {
            super(crsCode, bBox, wkb, 4);
        }

        public LindormMultiPoint(String wkt) {
            super(wkt, "MultiPoint");
        }

        public boolean validateType() {
            return 4 == getWkbType();
        }
    }
}
