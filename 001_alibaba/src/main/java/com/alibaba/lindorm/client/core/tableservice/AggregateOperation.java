/*
 * Describes one aggregate that the table service should compute (count, sum, average, min, max,
 * distinct, order-by, first-row or one of two spatial kinds) and serializes it. Static factories
 * pick the type, the columns and an alias, by default "FUNC(column)". writeTo first packs the
 * order-by list and the trajectory-profile settings into named attributes on the superclass, then
 * lets the superclass write them, then writes the column flag, alias, type byte and, in version 2
 * only, the interpreter data type name. readFrom reads the same fields in the same order and
 * unpacks the attributes last. Setting an interpreter data type is what switches the written
 * version to 2.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AggregateOperation extends VersionedObjectWithAttributes {
    /**
     * Key under which writeTo stores the serialized order-by list; readFrom unpacks it after the
     * fixed fields have been read.
     */
    public static final String ORDER_BY_ATTR        = "ORDER_BY";
    /**
     * Key for the packed trajectory-profile settings: tag, columns, time threshold and point
     * limit.
     */
    public static final String GANOS_TRAJ_PROFILE_ATTR = "TRAJ_PROFILE";
    /**
     * Threshold kept by trajectory-profile factories that take no threshold argument.
     */
    public static final long GANOS_DEFAULT_TIME_THREASH = 10000;

    private AggregateType type;

    private ColumnKey column = null;
    private String aliasedName;
    private DataType interpreterDatatype;

    /**
     * Non-null only after orderBy or after readFrom finds the ORDER_BY attribute; a non-null value
     * makes writeTo emit that attribute.
     */
    List<OrderedColumnKey> orderByColumns = null;

    /**
     * 0 means no trajectory profile, 1 means geometry plus time columns, 2 means x, y and time
     * columns; it decides which columns are written, read and returned.
     */
    private int ganosTrajProfileTag = 0;
    private ColumnKey ganosTimeColumn = null;
    private ColumnKey ganosGeomColumn = null;
    private ColumnKey ganosXColumn = null;
    private ColumnKey ganosYColumn = null;
    private long ganosTrajTimeThresh = GANOS_DEFAULT_TIME_THREASH;
    /**
     * 10 * 1000 * 1000 = 10,000,000 points; changed only through setGanosTrajPointLimit and
     * carried inside the trajectory attribute.
     */
    private int ganosTrajPointLimit = 10 * 1000 * 1000;

    /**
     * Version in which a data type name follows the type byte on the wire.
     */
    private static final byte VERSION_V2 = 2;

    public static AggregateOperation count() {
        return AggregateOperation.count(null);
    }

    /**
     * With a null column the alias becomes "COUNT(*)".
     */
    public static AggregateOperation count(ColumnKey column) {
        // null col => count(*)
        String aliasedName = getDefaultAliasedName(AggregateType.COUNT.toString(), column);
        return new AggregateOperation(AggregateType.COUNT, column, aliasedName);
    }

    public static AggregateOperation count(ColumnKey column, String aliasedName) {
        // null col => count(*)
        return new AggregateOperation(AggregateType.COUNT, column, aliasedName);
    }

    /**
     * Geometry form: tag 1 and the default threshold; the alias names only the geometry column, so
     * the time column never appears in it.
     */
    public static AggregateOperation trajectoryProfile(final ColumnKey geomColumn,
                                                       final ColumnKey timeColumn) {
        final String aliasedName = getDefaultAliasedName(AggregateType.ST_TRAJECTORYPROFILE.toString(),
                                                       geomColumn);
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, geomColumn, timeColumn, aliasedName);
    }

    public static AggregateOperation trajectoryProfile(final ColumnKey geomColumn, final ColumnKey timeColumn,
                                                       final long trajTimeThresh) {
        final String aliasedName = getDefaultAliasedName(AggregateType.ST_TRAJECTORYPROFILE.toString(), geomColumn);
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, geomColumn, timeColumn, trajTimeThresh, aliasedName);
    }

    /**
     * X/Y form: tag 2, and the alias names both coordinates, as in "ST_TRAJECTORYPROFILE(x, y)"
     * when the keys print as x and y.
     */
    public static AggregateOperation trajectoryProfile(final ColumnKey xColumn, final ColumnKey yColumn,
                                                       final ColumnKey timeColumn) {
        final String aliasedName = getDefaultAliasedName(AggregateType.ST_TRAJECTORYPROFILE.toString(), xColumn, yColumn);
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, xColumn, yColumn, timeColumn, aliasedName);
    }

    public static AggregateOperation trajectoryProfile(final ColumnKey xColumn, final ColumnKey yColumn,
                                                       final ColumnKey timeColumn, final long trajTimeThresh) {
        final String aliasedName = getDefaultAliasedName(AggregateType.ST_TRAJECTORYPROFILE.toString(), xColumn, yColumn);
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, xColumn, yColumn, timeColumn, trajTimeThresh, aliasedName);
    }

    public static AggregateOperation trajectoryProfile(final ColumnKey geomColumn,
                                                       final ColumnKey timeColumn,
                                                       final String aliasedName) {
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, geomColumn, timeColumn, aliasedName);
    }

    public static AggregateOperation trajectoryProfile(final ColumnKey geomColumn,
                                                       final ColumnKey timeColumn,
                                                       final long trajTimeThresh,
                                                       final String aliasedName) {
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, geomColumn, timeColumn, trajTimeThresh, aliasedName);
    }

    public static AggregateOperation trajectoryProfile(final ColumnKey xColumn, final ColumnKey yColumn,
                                                       final ColumnKey timeColumn, final String aliasedName) {
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, xColumn, yColumn, timeColumn, aliasedName);
    }

    public static AggregateOperation trajectoryProfile(final ColumnKey xColumn, final ColumnKey yColumn,
                                                       final ColumnKey timeColumn, final long trajTimeThresh,
                                                       final String aliasedName) {
        return new AggregateOperation(AggregateType.ST_TRAJECTORYPROFILE, xColumn, yColumn, timeColumn, trajTimeThresh, aliasedName);
    }

    public static AggregateOperation avg(ColumnKey column) {
        String aliasedName = getDefaultAliasedName(AggregateType.AVG.toString(), column);
        return new AggregateOperation(AggregateType.AVG, column, aliasedName);
    }

    public static AggregateOperation avg(ColumnKey column, String aliasedName) {
        return new AggregateOperation(AggregateType.AVG, column, aliasedName);
    }

    public static AggregateOperation sum(ColumnKey column) {
        String aliasedName = getDefaultAliasedName(AggregateType.SUM.toString(), column);
        return new AggregateOperation(AggregateType.SUM, column, aliasedName);
    }

    public static AggregateOperation sum(ColumnKey column, String aliasedName) {
        return new AggregateOperation(AggregateType.SUM, column, aliasedName);
    }

    public static AggregateOperation min(ColumnKey column) {
        String aliasedName = getDefaultAliasedName(AggregateType.MIN.toString(), column);
        return new AggregateOperation(AggregateType.MIN, column, aliasedName);
    }

    public static AggregateOperation min(ColumnKey column, String aliasedName) {
        return new AggregateOperation(AggregateType.MIN, column, aliasedName);
    }

    public static AggregateOperation max(ColumnKey column) {
        String aliasedName = getDefaultAliasedName(AggregateType.MAX.toString(), column);
        return new AggregateOperation(AggregateType.MAX, column, aliasedName);
    }

    public static AggregateOperation max(ColumnKey column, String aliasedName) {
        return new AggregateOperation(AggregateType.MAX, column, aliasedName);
    }

    public static AggregateOperation distinct(ColumnKey column) {
        String aliasedName = getDefaultAliasedName(AggregateType.DISTINCT.toString(), column);
        return new AggregateOperation(AggregateType.DISTINCT, column, aliasedName);
    }

    public static AggregateOperation distinct(ColumnKey column, String aliasedName) {
        return new AggregateOperation(AggregateType.DISTINCT, column, aliasedName);
    }

    /**
     * Sets neither a single column nor an alias, so toString returns null for this operation.
     */
    public static AggregateOperation orderBy(List<OrderedColumnKey> orderByColumns) {
        return new AggregateOperation(AggregateType.ORDERBY, orderByColumns);
    }

    public static AggregateOperation stLengthRows(ColumnKey column) {
        String aliasedName = getDefaultAliasedName(AggregateType.ST_LENGTH_ROWS.toString(), column);
        return new AggregateOperation(AggregateType.ST_LENGTH_ROWS, column, aliasedName);
    }

    public static AggregateOperation stLengthRows(ColumnKey column, String aliasedName) {
        return new AggregateOperation(AggregateType.ST_LENGTH_ROWS, column, aliasedName);
    }

    /**
     * Only the type is set; column and alias stay null.
     */
    public static AggregateOperation firstRow() {
        return new AggregateOperation(AggregateType.FIRST_ROW);
    }

    /**
     * True only for a list holding exactly one FIRST_ROW operation; null, empty and longer lists
     * all give false.
     */
    public static boolean isFirstRowOperations(List<AggregateOperation> operations) {
        if (operations == null) {
            return false;
        }

        if (operations.size() != 1) {
            return false;
        }

        return isFirstRowOperation(operations.get(0));
    }

    public static boolean isFirstRowOperation(AggregateOperation operation) {
        return operation != null &&
               operation.getType() == AggregateType.FIRST_ROW;
    }

    /**
     * A null column prints as "*", for example getDefaultAliasedName("SUM", null) gives "SUM(*)".
     */
    public static String getDefaultAliasedName(String func, ColumnKey column) {
        return func
               + "("
               + (column != null ? column.toString() : "*")
               + ")";
    }

    /**
     * Each null column prints separately as "*", so two nulls give "F(*, *)".
     */
    public static String getDefaultAliasedName(String func, ColumnKey column1, ColumnKey column2) {
        return func
               + "("
               + (column1 != null ? column1.toString() : "*")
               + ", "
               + (column2 != null ? column2.toString() : "*")
               + ")";
    }

    /**
     * The assert runs only when assertions are enabled; sortOrder contributes its enum constant
     * name after the column.
     */
    public static String getOrderByDefaultAliasedName(String func,
                                                      ColumnKey column, SortOrder sortOrder) {
        assert column != null;
        return func
                + "("
                + column.toString()
                + ", "
                + sortOrder.name()
                + ")";
    }

    /**
     * Leaves type null and every other field at its declared default; readFrom fills in type,
     * column and alias.
     */
    public AggregateOperation() {
    }

    public AggregateOperation(AggregateType type) {
        this.type = type;
    }

    private AggregateOperation(AggregateType type, List<OrderedColumnKey> orderByColumns) {
        this.type = type;
        this.orderByColumns = orderByColumns;
    }

    public AggregateOperation(AggregateType type, ColumnKey column, String aliasedName) {
        this.type = type;
        this.column = column;
        this.aliasedName = aliasedName;
    }

    /**
     * Delegates to the geometry constructor, which sets tag 1, then replaces the default
     * threshold.
     */
    private AggregateOperation(AggregateType type, ColumnKey geomColumn, ColumnKey timeColumn,
                              final long trajTimeThresh, String aliasedName) {
        this(type, geomColumn, timeColumn, aliasedName);
        this.ganosTrajTimeThresh = trajTimeThresh;
    }

    /**
     * The geometry column goes into ganosGeomColumn, not column, so getColumn returns null and
     * writeTo writes false for the column flag.
     */
    private AggregateOperation(AggregateType type, ColumnKey geomColumn, ColumnKey timeColumn, String aliasedName) {
        this.type = type;
        this.ganosGeomColumn = geomColumn;
        this.ganosTimeColumn = timeColumn;
        this.aliasedName = aliasedName;
        this.ganosTrajProfileTag = 1;
    }

    /**
     * Delegates to the x/y constructor, which sets tag 2, then replaces the default threshold.
     */
    private AggregateOperation(AggregateType type, ColumnKey xColumn, ColumnKey yColumn,
                              ColumnKey timeColumn, final long trajTimeThresh, String aliasedName) {
        this(type, xColumn, yColumn, timeColumn, aliasedName);
        this.ganosTrajTimeThresh = trajTimeThresh;
    }

    private AggregateOperation(AggregateType type, ColumnKey xColumn, ColumnKey yColumn,
                              ColumnKey timeColumn, String aliasedName) {
        this.type = type;
        this.ganosXColumn = xColumn;
        this.ganosYColumn = yColumn;
        this.ganosTimeColumn = timeColumn;
        this.aliasedName = aliasedName;
        this.ganosTrajProfileTag = 2;
    }

    public ColumnKey getColumn() {
        return this.column;
    }

    /**
     * Order matters to callers: geometry then time for tag 1, and x, y, time otherwise;
     * Arrays.asList gives a fixed-size list.
     */
    public List<ColumnKey> getGanosTrajProfileColumns() {
        assert this.ganosTrajProfileTag == 1 || this.ganosTrajProfileTag == 2;
        if (this.ganosTrajProfileTag == 1) {
            return Arrays.asList(this.ganosGeomColumn, this.ganosTimeColumn);
        }
        return Arrays.asList(this.ganosXColumn, this.ganosYColumn, this.ganosTimeColumn);
    }

    public void setGanosTrajPointLimit(final int limit) {
        this.ganosTrajPointLimit = limit;
    }

    public int getGanosTrajPointLimit() {
        return this.ganosTrajPointLimit;
    }

    public String getAliasedName() {
        return aliasedName;
    }

    public AggregateType getType() {
        return type;
    }

    public DataType getInterpreterDatatype() {
        return interpreterDatatype;
    }

    /**
     * Returns this so calls can be chained; a non-null value makes getSupportedVersion report
     * version 2 and writeTo append the type name.
     */
    public AggregateOperation setInterpreterDatatype(DataType interpreterDatatype) {
        this.interpreterDatatype = interpreterDatatype;
        return this;
    }

    public List<OrderedColumnKey> getOrderByColumns() {
        return this.orderByColumns;
    }

    public long getGanosTrajTimeThresh() {
        return this.ganosTrajTimeThresh;
    }

    public int getGanosTrajProfileTag() {
        return this.ganosTrajProfileTag;
    }

    /**
     * With an interpreter data type set this is 2; otherwise it is whatever version the superclass
     * reports.
     */
    @Override
    protected byte getSupportedVersion() {
        return useV2Version() ? VERSION_V2 : getVersion();
    }

    private boolean useV2Version() {
        return interpreterDatatype != null;
    }

    /**
     * The alias is the display form, so operations built without one print as null.
     */
    @Override
    public String toString() {
        return getAliasedName();
    }

    /**
     * Compares type, alias, column, order-by list, tag, trajectory columns, threshold and point
     * limit; interpreterDatatype and the attributes play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || !(obj instanceof AggregateOperation)) {
            return false;
        }

        AggregateOperation other = (AggregateOperation) obj;

        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.aliasedName, other.aliasedName)) {
            return false;
        }

        // The null status must match first, so that the equals call below only runs when both
        // columns exist.
        if ((this.column != null) != (other.column != null)) {
            return false;
        }
        if (this.column != null && !this.column.equals(other.column)) {
            return false;
        }
        if ((this.orderByColumns != null) != (other.orderByColumns != null)) {
            return false;
        }
        if (this.orderByColumns != null
            && !this.orderByColumns.equals(other.orderByColumns)) {
            return false;
        }

        if (this.ganosTrajProfileTag != other.ganosTrajProfileTag) {
            return false;
        }
        if (this.ganosGeomColumn != null
                && !this.ganosGeomColumn.equals(other.ganosGeomColumn)) {
            return false;
        }
        if (this.ganosXColumn != null
                && !this.ganosXColumn.equals(other.ganosXColumn)) {
            return false;
        }
        if (this.ganosYColumn != null
                && !this.ganosYColumn.equals(other.ganosYColumn)) {
            return false;
        }
        if (this.ganosTimeColumn != null
                && !this.ganosTimeColumn.equals(other.ganosTimeColumn)) {
            return false;
        }
        if (this.ganosTrajTimeThresh != other.ganosTrajTimeThresh) {
            return false;
        }
        if (this.ganosTrajPointLimit != other.ganosTrajPointLimit) {
            return false;
        }

        return true;
    }

    /**
     * The attributes must be refreshed before super.writeTo, which is where they are written;
     * removing an unused key stops an attribute left by an earlier readFrom or write from being
     * sent again.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        if (this.orderByColumns != null) {
            this.writeOrderByColumnsToAttribute();
        } else {
            this.removeAttribute(AggregateOperation.ORDER_BY_ATTR);
        }

        if (this.ganosTrajProfileTag != 0) {
            this.writeTrajProfileColumnsToAttribute();
        } else {
            this.removeAttribute(AggregateOperation.GANOS_TRAJ_PROFILE_ATTR);
        }

        super.writeTo(out);

        // A presence byte comes first, so readFrom knows whether a column encoding follows.
        if (this.column != null) {
            out.writeBoolean(true);
            this.column.writeTo(out);
        } else {
            out.writeBoolean(false);
        }

        WritableUtils.writeString(out, this.aliasedName);
        // The type is sent as its one-byte id, for example SUM is written as 1.
        out.writeByte(this.type.getId());

        // This matches readFrom, which reads the name only when the version is at least 2.
        if (useV2Version()) {
            WritableUtils.writeString(out, this.interpreterDatatype.name());
        }
    }

    /**
     * Layout: a variable-length count, then each entry in list order, using the element's own
     * writeTo through virtual dispatch.
     */
    private void writeOrderByColumnsToAttribute() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);

        WritableUtils.writeVInt(out, this.orderByColumns.size());

        for (ColumnKey orderByColumn : this.orderByColumns) {
            orderByColumn.writeTo(out);
        }

        // Closing the stream flushes it before toByteArray copies the bytes.
        out.close();

        this.setAttribute(AggregateOperation.ORDER_BY_ATTR, data.toByteArray());
    }

    /**
     * Layout: tag as a vint, then the geometry column or the x and y columns, then the time
     * column, the threshold as a vlong and the point limit as a vint; the reader consumes fields
     * in this exact order.
     */
    private void writeTrajProfileColumnsToAttribute() throws IOException {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(data);

        WritableUtils.writeVInt(out, this.ganosTrajProfileTag);
        if (this.ganosTrajProfileTag == 1) {
            this.ganosGeomColumn.writeTo(out);
        } else {
            this.ganosXColumn.writeTo(out);
            this.ganosYColumn.writeTo(out);
        }
        this.ganosTimeColumn.writeTo(out);
        WritableUtils.writeVLong(out, this.ganosTrajTimeThresh);
        WritableUtils.writeVInt(out, this.ganosTrajPointLimit);

        out.close();
        this.setAttribute(AggregateOperation.GANOS_TRAJ_PROFILE_ATTR, data.toByteArray());
    }

    /**
     * Fields are read in the order writeTo wrote them, and the attributes are unpacked only after
     * the superclass has read them.
     */
    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);

        boolean hasColumn = in.readBoolean();
        if (hasColumn) {
            this.column = new ColumnKey();
            this.column.readFrom(in);
        } else {
            this.column = null;
        }

        this.aliasedName = WritableUtils.readString(in);
        this.type = AggregateType.fromId(in.readByte());

        // The version check decides whether a data type name follows the type byte.
        if (this.getVersion() >= VERSION_V2) {
            this.interpreterDatatype = DataType.valueOf(WritableUtils.readString(in));
        }

        // If the attribute is absent, orderByColumns keeps its current value, which is null on a
        // freshly built instance.
        byte[]  orderByColumnsBytes = this.getAttribute(AggregateOperation.ORDER_BY_ATTR);
        if (orderByColumnsBytes != null) {
            this.readOrderByColumnsFromAttribute(orderByColumnsBytes);
        }

        byte[] trajProfileBytes = this.getAttribute(AggregateOperation.GANOS_TRAJ_PROFILE_ATTR);
        if (trajProfileBytes != null) {
            this.readTrajProfileColumnsFromAttribute(trajProfileBytes);
        }
    }

    private void readOrderByColumnsFromAttribute(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        final int size = WritableUtils.readVInt(in);
        // The list is sized from the count that was read, then filled with exactly that many
        // entries.
        this.orderByColumns = CollectionUtils.newArrayListWithCapacity(size);

        for (int i = 0; i < size; ++i) {
            OrderedColumnKey column = new OrderedColumnKey();
            column.readFrom(in);
            this.orderByColumns.add(column);
        }
    }

    /**
     * Tag 1 reads a geometry column; any other tag is read as the x/y form.
     */
    private void readTrajProfileColumnsFromAttribute(byte[] data) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        this.ganosTrajProfileTag = WritableUtils.readVInt(in);

        if (this.ganosTrajProfileTag == 1) {
            this.ganosGeomColumn = new ColumnKey();
            this.ganosGeomColumn.readFrom(in);
        } else {
            this.ganosXColumn = new ColumnKey();
            this.ganosXColumn.readFrom(in);
            this.ganosYColumn = new ColumnKey();
            this.ganosYColumn.readFrom(in);
        }
        this.ganosTimeColumn = new ColumnKey();
        this.ganosTimeColumn.readFrom(in);
        this.ganosTrajTimeThresh = WritableUtils.readVLong(in);
        this.ganosTrajPointLimit = WritableUtils.readVInt(in);
    }
}
