/*
 * Holds a table's schema metadata as a mutable bean: primary-key and non-key column lists, column
 * families keyed by byte-array name, index lists and maps, an optional grid index, a search-index
 * config string and a metadata version, on top of table and family attributes inherited from
 * DescriptorAttributes. Callers fill it through the setters and add methods, then read it back or
 * render it, with getSchema and the private print helpers feeding toString. Ordering and equality
 * rest on the name and metaVersion, and equals also requires equal column lists. Family attributes
 * are routed to the named family's own descriptor.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.SilenceIndex;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CollectionUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class includes the meta of whole table and column families.
 */

public class LindormTableDescriptor  extends DescriptorAttributes implements Comparable<LindormTableDescriptor>{

    private String                    name;
    /**
     * Keys are byte arrays, so a content comparator is needed; a hash map would match keys by
     * array identity, and a lookup with a fresh Bytes.toBytes(name) would miss. The TreeMap also
     * keeps families sorted by name, which is the order getFamilies and getSchema yield.
     */
    private Map<byte[], ColumnFamilyDescriptor> families = new TreeMap<byte[], ColumnFamilyDescriptor>(Bytes.BYTES_COMPARATOR);
    /**
     * Null until setPkColumns or the first addPkColumn call; getSchema and equals dereference it,
     * so it has to be set before they run.
     */
    private List<PrimaryKeySchema>    pkColumns;
    /**
     * Same rule as the key list; containsWildCardColumn, getSchema and equals all dereference it.
     */
    private List<ColumnSchema>        nonPkColumns;
    /**
     * The index fields start as shared immutable empty collections, so their getters return empty
     * rather than null until a setter replaces them; adding to a returned default throws
     * UnsupportedOperationException, so callers pass their own collection to the setter.
     */
    private List<LindormIndexDescriptor> indexes = Collections.<LindormIndexDescriptor>emptyList();
    private List<String>              indexNames = Collections.<String>emptyList();
    private Map<Byte, String>         indexIds = Collections.<Byte, String>emptyMap();
    private Map<String, SilenceIndex> silenceIndexs = Collections.<String, SilenceIndex>emptyMap();
    private LindormGanosGridIndexDescriptor gridIndex = null;
    /**
     * Read by compareTo after the name, so two descriptors of one table are told apart by this
     * version.
     */
    protected int metaVersion;
    private String                    searchIndexConfig;
    /**
     * Constructs an empty object.
     */
    public LindormTableDescriptor() {
        // Both constructors run init, so every descriptor starts with filtering disallowed.
        init();
    }

    private void init() {
        // tableAttributes is inherited and must already exist when this runs.
        this.tableAttributes.setAllowFiltering(false);
    }

    /**
     * Constructor.
     *
     * @param name Table name.
     */
    public LindormTableDescriptor(String name) {
        this.name = name;
        this.init();
    }

    /**
     * Returns the table name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the primary keys.
     *
     * @param pkColumns Primary keys.
     */
    public void setPkColumns(List<PrimaryKeySchema> pkColumns) {
        this.pkColumns = pkColumns;
    }

    /**
     * Adds one particular primary key.
     * @param onePk
     */
    public void addPkColumn(PrimaryKeySchema onePk) {
        // Created lazily, so a descriptor built by adds needs no prior setPkColumns; after
        // setPkColumns the new key is appended to the caller's own list.
        if (null == pkColumns) {
            pkColumns = CollectionUtils.newArrayList();
        }
        pkColumns.add(onePk);
    }

    /**
     * Returns the primary keys.
     */
    public List<PrimaryKeySchema> getPkColumns() {
        return pkColumns;
    }

    /**
     * Sets the non primary keys.
     *
     * @param nonPkColumns Non primary keys.
     */
    public void setNonPkColumns(List<ColumnSchema> nonPkColumns) {
        this.nonPkColumns = nonPkColumns;
    }

    /**
     * Adds one particular non primary key.
     * @param nonPk
     */
    public void addNonPkcolumn(ColumnSchema nonPk) {
        // Created lazily like the key list; after setNonPkColumns the column is appended to the
        // caller's list.
        if (null == nonPkColumns) {
            nonPkColumns = CollectionUtils.newArrayList();
        }
        nonPkColumns.add(nonPk);
    }

    /**
     * Returns the non primary keys.
     */
    public List<ColumnSchema> getNonPkColumns() {
        return nonPkColumns;
    }

    /**
     * Adds a column family.
     *
     * @param family Column family.
     */
    public void addFamily(final ColumnFamilyDescriptor family) {
        // A family whose name already exists replaces the old entry, since the name is the map
        // key.
        this.families.put(family.getName(), family);
    }

    /**
     * Remove family by name.
     *
     * @return true if found and remove.
     */
    public boolean removeFamily(final byte[] familyName) {
        // The byte comparator lets a name array built elsewhere find the entry; false means no
        // family had that name.
        ColumnFamilyDescriptor f = this.families.remove(familyName);
        return (null != f);
    }

