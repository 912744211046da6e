package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.meta.FamilyAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.BytesKeyAttributes;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.LindormObjectUtils;
import com.alibaba.lindorm.client.core.utils.Preconditions;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This class includes the metadata about the column family of a table:
 * its name as well as the values of various options, such as TTL,
 * compression, versions, etc.
 */
public class ColumnFamilyDescriptor extends VersionedObjectWithAttributes implements Comparable<ColumnFamilyDescriptor> {
    /**
     * This is null until a name is set or read, and it is the only key used by hashCode and
     * compareTo.
     */
    private byte[] familyName;
    /**
     * Other attributes
     */
    private BytesKeyAttributes otherAttr = null;

    /**
     * This is created eagerly, so every setter and readFrom can write into it even on a
     * no-arg-constructed descriptor.
     */
    private FamilyAttributes familyAttributes = new FamilyAttributes();

    public ColumnFamilyDescriptor() {
    }


    /**
     * Construct a column descriptor specifying only the family name
     * The other attributes are defaulted.
     *
     * @param familyName Column family name
     */
    public ColumnFamilyDescriptor(final byte[] familyName) {
        setName(familyName);
    }


    /**
     * Construct a column descriptor specifying only the family name
     * The other attributes are defaulted.
     *
     * @param familyName Column family name
     */
    public ColumnFamilyDescriptor(final String familyName) {
        setName(familyName);
    }


    /**
     * @return Name of this column family
     */

    public byte[] getName() {
        return familyName;
    }

    /**
     * Set the name of the column family.
     */

    public ColumnFamilyDescriptor setName(final String name) {
        return setName(Bytes.toBytes(name));
    }

    /**
     * Set the name of the column family.
     *
     * @param name the name of the column family
     */
    public ColumnFamilyDescriptor setName(final byte[] name) {
        // Null and zero-length names are rejected here. A no-arg-constructed descriptor keeps a
        // null name until this is called.
        if (name == null || name.length <= 0) {
            throw new IllegalArgumentException("Family name must not be null or empty.");
        }
        // The array is stored by reference, so later changes to the caller's array change this
        // family's name.
        this.familyName = name;
        return this;
    }

    /**
     * @return Name of this column family
     */

    public String getNameAsString() {
        // A descriptor with no name set passes null to Bytes.toString here.
        return Bytes.toString(this.familyName);
    }

    /**
     * Set Time-to-live of cell contents, in seconds.
     */
    public ColumnFamilyDescriptor setTimeToLive(final int timeToLive ,final TimeUnit u) {
        // Units finer than seconds truncate, so 500 MILLISECONDS becomes 0. Two DAYS becomes
        // 172800. The long result is cast to int, so anything above Integer.MAX_VALUE seconds
        // wraps: 30000 DAYS is 2,592,000,000 seconds and turns negative.
        int value = (int) u.toSeconds(timeToLive);
        familyAttributes.setTimeToLive(value);
        return this;
    }

    /**
     * @return Time-to-live of cell contents, in seconds
     */
    public int getTimeToLive()  {
        return familyAttributes.getTimeToLive();
    }

    /**
     * Sets the data compression type for this column family
     *
     */
    public ColumnFamilyDescriptor setCompression(final String compression){
        familyAttributes.setCompression(compression);
        return this;
    }

    /**
     * Set the compaction compression level to specify level of compression that will be used when major compaction.
     */
    public ColumnFamilyDescriptor setCompactionCompressionLevel(final short value) {
        familyAttributes.setCompactionCompressionLevel(value);
        return this;
    }

    public short getCompactionCompressionLevel() {
        return familyAttributes.getCompactionCompressionLevel();
    }

    /**
     * @return the data compression type for this column family
     */
    public String getCompression() {
        return familyAttributes.getCompression();
    }

    /**
     * Sets the compaction compression type for this column family
     */
    public void setCompressionCompact(String compression){
        familyAttributes.setCompressionCompact(compression);
    }

