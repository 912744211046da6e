/*
 * Gathers the key names used for table attributes, together with their default values. Most keys
 * come as a group of key, typed default and a byte[] form of that default made with Bytes.toBytes;
 * some keys have no default here. Also defines two regular expressions that parse coprocessor
 * entries. A coprocessor key carries a numeric suffix, and its value packs class names, a priority
 * and parameters separated by '|'.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.core.utils.Bytes;

import java.util.regex.Pattern;

/**
 * Describe the table attribute serialized key.
 */
public class LindormTableAttributeConstants {
    /**
     * The two wildcard characters, "*" and "?", kept as one-character strings.
     */
    public static final String WILDCARD_CHAR_START                    = "*";
    public static final String WILDCARD_CHAR_QUESTION                 = "?";

    public static final String GROUP_NON_PK_COLUMNS_ATTR              = "GROUP_NON_PKS";

    public static final boolean DEFAULT_NON_PK_AUTO_TO_JSON           = false;
    /**
     * Boolean defaults like this one are stored in byte form through the boolean overload of
     * Bytes.toBytes.
     */
    public static final byte[]  DEFAULT_NON_PK_AUTO_TO_JSON_BYTES     = Bytes.toBytes(DEFAULT_NON_PK_AUTO_TO_JSON);
    public static final String  AUTO_MERGE_JSON_COLUMN_NAME_ATTR      = "AUTO_MERGE_JSON_COLUMN_NAME";

    /**
     * Set the bucket name for Lindorm blob file.
     */
    public static final String BLOB_BUCKET_NAME                       = "BLOB_BUCKET_NAME";

    public static final String DYNAMIC_ATTRIBUTE                      = "DYNAMIC_ATTRIBUTE";
    public static final String DYNAMIC_COLUMNS_ENABLED                = "DYNAMIC_COLUMNS";
    public static final boolean DEFAULT_DYNAMIC_COLUMNS_ENABLED       = false;
    public static final byte[]  DEFAULT_DYNAMIC_COLUMNS_ENABLED_BYTES = Bytes
                                                                          .toBytes(DEFAULT_DYNAMIC_COLUMNS_ENABLED);

    // The table mutability.
    public static final String  MUTABILITY                            = "MUTABILITY";
    public static final Mutability DEFAULT_MUTABILITY                 = Mutability.MUTABLE_LATEST;
    /**
     * The byte form comes from the enum's toString text, so the stored default is text, not an
     * ordinal; DEFAULT_CONSISTENCY_BYTES and DEFAULT_DATA_CODEC_BYTES follow the same pattern.
     */
    public static final byte[]  DEFAULT_MUTABILITY_BYTES              = Bytes.toBytes(DEFAULT_MUTABILITY.toString());

    public static final String  DEFERRED_LOG_FLUSH                    = "DEFERRED_LOG_FLUSH";
    public static final boolean DEFAULT_DEFERRED_LOG_FLUSH            = false;
    public static final byte[]  DEFAULT_DEFERRED_LOG_FLUSH_BYTES      = Bytes.toBytes(DEFAULT_DEFERRED_LOG_FLUSH);

    // The attribute consistency of table.
    public static final String  CONSISTENCY                           = "CONSISTENCY";
    public static final TableAttributes.ConsistencyType DEFAULT_CONSISTENCY = TableAttributes.ConsistencyType.Eventual;
    public static final byte[]  DEFAULT_CONSISTENCY_BYTES             = Bytes.toBytes(DEFAULT_CONSISTENCY.toString());

    public static final String  REWRITE_USE_BBOX                      = "REWRITE_USE_BBOX";
    public static final boolean DEFAULT_REWRITE_USE_BBOX               = true;
    public static final byte[]  DEFAULT_REWRITE_USE_BBOX_BYTES        = Bytes
                                                                          .toBytes(DEFAULT_REWRITE_USE_BBOX);

    public static final String  ALLOW_EC_FOR_IMMUTABLE_ROWS            = "IMMUTABLE_ROWS_EC_ENABLED";
    public static final boolean DEFAULT_ALLOW_EC_FOR_IMMUTABLE_ROWS    = false;
    public static final byte[]  DEFAULT_ALLOW_EC_FOR_IMMUTABLE_ROWS_BYTES = Bytes
                                                                          .toBytes(DEFAULT_ALLOW_EC_FOR_IMMUTABLE_ROWS);

