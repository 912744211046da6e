/*
 * Configures an external index target: its name, index type, row formatter, table type, index
 * state and whether the index name is expanded. Name, index type and row formatter travel as
 * positional strings after the superclass's data. Table type, state and the expand flag travel as
 * named attributes, which are set just before writing and applied just after reading. An attribute
 * that is absent on read leaves its field as it was, so a fresh instance keeps the WIDECOLUMN
 * table type, a null state and an expand flag of true.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.schema.IndexState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ExternalIndexConfig extends VersionedObjectWithAttributes {

    /**
     * Attribute keys for the three values that travel as attributes rather than as positional
     * fields.
     */
    private static final String    TABLE_TYPE         = "TABLE_TYPE";
    private static final String    INDEX_STATE        = "INDEX_STATE";
    private static final String    EXPAND_INDEX_NAME  = "EXPAND_INDEX_NAME";

    private String                 targetIndexName    = null;
    private ExternalIndexType      indexType          = null;
    /**
     * Boxed so that it can be null; shouldExpandIndexName treats null as false.
     */
    private Boolean                expandIndexName    = true;
    private ExternalIndexRowFormatterType rowFormatterType = null;
    private ExternalTableType      tableType          = ExternalTableType.WIDECOLUMN;
    private IndexState             indexState         = null;

    public ExternalIndexConfig() {
    }

    public ExternalIndexConfig(String targetIndexName, ExternalIndexType indexType,
                               ExternalIndexRowFormatterType rowFormatterType) {
        // Delegates with a null index state.
        this(targetIndexName, indexType, rowFormatterType, null);
    }

    public ExternalIndexConfig(String targetIndexName, ExternalIndexType indexType,
                               ExternalIndexRowFormatterType rowFormatterType, IndexState indexState) {
        this.targetIndexName = targetIndexName;

        if (indexType != null) {
            this.indexType = indexType;
        }
        if (rowFormatterType != null) {
            this.rowFormatterType = rowFormatterType;
        }

        if (indexState != null) {
            this.indexState = indexState;
        }
    }

    public String getTargetIndexName() {
        return targetIndexName;
    }

    public ExternalIndexType getIndexType() {
        return indexType;
    }

    public ExternalIndexRowFormatterType getRowFormatterType() {
        return rowFormatterType;
    }

    public void setRowFormatterType(ExternalIndexRowFormatterType rowFormatterType) {
        this.rowFormatterType = rowFormatterType;
    }

    public void setTableType(ExternalTableType tableType) {
        this.tableType = tableType;
    }

    public ExternalTableType getTableType() {
        return tableType;
    }

    public void setIndexState(IndexState indexState) {
        this.indexState = indexState;
    }

    public IndexState getIndexState() {
        return indexState;
    }

    public boolean shouldExpandIndexName() {
        // Unboxes only when non-null; null gives false.
        return expandIndexName != null && expandIndexName;
    }

    public void setExpandIndexName(boolean value) {
        this.expandIndexName = value;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Attributes are filled in before super.writeTo writes the superclass's data, so they are
        // present when readFrom restores them.
        setupAttributes();

        super.writeTo(out);
        WritableUtils.writeString(out, targetIndexName);
        // A null enum is written as a null string; readFrom maps null or empty back to null.
        if (indexType == null) {
            WritableUtils.writeString(out, null);
        } else {
            WritableUtils.writeString(out, indexType.name());
        }
        if (rowFormatterType == null) {
            WritableUtils.writeString(out, null);
        } else {
            WritableUtils.writeString(out, rowFormatterType.name());
        }
    }

    private void setupAttributes() {
        // A null field adds no attribute; enums are stored by name, and the flag as the bytes of
        // "true" or "false".
        if (tableType != null) {
            setAttribute(TABLE_TYPE, tableType.name());
        }
        if (indexState != null) {
            setAttribute(INDEX_STATE, indexState.name());
        }
        if (expandIndexName != null) {
            setAttribute(EXPAND_INDEX_NAME, Bytes.toBytes(expandIndexName.toString()));
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.targetIndexName = WritableUtils.readString(in);
        String indexTypeStr = WritableUtils.readString(in);
        if (indexTypeStr == null || indexTypeStr.length() == 0) {
            indexType = null;
        } else {
            // valueOf throws IllegalArgumentException for a name not in ExternalIndexType.
            indexType = ExternalIndexType.valueOf(indexTypeStr);
        }

        String rowFormatterTypeStr = WritableUtils.readString(in);
        if (rowFormatterTypeStr == null || rowFormatterTypeStr.length() == 0) {
            rowFormatterType = null;
        } else {
            rowFormatterType = ExternalIndexRowFormatterType.valueOf(rowFormatterTypeStr);
        }
        initFromAttributes();
    }

    private void initFromAttributes() {
        // Runs after super.readFrom has loaded the attributes; missing keys keep the current field
        // values.
        byte[] tableTypeBytes = getAttribute(TABLE_TYPE);
        if (tableTypeBytes != null) {
            tableType = ExternalTableType.valueOf(Bytes.toString(tableTypeBytes));
        }
        byte[] indexStateBytes = getAttribute(INDEX_STATE);
        if (indexStateBytes != null) {
            indexState = IndexState.valueOf(Bytes.toString(indexStateBytes));
        }
        byte[] expandIndexNameBytes = getAttribute(EXPAND_INDEX_NAME);
        if (expandIndexNameBytes != null) {
            // parseBoolean yields true only for "true" in any case, and false for anything else.
            expandIndexName = Boolean.parseBoolean(Bytes.toString(expandIndexNameBytes));
        }
    }

    @Override
    public String toString() {
        // A null target name prints as empty, while null enums print as "null".
        return "targetIndexName=" + (targetIndexName == null ? "" : targetIndexName) + ", indexType=" + indexType
               + ", rowFormatterType=" + rowFormatterType + ", indexState=" + indexState;
    }
}
