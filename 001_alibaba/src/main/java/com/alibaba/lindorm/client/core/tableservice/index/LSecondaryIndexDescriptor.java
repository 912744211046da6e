/*
 * Converts a client secondary index descriptor to wire form and back. The constructor copies the
 * client fields, toLindormSecondaryIndexDescriptor builds a client descriptor again, and writeTo
 * and readFrom keep one fixed order. A table type, sort order or key option of -1 stands for null,
 * and covered columns carry a kind tag so that the two marker keys of the client descriptor come
 * back as the same shared objects. The index condition travels as bytes produced by SchemaUtils.
 */
package com.alibaba.lindorm.client.core.tableservice.index;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.meta.TableType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSecondaryIndexDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeyOption;
import com.alibaba.lindorm.client.schema.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wire form of a secondary index descriptor. The order is superclass attributes, then namespace,
 * index name, data table, state, table type, indexed columns, covered columns, condition, flags,
 * meta version, then family and table attributes.
 */
public class LSecondaryIndexDescriptor extends LIndexBaseDescriptor {

    // how a covered column is written: a column, or one of the two marker keys of the descriptor
    private static final int COVERED_COLUMN  = 0;
    /**
     * Tag for COVERED_ALL_COLUMNS_IN_SCHEMA; no key bytes follow it.
     */
    private static final int COVERED_ALL     = 1;
    /**
     * Tag for COVERED_DYNAMIC_COLUMNS; no key bytes follow it either.
     */
    private static final int COVERED_DYNAMIC = 2;

    private TableType                 tableType;
    /**
     * If the client descriptor gives null, these empty lists stay, so writeTo never sees null.
     */
    private List<IndexedColumnSchema> indexedColumns             = new ArrayList<>();
    private List<ColumnKey>           coveredColumns             = new ArrayList<>();
    private Expression                indexCondition;
    /**
     * True only as the default of the no-argument constructor; the other constructor and readFrom
     * replace it.
     */
    private boolean                   storePkNulls               = true;
    private boolean                   storePkTS;
    private boolean                   storeFamilyNameInQualifier;
    private boolean                   localIndex;
    private boolean                   skipCheckMeaninglessIndex;
    private int                       metaVersion;
    /**
     * Default objects; the second constructor replaces them with what the client getters return,
     * and readFrom with freshly read ones.
     */
    private FamilyAttributes          familyAttributes           = new FamilyAttributes();
    private TableAttributes           tableAttributes            = new TableAttributes();

    public LSecondaryIndexDescriptor() {
    }

    public LSecondaryIndexDescriptor(String namespace, LindormSecondaryIndexDescriptor indexDescriptor) {
        this.namespace = namespace;
        this.indexName = indexDescriptor.getIndexName();
        this.dataTableName = indexDescriptor.getDataTableName();
        this.indexState = indexDescriptor.getIndexState();
        this.tableType = indexDescriptor.getTableType();
        if (indexDescriptor.getIndexedColumns() != null) {
            this.indexedColumns = new ArrayList<>(indexDescriptor.getIndexedColumns());
        }
        if (indexDescriptor.getCoveredColumns() != null) {
            this.coveredColumns = new ArrayList<>(indexDescriptor.getCoveredColumns());
        }
        this.indexCondition = indexDescriptor.getIndexCondition();
        this.storePkNulls = indexDescriptor.isStorePkNulls();
        this.storePkTS = indexDescriptor.isStorePkTS();
        this.storeFamilyNameInQualifier = indexDescriptor.isStoreFamilyNameInQualifier();
        this.localIndex = indexDescriptor.isLocalIndex();
        this.skipCheckMeaninglessIndex = indexDescriptor.isSkipCheckMeaninglessIndex();
        this.metaVersion = indexDescriptor.getMetaVersion();
        this.familyAttributes = indexDescriptor.getFamilyAttributes();
        this.tableAttributes = indexDescriptor.getTableAttributes();
    }

