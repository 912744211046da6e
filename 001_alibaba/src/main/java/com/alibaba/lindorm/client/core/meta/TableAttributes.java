/*
 * Exposes a table's attribute map, inherited from VersionedObjectWithAttributes as string keys
 * with byte[] values, through typed getters and setters for table options. Most options have a
 * nullable cache field: the getter reads and parses the attribute on first use, and the setter
 * writes both the attribute and the cache. Each option has one fixed encoding shared by its getter
 * and setter. Some store decimal or "true"/"false" strings, others go through the Bytes binary
 * helpers. Coprocessors are kept under numbered "coprocessor$N" keys found by regex scans of the
 * map. Static key sets and a schema-shape check sit beside the instance accessors.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.feedstreamservice.StreamSchema;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ConflictResolverSchema;
import com.alibaba.lindorm.client.schema.DataCodec;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableAttributeConstants;
import com.alibaba.lindorm.client.schema.Mutability;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class TableAttributes extends VersionedObjectWithAttributes {

    /**
     * Each constant carries the lowercase text that is written to and read from the CONSISTENCY
     * attribute, so toString and getConsistencyType round-trip.
     */
    public static enum ConsistencyType {
        Eventual("eventual"),
        TimeStamp("timestamp"),
        Basic("basic"),
        Strong("strong");
        
        /**
         * Filled once in the static block from values(), keyed by description, so lookups go by
         * the stored text and not by the constant name.
         */
        private static Map<String,ConsistencyType> stringToConsistencyType = new HashMap<String,ConsistencyType>();
        static {
          for (ConsistencyType e: values()) {
            stringToConsistencyType.put(e.description, e);
          }
        }
        
        private final String description;
        private ConsistencyType(String description) {
            this.description = description;
        }
        
        public String toString(){
            return this.description;
        }
        
        /**
         * Lookup is an exact, case-sensitive map hit: "strong" gives Strong, but "Strong" or
         * "STRONG" throws IllegalArgumentException, as does null.
         */
        public static ConsistencyType getConsistencyType(String description) {
            ConsistencyType d = stringToConsistencyType.get(description);
            if (d == null) {
              throw new IllegalArgumentException("No consistency type: " + description + ", Supported: eventual, timestamp, basic, strong");
            }
            return d;
          }
    }
    
    /**
     * Same pattern as ConsistencyType, used for the LEADER_BALANCE_TYPE attribute; descriptions
     * are the stored text.
     */
    public static enum LeaderBalanceType {
        RoundRobin("roundrobin"),
        Single("single"),
        None("none");
        
        private static Map<String,LeaderBalanceType> stringToBalanceType = new HashMap<String,LeaderBalanceType>();
        static {
          for (LeaderBalanceType e: values()) {
            stringToBalanceType.put(e.description, e);
          }
        }
        
        private final String description;
        
        private LeaderBalanceType(String description) {
            this.description = description;
        }
        
        public String toString() {
            return this.description;
        }
        
        /**
         * Case-sensitive lookup by description, for example "roundrobin" gives RoundRobin; any
         * other text, including a constant name such as "RoundRobin", throws
         * IllegalArgumentException.
         */
        public static LeaderBalanceType getBalanceType(String description) {
            LeaderBalanceType d = stringToBalanceType.get(description);
            if (d == null) {
              throw new IllegalArgumentException("No balance type: " + description + ", Supported: roundrobin, single, none");
            }
            return d;
          }
    }
    
    /**
     * Per-option caches, where null means "not read yet" (or, for isHbaseLike, "attribute
     * absent"). Once a getter fills one, it returns the cache without rereading the attribute, so
     * changes must go through the matching setter to be seen.
     */
    private String  blobBucketName            = null;
    private String  autoMergeJsonColumnName   = null;
    private Boolean groupNonPkColumns         = null;
    private Boolean dynamicColumnsEnabled     = null;
    private ConsistencyType consistency       = null;
    private LeaderBalanceType balanceType     = null;
    private Mutability mutability             = null;
    private Integer glitchTimeout             = null;
    private Integer readGlitchTimeout         = null;
    private Integer writeGlitchTimeout        = null;
    private Boolean usingHashEngine           = null;
    private Integer maxPkColumnLength         = null;
    private Integer maxNonPkColumnLength      = null;
    private Integer idempotentWindow          = null;
    private StreamSchema streamSchema         = null;
    private Boolean allowFiltering            = null;
    private DataCodec dataCodec               = null;
    private Boolean walEditWithFullRow        = null;
    private Boolean fullRowEditCarryLatestData= null;
    private Boolean allowECForImmutableRows   = null;
    private Boolean isHbaseLike               = null;
    private Boolean allowDeleteToPutForSearchIndex = null;
    private Boolean queryByOriginalWhere      = null;

    /**
     * Membership test against ALL_TABLE_ATTRIBUTE_KEYS only. Keys this class handles but that set
     * omits, such as USE_HASH_ENGINE or coprocessor$N, give false.
     */
    public static boolean isTableAttributes(String attributes) {
        return ALL_TABLE_ATTRIBUTE_KEYS.contains(attributes);
    }

    /**
     * Not cached: the attribute is read on every call, with the constant supplied as the default.
     * Boolean.valueOf yields true only for text equal to "true" ignoring case.
     */
    public boolean isDeferredLogFlush() {
        byte[] defer = getAttribute(
                "DEFERRED_LOG_FLUSH",
                LindormTableAttributeConstants.DEFAULT_DEFERRED_LOG_FLUSH_BYTES);
        return Boolean.valueOf(Bytes.toString(defer));
    }

    public void setDeferredLogFlush(boolean defer) {
        this.setAttribute("DEFERRED_LOG_FLUSH", Boolean.toString(defer));
    }
    
    /**
     * True whenever AUTO_MERGE_JSON_COLUMN_NAME is present, whatever its value, because only the
     * null check of the cached name is used.
     */
    public Boolean isJsonColumnAutoMergeEnable(){  
        return this.getAutoMergeJsonColumnName()!=null;
    }
    
    /**
     * Caches only a present value. While the attribute is absent the field stays null, so each
     * call rereads the map.
     */
    public String getAutoMergeJsonColumnName() {  
        if (this.autoMergeJsonColumnName == null) {
            byte[] res = this.getAttribute("AUTO_MERGE_JSON_COLUMN_NAME");
            if (res != null){
                this.autoMergeJsonColumnName = Bytes.toString(res);
            }
        }
        return this.autoMergeJsonColumnName;
    }
    
    /**
     * Stored as a "true"/"false" string by setGroupNonPkColumnsEnable. Any other text parses to
     * false through Boolean.valueOf, and the result is cached for later calls.
     */
    public Boolean isGroupNonPkColumnsEnable(){  
        if (this.groupNonPkColumns == null) {
            byte[] res = this.getAttribute("GROUP_NON_PKS",
                    LindormTableAttributeConstants.DEFAULT_NON_PK_AUTO_TO_JSON_BYTES);
            this.groupNonPkColumns = Boolean.valueOf(Bytes.toString(res));
        }
        return this.groupNonPkColumns;
    }
    
    /**
     * Same lazy read as getAutoMergeJsonColumnName: absent means null, and absence is not cached.
     */
    public String getBlobBucketName(){
        if (blobBucketName == null) {
            byte[] res = this.getAttribute("BLOB_BUCKET_NAME");
            if (res != null){
                this.blobBucketName = Bytes.toString(res);
            }
        }
        return this.blobBucketName;
    }
    
    /**
     * Writes the attribute before the cache, so the next getBlobBucketName returns this value
     * without a map read.
     */
    public void setBlobBucketName(String blobBucketName) {
        setAttribute("BLOB_BUCKET_NAME", blobBucketName);
        this.blobBucketName = blobBucketName;
    }
    
    public void setAutoMergeJsonColumnName(String columnName){
        setAttribute("AUTO_MERGE_JSON_COLUMN_NAME", columnName);
        this.autoMergeJsonColumnName = columnName;
    }
    
    public void setGroupNonPkColumnsEnable(boolean groupNonPkColumns){
        setAttribute("GROUP_NON_PKS", Boolean.toString(groupNonPkColumns));
        this.groupNonPkColumns = groupNonPkColumns;
    }
    
    /**
     * Cached after the first read. The attribute is a boolean string, with the DYNAMIC_COLUMNS
     * default constant passed to getAttribute.
     */
    public boolean isDynamicColumnsEnabled() {
        if (this.dynamicColumnsEnabled == null) {
            byte[] enabled = this.getAttribute(
                    "DYNAMIC_COLUMNS",
                    LindormTableAttributeConstants.DEFAULT_DYNAMIC_COLUMNS_ENABLED_BYTES);
            this.dynamicColumnsEnabled = Boolean.valueOf(Bytes.toString(enabled));
        }
        return this.dynamicColumnsEnabled;
    }
    
    public void setDynamicColumnsEnabled(boolean enabled) {
        this.setAttribute("DYNAMIC_COLUMNS", Boolean.toString(enabled));
        this.dynamicColumnsEnabled = enabled;
    }

    /**
     * The stored text must be one of the LeaderBalanceType descriptions; otherwise getBalanceType
     * throws and nothing is cached, so the next call retries the parse.
     */
    public LeaderBalanceType getLeaderBalanceType() {
        if (this.balanceType == null) {
            byte[] value = this.getAttribute("LEADER_BALANCE_TYPE",
                LindormTableAttributeConstants.LEADER_BALANCE_TYPE_DEFAULT_BYTES);
            this.balanceType = LeaderBalanceType.getBalanceType(Bytes.toString(value));
        }
        return this.balanceType;
    }
    
    /**
     * Cache is set first, then the description is stored, for example Single is written as
     * "single". This keeps getLeaderBalanceType in step with the map.
     */
    public void setLeaderBalanceType(LeaderBalanceType type) {
        this.balanceType = type;
        this.setAttribute("LEADER_BALANCE_TYPE", this.balanceType.description);
    }
    
    /**
     * Parses the stored description through getConsistencyType. Unknown text throws
     * IllegalArgumentException and leaves the cache null.
     */
    public ConsistencyType getConsistencyType() {
        if (this.consistency == null) {
            byte[] value = this.getAttribute("CONSISTENCY",
                LindormTableAttributeConstants.DEFAULT_CONSISTENCY_BYTES);
            this.consistency = ConsistencyType.getConsistencyType(Bytes.toString(value));
        }
        return this.consistency;
    }

    public void setConsistencyType(ConsistencyType type) {
        this.consistency = type;
        this.setAttribute("CONSISTENCY", this.consistency.description);
    }

    /**
     * All three glitch timeouts use the same default constant but separate keys and caches, so
     * setting GLITCH_TIMEOUT does not change what getReadGlitchTimeout or getWriteGlitchTimeout
     * return. Values are decimal strings, and non-numeric text throws NumberFormatException from
     * Integer.valueOf.
     */
    public int getGlitchTimeout() {
        if (this.glitchTimeout == null) {
            byte[] value = this.getAttribute("GLITCH_TIMEOUT",
                LindormTableAttributeConstants.DEFAULT_GLITCH_TIMEOUT_BYTES);
            this.glitchTimeout = Integer.valueOf(Bytes.toString(value));
        }
        return this.glitchTimeout;
    }

    public int getReadGlitchTimeout() {
        if (this.readGlitchTimeout == null) {
            byte[] value = this.getAttribute("READ_GLITCH_TIMEOUT",
                LindormTableAttributeConstants.DEFAULT_GLITCH_TIMEOUT_BYTES);
            this.readGlitchTimeout = Integer.valueOf(Bytes.toString(value));
        }
        return this.readGlitchTimeout;
    }

    public int getWriteGlitchTimeout() {
        if (this.writeGlitchTimeout == null) {
            byte[] value = this.getAttribute("WRITE_GLITCH_TIMEOUT",
                LindormTableAttributeConstants.DEFAULT_GLITCH_TIMEOUT_BYTES);
            this.writeGlitchTimeout = Integer.valueOf(Bytes.toString(value));
        }
        return this.writeGlitchTimeout;
    }

    /**
     * Stores the timeout as decimal text, for example 3000 becomes "3000", which is the form the
     * getters parse back with Integer.valueOf.
     */
    public void setGlitchTimeout(int timeout) {
        this.glitchTimeout = timeout;
        this.setAttribute("GLITCH_TIMEOUT", Integer.toString(this.glitchTimeout));
    }
    
    public void setReadGlitchTimeout(int timeout) {
        this.readGlitchTimeout = timeout;
        this.setAttribute("READ_GLITCH_TIMEOUT", Integer.toString(this.readGlitchTimeout));
    }
    
    public void setWriteGlitchTimeout(int timeout) {
        this.writeGlitchTimeout = timeout;
        this.setAttribute("WRITE_GLITCH_TIMEOUT", Integer.toString(this.writeGlitchTimeout));
    }

    /**
     * Enum valueOf matches constant names exactly and throws IllegalArgumentException for unknown
     * text. setMutability writes toString, which must equal the name for this to round-trip.
     */
    public Mutability getMutability() {
        if (this.mutability == null) {
            byte[] value = this.getAttribute("MUTABILITY",
                LindormTableAttributeConstants.DEFAULT_MUTABILITY_BYTES);
            this.mutability = Mutability.valueOf(Bytes.toString(value));
        }
        return this.mutability;
    }

    /**
     * Reads without a default. A present value also refreshes the cache used by getMutability,
     * while absence leaves the cache as it was and returns null.
     */
    public Mutability getMutabilityNoDefault() {
        byte[] value = this.getAttribute("MUTABILITY");
        if (value != null){
            mutability = Mutability.valueOf(Bytes.toString(value));
            return mutability;
        } else {
            return null;
        }
    }

    /**
     * Writes the enum text as bytes, the same UTF-8 string form that getMutability decodes through
     * Bytes.toString.
     */
    public void setMutability(Mutability m) {
        this.mutability = m;
        this.setAttribute("MUTABILITY", Bytes.toBytes(this.mutability.toString()));
    }

    /**
     * Same lazy enum parsing as getMutability, against DATA_CODEC and its default constant.
     */
    public DataCodec getDataCodec() {
        if (this.dataCodec == null) {
            byte[] value = this.getAttribute("DATA_CODEC",
                LindormTableAttributeConstants.DEFAULT_DATA_CODEC_BYTES);
            this.dataCodec = DataCodec.valueOf(Bytes.toString(value));
        }
        return this.dataCodec;
    }

    /**
     * Null means the attribute is unset. A present value overwrites the cache that getDataCodec
     * returns.
     */
    public DataCodec getDataCodecNoDefault() {
        byte[] value = this.getAttribute("DATA_CODEC");
        if (value != null) {
            this.dataCodec = DataCodec.valueOf(Bytes.toString(value));
            return dataCodec;
        } else {
            return null;
        }
    }
    
    public void setDataCodec(DataCodec t) {
        this.dataCodec = t;
        this.setAttribute("DATA_CODEC", Bytes.toBytes(this.dataCodec.toString()));
    }
    	
    
    /**
     * Not cached. Unlike most boolean options here, this one uses the Bytes boolean encoding,
     * matching setLeaderBalance, not the "true"/"false" string form.
     */
    public boolean isLeaderBalanceEnabled() {
        byte[] value =
            this.getAttribute(
                "LEADER_BALANCE_ENABLED",
                LindormTableAttributeConstants.DEFAULT_LEADER_BALANCE_ENABLED_BYTES);
        return Bytes.toBoolean(value);
    }
    
    public void setLeaderBalance(boolean enable) {
        this.setAttribute("LEADER_BALANCE_ENABLED", Bytes.toBytes(enable));
    }

    /**
     * Binary boolean encoding via Bytes.toBoolean, matching setUsingHashEngine. The result is
     * cached after the first read.
     */
    public boolean isHashTable() {
        if (null == usingHashEngine) {
            byte[] value =
                    this.getAttribute(
                "USE_HASH_ENGINE",
                    LindormTableAttributeConstants.DEFAULT_USING_HASH_ENGINE_BYTES);
            usingHashEngine = Bytes.toBoolean(value);
        }
        return usingHashEngine;
    }

    /**
     * Returns null when USE_HASH_ENGINE is unset, without touching the cache. A present value
     * refreshes the cache that isHashTable uses.
     */
    public Boolean isHashTableNoDefault() {
        byte[] value = this.getAttribute("USE_HASH_ENGINE");
        if (value != null) {
            usingHashEngine = Bytes.toBoolean(value);
            return usingHashEngine;
        } else {
            return null;
        }
    }
    
    public void setUsingHashEngine(boolean enableHashEngine) {
        this.usingHashEngine = enableHashEngine;
        this.setAttribute("USE_HASH_ENGINE", Bytes.toBytes(enableHashEngine));
    }
    
    /**
     * Tri-state and uncached: null when unset, otherwise the Bytes-encoded boolean written by
     * setRefSplitAllowed.
     */
    public Boolean isRefSplitAllowed() {
        byte[] value = this.getAttribute("REF_SPLIT_ALLOWED");
        if (value == null) {
            return null;
        }
        return Bytes.toBoolean(value);
    }

    public void setRefSplitAllowed(boolean enabled) {
        this.setAttribute("REF_SPLIT_ALLOWED", Bytes.toBytes(enabled));
    }

    /**
     * Stored in Bytes int form, not as decimal text as the glitch timeouts are, so the attribute
     * must be written by setMaxPkColumnLength or in the same binary layout.
     */
    public int getMaxPkColumnLength() {
    	if (maxPkColumnLength == null) {
            byte[] value = 
                    this.getAttribute("MAX_PK_LEN",
                        LindormTableAttributeConstants.DEFAULT_MAX_PK_COLUMN_LENGTH_BYTES);
            maxPkColumnLength = Bytes.toInt(value);
        }
        return maxPkColumnLength;
    }

    public Integer getMaxPkColumnLengthNoDefault() {
        byte[] value = this.getAttribute("MAX_PK_LEN");
        if (value == null) return null;
        maxPkColumnLength = Bytes.toInt(value);
        return maxPkColumnLength;
    }
    
    /**
     * Validation runs before anything is written, so a value such as 0 or -5 throws and leaves
     * both the cache and the attribute unchanged.
     */
    public void setMaxPkColumnLength(int maxPkColumnLength){
        if (maxPkColumnLength <= 0){
            throw new IllegalArgumentException(
                    "Illegal maxPkColumnLength value ["+maxPkColumnLength+"], must be a positive value."
                    );
        }
        this.maxPkColumnLength = Integer.valueOf(maxPkColumnLength);
        this.setAttribute("MAX_PK_LEN", Bytes.toBytes(maxPkColumnLength));
    }

    /**
     * Binary int encoding like getMaxPkColumnLength, cached after the first read.
     */
    public int getMaxNonPkColumnLength() {
    	if (maxNonPkColumnLength == null) {
            byte[] value = this.getAttribute("MAX_NONPK_LEN",
                                             LindormTableAttributeConstants.DEFAULT_MAX_NON_PK_COLUMN_LENGTH_BYTES);
            maxNonPkColumnLength = Bytes.toInt(value);
        }
    	return maxNonPkColumnLength;
    }

    /**
     * Null when MAX_NONPK_LEN is unset. A present value also refreshes the cache.
     */
    public Integer getMaxNonPkColumnLengthNoDefault() {
        byte[] value = this.getAttribute("MAX_NONPK_LEN");
        if (value == null) return null;                         
        maxNonPkColumnLength = Bytes.toInt(value);
        return maxNonPkColumnLength;
    }

    /**
     * Rejects values of zero or below before touching state, as setMaxPkColumnLength does.
     */
    public void setMaxNonPkColumnLength(int maxNonPkColumnLength){
        if (maxNonPkColumnLength <= 0){
            throw new IllegalArgumentException(
                    "Illegal maxNonPkColumnLength value ["+maxNonPkColumnLength+"], must be a positive value."
                    );
        }
        this.maxNonPkColumnLength = Integer.valueOf(maxNonPkColumnLength);
        this.setAttribute("MAX_NONPK_LEN", Bytes.toBytes(maxNonPkColumnLength));
    }

    /**
     * Shares the lazily parsed streamSchema with getStreamSchema. With SS_STREAM_SCHEMA unset the
     * cache stays null, so each call rereads the map and returns false.
     */
    public boolean isIdempotentEnabled() {
        if (streamSchema == null) {
            byte[] value = this.getAttribute("SS_STREAM_SCHEMA");
            if (value != null) {
                streamSchema = new StreamSchema();
                streamSchema.fromBytes(value);
            }
        }
        if (streamSchema == null) {
            return false;
        } else {
            return streamSchema.hasIdempotentFamily();
        }
    }

    /**
     * Deserializes the schema on first access through StreamSchema.fromBytes. It returns null
     * while the attribute is absent, and later calls return the same cached instance.
     */
    public StreamSchema getStreamSchema() {
        if (streamSchema == null) {
            byte[] value = this.getAttribute("SS_STREAM_SCHEMA");
            if (value != null) {
                streamSchema = new StreamSchema();
                streamSchema.fromBytes(value);
            }
        }
        return streamSchema;
    }

    /**
     * Stores the schema's serialized bytes and keeps the same object as the cache, so
     * getStreamSchema returns this instance rather than a reparsed copy.
     */
    public void setStreamSchema(StreamSchema schema){
        this.streamSchema = schema;
        this.setAttribute("SS_STREAM_SCHEMA", streamSchema.getBytes());
    }

    public void setAllowFiltering(boolean value){
        this.allowFiltering = value;
        this.setAttribute("ALLOW_FILTERING", Bytes.toBytes(value));
    }
    
    /**
     * A missing ALLOW_FILTERING attribute counts as true and is cached. A present value uses the
     * Bytes boolean encoding written by setAllowFiltering.
     */
    public boolean isAllowFiltering(){
        if (this.allowFiltering == null) {
            byte[] value = this.getAttribute("ALLOW_FILTERING");
            if (value == null) {
                this.allowFiltering = true;
            } else {
                this.allowFiltering = Bytes.toBoolean(value);
            }
        }
        return this.allowFiltering;
    }
    
    /**
     * Written as the text "true" or "false", which isReadOnlyNoDefault decodes with
     * Boolean.valueOf.
     */
    public void setReadOnly(boolean readOnly) {
            this.setAttribute("READONLY", readOnly ? Bytes.toBytes(Boolean.TRUE.toString()) :
                Bytes.toBytes(Boolean.FALSE.toString()));
    }
    
    public Boolean isReadOnlyNoDefault() {
        byte[] value = this.getAttribute("READONLY");
        return (value != null) ? Boolean.valueOf(Bytes.toString(value)) : null;
    }
    
    /**
     * Uncached: delegates to isReadOnlyNoDefault on every call and maps an unset attribute to
     * false.
     */
    public boolean isReadOnly() {
        Boolean isReadOnly = isReadOnlyNoDefault();
        return isReadOnly != null ? isReadOnly.booleanValue() : false;
    }

    /**
     * Parses decimal text; non-numeric content throws NumberFormatException. Returns null when
     * unset.
     */
    public Long getMemStoreFlushSizeNoDefault() {
        byte[] value = this.getAttribute("MEMSTORE_FLUSHSIZE");
        return (value != null) ? Long.valueOf(Long.valueOf(Bytes.toString(value)).longValue()) : null;
    }

    /**
     * Falls back to 134217728 bytes, which is 128 × 1024 × 1024, when MEMSTORE_FLUSHSIZE is unset.
     */
    public long getMemStoreFlushSize() {
        Long value = getMemStoreFlushSizeNoDefault();
        return ((value != null) ? value.longValue() : 134217728L);
    }

    /**
     * @param memstoreFlushSize memstore flush size, bytes
     */
    public void setMemStoreFlushSize(long memstoreFlushSize) {
        this.setAttribute("MEMSTORE_FLUSHSIZE",
                Bytes.toBytes(Long.toString(memstoreFlushSize)));
    }
    
    /**
     * Stores the text as given. getConflictResolverNoDefault later parses it with
     * ConflictResolverSchema.fromString, so it must be in the form that method accepts.
     */
    public void setConflictResolver(String resolver) {
        this.setAttribute("CONFLICT_RESOLVER", resolver);
    }

    public void setConflictResolver(ConflictResolverSchema resolver) {
        this.setAttribute("CONFLICT_RESOLVER", resolver.toString());
    }

    public String getConflictResolverString() {
        byte[] value = getAttribute("CONFLICT_RESOLVER");
        return value == null ? null : Bytes.toString(value);
    }
    
    /**
     * When unset, returns a freshly constructed ConflictResolverSchema on each call, so callers
     * never get null.
     */
    public ConflictResolverSchema getConflictResolver() {
        ConflictResolverSchema resolver = getConflictResolverNoDefault();
        return resolver != null ? resolver : new ConflictResolverSchema();
    }

    /**
     * Not cached: each call reparses the stored string into a new ConflictResolverSchema.
     */
    public ConflictResolverSchema getConflictResolverNoDefault() {
        byte[] value = getAttribute("CONFLICT_RESOLVER");
        if (value != null) {
            return ConflictResolverSchema.fromString(Bytes.toString(value));
        } else {
            return null;
        }
    }

    public Boolean isSkipReplicaConsensusNoDefault() {
        byte[] value = this.getAttribute("SKIP_REPLICA_CONSENSUS");
        return (value != null) ? Boolean.valueOf(Bytes.toString(value)) : null;
    }
    
    /**
     * Uncached and defaults to false. The attribute is the "true"/"false" string written by
     * setSkipReplicaConsensus.
     */
    public boolean isSkipReplicaConsensus() {
        Boolean value = isSkipReplicaConsensusNoDefault();
        return value != null ? value.booleanValue() : false;
    }

    /**
     * Writes both the attribute and the walEditWithFullRow cache, so isWalEditWithFullRow
     * returns the new value.
     */
    public void setWalEditWithFullRow(boolean enabled) {
        this.walEditWithFullRow = enabled;
        this.setAttribute("WAL_EDIT_WITH_FULL_ROW", Bytes.toBytes(Boolean.toString(enabled))); 
    }
    
    /**
     * Defaults to false when unset, and that default is cached. Stored as "true"/"false" text.
     */
    public Boolean isWalEditWithFullRow() {
        if (walEditWithFullRow == null) {
            byte[] value = this.getAttribute("WAL_EDIT_WITH_FULL_ROW");
            if (value == null){
                this.walEditWithFullRow = false;
            } else {
                this.walEditWithFullRow = Boolean.valueOf(Bytes.toString(value));
            }
        }
        return this.walEditWithFullRow;
    }
    
    
    /**
     * A missing attribute defaults to true. setFullRowEditCarryLatestData also updates this
     * cache.
     */
    public Boolean isFullRowEditCarryLatestData() {
        if (fullRowEditCarryLatestData == null) {
            byte[] value = this.getAttribute("FULL_ROW_EDIT_CARRY_LATEST_DATA");
            if (value == null){
                this.fullRowEditCarryLatestData = true;
            } else {
                this.fullRowEditCarryLatestData = Boolean.valueOf(Bytes.toString(value));
            }
        }
        return this.fullRowEditCarryLatestData;
    }

    /**
     * Tri-state: null when IS_HBASE_LIKE is unset. Because a null cache means "read again", an
     * absent attribute is rechecked on every call.
     */
    public Boolean getHbaseLikeAttribute() {
        if(this.isHbaseLike == null) {
            byte[] value = this.getAttribute("IS_HBASE_LIKE");
            if (value == null){
                this.isHbaseLike = null;
            } else {
                this.isHbaseLike = Boolean.valueOf(Bytes.toString(value));
            }
        }
        return this.isHbaseLike;
    }

    public void setIsHbaseLike(Boolean isHbaseLikeEnable){
        this.setAttribute("IS_HBASE_LIKE", Bytes.toBytes(Boolean.toString(isHbaseLikeEnable)));
        this.isHbaseLike = isHbaseLikeEnable;
    }

    /**
     * Cache is set before the Bytes-encoded attribute is written, so
     * isAllowDeleteToPutForSearchIndex sees the new value straight away.
     */
    public void setAllowDeleteToPutForSearchIndex(boolean value){
        this.allowDeleteToPutForSearchIndex = value;
        this.setAttribute("ALLOW_DELETE_TO_PUT_FOR_SEARCH_INDEX", Bytes.toBytes(value));
    }

    /**
     * Unset means false, and that default is cached. Present values use the Bytes boolean
     * encoding.
     */
    public boolean isAllowDeleteToPutForSearchIndex(){
        if(this.allowDeleteToPutForSearchIndex == null){
            byte[] value = this.getAttribute("ALLOW_DELETE_TO_PUT_FOR_SEARCH_INDEX");
            if (value == null){
                this.allowDeleteToPutForSearchIndex = false;
            } else {
                this.allowDeleteToPutForSearchIndex = Bytes.toBoolean(value);
            }
        }
        return this.allowDeleteToPutForSearchIndex;
    }

    public void setConvertLikeToTerm(boolean value){
        this.setAttribute("CONVERT_LIKEQUERY_TO_TERMQUERY", Bytes.toBytes(value));
    }

    /**
     * Uncached tri-state: null when unset, otherwise the Bytes-encoded boolean boxed into a
     * Boolean.
     */
    public Boolean isConvertLikeToTermEnabled() {
        byte[] value = this.getAttribute("CONVERT_LIKEQUERY_TO_TERMQUERY");
        return value == null ? null : Boolean.valueOf(Bytes.toBoolean(value));
    }

    /**
     * Null clears the option: the attribute is removed and the cache is set to false, which
     * matches what isQueryByOriginalWhere would compute for a missing key.
     */
    public void setQueryByOriginalWhere(Boolean value) {
        if (value == null) {
            this.queryByOriginalWhere = false;
            this.removeAttribute("QUERY_BY_ORIGINAL_WHERE");
        } else {
            this.queryByOriginalWhere = value;
            this.setAttribute("QUERY_BY_ORIGINAL_WHERE",
                    Bytes.toBytes(this.queryByOriginalWhere.booleanValue()));
        }
    }

    /**
     * Unset counts as false. Either outcome is cached, so later direct map edits are not seen.
     */
    public boolean isQueryByOriginalWhere(){
       if (this.queryByOriginalWhere == null) {
           byte[] value = this.getAttribute("QUERY_BY_ORIGINAL_WHERE");
           this.queryByOriginalWhere = (value == null) ? false : Bytes.toBoolean(value);
       }
       return this.queryByOriginalWhere;
    }

    public String getWalEditExcludedColumns(){
        byte[] value = getAttribute("WAL_EDIT_EXCLUDED_COLUMNS");
        return value == null ? null : Bytes.toString(value);
    }

    public String getWalEditIncludedColumns(){
        byte[] value = getAttribute("WAL_EDIT_INCLUDED_COLUMNS");
        return value == null ? null : Bytes.toString(value);
    }

    /**
     * Uncached. Unset counts as false, otherwise the value is decoded with Bytes.toBoolean,
     * matching setSkipRowImageBuildingEnable.
     */
    public Boolean isSkipRowImageBuildingEnable(){
        byte[] value = getAttribute("WAL_EDIT_SKIP_ROW_IMAGE_BUILDING");
        if (value == null){
            return false;
        }
        return Bytes.toBoolean(value);
    }

    public void setSkipRowImageBuildingEnable(boolean enable) {
        this.setAttribute("WAL_EDIT_SKIP_ROW_IMAGE_BUILDING", Bytes.toBytes(enable));
    }

    /**
     * Keeps the cache and the "true"/"false" attribute in step for isFullRowEditCarryLatestData.
     */
    public void setFullRowEditCarryLatestData(boolean carried) {
        this.fullRowEditCarryLatestData = carried;
        this.setAttribute("FULL_ROW_EDIT_CARRY_LATEST_DATA", Bytes.toBytes(Boolean.toString(carried)));
    }

    /**
     * A null argument is ignored, so an existing WAL_EDIT_EXCLUDED_COLUMNS value cannot be cleared
     * through this setter.
     */
    public void setWalEditExcludedColumns(String columns){
        if (columns == null) return;
        setAttribute("WAL_EDIT_EXCLUDED_COLUMNS", Bytes.toBytes(columns));
    }

    /**
     * Same null handling as setWalEditExcludedColumns: null leaves any stored value in place.
     */
    public void setWalEditIncludedColumns(String columns){
        if (columns == null) return;
        setAttribute("WAL_EDIT_INCLUDED_COLUMNS", Bytes.toBytes(columns));
    }

    public void setSkipReplicaConsensus(boolean skipReplicaConsensus) {
        this.setAttribute("SKIP_REPLICA_CONSENSUS", Bytes.toBytes(Boolean.toString(skipReplicaConsensus)));
    }
    
    /**
     * Defaults to false when IMMUTABLE_ROWS_EC_ENABLED is unset and caches that default. Stored as
     * "true"/"false" text.
     */
    public Boolean allowECForImmutableRows() {
        if (allowECForImmutableRows == null) {
            byte[] value = this.getAttribute(
                    "IMMUTABLE_ROWS_EC_ENABLED");
            if (value == null) {
                this.allowECForImmutableRows = false;
            } else {
                this.allowECForImmutableRows = Boolean.valueOf(Bytes.toString(value));
            }
        }

        return allowECForImmutableRows;
    }

    public void setAllowECForImmutableRows(boolean allowECForImmutableRows) {
        this.setAttribute(
            "IMMUTABLE_ROWS_EC_ENABLED", Bytes.toBytes(Boolean.toString(allowECForImmutableRows)));
        this.allowECForImmutableRows = allowECForImmutableRows; 
    }

    /**
     * Parsed as decimal text, so the default constant must also hold digits. Non-numeric content
     * throws NumberFormatException and leaves the cache null.
     */
    public int getIdempotentWindow() {
        if (this.idempotentWindow == null) {
            byte[] value = this.getAttribute("LOCAL_UNIQUE_WINDOW",
                    LindormTableAttributeConstants.DEFAULT_AUTO_INC_IDEMPOTENT_WINDOW);
            this.idempotentWindow = Integer.valueOf(Bytes.toString(value));
        }

        return this.idempotentWindow;
    }

    /**
     * Values of zero or below throw before any state changes. Accepted values are stored as
     * decimal text, for example 60 becomes "60".
     */
    public void setIdempotentWindow(int window) {
        if (window <= 0) {
            throw new RuntimeException("Idempotent window must > 0, but has " + window);
        }
        this.idempotentWindow = window;
        this.setAttribute("LOCAL_UNIQUE_WINDOW",
                Bytes.toBytes(Integer.toString(this.idempotentWindow)));
    }

    /**
     * The spec keeps the fields separated by '|' with the class name as the second field, so
     * "com.example.Foo" becomes "|com.example.Foo||". It then goes through the same validation and
     * numbering as a full spec.
     */
    public void addCoprocessorByClass(String className) throws LindormException {
        String value;
        // coprocessor spec with only the class name filled in
        value = "|" + className + "||";

        addCoprocessorByArgs(value);        
    }
    
    /**
     * The spec must fully match CP_TABLE_ATTR_VALUE_PATTERN, and its trimmed class name must not
     * already be registered. Otherwise a LindormException is thrown and nothing is written.
     */
    public void addCoprocessorByArgs(String fullArgs) throws LindormException {
        Matcher valueMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_VALUE_PATTERN.matcher(fullArgs);
        if(!valueMatcher.matches()){
            throw new LindormException("The args '" + fullArgs + 
                    "' don't match the pattern");
        }
        String classNameFromArgs = valueMatcher.group(2).trim();
        if (this.hasCoprocessor(classNameFromArgs)) {
            throw new LindormException("Coprocessor " + classNameFromArgs +
                    " already exists.");
        }
        // find max coprocessor number
        int maxCoprocessorNumber = 0;
        Matcher keyMatcher;
        // Scans every key matching the coprocessor key pattern and keeps the largest number parsed
        // from group 1. Entries with other keys are skipped.
        for (Map.Entry<String, byte[]> e: this.attributes.entrySet()) {
            keyMatcher =
                    LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN.matcher(e.getKey());
            if (!keyMatcher.matches()) {
                continue;
            }
            maxCoprocessorNumber = Math.max(Integer.parseInt(keyMatcher.group(1)),
                                            maxCoprocessorNumber);
        }
        // New entries take one past the highest existing number, for example with coprocessor$1
        // and coprocessor$3 present the new key is coprocessor$4. With none present it is
        // coprocessor$1. Gaps left by removals are not reused.
        maxCoprocessorNumber++;
        String key = "coprocessor$" +
                     Integer.toString(maxCoprocessorNumber);
        this.setAttribute(key, fullArgs);
    }
    
    /**
     * Compares trimmed class names, so surrounding spaces in either the argument or the stored
     * spec do not matter. Entries whose key or value fails its pattern are ignored.
     */
    public boolean hasCoprocessor(String className) {
        Matcher keyMatcher;
        Matcher valueMatcher;
        for (Map.Entry<String, byte[]> e : this.attributes.entrySet()) {
            keyMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN
            .matcher(e.getKey());
            if (!keyMatcher.matches()) {
                continue;
            }
            valueMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_VALUE_PATTERN
                    .matcher(Bytes.toString(e.getValue()));
            if (!valueMatcher.matches()) {
                continue;
            }
            String clazz = valueMatcher.group(2).trim();
            if (clazz.equals(className.trim())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the first matching entry found in the map's iteration order is removed. An unknown
     * class name does nothing.
     */
    public void removeCoprocessor(String className) {
        Matcher keyMatcher;
        Matcher valueMatcher;
        String match = null;

        for (Map.Entry<String, byte[]> e : this.attributes.entrySet()) {
            keyMatcher =
                    LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN.matcher(e.getKey());

            if (!keyMatcher.matches()) {
                continue;
            }

            valueMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_VALUE_PATTERN
                            .matcher(Bytes.toString(e.getValue()));

            if (!valueMatcher.matches()) {
                continue;
            }

            String clazz = valueMatcher.group(2).trim(); // classname is the
                                                            // 2nd field
            if (clazz.equals(className.trim())) {
                match = e.getKey();
                break;
            }
        }
        // Removal happens after the loop ends, so the map is not modified while its entry set is
        // being iterated.
        if (null != match) {
            removeAttribute(match);
        }
    }
    
    /**
     * Returns null, not an empty map, when no key matches the coprocessor key pattern. The byte
     * arrays put in the new map are the same array objects held in attributes.
     */
    public Map<String, byte[]> getCoprocessorAttrs() {
        Map<String, byte[]> cpAttributes = null;
        Matcher keyMatcher;
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            keyMatcher = LindormTableAttributeConstants.CP_TABLE_ATTR_KEY_PATTERN.matcher(e.getKey());
            if (!keyMatcher.matches()) {
                continue;
            }

            if (null == cpAttributes) {
                cpAttributes = new HashMap<String, byte[]>();
            }
            cpAttributes.put(e.getKey(), e.getValue());
        }
        
        return cpAttributes;
    }
    
    /**
     * Delegates entirely to VersionedObjectWithAttributes, so the typed caches play no part in the
     * text.
     */
    @Override
    public String toString() {
        return super.toString();
    }
    
	/**
	 * Both sets are built once at class initialization and wrapped unmodifiable, so any add or
	 * remove throws UnsupportedOperationException.
	 */
	public static final Set<String> ALL_TABLE_ATTRIBUTE_KEYS;
    public static final Set<String> ALL_TABLE_ATTRIBUTE_KEYS_WITHOUT_CONSISTENCY;

	static
	{
		// Holds 26 keys. The initial capacity of 64 leaves room for all of them without a rehash.
		Set<String> tmp = new HashSet<>(64);
		tmp.add("DEFERRED_LOG_FLUSH");
		tmp.add("MUTABILITY");
		tmp.add("CONSISTENCY");
		tmp.add("DYNAMIC_COLUMNS");

        tmp.add("GLITCH_TIMEOUT");
        tmp.add("READ_GLITCH_TIMEOUT");
        tmp.add("WRITE_GLITCH_TIMEOUT");

		tmp.add("LEADER_BALANCE_ENABLED");
		tmp.add("REF_SPLIT_ALLOWED");
		tmp.add("MAX_PK_LEN");
		tmp.add("MAX_NONPK_LEN");
		tmp.add("ALLOW_FILTERING");
		tmp.add("READONLY");
		tmp.add("MEMSTORE_FLUSHSIZE");
		tmp.add("SKIP_REPLICA_CONSENSUS");
		tmp.add("LEADER_BALANCE_TYPE");
        tmp.add("DATA_CODEC");
        tmp.add("WAL_EDIT_WITH_FULL_ROW");
        tmp.add("FULL_ROW_EDIT_CARRY_LATEST_DATA");
        tmp.add("CONFLICT_RESOLVER");
        tmp.add("IMMUTABLE_ROWS_EC_ENABLED");
        tmp.add("IS_HBASE_LIKE");
        tmp.add("GROUP_NON_PKS");
        tmp.add("AUTO_MERGE_JSON_COLUMN_NAME");
        tmp.add("BLOB_BUCKET_NAME");
        tmp.add("LOCAL_UNIQUE_WINDOW");
		ALL_TABLE_ATTRIBUTE_KEYS = Collections.unmodifiableSet( tmp );
        // Built as a copy of the full set, minus CONSISTENCY, before it is wrapped, so the two
        // sets differ by that one key.
        Set<String> ntmp = new HashSet<>(tmp);
        ntmp.remove("CONSISTENCY");
        ALL_TABLE_ATTRIBUTE_KEYS_WITHOUT_CONSISTENCY = Collections.unmodifiableSet(ntmp);
	}

    /**
     * Reports whether a table is treated as HBase-like: either the explicit flag says so, or the
     * schema has the shape checked below. That shape is dynamic columns, a single primary key
     * column named "ROW", and a first non-key column named "COL" of type VARBINARY.
     */
    public static boolean isHbaseLikeByCheckSchema(TableMeta table) {
        if (table.getIsHbaseLikeAttribute()) {
            return true;
        }
        // Without dynamic columns the schema test fails at once, before any column is inspected.
        if(!table.getTableAttributes().isDynamicColumnsEnabled()) {
            return false;
        }
        if (table.getPkColumns().size() > 1) {
            return false;
        }
        // Qualifier bytes become a String with the platform default charset, then are compared to
        // "ROW" exactly and case-sensitively.
        LColumn pkColumn = (LColumn) table.getPkColumns().get(0);
        String rowQualifierName= new String(pkColumn.getColumnKey().getQualifier());
        if (!rowQualifierName.equals("ROW")) {
            return false;
        }
        // The key column may be VARBINARY or any type DataTypeUtils.isHBaseDataType accepts, while
        // the non-key column below must be VARBINARY exactly.
        DataType dataType = pkColumn.getDataType().getClientType();
        if (!(dataType.equals(DataType.VARBINARY)
            || DataTypeUtils.isHBaseDataType(dataType))) {
            return false;
        }
        // Only the first non-key column is checked. Columns after it do not affect the result.
        LColumn nonPkColumn0 = (LColumn) table.getNonPkColumns().get(0);
        String colQualifierName= new String(nonPkColumn0.getColumnKey().getQualifier());
        if (!colQualifierName.equals("COL")) {
            return false;
        }
        dataType = ((LColumn) table.getNonPkColumns().get(0)).getDataType().getClientType();
        if (!dataType.equals(DataType.VARBINARY)) {
            return false;
        }
        return true;
    }
}