    public String getCompressionCompact(final String compression){
        return familyAttributes.getCompressionCompact();
    }

    /**
     * Sets whether dictionary compression samples the data.
     */
    public void setSampleDictCompress(boolean sampleDictCompress) {
        familyAttributes.setSampleDictCompress(sampleDictCompress);
    }


    /**
     * @return is it sample dict compress
     */
    public boolean getSampleDictCompress() {
        return familyAttributes.getSampleDictCompress();
    }

    /**
     * Set data block encoding algorithm.
     *
     */
    public ColumnFamilyDescriptor setDataBlockEncoding(final String dataBlockEncoding){
        familyAttributes.setDataBlockEncoding(dataBlockEncoding);
        return this;
    }

    /**
     * @return data block encoding algorithm
     */
    public String getDataBlockEncoding() {
        return familyAttributes.getDataBlockEncoding();
    }

    /**
     * @param maxVersions maximum number of versions
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setMaxVersions(int maxVersions) {
        familyAttributes.setMaxVersions(maxVersions);
        return this;
    }

    /**
     * @return maximum number of versions
     */
    public int getMaxVersions() {
        return familyAttributes.getMaxVersions();
    }

    /**
     * @param minVersions -- Minimum number of versions to keep.
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setMinVersions(int minVersions) {
        familyAttributes.setMinVersions(minVersions);
        return this;
    }


    /**
     * Get the minimum number of versions to keep.
     *
     * @return The minimum number of versions to keep.
     */
    public int getMinVersions()  {
        return familyAttributes.getMinVersions();
    }

    /**
     * Set the bloom filter type.
     *
     */
    public ColumnFamilyDescriptor setBloomFilterType(final String bloomFilterType){
        familyAttributes.setBloomFilterType(bloomFilterType);
        return this;
    }

    /**
     * Get the bloom filter type
     *
     * @return bloom filter type
     */
    public String getBloomFilterType() {
        return familyAttributes.getBloomFilterType();
    }

    public ColumnFamilyDescriptor setFastFilterErrorRate(final String errorRate){
        familyAttributes.setFastFilterErrorRate(errorRate);
        return this;
    }

    /**
     * Get the FastFilterErrorRate
     *
     * @return error rate
     */
    public String getFastFilterErrorRate() {
        return familyAttributes.getFastFilterErrorRate();
    }

    public boolean isBFOptimizeOnMajor(){
        return familyAttributes.isBFOptimizeOnMajor();
    }

    public void setBFOptimizeOnMajor(String bfOptimizeOnMajor) {
        familyAttributes.setBFOptimizeOnMajor(bfOptimizeOnMajor);
    }

    public ColumnFamilyDescriptor setMemStoreFilterType(String type){
        familyAttributes.setMemStoreFilterType(type);
        return this;
    }

    public String getMemstoreFilterType(){
        return familyAttributes.getMemstoreFilterType();
    }

    /**
     * Set the dfs replication for family.
     *
     */
    public ColumnFamilyDescriptor setDfsReplication(final short dfsReplication){
        familyAttributes.setDfsReplication(dfsReplication);
        return this;
    }

    /**
     * Get the dfs replication for family
     *
     */
    public short getDfsReplication() {
        return familyAttributes.getDfsReplication();
    }

    /**
     * Set the storage type for family.
     */

    public ColumnFamilyDescriptor setStorageType(final String storageType) {
        familyAttributes.setStorageType(storageType);
        return this;
    }

    /**
     * Get the storage type for family
     *
     */
    public String getStorageType() {
        return familyAttributes.getStorageType();
    }

    /**
     * Set the storage type for the compacted file in family.
     *
     */

    public ColumnFamilyDescriptor setStorageTypeCompact(final String storageType) {
        familyAttributes.setStorageTypeCompact(storageType);
        return this;
    }

    /**
     * Get the storage type for the compacted file in family
     *
     */
    public String getStorageTypeCompact() {
        return familyAttributes.getStorageTypeCompact();
    }

