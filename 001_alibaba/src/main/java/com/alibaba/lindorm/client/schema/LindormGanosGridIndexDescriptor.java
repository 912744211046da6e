/*
 * Describes a Ganos grid index on a data table. Plain fields carry the index and table names,
 * geometry column, grid level, state, table type and meta version. The primary-key bounds and
 * cell-id group count are stored as byte values in the inherited table attributes. Family-level
 * attributes are refused. getSchema renders the plain fields, and toString appends both attribute
 * maps.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

public class LindormGanosGridIndexDescriptor extends DescriptorAttributes{
    private String indexName;

    private String dataTableName;

    private TableType type;

    private IndexState indexState;

    private int metaVersion;

    private ColumnKey geomColumn;
    /**
     * Package-visible field, defaulting to 10 until setLevel changes it. getSchema always prints
     * it.
     */
    int               level = 10;

    public LindormGanosGridIndexDescriptor() {
    }

    public LindormGanosGridIndexDescriptor(String indexName, String dataTableName) {
        this.indexName = indexName;
        this.dataTableName = dataTableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public void setGeomColumn(ColumnKey geomColumn) {
        this.geomColumn = geomColumn;
    }

    public ColumnKey getGeomColumn() {
        return geomColumn;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    public void setTableType(TableType type) {
        this.type = type;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public IndexState getIndexState() {
        return this.indexState;
    }

    public TableType getTableType() {
        return this.type;
    }

    public int getMetaVersion() {
        return metaVersion;
    }

    public void setMetaVersion(int metaVersion) {
        this.metaVersion = metaVersion;
    }

    /**
     * Always throws UnsupportedOperationException, which is unchecked and not the declared
     * IllegalRequestException.
     */
    public void setFamilyAttributes(byte[] familyName, String name, String value) throws IllegalRequestException {
        throw new UnsupportedOperationException(
            "Grid index descriptor does not support set family level attributes");
    }

    /**
     * Stored under the table attribute key SMALLEST_PK. getSmallestPK reads the same key, so both
     * methods must use the identical string; the same pairing holds for LARGEST_PK.
     */
    public void setSmallestPK(byte[] smallestPK) {
        setTableAttributes("SMALLEST_PK", smallestPK);
    }

    public byte[] getSmallestPK() {
        return getTableAttributes().getAttribute("SMALLEST_PK");
    }

    public void setLargestPK(byte[] largestPK) {
        setTableAttributes("LARGEST_PK", largestPK);
    }

    public byte[] getLargestPK() {
        return getTableAttributes().getAttribute("LARGEST_PK");
    }

    public void setGroupNum(int groupNum) {
        // The int is encoded with Bytes.toBytes here and decoded with Bytes.toInt in getGroupNum,
        // so the two calls must stay paired; for example, 16 goes in and comes back as 16.
        setTableAttributes("CELL_ID_GROUP_NUM", Bytes.toBytes(groupNum));
    }

    public int getGroupNum() {
        byte[] groupNumBytes = getTableAttributes().getAttribute("CELL_ID_GROUP_NUM");
        // An unset group count reads as 0, which cannot be told apart from an explicit
        // setGroupNum(0).
        if (groupNumBytes != null) {
            return Bytes.toInt(groupNumBytes);
        }
        return 0;
    }

    public String getSchema() {
        StringBuilder str = new StringBuilder();
        str.append("Ganos Grid Index [");
        str.append(this.indexName);
        str.append("] on [");
        str.append(this.dataTableName);
        str.append("] (");

        // The geometry column, index state and table type are printed only when set. Level and
        // meta version always appear, giving ", level: 10" and ", MetaVerion: 0" on a fresh
        // descriptor.
        if (null != geomColumn) {
            str.append(" geom column (");
            str.append(this.geomColumn.getQualifierAsString());
            str.append(")");
        }
        str.append(", level: " + level);

        if (null != indexState) {
            str.append(", index state (");
            str.append(this.indexState);
            str.append(")");
        }

        str.append(", MetaVerion: ");
        str.append(this.metaVersion);
        if(type != null){
            str.append(", table type: ");
            str.append(this.type.name());
        }

        return str.toString();
    }

    /**
     * Reads the inherited tableAttributes and familyAttributes fields directly. This class never
     * writes familyAttributes, because setFamilyAttributes always throws.
     */
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(getSchema());
        str.append(", TABLE_ATTR: ");
        str.append(this.tableAttributes.toString());
        str.append(", FAMILY_ATTR: ");
        str.append(this.familyAttributes.toString());
        return str.toString();
    }
}
