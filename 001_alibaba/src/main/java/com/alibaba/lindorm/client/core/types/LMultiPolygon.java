/*
 * Serializes and parses MultiPolygon geometries for the client through a single INSTANCE. A
 * LindormMultiPolygon, or a WKT string turned into one, must report WKB type 6 before
 * DataTypeUtils.encodeLindormGeometry writes it with the chosen sort order. On the way back the
 * byte slice is copied, inverted for DESC, checked for type code 6 and decoded by
 * DataTypeUtils.decodeLindormGeometry. The shared type check means a polygon of the wrong kind
 * fails with IllegalDataException, whether it is being written or read.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.MultiPolygon;

public class LMultiPolygon extends LDataType<LMultiPolygon.LindormMultiPolygon> {

    public static final LMultiPolygon INSTANCE = new LMultiPolygon();

    private LMultiPolygon() {
        super(DataType.MULTIPOLYGON, LindormMultiPolygon.class);
    }

    @Override
    public int getByteSize() {
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for " + "variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // Computing the size serializes the value completely, so it is as costly as toBytes; null
        // yields 0.
        return obj == null ? 0 : ((LindormMultiPolygon) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Accepted targets are this type and the generic LGeometry type, both compared by
        // reference.
        return targetType == INSTANCE || targetType == LGeometry.INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        LindormMultiPolygon lindormMultiPolygon = (LindormMultiPolygon) value;
        // Only wrappers whose geometry has WKB type 6 reach the encoder; passing a
        // non-LindormMultiPolygon throws ClassCastException at the cast.
        if (lindormMultiPolygon.validateType()) {
            return DataTypeUtils.encodeLindormGeometry(lindormMultiPolygon, sortOrder);
        } else {
            throw new IllegalDataException("Invalid MultiPolygon type: " + lindormMultiPolygon.getGeometry().getGeometryType());
        }
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        // Three cases: an existing MULTIPOLYGON value is validated and handed back as is, a STRING
        // becomes a new wrapper parsed from WKT, and any other type throws.
        if (actualType.getClientType() == DataType.MULTIPOLYGON) {
            LindormMultiPolygon lindormMultiPolygon = (LindormMultiPolygon) value;
            if (lindormMultiPolygon.validateType()) {
                return lindormMultiPolygon;
            } else {
                throw new IllegalDataException("Invalid MultiPolygon object: " + lindormMultiPolygon.getGeometry().getGeometryType());
            }
        } else if (actualType.getClientType() == DataType.STRING) {
            return new LindormMultiPolygon((String) value);
        } else {
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString() + " into MultiPolygon.");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // Working on a new array keeps the input buffer unchanged and gives the type check and
        // decoder data that starts at index 0; DESC data is inverted while copying.
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        // A type code other than 6 means the bytes hold some other geometry, so decoding is
        // refused.
        if (DataTypeUtils.getWkbTypeCode(ret) == 6) {
            return DataTypeUtils.decodeLindormGeometry(ret);
        } else {
            throw new IllegalDataException("Invalid MultiPolygon byte array.");
        }
    }

    @Override
    public LindormMultiPolygon randomData(DataGenerator dataGenerator) {
        double a = dataGenerator.getRandom().nextDouble();
        double b = dataGenerator.getRandom().nextDouble();
        final StringBuilder geoTxt = new StringBuilder();
        // Builds two closed rings that each start and end at 0 0, one with positive coordinates
        // and one mirrored to negative ones; for example, a = 0.5 and b = 0.25 give rings 0 0,0
        // 0.5,0.25 0.5,0.25 0,0 0 and 0 0,0 -0.5,-0.25 -0.5,-0.25 0,0 0.
        geoTxt.append("MULTIPOLYGON(((0 0,").append("0 ").append(a).append(", ").append(b).append(" ").append(a).append(", ").append(b).append(" 0,0 0)),").append("((0 0,").append("0 ").append(-a).append(", ").append(-b).append(" ").append(-a).append(", ").append(-b).append(" 0,0 0)))");
        return new LindormMultiPolygon(geoTxt.toString());
    }

    /**
     * Constructors fix the kind to MultiPolygon, with code 6 for the WKB form and the type name
     * for WKT, and validateType checks the stored code against 6.
     */
    public static class LindormMultiPolygon extends LGeometry.LindormGeometry {
        public LindormMultiPolygon(MultiPolygon geom) {
            super(geom);
        }

        public LindormMultiPolygon(byte crsCode, Envelope bBox, byte[] wkb) {
            super(crsCode, bBox, wkb, 6);
        }

        public LindormMultiPolygon(String wkt) {
            super(wkt, "MultiPolygon");
        }

        public boolean validateType() {
            return 6 == getWkbType();
        }
    }
}
