/*
 * Names column-family attribute keys and their default or allowed values as constants, grouped by
 * feature. The groups cover compression, block size and cache, data block encoding, storage type,
 * TTL, versions, bloom filters, memstore filter, replication, compaction, in-memory, deleted data,
 * hot/cold separation and encryption. Key constants hold the attribute names; DEFAULT_* and the
 * named value constants hold the values those keys take.
 */
package com.alibaba.lindorm.client.schema;

public class LindormFamilyAttributeConstants {
  // COMPRESSION

  public static final String COMPRESSION                          = "COMPRESSION";

  /**
   * A separate key from COMPRESSION; the value constants below are shared by both.
   */
  public static final String COMPRESSION_COMPACT                  = "COMPRESSION_COMPACT";

  public static final String COMPRESSION_NONE                     = "NONE";
  public static final String COMPRESSION_LZO                      = "LZO";
  public static final String COMPRESSION_ZSTD                     = "ZSTD";
  public static final String COMPRESSION_LZ4                      = "LZ4";
  /**
   * Alias of COMPRESSION_NONE, so the default value is the string "NONE".
   */
  public static final String DEFAULT_COMPRESSION                  = COMPRESSION_NONE;

  public static final String SAMPLE_DICT_COMPRESS                 = "SAMPLE_DICT_COMPRESS";
  public static final boolean DEFAULT_SAMPLE_DICT_COMPRESS        = false;

  public static final String EC_POLICY                            = "EC_POLICY";

  public static final String BLOCKSIZE                            = "BLOCKSIZE";
  /**
   * 64 * 1024 = 65536.
   */
  public static final int DEFAULT_BLOCKSIZE                       = 64 * 1024;

  public static final String BLOCKCACHE                           = "BLOCKCACHE";
  public static final boolean DEFAULT_BLOCKCACHE                  = true;

  public static final String COMPACTION_COMPRESSION_LEVEL         = "COMPACTION_COMPRESSION_LEVEL";
  /**
   * Declared as a short with default -1.
   */
  public static final short DEFAULT_COMPACTION_COMPRESSION_LEVEL  = -1;

  public static final String DATA_BLOCK_ENCODING           = "DATA_BLOCK_ENCODING";
  public static final String DATA_BLOCK_ENCODING_NONE      = "NONE";
  public static final String DATA_BLOCK_ENCODING_DIFF      = "DIFF";
  public static final String DATA_BLOCK_ENCODING_INDEX     = "INDEX";
  /**
   * The default encoding is INDEX, not NONE.
   */
  public static final String DEFAULT_DATA_BLOCK_ENCODING   = DATA_BLOCK_ENCODING_INDEX;

  /**
   * The key string is "STORAGETYPE" without an underscore, unlike the constant's name.
   */
  public static final String STORAGE_TYPE                  = "STORAGETYPE";
  public static final String STORAGETYPE_COMPACT           = "STORAGETYPE_COMPACT";
  public static final String STORAGE_TYPE_HDD              = "HDD";
  public static final String STORAGE_TYPE_HYBRID           = "HYBRID";
  public static final String STORAGE_TYPE_SSD              = "SSD";
  /**
   * "DEFAULT" is its own value, distinct from HDD, HYBRID and SSD.
   */
  public static final String DEFAULT_STORAGE_TYPE          = "DEFAULT";

  // TTL

  public static final String TTL                           = "TTL";
  /**
   * The string "2147483647", the textual form of DEFAULT_TTL, so a TTL given as FOREVER equals the
   * default.
   */
  public static final String FOREVER                       = Integer.toString(Integer.MAX_VALUE);
  public static final int DEFAULT_TTL                      = Integer.MAX_VALUE;

  // VERSIONS
  public static final String MAX_VERSIONS                  = "VERSIONS";
  public static final String MIN_VERSIONS                  = "MIN_VERSIONS";

  /**
   * Default versions range from 0 minimum to 1 maximum.
   */
  public static final int DEFAULT_MAX_VERSIONS             = 1;
  public static final int DEFAULT_MIN_VERSIONS             = 0;

  // BLOOMFILTER
  public static final String BLOOM_FILTER                  = "BLOOMFILTER";

  public static final String BLOOM_FILTER_NONE             = "NONE";
  public static final String BLOOM_FILTER_ROW              = "ROW";
  public static final String BLOOM_FILTER_ROWCOL           = "ROWCOL";

  /**
   * ROW is the default; NONE turns bloom filters off.
   */
  public static final String DEFAULT_BLOOM_FILTER          = BLOOM_FILTER_ROW;

  public static final String FASTFILTER_ERROR_RATE         = "FASTFILTER_ERROR_RATE";
  public static final String BF_OPTIMIZE_ON_MAJOR          = "BF_OPTIMIZE_ON_MAJOR";

  // MEMSTORE_FILTER
  public static final String MEMSTORE_FILTER               = "MEMSTORE_FILTER";
  public static final String DEFAULT_MEMSTORE_FILTER       = "DISABLED";

  // DFS_REPLICATION

  public static final String DFS_REPLICATION               = "DFS_REPLICATION";
  /**
   * Declared as a short with default 2.
   */
  public static final short DEFAULT_DFS_REPLICATION        = 2;

  // TTD (time to purge deletes)

  public static final String TIME_TO_PURGE_DELETES         = "TIME_TO_PURGE_DELETES";
  public static final String COMPACTION_MAJOR_PERIOD       = "COMPACTION_MAJOR_PERIOD";
  public static final String COMPACTION_MAXKVNUM           = "COMPACTION_MAXKVNUM";

  // IN_MEMORY
  public static final String IN_MEMORY                     = "IN_MEMORY";
  public static final boolean DEFAULT_IN_MEMORY            = false;

  // KEEP_DELETED_DATA
  public static final String KEEP_DELETED_DATA             = "KEEP_DELETED_DATA";
  public static final boolean DEFAULT_KEEP_DELETED         = false;

  // hot/cold separate
  public static final String COLD_HOT_SEPARATE             = "CHS";
  public static final String COLD_HOT_LAYER_PREFIX         = "CHS_L";
  /**
   * Caps the number of hot/cold layers at 5.
   */
  public static final int    COLD_HOT_MAX_LAYER            = 5;
  public static final String COLD_HOT_PROMOTE_ON_MAJOR     = "CHS_PROMOTE_ON_MAJOR";
  /**
   * Boxed Boolean rather than boolean, unlike the other boolean defaults here.
   */
  public static final Boolean COLD_HOT_PROMOTE_ON_MAJOR_DEFAULT  = true;
  public static final String HOT_COMPACTION_PERIOD         = "HOT_COMPACTION_PERIOD";
  public static final String COLD_DATA_ARCHIVE_DEADLINE    = "COLD_DATA_ARCHIVE_DEADLINE";

  public static final String CHS_COLUMN_AND_POLICY         = "CHS_COLUMN";

  public static final String METAFILE                      = "METAFILE";
  //time window for hot layer.
  public static final String TIME_WINDOW                   = "TIME_WINDOW";
  // rowttl schema
  public static final String ROWTTL_SCHEMA                 = "ROWTTL_SCHEMA";
  
  public static final String FILEVERSION                   = "FILEVERSION";
  
  // encryption
  public static final String DEFAULT_ENCRYPTION            = COMPRESSION_NONE;
  public static final String ENCRYPTION                    = "ENCRYPTION";
  public static final String ENCRYPTION_AES                = "AES";
  public static final String ENCRYPTION_SMS4               = "SMS4";
}
