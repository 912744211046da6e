/*
 * Holds a column family's settings as string-valued entries in the inherited attribute map, keyed
 * by fixed upper-case names. Each setter turns its value into text and each getter parses that
 * text back, so a stored value that does not parse throws when read. Most settings have two
 * getters: one substitutes a default when the key is absent, and the NoDefault one returns null,
 * which lets callers tell an unset value from one equal to the default. setToDefaultIfUnset writes
 * several of those defaults into the map, and equals compares only the attribute map.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributeConstants;
import com.alibaba.lindorm.client.schema.RowTTLSchema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FamilyAttributes extends VersionedObjectWithAttributes {

    /**
     * Key names that isFamilyAttributes recognizes. The set is wrapped as unmodifiable, so any
     * attempt to add to it throws UnsupportedOperationException.
     */
    public static final Set<String> ALL_FAMILY_ATTRIBUTE_KEYS;
    static {
        // The block below adds 37 keys. That stays under the resize threshold of 48 for capacity
        // 64 at the default 0.75 load factor, so the set never rehashes while it is filled.
        Set<String> tmp = new HashSet<>(64);

        tmp.add("BLOOMFILTER");
        tmp.add("FASTFILTER_ERROR_RATE");
        tmp.add("MEMSTORE_FILTER");

        tmp.add("COMPRESSION");
        tmp.add("COMPRESSION_COMPACT");
        tmp.add("SAMPLE_DICT_COMPRESS");
        tmp.add("COMPACTION_COMPRESSION_LEVEL");

        tmp.add("DATA_BLOCK_ENCODING");

        tmp.add("STORAGETYPE");
        tmp.add("STORAGETYPE_COMPACT");

        tmp.add("TTL");

        tmp.add("VERSIONS");
        tmp.add("MIN_VERSIONS");

        tmp.add("DFS_REPLICATION");

        tmp.add("TIME_TO_PURGE_DELETES");
        tmp.add("IN_MEMORY");
        tmp.add("BLOCKSIZE");
        tmp.add("BLOCKCACHE");

        tmp.add("COMPACTION_MAJOR_PERIOD");
        tmp.add("COMPACTION_MAXKVNUM");
        tmp.add("KEEP_DELETED_DATA");

        // cold hot separation
        tmp.add("CHS");
        tmp.add("CHS_PROMOTE_ON_MAJOR");
        tmp.add("HOT_COMPACTION_PERIOD");
        tmp.add("ROWTTL_SCHEMA");

        tmp.add("FILEVERSION");

        tmp.add("ENCRYPTION");

        tmp.add("CHS_COLUMN");

        tmp.add("METAFILE");

        tmp.add("TIME_WINDOW");

        // layered cold hot separation
        for (int i = 0; i <= 5; i++) {
            // Adds six keys, CHS_L0 through CHS_L5, whereas the layer accessors below accept
            // indexes 1 to 5 only.
            tmp.add("CHS_L" + i);
        }

        // erasure coding
        tmp.add("EC_POLICY");

        ALL_FAMILY_ATTRIBUTE_KEYS = Collections.unmodifiableSet(tmp);
    }

    /**
     * Exact, case-sensitive lookup: "TTL" returns true but "ttl" returns false.
     */
    public static boolean isFamilyAttributes(String attributes) {
        return ALL_FAMILY_ATTRIBUTE_KEYS.contains(attributes);
    }

    /**
     * Writes only keys that are absent and keeps any value already present. Each value written
     * equals what the matching default getter already returns when the key is unset (ROW,
     * DISABLED, NONE, INDEX, 1, 0, 2). Default reads therefore stay the same, but the NoDefault
     * getters stop returning null.
     */
    public void setToDefaultIfUnset() {
        // set the default value for family attributes
        if (!hasAttribute("BLOOMFILTER")) {
            setBloomFilterType("ROW");
        }

        if (!hasAttribute("MEMSTORE_FILTER")) {
            setMemStoreFilterType("DISABLED");
        }

        if (!hasAttribute("COMPRESSION")) {
            setCompression("NONE");
        }

        if (!hasAttribute("DATA_BLOCK_ENCODING")) {
            setDataBlockEncoding("INDEX");
        }

        if (!hasAttribute("VERSIONS")) {
            setMaxVersions(1);
        }

        if (!hasAttribute("MIN_VERSIONS")) {
            setMinVersions(0);
        }

        if (!hasAttribute("DFS_REPLICATION")) {
            setDfsReplication((short) 2);
        }
    }

    public void setTimeToLive(int ttl) {
        // Zero and negative values are rejected before anything is stored. A valid value is kept
        // as decimal text, for example 86400 becomes "86400".
        if (ttl <= 0) {
            throw new RuntimeException("TTL must > 0, but has " + ttl);
        }
        setAttribute("TTL", Integer.toString(ttl));
    }

    public int getTimeToLive() {
        byte[] ttl = getAttribute("TTL");
        // An unset TTL reads as Integer.MAX_VALUE. Stored text that is not an integer throws
        // NumberFormatException.
        return ttl == null ? Integer.MAX_VALUE : Integer.valueOf(Bytes.toString(ttl));
    }

    public Integer getTimeToLiveNoDefault() {
        byte[] ttl = getAttribute("TTL");
        return ttl == null ? null : Integer.valueOf(Bytes.toString(ttl));
    }

    public void setBlockCacheEnabled(boolean enabled) {
        setAttribute("BLOCKCACHE", Boolean.toString(enabled));
    }

    public boolean isBlockCacheEnabled() {
        byte[] blockCache = getAttribute("BLOCKCACHE");
        // An unset key means enabled. A stored value is true only for "true" in any letter case.
        return blockCache == null ? true : Boolean.valueOf(Bytes.toString(blockCache));
    }

    public Boolean isBlockCacheEnabledNoDefault() {
        byte[] blockCache = getAttribute("BLOCKCACHE");
        return blockCache == null ? null : Boolean.valueOf(Bytes.toString(blockCache));
    }

    public void setBlockSize(int blocksize) {
        setAttribute("BLOCKSIZE", Integer.toString(blocksize));
    }

    public int getBlockSize() {
        Integer blockSize = getBlockSizeNoDefault();
        // Falls back to 65536 when unset.
        return blockSize == null ? 65536 : blockSize;
    }

    public Integer getBlockSizeNoDefault() {
        byte[] blockSize = getAttribute("BLOCKSIZE");
        return blockSize == null ? null : Integer.valueOf(Bytes.toString(blockSize));
    }

    /**
     * Set compression for the family
     * 
     * @param compression compression type
     */
    public void setCompression(String compression) {
        // Normalizes before storing, so " none " is saved as "NONE". A null argument throws
        // NullPointerException at trim().
        setAttribute("COMPRESSION", compression.trim().toUpperCase());
    }

    /**
     * @return the compression, or "NONE" if the compression is not set
     */
    public String getCompression() {
        return getAttribute("COMPRESSION", "NONE");
    }

    public String getCompressionNoDefault() {
        // The cast selects the String overload of getAttribute, so an absent key yields null
        // instead of a default.
        return getAttribute("COMPRESSION", (String)null);
    }

    /**
     * Set compaction compression for the family
     * 
     * @param compression compression type
     */
    public void setCompressionCompact(String compression) {
        // Unlike setCompression, stores the text exactly as given, without trimming or
        // upper-casing.
        setAttribute("COMPRESSION_COMPACT", compression);
    }

    /**
     * @return the compression compact, or "NONE" if the compression compact is not set
     */
    public String getCompressionCompact() {
        return getAttribute("COMPRESSION_COMPACT", "NONE");
    }

    public String getCompressionCompactNoDefault() {
        return getAttribute("COMPRESSION_COMPACT", (String)null);
    }

    public void setCompactionCompressionLevel(short level) {
        setAttribute("COMPACTION_COMPRESSION_LEVEL", Short.toString(level));
    }

    public short getCompactionCompressionLevel() {
        Short v = getCompactionCompressionLevelNoDefault();
        // Reads as -1 when unset. A stored value outside the short range throws
        // NumberFormatException.
        return v != null ? v : (short) -1;
    }

    public Short getCompactionCompressionLevelNoDefault() {
        String n = getAttribute("COMPACTION_COMPRESSION_LEVEL", (String)null);
        return n == null ? null : Short.valueOf(n);
    }

    public void setSampleDictCompress(boolean enabled) {
        setAttribute("SAMPLE_DICT_COMPRESS", Boolean.toString(enabled));
    }

    public boolean getSampleDictCompress() {
        // Passing "false" as the default makes an unset key read as false.
        String n = getAttribute("SAMPLE_DICT_COMPRESS", String.valueOf(false));
        return n == null ? null : Boolean.valueOf(n);
    }

    /**
     * Set data block encoding for the family
     * 
     * @param encoding dataBlockEncoding type
     */
    public void setDataBlockEncoding(String encoding) {
        // Trims and upper-cases in the same way as setCompression, so " index " becomes "INDEX".
        setAttribute("DATA_BLOCK_ENCODING", encoding.trim().toUpperCase());
    }

    public String getDataBlockEncoding() {
        return getAttribute("DATA_BLOCK_ENCODING", "INDEX");
    }

    public String getDataBlockEncodingNoDefault() {
        return getAttribute("DATA_BLOCK_ENCODING", (String) null);
    }

    public void setMaxVersions(int maxVersions) {
        setAttribute("VERSIONS", Integer.toString(maxVersions));
    }

    public int getMaxVersions() {
        byte[] versions = getAttribute("VERSIONS");
        return versions == null ? 1 : Integer.valueOf(Bytes.toString(versions));
    }

    public Integer getMaxVersionsNoDefault() {
        byte[] versions = getAttribute("VERSIONS");
        return versions == null ? null : Integer.valueOf(Bytes.toString(versions));
    }

    /**
     * Set the type of bloom filter used
     * 
     * @param bloomFilter bloom filter type
     */
    public void setBloomFilterType(String bloomFilter) {
        // Stored exactly as given. Only setToDefaultIfUnset and getBloomFilterType supply "ROW"
        // when the key is absent.
        setAttribute("BLOOMFILTER", bloomFilter);
    }

    public void setFastFilterErrorRate(String errorRate) {
        setAttribute("FASTFILTER_ERROR_RATE", errorRate);
    }

    /**
     * @return whether the fast filter should be optimized or not on major
     */
    public boolean isBFOptimizeOnMajor() {
        // An unset key reads "false". Boolean.valueOf returns true only for "true" in any letter
        // case, so any other stored text also reads as false.
        return Boolean.valueOf(getAttribute("BF_OPTIMIZE_ON_MAJOR", String.valueOf(false)));
    }

    /**
     * Set whether fast filter should be optimized or not on major.
     *
     * @param shouldOptimize
     */
    public void setBFOptimizeOnMajor(String shouldOptimize) {
        Boolean.valueOf(shouldOptimize);
        // The raw string is stored, so a value such as "yes" is kept as it is and reads back as
        // false through isBFOptimizeOnMajor.
        setAttribute("BF_OPTIMIZE_ON_MAJOR", shouldOptimize);
    }

    public String isBFOptimizeOnMajorNoDefault() {
        return getAttribute("BF_OPTIMIZE_ON_MAJOR", (String)null);
    }

    public String getBloomFilterType() {
        return getAttribute("BLOOMFILTER", "ROW");
    }

    public String getFastFilterErrorRate() {
        // Has no default form and returns null when unset.
        return getAttribute("FASTFILTER_ERROR_RATE", (String)null);
    }

    public String getMemstoreFilterTypeNoDefault() {
        return getAttribute("MEMSTORE_FILTER", (String)null);
    }

    /**
     * Set the type of memstore filter
     * 
     * @param type
     */
    public void setMemStoreFilterType(String type) {
        setAttribute("MEMSTORE_FILTER", type);
    }

    public String getMemstoreFilterType() {
        return getAttribute("MEMSTORE_FILTER", "DISABLED");
    }

    public String getBloomFilterTypeNoDefault() {
        return getAttribute("BLOOMFILTER", (String)null);
    }

    public void setMinVersions(int minVersions) {
        setAttribute("MIN_VERSIONS", Integer.toString(minVersions));
    }

    public int getMinVersions() {
        byte[] minVersions = getAttribute("MIN_VERSIONS");
        // Reads as 0 when unset.
        return minVersions != null ? Integer.valueOf(Bytes.toString(minVersions))
                                   : 0;
    }

    public Integer getMinVersionsNoDefault() {
        byte[] minVersions = getAttribute("MIN_VERSIONS");
        return minVersions == null ? null : Integer.valueOf(Bytes.toString(minVersions));
    }

    public void setDfsReplication(short dfsReplication) {
        setAttribute("DFS_REPLICATION", Short.toString(dfsReplication));
    }

    public short getDfsReplication() {
        byte[] dfsReplication = getAttribute("DFS_REPLICATION");
        // Reads as 2 when unset. Stored text outside the short range throws NumberFormatException.
        return dfsReplication == null ? (short) 2
                                      : Short.valueOf(Bytes.toString(dfsReplication));
    }

    public Short getDfsReplicationNoDefault() {
        byte[] dfsReplication = getAttribute("DFS_REPLICATION");
        return dfsReplication == null ? null : Short.valueOf(Bytes.toString(dfsReplication));
    }

    public void setStorageType(String storageType) {
        setAttribute("STORAGETYPE", storageType);
    }

    public String getStorageType() {
        // Returns the text "DEFAULT" when unset. setToDefaultIfUnset does not write this key.
        return getAttribute("STORAGETYPE", "DEFAULT");
    }

    public String getStorageTypeNoDefault() {
        return getAttribute("STORAGETYPE", (String)null);
    }

    public void setStorageTypeCompact(String storageType) {
        setAttribute("STORAGETYPE_COMPACT", storageType);
    }

    public String getStorageTypeCompact() {
        return getAttribute("STORAGETYPE_COMPACT", "DEFAULT");
    }

    public String getStorageTypeCompactNoDefault() {
        return getAttribute("STORAGETYPE_COMPACT", (String)null);
    }

    public void setKeepDeletedData(boolean keepDeletedData) {
        setAttribute("KEEP_DELETED_DATA", Boolean.toString(keepDeletedData));
    }

    public boolean getKeepDeletedData() {
        Boolean keepDeletedData = getKeepDeletedDataNoDefault();
        // An unset key reads as false.
        return keepDeletedData == null ? false : keepDeletedData;
    }

    public Boolean getKeepDeletedDataNoDefault() {
        byte[] keepDeletedData = getAttribute("KEEP_DELETED_DATA");
        return keepDeletedData == null ? null : Boolean.valueOf(Bytes.toString(keepDeletedData));
    }

    public void setCompactionMajorPeriod(long compactionMajorPeriod) {
        setAttribute("COMPACTION_MAJOR_PERIOD", Long.toString(compactionMajorPeriod));
    }

    public Long getCompactionMajorPeriodNoDefault() {
        byte[] time = getAttribute("COMPACTION_MAJOR_PERIOD");
        return time == null ? null : Long.valueOf(Bytes.toString(time));
    }

    public void setHotCompactionPeriod(long period) {
        setAttribute("HOT_COMPACTION_PERIOD", Long.toString(period));
    }

    /**
     * Has no default-returning variant despite the name and gives null when unset.
     */
    public Long getHotCompactionPeriod() {
        byte[] time = getAttribute("HOT_COMPACTION_PERIOD");
        return time == null ? null : Long.valueOf(Bytes.toString(time));
    }

    public void setFileVersion(int version) {
        setAttribute("FILEVERSION", Integer.toString(version));
    }

    public Integer getFileVersion() {
        byte[] time = getAttribute("FILEVERSION");
        return time == null ? null : Integer.valueOf(Bytes.toString(time));
    }

    public void setCompactionMaxKVNum(int compactionMaxKVNum) {
        setAttribute("COMPACTION_MAXKVNUM", Integer.toString(compactionMaxKVNum));
    }

    public Integer getCompactionMaxKVNumNoDefault() {
        byte[] compactionMaxKVNum = getAttribute("COMPACTION_MAXKVNUM");
        return compactionMaxKVNum == null ? null : Integer.valueOf(Bytes.toString(compactionMaxKVNum));
    }

    public void setTimeToPurgeDeletes(long timeToPurgeDelete) {
        setAttribute("TIME_TO_PURGE_DELETES", Long.toString(timeToPurgeDelete));
    }

    public long getTimeToPurgeDeletes() {
        byte[] time = getAttribute("TIME_TO_PURGE_DELETES");
        // Reads as 0 when unset.
        return time == null ? 0L : Long.valueOf(Bytes.toString(time));
    }

    public Long getTimeToPurgeDeletesNoDefault() {
        byte[] time = getAttribute("TIME_TO_PURGE_DELETES");
        return time == null ? null : Long.valueOf(Bytes.toString(time));
    }

    public void setInMemory(boolean inMemory) {
        setAttribute("IN_MEMORY", Boolean.toString(inMemory));
    }

    public boolean isInMemory() {
        byte[] inMemory = getAttribute("IN_MEMORY");
        // An unset key reads as false.
        return inMemory == null ? false : Boolean.valueOf(Bytes.toString(inMemory));
    }

    public Boolean isInMemoryNoDefault() {
        byte[] inMemory = getAttribute("IN_MEMORY");
        return inMemory == null ? null : Boolean.valueOf(Bytes.toString(inMemory));
    }

    public void setColdHotSeparateBoundary(String config) {
        setAttribute("CHS", config);
    }

    /**
     * Gives null when unset, as the NoDefault variant below does. This method uses the String
     * overload, while the variant decodes the raw bytes.
     */
    public String getColdHotSeparateBoundary() {
        return getAttribute("CHS", (String) null);
    }

    public String getColdHotSeparateBoundaryNoDefault() {
        byte[] value = getAttribute("CHS");
        return value == null ? null : Bytes.toString(value);
    }

    /**
     * Only indexes 1 to 5 are valid. For example, i = 3 stores under "CHS_L3", and 0 or 6 throws
     * IllegalArgumentException without storing anything.
     */
    public void setColdHotLayerConfig(int i, String config) {
        if (i >= 1 && i <= 5) {
            String key = "CHS_L" + i;
            setAttribute(key, config);
            return;
        }
        throw new IllegalArgumentException("i should be in range 1 to 5");
    }

    public String getColdHotLayerConfig(int i) {
        if (i >= 1 && i <= 5) {
            String key = "CHS_L" + i;
            return getAttribute(key, (String) null);
        }
        throw new IllegalArgumentException("i should be in range 1 to 5");
    }

    public String getColdHotLayerConfigNoDefault(int i) {
        if (i >= 1 && i <= 5) {
            String key = "CHS_L" + i;
            byte[] value = getAttribute(key);
            return value == null ? null : Bytes.toString(value);
        }
        throw new IllegalArgumentException("i should be in range 1 to 5");
    }

    public void setColdHotPromoteOnMajor(boolean promoteOnMajor) {
        setAttribute("CHS_PROMOTE_ON_MAJOR", Boolean.toString(promoteOnMajor));
    }

    public Boolean isColdHotPromoteOnMajor() {
        byte[] value = getAttribute("CHS_PROMOTE_ON_MAJOR");
        // When the key is unset, the fallback comes from LindormFamilyAttributeConstants rather
        // than a literal in this class.
        return value == null ? LindormFamilyAttributeConstants.COLD_HOT_PROMOTE_ON_MAJOR_DEFAULT
                : Boolean.valueOf(Bytes.toString(value));
    }

    public Boolean isColdHotPromoteOnMajorNoDefault() {
        byte[] value = getAttribute("CHS_PROMOTE_ON_MAJOR");
        return value == null ? null : Boolean.valueOf(Bytes.toString(value));
    }

    public void setMetaFileConfig(String config) {
        setAttribute("METAFILE", config);
    }

    public String getMetaFileConfig() {
        return getAttribute("METAFILE", (String) null);
    }

    public void setTimeWindowConfig(String config) {
        setAttribute("TIME_WINDOW", config);
    }

    public String getTimeWindowConfig() {
        return getAttribute("TIME_WINDOW", (String) null);
    }

    public void setRowTTLSchema(String schema) {
        setAttribute("ROWTTL_SCHEMA", schema);
    }

    public void setRowTTLSchema(RowTTLSchema schema) {
        // Stores schema.toString(), which getRowTTLSchema parses back with
        // RowTTLSchema.fromString. A null schema throws NullPointerException.
        setAttribute("ROWTTL_SCHEMA", schema.toString());
    }

    public RowTTLSchema getRowTTLSchema() {
        byte[] value = getAttribute("ROWTTL_SCHEMA");
        // Returns null when no schema has been set by either overload.
        if (value != null) {
            return RowTTLSchema.fromString(Bytes.toString(value));
        }
        return null;
    }

    public void setChsColumn(String columnWithPolicy) {
        setAttribute("CHS_COLUMN", columnWithPolicy);
    }

    public String getChsColumn() {
        byte[] value = getAttribute("CHS_COLUMN");
        return value == null ? null : Bytes.toString(value);
    }

    public void setEncryptionType(String algorithm) {
        setAttribute("ENCRYPTION", algorithm);
    }

    public String getEncryptionType() {
        // Reads as "NONE" when unset.
        return getAttribute("ENCRYPTION", "NONE");
    }

    public void setErasureCodingPolicy(String erasureCoding) {
        setAttribute("EC_POLICY", erasureCoding);
    }

    public String getErasureCodingPolicy() {
        return getAttribute("EC_POLICY", (String) null);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || !(obj instanceof FamilyAttributes))
            return false;
        FamilyAttributes other = (FamilyAttributes) obj;
        if (!equalsAttributes(other)) {
            return false;
        }
        return true;
    }
}
