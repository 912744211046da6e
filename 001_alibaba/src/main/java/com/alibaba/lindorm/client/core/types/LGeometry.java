/*
 * Defines the variable-width geometry column type and its value class LindormGeometry. The value
 * class wraps a JTS Geometry together with a version byte, a flag byte, an optional bounding box
 * and 2D extended WKB bytes. Values are built from WKT text or from a JTS Geometry, or rebuilt
 * from stored parts, in which case the Geometry is parsed lazily from the WKB. serialize() lays
 * the parts out as version, flag, optional 16-byte box, then WKB. The type methods hand encoding
 * and decoding to DataTypeUtils and restore descending-order bytes by inversion. Only SRID 4326
 * and two dimensions are ever produced.
 */
package com.alibaba.lindorm.client.core.types;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataGenerator;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

public class LGeometry extends LDataType<LGeometry.LindormGeometry> {

    public static final LGeometry INSTANCE = new LGeometry();
    /**
     * This is the only SRID kept; createFromGeometry rewrites geometries carrying any other SRID
     * to DEFAULT_SRID.
     */
    public static final Set<Integer> SUPPORTED_SRID = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(4326)));
    public static final int DEFAULT_SRID = 4326;

    private LGeometry() {
        super(DataType.GEOMETRY, LindormGeometry.class);
    }

    @Override
    public int getByteSize() {
        // Width depends on the value, so the no-argument form always throws; callers must use
        // getByteSize(Object).
        throw new UnsupportedOperationException("Please call LDataType#estimateByteSize() for variable length data types");
    }

    @Override
    public int getByteSize(Object obj) {
        // Size is found by running the full serialization and taking its length, so this costs as
        // much as encoding; a point gives 2 header bytes plus its WKB, with no box bytes.
        return obj == null ? 0 : ((LindormGeometry) obj).serialize().length;
    }

    @Override
    public boolean isFixedWidth() {
        return false;
    }

    @Override
    public boolean isCastableTo(LDataType targetType) {
        // Casting is allowed only to this generic geometry type, never to the specific shape
        // types.
        return targetType == INSTANCE;
    }

    @Override
    public byte[] toBytes(Object value) throws IllegalDataException {
        return toBytes(value, SortOrder.getDefault());
    }

    @Override
    public byte[] toBytes(Object value, SortOrder sortOrder) throws IllegalDataException {
        LindormGeometry lindormGeometry = (LindormGeometry) value;
        return DataTypeUtils.encodeLindormGeometry(lindormGeometry, sortOrder);
    }

    @Override
    public Object toObject(Object value, LDataType actualType) throws IllegalDataException {
        if (value == null) {
            return null;
        } else if (DataTypeUtils.equalsAny(actualType, INSTANCE, LPoint.INSTANCE, LLineString.INSTANCE,
                LPolygon.INSTANCE, LMultiPoint.INSTANCE, LMultiLineString.INSTANCE, LMultiPolygon.INSTANCE,
                LGeometryCollection.INSTANCE)) {
            // The value is returned unchanged; the cast expects every listed shape type to carry a
            // LindormGeometry.
            return (LindormGeometry) value;
        } else if (actualType.getClientType() == DataType.STRING) {
            // A string is read as WKT with no shape check, so "LINESTRING(0 0,1 1)" is accepted
            // here as a generic geometry with SRID 4326.
            return new LindormGeometry((String) value);
        } else {
            throw new IllegalDataException("Cannot convert object " + actualType.getClientType().toString() + " into " +
                    "Geometry");
        }
    }

    @Override
    public Object toObject(byte[] value) throws IllegalDataException {
        return toObject(value, 0, value.length, SortOrder.getDefault());
    }

    @Override
    public Object toObject(byte[] value, int offset, int length, SortOrder sortOrder) throws IllegalDataException {
        // The decoder always receives a fresh array starting at index 0, inverted when the sort
        // order is DESC and copied as-is otherwise.
        byte[] ret = new byte[length];
        if (sortOrder == SortOrder.DESC) {
            DataTypeUtils.invert(value, offset, ret, 0, length);
        } else {
            System.arraycopy(value, offset, ret, 0, length);
        }
        return DataTypeUtils.decodeLindormGeometry(ret);
    }

    @Override
    public LindormGeometry randomData(DataGenerator dataGenerator) {
        // Generates a point with both coordinates in [0, 1); passing the Point type name makes the
        // WKT constructor also check the parsed shape.
        return new LindormGeometry("POINT(" + dataGenerator.getRandom().nextDouble() + " " + dataGenerator
                .getRandom().nextDouble() + ")", LindormGeometry.JTS_TYPENAME_POINT);
    }

    public static class LindormGeometry {
        private byte version;
        private byte flag;
        /**
         * Null for points and the geometry's envelope for every other shape; the stored-parts
         * constructor keeps the caller's Envelope by reference.
         */
        private Envelope bbox;
        private byte[] eWkb; // serialized 2d well-known binary
        /**
         * Null until parsed; the stored-parts constructor leaves it null, and getGeometry fills it
         * from eWkb on first use and caches it.
         */
        private Geometry geometry = null;
        private int wkbType; // Type code defined by OGC 99-049 (a.k.a. ISO-13249)

        private static final byte VERSION = (byte) 1;
        /**
         * Preparation is opt-in: cachedPreparedGeometry stays null until setPrepareEnabled(true)
         * is followed by prepareIfEnabled().
         */
        private boolean prepareEnabled = false;
        private PreparedGeometry cachedPreparedGeometry = null;

        /**
         * These are bits of the flag byte; createFromGeometry only ever sets SRID and BBOX, while
         * Z, M and GEODETIC make serialize and getBoundingBoxBytes throw.
         */
        public static final int GM_Z_FLAG = 0x01;
        public static final int GM_M_FLAG = 0x02;
        public static final int GM_SRID_FLAG = 0x04;
        public static final int GM_BBOX_FLAG = 0x08;
        public static final int GM_GEODETIC_FLAG = 0x10;

        // Type code defined by OGC 99-049 (a.k.a. ISO-13249)
        public static final int WKB_TYPECODE_POINT = 1;
        public static final int WKB_TYPECODE_LINESTRING = 2;
        public static final int WKB_TYPECODE_POLYGON = 3;
        public static final int WKB_TYPECODE_MULTIPOINT = 4;
        public static final int WKB_TYPECODE_MULTILINESTRING = 5;
        public static final int WKB_TYPECODE_MULTIPOLYGON = 6;
        public static final int WKB_TYPECODE_GEOMETRYCOLLECTION = 7;

        public static final String JTS_TYPENAME_POINT = "Point";
        public static final String JTS_TYPENAME_LINESTRING = "LineString";
        public static final String JTS_TYPENAME_POLYGON = "Polygon";
        public static final String JTS_TYPENAME_MULTIPOINT = "MultiPoint";
        public static final String JTS_TYPENAME_MULTILINESTRING = "MultiLineString";
        public static final String JTS_TYPENAME_MULTIPOLYGON = "MultiPolygon";
        public static final String JTS_TYPENAME_GEOMETRYCOLLECTION = "GeometryCollection";

        // Set the flag bit to 1
        private void addFlag(int flagBit) {
            this.flag |= flagBit;
        }

        // Toggle the flag bit
        private void deleteFlag(int flagBit) {
            this.flag ^= flagBit;
        }

        // True if flag bit is 1
        private boolean checkFlag(int flagBit) {
            // Every bit of the mask must be set: with flag 0x0C, mask 0x04 gives true, while mask
            // 0x05 gives false because bit 0x01 is clear.
            return (this.flag & flagBit) == flagBit;
        }

        public static boolean checkFlag(int flag, int flagBit) {
            return (flag & flagBit) == flagBit;
        }

        public static boolean checkVersionValid(byte version) {
            // Only 1 version now
            return VERSION == version;
        }

        public LindormGeometry(Geometry geometry) {
            createFromGeometry(geometry);
        }

        public LindormGeometry(byte flag, Envelope bbox, byte[] eWkb, int wkbTypeCode) {
            this.version = VERSION;
            this.flag = flag;
            this.bbox = bbox;
            // The WKB array is copied, so later changes to the caller's array do not alter this
            // value; the version is always forced to 1.
            this.eWkb = Arrays.copyOf(eWkb, eWkb.length);
            this.wkbType = wkbTypeCode;
        }

        public LindormGeometry(String wkt, String jtsTypeName) {
            WKTReader wktReader = new WKTReader();
            try {
                // A parse failure is rethrown as an unchecked RuntimeException carrying the parser
                // message, so callers never see a ParseException.
                this.geometry = wktReader.read(wkt);
            } catch (ParseException e) {
                throw new RuntimeException("Illegal geometry WKT: " + e);
            }
            this.geometry.setSRID(DEFAULT_SRID); // WGS84
            // The parsed type must match the expected JTS type name, ignoring case; for example,
            // reading "POINT(1 2)" with "Polygon" throws IllegalArgumentException before any flags
            // or WKB are built.
            if (jtsTypeName.equalsIgnoreCase(this.geometry.getGeometryType())) {
                createFromGeometry(this.geometry);
            } else {
                throw new IllegalArgumentException("Wrong geometry type: " + this.geometry.getGeometryType() +
                        ",expected: " + jtsTypeName);
            }
        }

        public LindormGeometry(String wkt) {
            WKTReader wktReader = new WKTReader();
            try {
                this.geometry = wktReader.read(wkt);
            } catch (ParseException e) {
                throw new RuntimeException("Illegal geometry WKT: " + e);
            }
            this.geometry.setSRID(DEFAULT_SRID); // WGS84
            // Unlike the two-argument constructor, this one accepts any parseable shape.
            createFromGeometry(this.geometry);
        }

        /**
         * Internal use to create a geometry
         */
        private void createFromGeometry(Geometry geometry) {
            this.version = VERSION;

            this.geometry = geometry;
            // The SRID is changed on the passed Geometry itself, so a caller's object with SRID 0
            // comes back set to 4326.
            if (!SUPPORTED_SRID.contains(this.geometry.getSRID()))
                this.geometry.setSRID(DEFAULT_SRID); // use default SRID if no such SRID
            if (this.geometry instanceof Point) { // create from a point would only add srid flag
                this.bbox = null;
                // Flags are ORed into the current byte, which is 0 for a newly constructed object.
                addFlag(GM_SRID_FLAG);
            } else { // create from types other than a point would add all bbox and srid
                this.bbox = this.geometry.getEnvelopeInternal();
                addFlag(GM_SRID_FLAG | GM_BBOX_FLAG);
            }
            // only 2D type of geometry is supported yet, so all output are in two dimension
            WKBWriter wkbWriter2D = new WKBWriter(2, true);
            // The second WKBWriter argument includes the SRID in the output, so eWkb is extended
            // WKB carrying 4326 along with 2D coordinates, and any Z values are dropped.
            eWkb = wkbWriter2D.write(this.geometry);

            String type = this.geometry.getGeometryType();
            // Maps the JTS type name to the OGC code kept in wkbType; "MultiPolygon" gives 6, and
            // a shape outside these seven, such as a LinearRing, throws.
            if (JTS_TYPENAME_POINT.equalsIgnoreCase(type)) {
                wkbType = WKB_TYPECODE_POINT;
            } else if (JTS_TYPENAME_LINESTRING.equalsIgnoreCase(type)) {
                wkbType = WKB_TYPECODE_LINESTRING;
            } else if (JTS_TYPENAME_POLYGON.equalsIgnoreCase(type)) {
                wkbType = WKB_TYPECODE_POLYGON;
            } else if (JTS_TYPENAME_MULTIPOINT.equalsIgnoreCase(type)) {
                wkbType = WKB_TYPECODE_MULTIPOINT;
            } else if (JTS_TYPENAME_MULTILINESTRING.equalsIgnoreCase(type)) {
                wkbType = WKB_TYPECODE_MULTILINESTRING;
            } else if (JTS_TYPENAME_MULTIPOLYGON.equalsIgnoreCase(type)) {
                wkbType = WKB_TYPECODE_MULTIPOLYGON;
            } else if (JTS_TYPENAME_GEOMETRYCOLLECTION.equalsIgnoreCase(type)) {
                wkbType = WKB_TYPECODE_GEOMETRYCOLLECTION;
            } else {
                throw new IllegalArgumentException("Unsupported geometry type: " + type);
            }
        }

        public void prepareIfEnabled() {
            // Builds the prepared form at most once and only while enabled; getGeometry may parse
            // the WKB first.
            if (prepareEnabled && cachedPreparedGeometry == null) {
                PreparedGeometryFactory preparedGeometryFactory = new PreparedGeometryFactory();
                cachedPreparedGeometry = preparedGeometryFactory.create(getGeometry());
            }
        }

        public void setPrepareEnabled(boolean prepareEnabled) {
            this.prepareEnabled = prepareEnabled;
        }

        public boolean isPrepared() {
            // True only after prepareIfEnabled has run with preparation enabled.
            return cachedPreparedGeometry != null;
        }

        public PreparedGeometry getPreparedGeometry() {
            return this.cachedPreparedGeometry;
        }

        public boolean hasZ() {
            return checkFlag(GM_Z_FLAG);
        }

        public boolean hasM() {
            return checkFlag(GM_M_FLAG);
        }

        public boolean hasSrid() {
            return checkFlag(GM_SRID_FLAG);
        }

        public boolean hasBbox() {
            return checkFlag(GM_BBOX_FLAG);
        }

        public boolean isGeodetic() {
            return checkFlag(GM_GEODETIC_FLAG);
        }

        public Geometry getGeometry() {
            try {
                // Lazy parse for values rebuilt from stored parts; once parsed, the result is
                // reused by equals, hashCode and preparation.
                if (this.geometry == null)
                    this.geometry = new WKBReader().read(eWkb);
                return this.geometry;
            } catch (ParseException e) {
                throw new RuntimeException("Illegal geometry WKB: " + e, e);
            }
        }

        public int getWkbType() {
            return this.wkbType;
        }

        public Envelope getBbox() {
            return this.bbox;
        }

        public byte[] getBoundingBoxBytes() {
            // A box layout exists only for 2D, non-geodetic values; the same check is also made in
            // serialize.
            if (hasZ() || hasM() || isGeodetic())
                throw new UnsupportedOperationException("Z, M and Geodetic are not supported yet");
            return get2dBoundingBoxBytes();
        }

        private byte[] get2dBoundingBoxBytes() {
            // Don't have any data
            if (bbox == null)
                return null;

            // Store in min/max order
            byte[] coords = new byte[16];

            // Writes minX, maxX, minY, maxY as 4-byte floats, each write returning the next
            // offset; a box spanning x 1..3 and y 2..4 becomes floats 1, 3, 2, 4 at offsets 0, 4,
            // 8, 12, narrowed from double.
            int offset = 0;
            offset = Bytes.putFloat(coords, offset, (float) bbox.getMinX());
            offset = Bytes.putFloat(coords, offset, (float) bbox.getMaxX());
            offset = Bytes.putFloat(coords, offset, (float) bbox.getMinY());
            Bytes.putFloat(coords, offset, (float) bbox.getMaxY());
            return coords;
        }

        public byte[] serialize() {
            // Only 2d geometry is supported yet
            if (hasZ() || hasM() || isGeodetic())
                throw new UnsupportedOperationException("Z, M and Geodetic are not supported yet");
            // boxCoords is null for points, so a point serializes as 2 header bytes followed
            // directly by the WKB; a reader must check the BBOX flag to know whether 16 box bytes
            // come first.
            byte[] boxCoords = getBoundingBoxBytes();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                // write(int) keeps only the low 8 bits, so the version and flag each take exactly
                // one byte.
                outputStream.write(version);
                outputStream.write(flag);
                if (boxCoords != null)
                    outputStream.write(boxCoords);
                outputStream.write(eWkb);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return outputStream.toByteArray();
        }

        // Use HEX WKB as default string format
        @Override
        public String toString() {
            // Output comes from eWkb alone, so it includes the SRID but never the version, flag or
            // box bytes.
            return WKBWriter.toHex(eWkb);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LindormGeometry))
                return false;
            LindormGeometry lGeometry = (LindormGeometry) obj;
            // Equality is an exact coordinate-by-coordinate comparison of the geometries, ignoring
            // flags, box and SRID; both sides may trigger the lazy WKB parse.
            return this.getGeometry().equalsExact(lGeometry.getGeometry());
        }

        @Override
        public int hashCode() {
            // Geometries that are exactly equal have equal envelopes, so hashing the envelope
            // keeps hashCode consistent with equals.
            return getGeometry().getEnvelopeInternal().hashCode();
        }
    }
}