    public ColumnFamilyDescriptor setTimeToPurgeDeletes(long timeToPurgeDeletes, TimeUnit timeUnit) {
        // The value is stored in milliseconds, so 1 HOURS becomes 3,600,000. Sub-millisecond
        // amounts truncate, and TimeUnit saturates at Long.MAX_VALUE rather than overflowing.
        familyAttributes.setTimeToPurgeDeletes(timeUnit.toMillis(timeToPurgeDeletes));
        return this;
    }

    public long getTimeToPurgeDeletes() {
        return familyAttributes.getTimeToPurgeDeletes();
    }

    /**
     * @param inMemory True if values are to be kept in memory
     */
    public ColumnFamilyDescriptor setInMemory(boolean inMemory){
        familyAttributes.setInMemory(inMemory);
        return this;
    }

    /**
     * @return True if values are to be kept in memory
     */
    public boolean isInMemory()  {
        return familyAttributes.isInMemory();
    }


    /**
     * Configuration for the cold and hot data separate boundary setting.
     *
     * @param SeperateBoundary cold and hot data layer separate boundary
     * @return this (for chained invocation)
     */

    public ColumnFamilyDescriptor setColdHotSeparateBoundary(String SeperateBoundary) {
        familyAttributes.setColdHotSeparateBoundary(SeperateBoundary);
        return this;
    }

    /**
     * Configuration for the rowttl schema setting
     *
     * @param identifier identifier for rowttl
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setRowTTLSchema(String identifier) {
        familyAttributes.setRowTTLSchema(identifier);
        return this;
    }

    public ColumnFamilyDescriptor setRowTTLSchema(RowTTLSchema rowTTLSchema) {
        familyAttributes.setRowTTLSchema(rowTTLSchema);
        return this;
    }

    public RowTTLSchema getRowTTLSchema() {
        return familyAttributes.getRowTTLSchema();
    }

    public ColumnFamilyDescriptor setChsColumn(String chsColumn) {
        familyAttributes.setChsColumn(chsColumn);
        return this;
    }

    public String getChsColumn() {
        return familyAttributes.getChsColumn();
    }

    /**
     * @return cold and hot data layer separate boundary
     */
    public String getColdHotSeparateBoundary()  {
        return familyAttributes.getColdHotSeparateBoundary();
    }

    /**
     * Configuration for the cold and hot data layers setting
     *
     * @param layerIndex index of the layer
     * @param layerConfig configuration of the layer
     * @return this (for chained invocation)
     */

    public ColumnFamilyDescriptor setColdHotLayerConfig(int layerIndex, String layerConfig) {
        familyAttributes.setColdHotLayerConfig(layerIndex, layerConfig);
        return this;
    }

    public String getColdHotLayerConfig(int layerIndex)  {
        return familyAttributes.getColdHotLayerConfig(layerIndex);
    }

    public ColumnFamilyDescriptor setColdHotPromoteOnMajor(boolean coldHotPromoteOnMajor) {
        familyAttributes.setColdHotPromoteOnMajor(coldHotPromoteOnMajor);
        return this;
    }

    public boolean isColdHotPromoteOnMajor() {
        return familyAttributes.isColdHotPromoteOnMajor();
    }
    /**
     * Configuration for the meta file
     *
     * @param metaFileConfig meta file configuration
     */
    public ColumnFamilyDescriptor setMetaFileConfig (String metaFileConfig) {
        familyAttributes.setMetaFileConfig(metaFileConfig);
        return this;
    }

    public  String getMetaFileConfig() {
        return familyAttributes.getMetaFileConfig();
    }

    public  ColumnFamilyDescriptor setTimeWindowConfig(String timeWindowConfig) {
        familyAttributes.setTimeWindowConfig(timeWindowConfig);
        return this;
    }
    public  String getTimeWindowConfig() {
        return familyAttributes.getTimeWindowConfig();
    }

