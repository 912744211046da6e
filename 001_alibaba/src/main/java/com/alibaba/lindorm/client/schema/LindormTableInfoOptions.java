/*
 * Describes a request for table information: which IDC, namespace and table to ask about, plus a
 * table-size option, an index option and an optional list of index names. The three names are
 * fields written after the superclass state, while the options are stored as attributes under
 * fixed keys and so travel with the inherited attribute serialization. Enum values are stored by
 * name and read back with valueOf, with defaults when unset. Setting index names requires one of
 * the two specific index options, and the plain index setter rejects those two.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.core.utils.StringUtils;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Options for requesting table information.
 *
 */
public class LindormTableInfoOptions extends VersionedObjectWithAttributes {

    /**
     * Attribute keys; INDEX_NAMES is public so code outside can read the encoded name list
     * directly.
     */
    private static final String TABLE_SIZE_OPTIONS = "TABLE_SIZE_OPTION";
    private static final String INDEX_OPTION = "INDEX_OPTION";
    public static final String INDEX_NAMES = "INDEX_NAMES";

    private String idcName;
    private String namespace;
    private String tableName;

    public LindormTableInfoOptions() {
        super();
    }

    public LindormTableInfoOptions(String namespace, String tableName) {
        // Delegates with a null IDC name.
        this(null, namespace, tableName);
    }

    public LindormTableInfoOptions(String idcName, String namespace, String tableName) {
        super();
        this.idcName = idcName;
        this.namespace = namespace;
        this.tableName = tableName;
    }

    public String getIdcName() {
        return idcName;
    }

    public void setIdcName(String idcName) {
        this.idcName = idcName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public enum TableSizeOption {
        // Obtain the size of HFiles
        GET_STORE_FILE_SIZE,
        // Obtain the size of hbase directory
        GET_DFS_DIR_SIZE
    }

    public enum IndexOption {
        // Do not include any index information
        NO_INDEX,
        // Include all indexes
        INCLUDE_ALL_INDEX,
        // Include specific index only
        SPECIFIC_INDEX_ONLY,
        INCLUDE_SPECIFIC_INDEX
    }

    /**
     * Set the option that describes table size
     *
     * @param sizeOption
     */
    public void setTableSizeOption(TableSizeOption sizeOption) {
        setAttribute(TABLE_SIZE_OPTIONS, sizeOption.name());
    }

    /**
     *
     * @return table size option
     */
    public TableSizeOption getTableSizeOption() {
        // Falls back to GET_STORE_FILE_SIZE when the attribute is absent; an unknown stored name
        // makes valueOf throw IllegalArgumentException.
        String optionString = this.getAttribute(TABLE_SIZE_OPTIONS,
            TableSizeOption.GET_STORE_FILE_SIZE.name());
        return TableSizeOption.valueOf(optionString);
    }

    /**
     * Set the option that describes index
     *
     * @param option
     */
    public void setIndexOption(IndexOption option) throws IllegalRequestException {
        // The two specific options need names, so they must go through setIndexNames; any other
        // option is stored by its enum name.
        if (option == IndexOption.SPECIFIC_INDEX_ONLY || option == IndexOption.INCLUDE_SPECIFIC_INDEX) {
            throw new IllegalRequestException("Please call the override method to set index names for " + option);
        }
        setAttribute(INDEX_OPTION, option.name());
    }

    /**
     * Set the option that includes the information of a specific index or specific indexes
     *
     * @param option
     * @param indexNames
     * @throws IllegalRequestException
     */
    public void setIndexNames(IndexOption option, List<String> indexNames) throws IllegalRequestException {
        // Mirror of the check above: only the two specific options pass, and the option and the
        // names encoded by SchemaUtils.indexNamesToBytes are written together.
        if (option != IndexOption.SPECIFIC_INDEX_ONLY && option != IndexOption.INCLUDE_SPECIFIC_INDEX) {
            throw new IllegalRequestException("Please call the override method to set index option without index names for " + option);
        }
        setAttribute(INDEX_OPTION, option.name());
        setAttribute(INDEX_NAMES, SchemaUtils.indexNamesToBytes(indexNames));
    }

    /**
     *
     * @return index option
     */
    public IndexOption getIndexOption() {
        // An unset option reads as NO_INDEX.
        String optionString = this.getAttribute(INDEX_OPTION, IndexOption.NO_INDEX.name());
        return IndexOption.valueOf(optionString);
    }

    public List<String> getIndexNames() {
        byte[] indexNameBytes = getAttribute(INDEX_NAMES);
        // Decoded with indexNamesFromBytes; returns null rather than an empty list when names were
        // never set.
        if (indexNameBytes != null) {
            return SchemaUtils.indexNamesFromBytes(indexNameBytes);
        }
        return null;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // readFrom must consume the same fields in the same order: superclass state, then IDC,
        // namespace, table.
        super.writeTo(out);
        WritableUtils.writeString(out, idcName);
        WritableUtils.writeString(out, namespace);
        WritableUtils.writeString(out, tableName);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.idcName = WritableUtils.readString(in);
        this.namespace = WritableUtils.readString(in);
        this.tableName = WritableUtils.readString(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof LindormTableInfoOptions)) {
            return false;
        }

        LindormTableInfoOptions other = (LindormTableInfoOptions) obj;
        // The IDC name and index names are not compared, and namespace and tableName must be
        // non-null here. Options are compared through their getters, so an object with no size
        // option equals one set explicitly to GET_STORE_FILE_SIZE.
        if(!namespace.equals(other.namespace)) {
            return false;
        }
        if(!tableName.equals(other.tableName)) {
            return false;
        }
        if(!getTableSizeOption().name().equals(other.getTableSizeOption().name())) {
            return false;
        }

        if(!getIndexOption().name().equals(other.getIndexOption().name())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int prime = 37;
        // Computes namespace hash + 37 × table hash + 1369 × index-option hash; the size option is
        // left out, which stays consistent with equals because equal objects share all three
        // inputs.
        int result = namespace.hashCode() + prime * tableName.hashCode() + prime
                * prime * getIndexOption().hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Renders "idc:ns.table, paramsN[...]", dropping the IDC prefix when null or empty; each
        // attribute value is decoded as a string after " => ".
        builder.append(StringUtils.isNullOrEmpty(idcName) ? "" : idcName + ":");
        builder.append(namespace);
        builder.append(".");
        builder.append(tableName);

        builder.append(", params");
        builder.append(getAttributesMap().size());
        builder.append("[");
        for(Map.Entry<String, byte[]> entry : getAttributesMap().entrySet()) {
            builder.append(entry.getKey());
            builder.append(" => ");
            builder.append(Bytes.toString(entry.getValue()));
        }
        builder.append("]");
        return builder.toString();
    }
}