    /**
     * The client descriptor; it is a LindormIndexDescriptor, as table descriptors list them.
     */
    public LindormSecondaryIndexDescriptor toLindormSecondaryIndexDescriptor() {
        LindormIndexDescriptor desc = new LindormIndexDescriptor(indexName, dataTableName);
        desc.setIndexState(indexState);
        desc.setTableType(tableType);
        desc.setIndexedColumns(new ArrayList<>(indexedColumns));
        desc.setCoveredColumns(new ArrayList<>(coveredColumns));
        desc.where(indexCondition);
        desc.setStorePkNulls(storePkNulls);
        desc.setStorePkTS(storePkTS);
        desc.setStoreFamilyNameInQualifier(storeFamilyNameInQualifier);
        // Only a true flag is passed on, since setLocalIndex takes no argument.
        if (localIndex) {
            desc.setLocalIndex();
        }
        desc.setSkipCheckMeaninglessIndex(skipCheckMeaninglessIndex);
        desc.setMetaVersion(metaVersion);
        desc.setFamilyAttributes(familyAttributes);
        desc.setTableAttributes(tableAttributes);
        return desc;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        writeIdentity(out);
        // The byte -1 marks an absent table type; readFrom maps it back to null.
        out.writeByte(tableType == null ? -1 : tableType.getCode());

        WritableUtils.writeVInt(out, indexedColumns.size());
        for (IndexedColumnSchema column : indexedColumns) {
            column.getColumnKey().writeTo(out);
            // Sort order as its ordinal or -1 for none; the key option as its id or -1.
            WritableUtils.writeVInt(out, column.getSortOrder() == null ? -1 : column.getSortOrder().ordinal());
            WritableUtils.writeVInt(out, column.getPkOption() == null ? -1 : column.getPkOption().getId());
            // Flag first, so readFrom knows whether a function follows.
            out.writeBoolean(column.isFunctionColumn());
            if (column.isFunctionColumn()) {
                column.getColumnFunction().writeTo(out);
            }
        }

        WritableUtils.writeVInt(out, coveredColumns.size());
        for (ColumnKey column : coveredColumns) {
            // Reference comparison: only the marker objects themselves get these tags, so any
            // other key, however it looks, is written as an ordinary column.
            if (column == LindormSecondaryIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA) {
                WritableUtils.writeVInt(out, COVERED_ALL);
            } else if (column == LindormSecondaryIndexDescriptor.COVERED_DYNAMIC_COLUMNS) {
                WritableUtils.writeVInt(out, COVERED_DYNAMIC);
            } else {
                // An ordinary column is tag 0 followed by its key.
                WritableUtils.writeVInt(out, COVERED_COLUMN);
                column.writeTo(out);
            }
        }

        // The condition is converted before any of its bytes are written; a failure is rethrown as
        // an IOException, wrapped when it is not one already.
        byte[] condition = null;
        if (indexCondition != null) {
            try {
                condition = SchemaUtils.conditionToBytes(indexCondition);
            } catch (Exception e) {
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
        // Presence flag, then the bytes through Bytes.writeByteArray; readFrom reads them with
        // Bytes.readByteArray.
        out.writeBoolean(condition != null);
        if (condition != null) {
            Bytes.writeByteArray(out, condition);
        }

        // Five flags in fixed order, then the meta version, then family and table attributes;
        // readFrom reads them in the same order.
        out.writeBoolean(storePkNulls);
        out.writeBoolean(storePkTS);
        out.writeBoolean(storeFamilyNameInQualifier);
        out.writeBoolean(localIndex);
        out.writeBoolean(skipCheckMeaninglessIndex);
        WritableUtils.writeVInt(out, metaVersion);
        familyAttributes.writeTo(out);
        tableAttributes.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        readIdentity(in);
        byte typeCode = in.readByte();
        // -1 gives null; any other code goes through TableType.fromCode.
        tableType = typeCode == -1 ? null : TableType.fromCode(typeCode);

        int size = WritableUtils.readVInt(in);
        indexedColumns = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ColumnKey key = new ColumnKey();
            key.readFrom(in);
            int order = WritableUtils.readVInt(in);
            int option = WritableUtils.readVInt(in);
            // Example: order 0 gives the first SortOrder constant and -1 gives null; an option of
            // -1 likewise gives no key option.
            IndexedColumnSchema column = new IndexedColumnSchema(key, order < 0 ? null : SortOrder.values()[order],
                option < 0 ? null : PrimaryKeyOption.fromId(option));
            if (in.readBoolean()) {
                FunctionCall function = new FunctionCall();
                function.readFrom(in);
                // Functions read back are marked compiled.
                function.setCompiled(true);
                column.setColumnFunction(function);
            }
            indexedColumns.add(column);
        }

        size = WritableUtils.readVInt(in);
        coveredColumns = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Tags 1 and 2 restore the shared marker objects, so the == checks in writeTo match
            // them again; any other tag reads a key.
            int kind = WritableUtils.readVInt(in);
            if (kind == COVERED_ALL) {
                coveredColumns.add(LindormSecondaryIndexDescriptor.COVERED_ALL_COLUMNS_IN_SCHEMA);
            } else if (kind == COVERED_DYNAMIC) {
                coveredColumns.add(LindormSecondaryIndexDescriptor.COVERED_DYNAMIC_COLUMNS);
            } else {
                ColumnKey key = new ColumnKey();
                key.readFrom(in);
                coveredColumns.add(key);
            }
        }

        // Reset so an absent condition leaves null, even on a reused object.
        indexCondition = null;
        if (in.readBoolean()) {
            byte[] condition = Bytes.readByteArray(in);
            try {
                // Decoding failures surface as IOException, as in writeTo.
                indexCondition = SchemaUtils.bytesToCondition(condition);
            } catch (Exception e) {
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        storePkNulls = in.readBoolean();
        storePkTS = in.readBoolean();
        storeFamilyNameInQualifier = in.readBoolean();
        localIndex = in.readBoolean();
        skipCheckMeaninglessIndex = in.readBoolean();
        metaVersion = WritableUtils.readVInt(in);
        // New attribute objects are created before reading, rather than the existing ones being
        // filled.
        familyAttributes = new FamilyAttributes();
        familyAttributes.readFrom(in);
        tableAttributes = new TableAttributes();
        tableAttributes.readFrom(in);
    }
}
