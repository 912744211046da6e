/*
 * Lists the kinds of schema change and maps each one to its effects: whether table meta is
 * updated, whether regions are reopened, and whether the data table's index information is
 * refreshed. fromOrdinal turns an integer back into a constant through a table filled in
 * declaration order, so the integer for each constant depends on where it is declared.
 */
package com.alibaba.lindorm.client.core.utils;

public enum ModifySchemaOperation {
    MODIFY_TABLE_ATTRIBUTES, ADD_COLUMN, DEL_COLUMN, ADD_INDEX, DEL_INDEX, ALTER_INDEX_TABLE_META, ALTER_INDEX_ON_DATA_TABLE,
    MODIFY_INDEX_ATTRIBUTES, ADD_COLUMN_OPEN_REGION, MODIFY_TABLE_CONSISTENCY, DELETE_FAMILY, BUILD_INDEX, MODIFY_SEARCHINDEX_ATTRIBUTES, MODIFY_COLUMN, MODIFY_COLUMN_OPEN_REGION;

    /**
     * Filled in the static block so that codeArray[v.ordinal()] == v for every constant; inserting
     * or reordering constants changes which constant an existing integer maps to, while appending
     * at the end keeps earlier integers valid.
     */
    private static ModifySchemaOperation[] codeArray = new ModifySchemaOperation[values().length];

    static {
        for (ModifySchemaOperation v : values()) {
            codeArray[v.ordinal()] = v;
        }
    }

    /**
     * Inverse of ordinal(): for example 2 returns DEL_COLUMN; negative values or values past the
     * last constant throw IllegalArgumentException.
     */
    public static ModifySchemaOperation fromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= codeArray.length) {
            throw new IllegalArgumentException(
                    "Undefined ModifySchemaOperation value: " + ordinal);
        }
        return codeArray[ordinal];
    }

    /**
     * Every operation except BUILD_INDEX updates the table meta.
     *
     * @param oper
     * @return true means this operation will update the table meta.
     */
    public static boolean needUpdateMeta(ModifySchemaOperation oper) {
        // Constants not listed, ADD_COLUMN_OPEN_REGION and MODIFY_SEARCHINDEX_ATTRIBUTES, reach
        // default and also return true. A null argument makes the switch throw
        // NullPointerException.
        switch (oper) {
            case DEL_COLUMN:
            case ADD_COLUMN:
            case MODIFY_COLUMN:
            case ADD_INDEX:
            case DEL_INDEX:
            case ALTER_INDEX_TABLE_META:
            case ALTER_INDEX_ON_DATA_TABLE:
            case MODIFY_TABLE_ATTRIBUTES:
            case MODIFY_INDEX_ATTRIBUTES:
            case MODIFY_TABLE_CONSISTENCY:
            case DELETE_FAMILY:
            case MODIFY_COLUMN_OPEN_REGION:
                return true;
            case BUILD_INDEX:
                return false;
            default:
                return true;
        }
    }

    /**
     * @param oper
     * @return true means region needs to be reopened.
     */
    public static boolean needReopenRegion(ModifySchemaOperation oper) {
        // ADD_INDEX and MODIFY_SEARCHINDEX_ATTRIBUTES are not listed and fall to default, so they
        // do reopen regions; only the six operations in the first group return false.
        switch (oper) {
            case DEL_COLUMN:
            case ADD_COLUMN:
            case MODIFY_COLUMN:
            case DEL_INDEX:
            case ALTER_INDEX_TABLE_META:
            case BUILD_INDEX:
                return false;
            case ALTER_INDEX_ON_DATA_TABLE:
            case MODIFY_TABLE_ATTRIBUTES:
            case MODIFY_INDEX_ATTRIBUTES:
            case MODIFY_TABLE_CONSISTENCY:
            case DELETE_FAMILY:
            case MODIFY_COLUMN_OPEN_REGION:
            case ADD_COLUMN_OPEN_REGION:
                return true;
            default:
                return true;
        }
    }

    /**
     * Only ALTER_INDEX_ON_DATA_TABLE returns true.
     */
    public static boolean needRefreshIndexOfDataTable(ModifySchemaOperation oper) {
        switch (oper) {
            case ALTER_INDEX_ON_DATA_TABLE:
                return true;
            default:
                return false;
        }
    }
}