    /**
     * Remove family by name.
     *
     * @return true if found and remove.
     */
    public boolean removeFamily(final String familyName) {
        // The String overloads convert with Bytes.toBytes and defer to the byte-array form, so
        // both share one lookup.
        return removeFamily(Bytes.toBytes(familyName));
    }

    /**
     * Checks if the family name existed.
     *
     * @return true If the family name existed.
     */
    public boolean hasFamily(final byte[] familyName) {
        return families.containsKey(familyName);
    }

    /**
     * Checks if the family name existed.
     *
     * @return true If the family name existed.
     */
    public boolean hasFamily(final String familyName) {
        return hasFamily(Bytes.toBytes(familyName));
    }

    /**
     * Set the column families.
     *
     * @param families Column families.
     */
    public void setFamilies(final List<ColumnFamilyDescriptor> families) {
        // Clearing first makes this a full replacement; a later family with a duplicate name
        // overwrites an earlier one.
        this.families.clear();
        for( ColumnFamilyDescriptor f : families ) {
            this.families.put(f.getName(), f);
        }
    }

    /**
     * Returns the column families.
     */
    public List<ColumnFamilyDescriptor> getFamilies() {
        // Copies the values into a new list in name order, so changes to the returned list leave
        // the map untouched.
        List<ColumnFamilyDescriptor> ret = new ArrayList<ColumnFamilyDescriptor>(this.families.size());
        ret.addAll(this.families.values());
        return ret;
    }

    /**
     * Returns the column family with the given name.
     */
    public ColumnFamilyDescriptor getFamily(final byte[] familyName) {
        return this.families.get(familyName);
    }

    /**
     * Returns the column family with the given name.
     */
    public ColumnFamilyDescriptor getFamily(final String familyName) {
        return this.getFamily(Bytes.toBytes(familyName));
    }

    /**
     * Gets the metadata version of this table.
     *
     */
    public int getMetaVersion() {
        return metaVersion;
    }

    /**
     * Set the metadata version of this table.
     */
    public void setMetaVersion(int metaVersion) {
        this.metaVersion = metaVersion;
    }

