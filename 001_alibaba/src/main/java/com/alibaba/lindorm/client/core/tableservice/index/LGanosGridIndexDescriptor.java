/*
 * Wire form of a Ganos grid index, converted to the public LindormGanosGridIndexDescriptor by
 * createIndexDescriptor and back by the constructor. Namespace, index name, data table and the
 * family and table attributes go into the field stream. The geometry column, level and index state
 * are packed into attributes before super.writeTo and unpacked after super.readFrom. It does not
 * use writeIdentity, so its state travels by ordinal inside an attribute instead of by name.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.LindormGanosGridIndexDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class LGanosGridIndexDescriptor extends LIndexBaseDescriptor {

    private static final String GEOM_COLUMN            = "GEOM_COLUMN";

    private static final String LEVEL                  = "LEVEL";

    private static final String INDEX_STATE            = "INDEX_STATE";


    public static final String CELL_ID_GROUP_NUM      = "CELL_ID_GROUP_NUM";

    public static final String SMALLEST_PK            = "SMALLEST_PK";

    public static final String LARGEST_PK             = "LARGEST_PK";


    protected ColumnKey                 geomColumn;

    /**
     * Default level, kept when no LEVEL attribute has been read.
     */
    protected int                       level                = 10;

    protected FamilyAttributes          familyAttributes     = new FamilyAttributes();

    protected TableAttributes           tableAttributes      = new TableAttributes();

    public LGanosGridIndexDescriptor() {
    }

    /**
     * createIndexDescriptor does not pass a namespace on, so converting back takes the namespace
     * as a separate argument.
     */
    public LGanosGridIndexDescriptor(String namespace, LindormGanosGridIndexDescriptor indexDescriptor) {
        this.namespace = namespace;
        this.indexName = indexDescriptor.getIndexName();
        this.dataTableName = indexDescriptor.getDataTableName();
        this.geomColumn = indexDescriptor.getGeomColumn();
        this.level = indexDescriptor.getLevel();
        this.familyAttributes = indexDescriptor.getFamilyAttributes();
        this.tableAttributes = indexDescriptor.getTableAttributes();
        this.indexState = indexDescriptor.getIndexState();
    }

    public LindormGanosGridIndexDescriptor createIndexDescriptor() {
        // Copies every field except namespace into the public descriptor.
        LindormGanosGridIndexDescriptor desc = new LindormGanosGridIndexDescriptor(this.indexName, this.dataTableName);
        desc.setFamilyAttributes(familyAttributes);
        desc.setTableAttributes(tableAttributes);
        desc.setGeomColumn(this.geomColumn);
        desc.setLevel(this.level);
        desc.setIndexState(indexState);
        return desc;
    }

    public int getLevel() {
        return this.level;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Attributes are filled before super.writeTo so that the base class writes the geometry
        // column, level and state with them.
        this.setupAttributes();
        super.writeTo(out);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, indexName);
        WritableUtils.writeString(out, dataTableName);
        // familyAttributes and tableAttributes are written directly, and readFrom reads them back
        // in this same order.
        this.familyAttributes.writeTo(out);
        this.tableAttributes.writeTo(out);

    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.namespace = WritableUtils.readString(in);
        this.indexName = WritableUtils.readString(in);
        this.dataTableName = WritableUtils.readString(in);
        this.familyAttributes.readFrom(in);
        this.tableAttributes.readFrom(in);
        // Runs after super.readFrom, which is where the attributes come from. A missing attribute
        // leaves its field unchanged, so level stays 10 on a fresh instance.
        this.initFromAttributes();
    }

    private void setupAttributes() throws IOException {
        if( this.geomColumn != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream tmp = new DataOutputStream(byteStream);
            this.geomColumn.writeTo(tmp);
            this.setAttribute(GEOM_COLUMN, byteStream.toByteArray());
        }
        // The level is always written, while the geometry column and state are skipped when null.
        this.setAttribute(LEVEL, Bytes.toBytes(this.level));
        if (null != indexState) {
            // The state is stored as its ordinal, so reordering IndexState constants would change
            // how states written earlier decode.
            this.setAttribute(INDEX_STATE, Bytes.toBytes(indexState.ordinal()));
        }

    }

    private void initFromAttributes() throws IOException {
        byte[] geomColumnBytes = this.getAttribute(GEOM_COLUMN);
        if (geomColumnBytes != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(geomColumnBytes);
            DataInputStream geomColumnInput = new DataInputStream(inputStream);
            this.geomColumn = new ColumnKey();
            this.geomColumn.readFrom(geomColumnInput);
        }
        byte[] levelBytes = this.getAttribute(LEVEL);
        if(levelBytes != null) {
            this.level = Bytes.toInt(levelBytes);
        }
        byte[] indexStateBytes = this.getAttribute(INDEX_STATE);
        if (null != indexStateBytes) {
            // An ordinal outside IndexState.values() throws ArrayIndexOutOfBoundsException.
            this.indexState = IndexState.values()[Bytes.toInt(indexStateBytes)];
        }
    }

    /**
     * Defers to the inherited equality, and hashCode below does the same so the two stay
     * consistent.
     */
    @Override
    public boolean equals(Object other){
        return super.equals(other);
    }

    @Override
    public int hashCode(){
        return super.hashCode();
    }

}