    public static final String  GLITCH_TIMEOUT                        = "GLITCH_TIMEOUT";
    /**
     * The byte form is built from the decimal string "-1", not from the int itself. The maximum
     * column lengths below pass their ints straight to Bytes.toBytes instead.
     */
    public static final int     DEFAULT_GLITCH_TIMEOUT                = -1;
    public static final byte[]  DEFAULT_GLITCH_TIMEOUT_BYTES          = Bytes
                                                                          .toBytes(Integer.toString(DEFAULT_GLITCH_TIMEOUT));

    /**
     * Separate write and read variants of the glitch timeout key; no defaults for them are defined
     * here.
     */
    public static final String  WRITE_GLITCH_TIMEOUT = "WRITE_GLITCH_TIMEOUT";
    public static final String READ_GLITCH_TIMEOUT = "READ_GLITCH_TIMEOUT";

    /**
     * The key is marked deprecated, but a typed default and its byte form are still provided for
     * it.
     */
    @Deprecated
    public static final String USE_HASH_ENGINE = "USE_HASH_ENGINE";
    public static final boolean DEFAULT_USING_HASH_ENGINE = false;
    public static final byte[] DEFAULT_USING_HASH_ENGINE_BYTES = Bytes.toBytes(DEFAULT_USING_HASH_ENGINE);

    public static final String  DATA_CODEC                            = "DATA_CODEC";
    public static final DataCodec DEFAULT_DATA_CODEC                  = DataCodec.DEFAULT_CODEC;
    public static final byte[]  DEFAULT_DATA_CODEC_BYTES              = Bytes.toBytes(DEFAULT_DATA_CODEC.toString());

    public static final String  LEADER_BALANCE_ENABLED                = "LEADER_BALANCE_ENABLED";
    public static final boolean DEFAULT_LEADER_BALANCE_ENABLED        = true;
    public static final byte[]  DEFAULT_LEADER_BALANCE_ENABLED_BYTES  = Bytes
                                                                          .toBytes(DEFAULT_LEADER_BALANCE_ENABLED);

    public static final String  LEADER_BALANCE_TYPE                   = "LEADER_BALANCE_TYPE";
    /**
     * The default is kept as the String form of LeaderBalanceType.Single, and its byte form is
     * made from that string.
     */
    public static final String  LEADER_BALANCE_TYPE_DEFAULT           = TableAttributes.LeaderBalanceType.Single.toString();
    public static final byte[]  LEADER_BALANCE_TYPE_DEFAULT_BYTES    = Bytes
                                                                          .toBytes(LEADER_BALANCE_TYPE_DEFAULT
                                                                              .toString());

    // Maximum length of the PK columns, 2KB by default.
    public static final String  MAX_PK_COLUMN_LENGTH                  = "MAX_PK_LEN";
    /**
     * Built from the int 2048 through the int overload of Bytes.toBytes, so this default is stored
     * in a different form than the string-based GLITCH_TIMEOUT default.
     */
    public static final byte[]  DEFAULT_MAX_PK_COLUMN_LENGTH_BYTES    = Bytes
                                                                          .toBytes(2048);

    // Maximum length of the NON-PK columns, 2MB by default.
    public static final String  MAX_NON_PK_COLUMN_LENGTH              = "MAX_NONPK_LEN";
    /**
     * 2097152 is 2 * 1024 * 1024, the 2MB named in the comment above.
     */
    public static final byte[]  DEFAULT_MAX_NON_PK_COLUMN_LENGTH_BYTES = Bytes
                                                                          .toBytes(2097152);

    public static final String  SYSTEM_ATTR                            = "SS_STREAM_SCHEMA";
    public static final String  IDEMPOTENT_ENABLED                    = "IDEMPOTENT_ENABLED";
    public static final String  IDEMPOTENT_WINDOW                     = "IDEMPOTENT_WINDOW";
    public static final String  SPLIT_POLICY                          = "SPLIT_POLICY";
    public static final String  SPLIT_ENABLED                         = "SPLIT_ENABLED";

    public static final String  REF_SPLIT_ALLOWED                     = "REF_SPLIT_ALLOWED";
    public static final boolean DEFAULT_REF_SPLIT_ALLOWED             = false;
    public static final byte[]  DEFAULT_REF_SPLIT_ALLOWED_BYTES       = Bytes.toBytes(DEFAULT_REF_SPLIT_ALLOWED);

    public static final String  ALLOW_FILTERING                       = "ALLOW_FILTERING";
    public static final boolean DEFAULT_ALLOW_FILTERING               = false;

