/*
 * String keys for attributes stored on columnar index descriptors, tables and column keys, plus
 * two sort-order values. The class holds only constants, so code that reads or writes these
 * attributes matches on these exact strings.
 */
package com.alibaba.lindorm.client.core.utils;

public class ColumnarIndexClientUtils {
    /**
     * Keys in the user namespace that name an index's target database and table; the syncer entry
     * is a prefix ending in a dot rather than a full key.
     */
    public final static String DESCRIPTOR_ATTR_INDEX_TARGET_DATABASE = "lindorm_columnar.user.index.database";
    public final static String DESCRIPTOR_ATTR_INDEX_TARGET_TABLE    = "lindorm_columnar.user.index.table";
    public final static String DESCRIPTOR_ATTR_SYNC_SVC_PREFIX       = "lindorm_columnar.user.syncer.";

    // internal index attributes
    public final static String DESCRIPTOR_ATTR_INDEX_ID         = "lindorm_columnar.index.internal.indexId";
    /**
     * The state, update time and info keys share the internal namespace with the index id key
     * above.
     */
    public final static String DESCRIPTOR_ATTR_INDEX_STATE      = "lindorm_columnar.index.internal.indexState";
    public final static String DESCRIPTOR_ATTR_INDEX_UPDATE_TIME      = "lindorm_columnar.index.internal.updateTime";
    public final static String DESCRIPTOR_ATTR_INDEX_STATE_INFO = "lindorm_columnar.index.internal.info";

    // index user name and password
    public final static String DESCRIPTOR_ATTR_INDEX_USER_NAME = "lindorm_columnar.index.user.name";
    public final static String DESCRIPTOR_ATTR_INDEX_USER_PASSWORD = "lindorm_columnar.index.user.password";

    /**
     * Prefix for table-level attribute names, with no dot separator.
     */
    public final static String TABLE_ATTR_COLUMNAR_INDEX_PREFIX   = "LCE_INDEX_";

    /**
     * Per-column attribute keys; the last two constants are upper-case values rather than keys.
     */
    public final static String COLUMN_KEY_ATTR_COLUMN_GENERATED   = "lindrom_columnar.column.generated";
    public final static String COLUMN_KEY_ATTR_COLUMN_ALIAS       = "lindrom_columnar.column.alias";
    public final static String COLUMN_KEY_ATTR_PRIMARY_KEY_ORDER  = "lindrom_columnar.primary.key.order";
    public final static String COLUMN_KEY_ATTR_DESC_ORDER_VALUE   = "DESC";
    public final static String COLUMN_KEY_ATTR_ASC_ORDER_VALUE    = "ASC";
}