    /**
     * @return whether the table contains a wildcard column
     */
    public boolean containsWildCardColumn() {
        // Only non-key columns are scanned; returns on the first wildcard column and false for an
        // empty list.
        for (ColumnSchema columnSchema : nonPkColumns) {
            if (columnSchema.isWildCardColumn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return indexes
     */
    public List<LindormIndexDescriptor> getIndexes() {
        return indexes;
    }

    /**
     * @return lindorm grid index
     */
    public LindormGanosGridIndexDescriptor getGridIndex() {
        return this.gridIndex;
    }

    /**
     * @return index names
     */
    public List<String> getIndexNames() {
        return indexNames;
    }

    /**
     * @return names of columnar indexes
     */
    public List<String> getColumnarIndexNames() {
        List<String> names = new ArrayList<>();
        // Columnar index names are stored as inherited attributes whose keys carry a prefix; a key
        // "LCE_INDEX_idx1" yields "idx1", and keys without the prefix are skipped.
        for (ImmutableBytesPtr key : this.otherAttributes.getAttributes().keySet()) {
            String keyString = Bytes.toString(key.get());
            if (keyString.startsWith("LCE_INDEX_")) {
                names.add(keyString.substring("LCE_INDEX_".length()));
            }
        }
        return names;
    }

    /**
     * @return index ids
     */
    public Map<Byte, String> getIndexIds() {
        return indexIds;
    }

    public Map<String, SilenceIndex> getSilenceIndexs() {
        return this.silenceIndexs;
    }

    private String printGanosGridIndexInfo() {
        StringBuilder str = new StringBuilder();
        str.append(" Ganos Grid Index: {");
        if (null != this.gridIndex) {
            str.append(this.gridIndex);
        }
        str.append("}");
        return str.toString();
    }

    /**
     *
     * @return description of indexes
     */
    public String getIndexDescription() {
        StringBuilder str = new StringBuilder();
        str.append(" Indexes: {");
        // Each index is wrapped as "[...]," and the last comma is trimmed; with no indexes the
        // result is " Indexes: {}".
        if (!this.indexes.isEmpty()) {
            for (LindormIndexDescriptor lid : this.indexes) {
                str.append("[");
                str.append(lid.toString());
                str.append("],");
            }
            str.setLength(str.length() - 1);
        }
        str.append("}");
        return str.toString();
    }

    private String printSearchIndexInfo() {
        StringBuilder str = new StringBuilder();
        str.append(" Search Indexes: {");
        // A null config prints empty braces.
        if (null != this.searchIndexConfig) {
            str.append("[");
            str.append(this.searchIndexConfig);
            str.append("]");
        }
        str.append("}");
        return str.toString();
    }

    public String getSchema() {
        StringBuilder str = new StringBuilder();
        str.append("Table [");
        str.append(this.name);
        str.append("], MetaVerion: ");
        str.append(this.metaVersion);
        str.append(", Consistency [");
        str.append(this.getConsistencyType());
        str.append("] , families:[");
        // A table without families prints SYS; the comma added in either branch is dropped by the
        // setLength below, so families a and b render as "families:[a,b]".
        if (this.families.isEmpty()) {
            str.append("SYS");
            str.append(",");
        } else {
            for (ColumnFamilyDescriptor f : this.families.values()) {
                str.append(f.toString());
                str.append(",");
            }
        }
        str.setLength(str.length() - 1);
        str.append("], PK:");

        // The key and non-key sections print the count, then the items, with the same
        // trailing-comma trim.
        str.append(pkColumns.size());
        str.append("[");
        for (PrimaryKeySchema pks : pkColumns) {
            str.append(pks.toString());
            str.append(",");
        }
        if (!pkColumns.isEmpty()) {
            str.setLength(str.length() - 1);
        }
        str.append("], nonPK:");
        str.append(nonPkColumns.size());
        str.append("[");
        for (ColumnSchema cs : nonPkColumns) {
            str.append(cs.toString());
            str.append(",");
        }
        if (!nonPkColumns.isEmpty()) {
            str.setLength(str.length() - 1);
        }
        str.append("]");
        return str.toString();
    }

    /**
     * Returns the schema, indexes and attributes.
     */
    @Override
    public String toString() {
        // Joins schema, search index, indexes, grid index and the two inherited attribute sets, in
        // that order.
        StringBuilder str = new StringBuilder();
        str.append(this.getSchema());
        str.append(",");
        str.append(this.printSearchIndexInfo());
        str.append(",");
        str.append(this.getIndexDescription());
        str.append(",");
        str.append(this.printGanosGridIndexInfo());
        str.append(", TABLE_ATTR: ");
        str.append(this.tableAttributes.toString());
        str.append(", FAMILY_ATTR: ");
        str.append(this.familyAttributes.toString());
        return str.toString();
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || !(obj instanceof LindormTableDescriptor)) {
            return false;
        }
        LindormTableDescriptor other = (LindormTableDescriptor) obj;
        // Column lists are compared element by element, in order, through List.equals; name and
        // metaVersion are then checked through compareTo. Families, indexes and attributes take no
        // part.
        if (!this.pkColumns.equals(other.pkColumns)) {
            return false;
        }
        if (!this.nonPkColumns.equals(other.nonPkColumns)) {
            return false;
        }
        return 0 == this.compareTo((LindormTableDescriptor)obj);
    }

    /**
     * Compares the descriptor with another descriptor which is passed as a parameter.
     *
     * @param other Another descriptor to compare with.
     * @return Int of the compared result.
     */
    @Override
    public int compareTo(LindormTableDescriptor other) {
        int result = 0;
        // A null name sorts before any non-null name, and two null names tie.
        if (this.name == null) {
            result = other.name == null ? 0 : -1;
        } else if (other.name == null) {
            result = 1;
        } else {
            result = this.name.compareTo(other.name);
        }
        if (result == 0) {
            // A tie on name falls to the version difference: the same name with versions 5 and 3
            // gives 2, so the higher version sorts later.
            result = this.metaVersion - other.metaVersion;
        }
        return result;
    }

    public void setIndexes(List<LindormIndexDescriptor> indexes) {
        this.indexes = indexes;
    }

    public void setIndexNames(List<String> indexNames) {
        this.indexNames = indexNames;
    }

    public void setIndexIds(Map<Byte, String> indexIds) {
        this.indexIds = indexIds;
    }

    public void setGridIndex(LindormGanosGridIndexDescriptor gridIndex) {
        this.gridIndex = gridIndex;
    }

    public void setSilenceIndex(Map<String, SilenceIndex> silenceIndexs) {
        this.silenceIndexs = silenceIndexs;
    }

    public void setSearchIndexConfig(String searchIndexConfig) {
        this.searchIndexConfig = searchIndexConfig;
    }

    public final String getSearchIndexConfig() {
        return this.searchIndexConfig;
    }

    /**
     * The window lives in the inherited table attributes, which the getter below reads back.
     */
    public void setIdempotentWindow(int window) {
        this.tableAttributes.setIdempotentWindow(window);
    }


    public int getIdempotentWindow() {
        return this.tableAttributes.getIdempotentWindow();
    }

    @Override
    public void setFamilyAttributes(byte[] family, String key, String value)
            throws IllegalRequestException {
        // The lookup goes through the sorted family map; the attribute lands on that family's own
        // attribute set, not on the familyAttributes field printed by toString. An unknown family
        // throws, with its name rendered by Bytes.toStringBinary.
        ColumnFamilyDescriptor desc = getFamily(family);
        if(desc != null) {
            desc.getFamilyAttributes().setAttribute(key, value);
        } else {
            throw new IllegalRequestException("Unknown family name " + Bytes.toStringBinary(family));
        }
    }
}