    public static final String  MEMSTORE_FLUSHSIZE                    = "MEMSTORE_FLUSHSIZE";
    /**
     * 134217728 is 128 * 1024 * 1024. No byte form is defined for this default.
     */
    public static final long    DEFAULT_MEMSTORE_FLUSH_SIZE           = 134217728;                                   // 128MB

    public static final String  READONLY                              = "READONLY";
    public static final boolean DEFAULT_READONLY                      = false;

    public static final String          SKIP_REPLICA_CONSENSUS = "SKIP_REPLICA_CONSENSUS";
    public static final boolean DEFAULT_SKIP_REPLICA_CONSENSUS = false;

    public static final String  CONFLICT_RESOLVER                     = "CONFLICT_RESOLVER";

    public static final String  WAL_EDIT_WITH_FULL_ROW                = "WAL_EDIT_WITH_FULL_ROW";
    public static final boolean DEFAULT_WAL_EDIT_WITH_FULL_ROW        = false;

    public static final String  FULL_ROW_EDIT_CARRY_LATEST_DATA       = "FULL_ROW_EDIT_CARRY_LATEST_DATA";
    public static final boolean DEFAULT_FULL_ROW_EDIT_CARRY_LATEST_DATA = true;

    public static final String  WAL_EDIT_EXCLUDED_COLUMNS             = "WAL_EDIT_EXCLUDED_COLUMNS";
    public static final String  WAL_EDIT_INCLUDED_COLUMNS             = "WAL_EDIT_INCLUDED_COLUMNS";
    public static final String  WAL_EDIT_SKIP_ROW_IMAGE_BUILDING      = "WAL_EDIT_SKIP_ROW_IMAGE_BUILDING";
    public static final boolean DEFAULT_WAL_EDIT_SKIP_ROW_IMAGE_BUILDING = false;

    /**
     * Lower-case prefix of coprocessor keys. The key pattern requires this prefix, a literal '$'
     * and one or more digits, ignoring case, and it captures the digits. So "COPROCESSOR$2"
     * matches with group 1 being "2", while "coprocessor$" and "coprocessor$1a" do not match.
     */
    public final static String  COPROCESSOR                           = "coprocessor";
    // Format of the CP attr KEY/VALUE:
    // KEY: coprocessor$(1..N)
    // VALUE: <coprocessor_fullclassname>|<module_fullclass_name>|<priority>|
    // <param1>=<value>,<param2>=<value>
    public final static Pattern CP_TABLE_ATTR_KEY_PATTERN             = Pattern
                                                                          .compile("^coprocessor\\$([0-9]+)$",
                                                                              Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is text before the first '|' and may be empty. Group 2 is one or more non-'|'
     * characters. Group 3 is an optional run of digits with spaces around it allowed. Group 4 is
     * an optional tail starting with '|'. For example, "a.Cp|a.Mod| 100 |p=1,q=2" gives "a.Cp",
     * "a.Mod", "100" and "|p=1,q=2".
     */
    public final static Pattern CP_TABLE_ATTR_VALUE_PATTERN           = Pattern
                                                                          .compile("(^[^\\|]*)\\|([^\\|]+)\\|[\\s]*([\\d]*)[\\s]*(\\|.*)?$");

    public final static String  AUTO_INC_IDEMPOTENT_WINDOW            = "LOCAL_UNIQUE_WINDOW";
    /**
     * The default is the decimal text of Integer.MAX_VALUE, "2147483647", turned into bytes.
     */
    public final static byte[]  DEFAULT_AUTO_INC_IDEMPOTENT_WINDOW    = Bytes.toBytes(Integer
                                                                          .toString(Integer.MAX_VALUE));

    public final static String  IS_HBASE_LIKE                         = "IS_HBASE_LIKE";
    public final static boolean DEFAULT_IS_HBASE_LIKE                 = false;

    public static final String  ALLOW_DELETE_TO_PUT_FOR_SEARCH_INDEX  = "ALLOW_DELETE_TO_PUT_FOR_SEARCH_INDEX";
    public static final boolean DEFAULT_ALLOW_DELETE_TO_PUT_FOR_SEARCH_INDEX = false;

    public final static String  CONVERT_LIKE_TO_TERM                  = "CONVERT_LIKEQUERY_TO_TERMQUERY";
    public final static boolean DEFAULT_CONVERT_LIKE_TO_TERM          = false;

    public final static String  QUERY_BY_ORIGINAL_WHERE               = "QUERY_BY_ORIGINAL_WHERE";
    public final static boolean DEFAULT_QUERY_BY_ORIGINAL_WHERE       = false;

}