    /**
     * Set the size of the block in columnFamily
     *
     * @param blocksize
     * @return this (for chained invocation)
     */
    public ColumnFamilyDescriptor setBlockSize(int blocksize){
        familyAttributes.setBlockSize(blocksize);
        return this;
    }

    /**
     * Get the size of the block in columnFamily
     *
     * @return blocksize
     */
    public int getBlockSize()  {
        return familyAttributes.getBlockSize();
    }

    /**
     * @param blockCacheEnabled True if values are to be kept in the block cache
     */
    public ColumnFamilyDescriptor setBlockCacheEnabled(boolean blockCacheEnabled){
        familyAttributes.setBlockCacheEnabled(blockCacheEnabled);
        return this;
    }

    /**
     * @return True if values are to be kept in the block cache
     */
    public boolean isBlockCacheEnabled()  {
        return familyAttributes.isBlockCacheEnabled();
    }



    public ColumnFamilyDescriptor setKeepDeletedData(boolean keepDeletedData) {
        familyAttributes.setKeepDeletedData(keepDeletedData);
        return this;
    }

    public boolean getKeepDeletedData() {
        return familyAttributes.getKeepDeletedData();
    }

    public ColumnFamilyDescriptor setCompactionMajorPeriod(long MajorPeriod) {
        familyAttributes.setCompactionMajorPeriod(MajorPeriod);
        return this;
    }

    public Long getCompactionMajorPeriodNoDefault() {
        return familyAttributes.getCompactionMajorPeriodNoDefault();
    }

    public ColumnFamilyDescriptor setHotCompactionPeriod(long HotPeriod) {
        familyAttributes.setHotCompactionPeriod(HotPeriod);
        return this;
    }

    public Long getHotCompactionPeriod() {
        return familyAttributes.getHotCompactionPeriod();
    }

    public ColumnFamilyDescriptor setFileVersion(int version) {
        familyAttributes.setFileVersion(version);
        return this;
    }

    public Integer getFileVersion() {
        return familyAttributes.getFileVersion();
    }

    /**
     * Set the compaction max kv num.
     *
     */
    public ColumnFamilyDescriptor setCompactionMaxKVNum(int compactionMaxKVNum) {
        familyAttributes.setCompactionMaxKVNum(compactionMaxKVNum);
        return this;
    }

    public Integer getCompactionMaxKVNumNoDefault() {
        return familyAttributes.getCompactionMaxKVNumNoDefault();
    }

    public ColumnFamilyDescriptor setEncryptionType(String value) {
        familyAttributes.setEncryptionType(value);
        return this;
    }

    public String getEncryptionType() {
        return familyAttributes.getEncryptionType();
    }

    public ColumnFamilyDescriptor setErasureCodingPolicy(final String erasureCoding){
        familyAttributes.setErasureCodingPolicy(erasureCoding);
        return this;
    }

    /**
     * @return erasure coding policy
     */
    public String getErasureCodingPolicy() {
        return familyAttributes.getErasureCodingPolicy();
    }

    public BytesKeyAttributes getOtherAttr() {
        // This returns the live map, not a copy, and it may be null.
        return otherAttr;
    }

    public void setOtherAttr(ImmutableBytesPtr key, ImmutableBytesPtr value) {
        // The map is created on first use, so getOtherAttr returns null until a pair is added.
        if (otherAttr == null) {
            otherAttr = new BytesKeyAttributes();
        }
        this.otherAttr.set(key, value);
    }

    public FamilyAttributes getFamilyAttributes() {
        // This returns the live instance, so changes through it affect this descriptor and its
        // serialized form.
        return familyAttributes;
    }

