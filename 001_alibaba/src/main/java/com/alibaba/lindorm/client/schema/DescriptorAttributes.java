/*
 * Base for schema descriptors that keeps table-level and family-level settings in two holder
 * objects and exposes them through getters and setters that forward to the matching holder. Table
 * settings such as consistency, mutability, codec, timeouts and WAL behaviour go to the table
 * holder. Storage settings such as compression, TTL, versions, block cache and the cold/hot layout
 * go to the family holder. String overloads parse a name into its typed value before storing it,
 * and the leader balance methods check that the consistency type is already Strong, so
 * setConsistencyType must be called before them. Subclasses supply only the per-family attribute
 * setter.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.concurrent.TimeUnit;

public abstract class DescriptorAttributes {

    /**
     * Each instance starts with its own empty holder, and every family-level setter below writes
     * into whatever object this field holds at the time of the call.
     */
    protected FamilyAttributes familyAttributes = new FamilyAttributes();
    /**
     * Holds all table-level settings. It is also what the leader balance methods read to check the
     * consistency type, so replacing it changes the outcome of those checks.
     */
    protected TableAttributes tableAttributes = new TableAttributes();
    /**
     * Starts as null and stays null until setOtherAttributes is called, so getOtherAttributes can
     * return null.
     */
    protected BytesKeyAttributes otherAttributes = null;

    public boolean isDynamicColumnsEnabled() {
        return tableAttributes.isDynamicColumnsEnabled();
    }

    public void setDynamicColumnsEnabled(boolean isDynamicFamilyEnabled) {
        tableAttributes.setDynamicColumnsEnabled(isDynamicFamilyEnabled);
    }

    public Boolean isGroupNonPkColumnsEnable() {
        return tableAttributes.isGroupNonPkColumnsEnable();
    }

    public void setGroupNonPkColumnsEnable(boolean enable) {
        tableAttributes.setGroupNonPkColumnsEnable(enable);
    }

    public void setIsHbaseLike(boolean isHbaseLike) {
        tableAttributes.setIsHbaseLike(isHbaseLike);
    }

    public void setGlitchTimeout(int glitchTimeout) {
        tableAttributes.setGlitchTimeout(glitchTimeout);
    }

    public int getGlitchTimeout() {
        return tableAttributes.getGlitchTimeout();
    }

    public void setWriteGlitchTimeout(int glitchTimeout) {
        tableAttributes.setWriteGlitchTimeout(glitchTimeout);
    }

    public int getWriteGlitchTimeout() {
        return tableAttributes.getWriteGlitchTimeout();
    }

    public void setReadGlitchTimeout(int glitchTimeout) {
        tableAttributes.setReadGlitchTimeout(glitchTimeout);
    }

    public int getReadGlitchTimeout() {
        return tableAttributes.getReadGlitchTimeout();
    }

    public void setMutability(Mutability mutability) {
        tableAttributes.setMutability(mutability);
    }

    /**
     * @param mutability string set mutability
     */
    public void setMutability(String mutability) {
        // The name is parsed by Mutability.getMutability and the result goes to the same holder
        // setter the typed overload uses, so both paths store the value the same way.
        Mutability setMutability = Mutability.getMutability(mutability);
        tableAttributes.setMutability(setMutability);
    }


    public Mutability getMutability() {
        return tableAttributes.getMutability();
    }

    public void setDataCodec(DataCodec dataCodec) {
        tableAttributes.setDataCodec(dataCodec);
    }

    public void setDataCodec(String dataCodec) {
        // The name is parsed with DataCodec.valueOf and then passed to the typed overload, so
        // string and typed input end up in one code path.
        DataCodec setDataCodec = DataCodec.valueOf(dataCodec);
        setDataCodec(setDataCodec);
    }

    public DataCodec getDataCodec() {
        return tableAttributes.getDataCodec();
    }

    public void setUsingHashEngine(boolean usingHashEngine) {
        tableAttributes.setUsingHashEngine(usingHashEngine);
    }

    public boolean isHashTable() {
        return tableAttributes.isHashTable();
    }

    @Deprecated
    public void setLeaderBalance(boolean isLeaderBalance) throws IllegalArgumentException {
        // The setter is guarded by the table's current consistency type. If
        // setConsistencyType(Strong) has not been called first, this throws and the flag is left
        // unchanged.
        if (tableAttributes.getConsistencyType() != TableAttributes.ConsistencyType.Strong) {
            throw new IllegalArgumentException("Leader balance attributes should only be set on a strong consistent table, "
                    + "current type: " + tableAttributes.getConsistencyType());
        }
        tableAttributes.setLeaderBalance(isLeaderBalance);
    }

    @Deprecated
    public boolean isLeaderBalanceEnabled() throws IllegalArgumentException {
        // The read is guarded in the same way as the write, so asking for this flag on a table
        // that is not strongly consistent throws instead of returning false.
        if (tableAttributes.getConsistencyType() != TableAttributes.ConsistencyType.Strong) {
            throw new IllegalArgumentException("Leader balance attributes should only be checked on a strong consistent table, "
                    + "current type: " + tableAttributes.getConsistencyType());
        }
        return tableAttributes.isLeaderBalanceEnabled();
    }

    public DescriptorAttributes setLeaderBalanceType(TableAttributes.LeaderBalanceType balanceType) throws IllegalArgumentException {
        // Same Strong-consistency guard as the other leader balance methods. On success it returns
        // this so that calls can be chained.
        if (tableAttributes.getConsistencyType() != TableAttributes.ConsistencyType.Strong) {
            throw new IllegalArgumentException("Leader balance attributes should only be checked on a strong consistent table, "
                    + "current type: " + tableAttributes.getConsistencyType());
        }
        tableAttributes.setLeaderBalanceType(balanceType);
        return this;
    }

    public void setLeaderBalanceType(String leaderBalanceType) throws IllegalArgumentException {
        // The string is parsed first, and the typed overload then applies the consistency check.
        // The check therefore runs after parsing, and a table that is not Strong still throws even
        // when the name is valid.
        TableAttributes.LeaderBalanceType setBalanceType = TableAttributes.LeaderBalanceType.getBalanceType(leaderBalanceType);
        setLeaderBalanceType(setBalanceType);
    }

    public TableAttributes.LeaderBalanceType getLeaderBalanceType() {
        return tableAttributes.getLeaderBalanceType();
    }

    public DescriptorAttributes setConsistencyType(TableAttributes.ConsistencyType consistencyType) {
        tableAttributes.setConsistencyType(consistencyType);
        return this;
    }

    public void setConsistencyType(String consistencyType) {
        // Unlike the typed overload, this one writes straight to the holder and returns nothing,
        // so it cannot be chained.
        TableAttributes.ConsistencyType setConsistencyType = TableAttributes.ConsistencyType.getConsistencyType(consistencyType);
        tableAttributes.setConsistencyType(setConsistencyType);
    }

    public TableAttributes.ConsistencyType getConsistencyType() {
        return tableAttributes.getConsistencyType();
    }

    public DescriptorAttributes setRefSplitAllowed(boolean enable) {
        tableAttributes.setRefSplitAllowed(enable);
        return this;
    }

    public boolean isRefSplitAllowed() {
        // The holder reports this flag as a Boolean that may be unset. Null is mapped to false, so
        // a table that never set it reads as not allowed.
        Boolean res = tableAttributes.isRefSplitAllowed();
        return (res == null) ? false : res.booleanValue();
    }

    public DescriptorAttributes setMaxPkColumnLength(int maxPkColumnLength) {
        tableAttributes.setMaxPkColumnLength(maxPkColumnLength);
        return this;
    }

    public int getMaxPkColumnLength() {
        return tableAttributes.getMaxPkColumnLength();
    }

    public DescriptorAttributes setMaxNonPkColumnLength(int nonPkColumnLength) {
        tableAttributes.setMaxNonPkColumnLength(nonPkColumnLength);
        return this;
    }

    public int getMaxNonPkColumnLength() {
        return tableAttributes.getMaxNonPkColumnLength();
    }

    public DescriptorAttributes setDeferredLogFlush(boolean deferredLogFlush) {
        tableAttributes.setDeferredLogFlush(deferredLogFlush);
        return this;
    }

    public boolean isDeferredLogFlush() {
        return tableAttributes.isDeferredLogFlush();
    }

    public DescriptorAttributes setWalEditWithFullData(boolean walOnRegion) {
        // The public name speaks of full data while the holder flag speaks of full row. Both refer
        // to the same stored value, which isWalEditWithFullData reads back.
        tableAttributes.setWalEditWithFullRow(walOnRegion);
        return this;
    }

    public boolean isWalEditWithFullData() {
        return tableAttributes.isWalEditWithFullRow();
    }

    public DescriptorAttributes setFullRowEditCarryLatestData(boolean carryLatestData) {
        tableAttributes.setFullRowEditCarryLatestData(carryLatestData);
        return this;
    }

    public DescriptorAttributes setWalEditExcludedColumns(String excludedColumns) {
        tableAttributes.setWalEditExcludedColumns(excludedColumns);
        return this;
    }

    public DescriptorAttributes setWalEditIncludedColumns(String includedColumns) {
        tableAttributes.setWalEditIncludedColumns(includedColumns);
        return this;
    }

    public DescriptorAttributes setSkipRowImageBuildingEnable(boolean enable) {
        tableAttributes.setSkipRowImageBuildingEnable(enable);
        return this;
    }

    public boolean isFullRowEditCarryLatestData() {
        return tableAttributes.isFullRowEditCarryLatestData();
    }

    public void setAllowFiltering(boolean allowFiltering) {
        tableAttributes.setAllowFiltering(allowFiltering);
    }

    public boolean isAllowFiltering() {
        return tableAttributes.isAllowFiltering();
    }

    public void setReadOnly(boolean readOnly) {
        tableAttributes.setReadOnly(readOnly);
    }

    public boolean isReadOnly() {
        return tableAttributes.isReadOnly();
    }

    public void setMemStoreFlushSize(long memStoreFlushSize) {
        tableAttributes.setMemStoreFlushSize(memStoreFlushSize);
    }

    public long getMemStoreFlushSize() {
        return tableAttributes.getMemStoreFlushSize();
    }

    /**
     * Two ways to set the conflict resolver: by a class name here, or by a full schema object
     * below. The getter returns the schema form.
     */
    public DescriptorAttributes setConflictResolver(String defaultClassName) {
        tableAttributes.setConflictResolver(defaultClassName);
        return this;
    }


    public DescriptorAttributes setConflictResolver(ConflictResolverSchema conflictResolverSchema) {
        tableAttributes.setConflictResolver(conflictResolverSchema);
        return this;
    }

    public ConflictResolverSchema getConflictResolver() {
        return tableAttributes.getConflictResolver();
    }

    public boolean isSkipReplicaConsensus() {
        return tableAttributes.isSkipReplicaConsensus();
    }

    public void setSkipReplicaConsensus(boolean skipReplicaConsensus) {
        tableAttributes.setSkipReplicaConsensus(skipReplicaConsensus);
    }


    /**
     * From here on, settings go to the family holder, not the table holder.
     */
    public DescriptorAttributes setBloomFilterType(String bloomFilterType) {
        familyAttributes.setBloomFilterType(bloomFilterType);
        return this;
    }

    public String getBloomFilterType() {
        return familyAttributes.getBloomFilterType();
    }

    public boolean isBFOptimizeOnMajor() {
        return familyAttributes.isBFOptimizeOnMajor();
    }

    public DescriptorAttributes setBFOptimizeOnMajor(String optimal) {
        familyAttributes.setBFOptimizeOnMajor(optimal);
        return this;
    }

    public DescriptorAttributes setCompression(String compression) {
        familyAttributes.setCompression(compression);
        return this;
    }

    public String getCompression() {
        return familyAttributes.getCompression();
    }

    public DescriptorAttributes setCompressionCompact(String compression) {
        familyAttributes.setCompressionCompact(compression);
        return this;
    }

    public String getCompressionCompact() {
        return familyAttributes.getCompressionCompact();
    }

    public DescriptorAttributes setCompactionCompressionLevel(short level) {
        familyAttributes.setCompactionCompressionLevel(level);
        return this;
    }

    public short getCompactionCompressionLevel() {
        return familyAttributes.getCompactionCompressionLevel();
    }

    public DescriptorAttributes setDataBlockEncoding(String encoding) {
        familyAttributes.setDataBlockEncoding(encoding);
        return this;
    }

    public String getDataBlockEncoding() {
        return familyAttributes.getDataBlockEncoding();
    }

    public DescriptorAttributes setDfsReplication(short replicationNum) {
        familyAttributes.setDfsReplication(replicationNum);
        return this;
    }

    public short getDfsReplication() {
        return familyAttributes.getDfsReplication();
    }

    public DescriptorAttributes setStorageType(String storageType) {
        familyAttributes.setStorageType(storageType);
        return this;
    }

    public String getStorageType() {
        return familyAttributes.getStorageType();
    }

    public DescriptorAttributes setStorageTypeCompact(String storageType) {
        familyAttributes.setStorageTypeCompact(storageType);
        return this;
    }

    public String getStorageTypeCompact() {
        return familyAttributes.getStorageTypeCompact();
    }

    public DescriptorAttributes setTimeToLive(int ttl, TimeUnit unit) {
        // The duration is converted to whole seconds and narrowed to int before it is stored. For
        // example, 2 HOURS stores 7200, while 500 MILLISECONDS truncates to 0.
        int ttlSeconds = (int) unit.toSeconds(ttl);
        familyAttributes.setTimeToLive(ttlSeconds);
        return this;
    }

    /**
     * Returns the stored seconds, not the unit or the value the caller passed in.
     */
    public int getTimeToLive() {
        return familyAttributes.getTimeToLive();
    }

    public DescriptorAttributes setMaxVersions(int maxVersion) {
        familyAttributes.setMaxVersions(maxVersion);
        return this;
    }

    public int getMaxVersions() {
        return familyAttributes.getMaxVersions();
    }

    public DescriptorAttributes setMinVersions(int minVersion) {
        familyAttributes.setMinVersions(minVersion);
        return this;
    }

    public int getMinVersions() {
        return familyAttributes.getMinVersions();
    }

    public DescriptorAttributes setMemstoreFilterType(String getMemstoreFilterType) {
        familyAttributes.setMemStoreFilterType(getMemstoreFilterType);
        return this;
    }

    public String getMemstoreFilterType() {
        return familyAttributes.getMemstoreFilterType();
    }

    public DescriptorAttributes setTimeToPurgeDeletes(long time, TimeUnit timeUnit) {
        // The duration is stored in milliseconds, so 1 DAYS stores 86400000. The getter returns
        // that millisecond value.
        long ms = timeUnit.toMillis(time);
        familyAttributes.setTimeToPurgeDeletes(ms);
        return this;
    }

    public long getTimeToPurgeDeletes() {
        return familyAttributes.getTimeToPurgeDeletes();
    }

    public DescriptorAttributes setInMemory(boolean inMemory) {
        familyAttributes.setInMemory(inMemory);
        return this;
    }

    public boolean isInMemory() {
        return familyAttributes.isInMemory();
    }

    public DescriptorAttributes setBlockCacheEnabled(boolean isBlockCacheEnable) {
        familyAttributes.setBlockCacheEnabled(isBlockCacheEnable);
        return this;
    }

    public boolean isBlockCacheEnabled() {
        return familyAttributes.isBlockCacheEnabled();
    }

    public DescriptorAttributes setBlockSize(int blockSize) {
        familyAttributes.setBlockSize(blockSize);
        return this;
    }

    public int getBlockSize() {
        return familyAttributes.getBlockSize();
    }

    public DescriptorAttributes setColdHotSeparateBoundary(String boundaryInfo) {
        familyAttributes.setColdHotSeparateBoundary(boundaryInfo);
        return this;
    }

    public String getColdHotSeparateBoundary() {
        return familyAttributes.getColdHotSeparateBoundary();
    }

    public DescriptorAttributes setColdHotLayerConfig(int hotLayerNo, String layerInfo) {
        // The layer configuration is keyed by hotLayerNo, so each layer number holds its own info
        // string, read back by the same number.
        familyAttributes.setColdHotLayerConfig(hotLayerNo, layerInfo);
        return this;
    }

    public String getColdHotLayerConfig(int hotLayerNo) {
        return familyAttributes.getColdHotLayerConfig(hotLayerNo);
    }

    /**
     * Two overloads: a string form that the family holder parses, and a typed RowTTLSchema. The
     * getter always returns the typed form.
     */
    public DescriptorAttributes setRowTTLSchema(String rowTTLSchemaS) {
        familyAttributes.setRowTTLSchema(rowTTLSchemaS);
        return this;
    }

    public DescriptorAttributes setRowTTLSchema(RowTTLSchema rowTTLSchema) {
        familyAttributes.setRowTTLSchema(rowTTLSchema);
        return this;
    }

    public RowTTLSchema getRowTTLSchema() {
        return familyAttributes.getRowTTLSchema();
    }

    public DescriptorAttributes setChsColumn(String chsColumnStr) {
        familyAttributes.setChsColumn(chsColumnStr);
        return this;
    }

    public String getChsColumn() {
        return familyAttributes.getChsColumn();
    }

    public DescriptorAttributes setColdHotPromoteOnMajor(boolean promoteOnMajor) {
        familyAttributes.setColdHotPromoteOnMajor(promoteOnMajor);
        return this;
    }

    public boolean isColdHotPromoteOnMajor() {
        return familyAttributes.isColdHotPromoteOnMajor();
    }

    public DescriptorAttributes setKeepDeletedData(boolean keepDeletedData) {
        familyAttributes.setKeepDeletedData(keepDeletedData);
        return this;
    }

    public boolean getKeepDeletedData() {
        return familyAttributes.getKeepDeletedData();
    }

    public DescriptorAttributes setCompactionMajorPeriod(long FAMILY_KEEP_DELETED_CELLS) {
        // The parameter name does not describe the value. This simply forwards the long as the
        // major compaction period.
        familyAttributes.setCompactionMajorPeriod(FAMILY_KEEP_DELETED_CELLS);
        return this;
    }

    /**
     * The NoDefault getters return boxed values as the family holder reports them, instead of a
     * primitive with a fallback.
     */
    public Long getCompactionMajorPeriodNoDefault() {
        return familyAttributes.getCompactionMajorPeriodNoDefault();
    }

    public DescriptorAttributes setHotCompactionPeriod(long HOT_COMPACTION_MAJOR_PERIOD) {
        familyAttributes.setHotCompactionPeriod(HOT_COMPACTION_MAJOR_PERIOD);
        return this;
    }

    public Long getHotCompactionPeriod() {
        return familyAttributes.getHotCompactionPeriod();
    }

    public DescriptorAttributes setFileVersion(int fileVersion) {
        familyAttributes.setFileVersion(fileVersion);
        return this;
    }

    public Integer getFileVersion() {
        return familyAttributes.getFileVersion();
    }

    public DescriptorAttributes setCompactionMaxKVNum(int compactionMaxKVNum) {
        familyAttributes.setCompactionMaxKVNum(compactionMaxKVNum);
        return this;
    }

    public Integer getCompactionMaxKVNumNoDefault() {
        return familyAttributes.getCompactionMaxKVNumNoDefault();
    }

    public DescriptorAttributes setErasureCodingPolicy(String erasureCodingStr) {
        familyAttributes.setErasureCodingPolicy(erasureCodingStr);
        return this;
    }

    public String getErasureCodingPolicy() {
        return familyAttributes.getErasureCodingPolicy();
    }

    public void setTableAttributes(String name, String value) {
        // The name match is exact and case-sensitive. CONSISTENCY and MUTABILITY are routed
        // through the typed setters before the raw value is also stored. If parsing throws, the
        // raw attribute is never written. A null name throws at the equals call.
        if (name.equals("CONSISTENCY")) {
            setConsistencyType(value);
        } else if (name.equals("MUTABILITY")) {
            setMutability(value);
        }
        tableAttributes.setAttribute(name, value);
    }

    public void setTableAttributes(String name, byte[] value) {
        // Same routing as the string overload. The bytes are decoded to text for the typed
        // setters, while the original bytes are what gets stored as the raw attribute.
        if (name.equals("CONSISTENCY")) {
            setConsistencyType(Bytes.toString(value));
        } else if (name.equals("MUTABILITY")) {
            setMutability(Bytes.toString(value));
        }

        tableAttributes.setAttribute(name, value);
    }

    public void setFamilyAttributes(String name, String value) {
        // Unlike the table version, no name is treated specially here. The pair goes directly to
        // the family holder.
        familyAttributes.setAttribute(name, value);
    }

    public FamilyAttributes getFamilyAttributes() {
        return familyAttributes;
    }

    public void setFamilyAttributes(FamilyAttributes familyAttributes) {
        // The passed object is kept by reference and not copied. Any family settings made earlier
        // through this descriptor are dropped, and later changes through either reference are seen
        // by both.
        this.familyAttributes = familyAttributes;
    }

    /**
     * Subclasses decide how a named family is resolved and may reject the request with
     * IllegalRequestException.
     */
    abstract public void setFamilyAttributes(byte[] family, String name, String value)
            throws IllegalRequestException;
    public TableAttributes getTableAttributes() {
        return tableAttributes;
    }

    public DescriptorAttributes setTableAttributes(TableAttributes tableAttributes) {
        // Replaces the table holder by reference. The leader balance checks then consult the new
        // object's consistency type.
        this.tableAttributes = tableAttributes;
        return this;
    }

    public BytesKeyAttributes getOtherAttributes() {
        return otherAttributes;
    }

    public void setOtherAttributes(BytesKeyAttributes otherAttributes) {
        this.otherAttributes = otherAttributes;
    }

    public void setAllowDeleteToPutForSearchIndex(boolean allowDeleteToPutForSearchIndex) {
        tableAttributes.setAllowDeleteToPutForSearchIndex(allowDeleteToPutForSearchIndex);
    }

    public boolean isAllowDeleteToPutForSearchIndex() {
        return tableAttributes.isAllowDeleteToPutForSearchIndex();
    }
}