    public void setFamilyAttributes(FamilyAttributes fa) {
        // fa is not checked and is shared with the caller. A null here makes every later attribute
        // call on this descriptor fail.
        familyAttributes = fa;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");

        s.append("NAME => ");
        s.append(Bytes.toString(this.familyName));
        s.append(", ");

        s.append(familyAttributes.toString());

        s.append(", otherAttrF");
        s.append('=');
        // _NA_ marks a descriptor with no other attributes, as distinct from an empty map.
        s.append(otherAttr == null ? "_NA_" : otherAttr.toString());

        s.append("]");
        return s.toString();
    }

    /**
     * Compares family name, family attributes and the generic attributes.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || !(o instanceof ColumnFamilyDescriptor)) {
            return false;
        }
        ColumnFamilyDescriptor other = (ColumnFamilyDescriptor) o;

        // otherAttr is not compared directly. It takes part only through equalsAttributes, after
        // setupAttributes has stored it as OTHER_ATTR.
        if (!Bytes.equals(this.familyName, other.familyName)) {
            return false;
        }
        if (!this.familyAttributes.equals(other.familyAttributes)) {
            return false;
        }

        if (!equalsAttributes(other)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only the name is hashed, which keeps hashCode consistent with equals. A null or empty
        // name, possible after the no-arg constructor or readFrom, hashes to 0.
        if (null == familyName || familyName.length == 0)
            return 0;
        return Bytes.hashCode(familyName, 0, familyName.length);
    }

    @Override
    public int compareTo(ColumnFamilyDescriptor o) {
        // Ordering uses the name alone, so two descriptors can compare as 0 while equals reports
        // them as different.
        Preconditions.checkNotNull(o);
        return Bytes.compareTo(this.familyName, o.familyName);
    }

    /**
     * Deserialize the other attributes
     */
    private void initFromAttributes() throws LindormException {
        byte[] otherAttrB;
        try {
            otherAttrB = getAttribute("OTHER_ATTR");
            if (otherAttrB != null) {
                otherAttr = new BytesKeyAttributes();
                // This fills a fresh map from the stored bytes, replacing any otherAttr set
                // earlier on this instance.
                LindormObjectUtils.getWritable(otherAttrB, otherAttr);
                // OTHER_ATTR stays in the inherited store, where equalsAttributes compares it.
                familyAttributes.removeAttribute("OTHER_ATTR");
            }
        } catch (Throwable t) {
            // Any failure, including unchecked ones, is rethrown as LindormException. Since
            // writeTo and readFrom declare only IOException, LindormException is either an
            // IOException or unchecked.
            throw new LindormException(t);
        }
    }

    @Override
    public void removeAttribute(String name) {
        // Removals go to both the inherited attribute store and familyAttributes. This includes the
        // OTHER_ATTR removal in setupAttributes.
        super.removeAttribute(name);
        familyAttributes.removeAttribute(name);
    }

    /**
     * Serialize the other attributes
     */
    private void setupAttributes() throws LindormException {
        try {
            if (otherAttr != null) {
                // The other attributes travel as one serialized blob under OTHER_ATTR inside the
                // inherited attributes, which super.writeTo then writes.
                setAttribute("OTHER_ATTR", LindormObjectUtils.getBytes(otherAttr));
            } else {
                // With no other attributes, the key is removed through the removeAttribute
                // override below, which acts on the inherited store and familyAttributes.
                removeAttribute("OTHER_ATTR");
            }
        } catch (Throwable t) {
            throw new LindormException(t);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // The extra attributes must be packed into the inherited attribute store before
        // super.writeTo runs, or they would be left out of the output. The write order is base
        // attributes, family name, family attributes, and readFrom must consume them in that same
        // order.
        setupAttributes();
        super.writeTo(out);
        Bytes.writeByteArray(out, familyName);
        familyAttributes.writeTo(out);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        // The name is assigned directly here, so the non-empty check in setName is not applied to
        // deserialized data.
        familyName = Bytes.readByteArray(in);
        familyAttributes.readFrom(in);
        // This must follow super.readFrom, because OTHER_ATTR only exists once the inherited
        // attributes have been read.
        initFromAttributes();
    }

}
