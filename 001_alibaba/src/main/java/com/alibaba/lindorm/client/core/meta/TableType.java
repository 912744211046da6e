/*
 * Lists table and index kinds, each with a fixed byte code and a display name that toString
 * returns. A 256-slot array filled once at class load turns a code back into its constant. The
 * static isXxx predicates group constants into index families and all return false for null.
 */
package com.alibaba.lindorm.client.core.meta;

public enum TableType {

    /**
     ********************DON NOT CHANGE THE VALUE DEFINITION***********************
     */
    DATA_TABLE((byte) 0, "DataTable"),
    WIDE_COLUMN_TABLE((byte) 1, "WideColumnTable"),
    STREAM_TABLE((byte) 3, "StreamTable"),
    PK_REORDER_INDEX((byte) 10, "PKReorderIndex"),
    PK_REORDER_UDT_INDEX((byte) 11, "PKReorderUDTIndex"),
    SINGLE_COLUMN_INDEX((byte) 12, "SingleColumnIndex"),
    SINGLE_COLUMN_UDT_INDEX((byte) 13, "SingleColumnUDTIndex"),
    MULTI_COLUMN_INDEX((byte) 14, "MultiColumnIndex"),
    MULTI_COLUMN_UDT_INDEX((byte) 15, "MultiColumnUDTIndex"),
    PK_REORDER_LOCAL_INDEX((byte) 20, "PKReorderLocalIndex"),
    SINGLE_COLUMN_LOCAL_INDEX((byte) 22, "SingleColumnLocalIndex"),
    MULTI_COLUMN_LOCAL_INDEX((byte) 24, "MultiColumnLocalIndex"),
    GRID_INDEX((byte) 25, "GridIndex");
    /**
     ********************DON NOT CHANGE THE VALUE DEFINITION***********************
     */

    private final byte code;
    private final String description;
    /**
     * Indexed by the unsigned value of the code, so every possible byte has a slot; codes with no
     * constant, such as 2 or 30, stay null.
     */
    private static TableType codeArray[] = new TableType[256];

    static {
        for (TableType tt : TableType.values()) {
            // Masking with 0xFF keeps a negative byte from producing a negative index.
            codeArray[tt.code & 0xFF] = tt;
        }
    }

    private TableType(byte code, String description) {
        this.code = code;
        this.description = description;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.description;
    }

    /**
     * Example: fromCode((byte) 25) reads slot 25 and returns GRID_INDEX, while an unassigned code
     * finds null and throws RuntimeException.
     */
    public static TableType fromCode(byte code) {
        TableType tt = codeArray[code & 0xFF];
        if (tt != null) {
            return tt;
        }
        throw new RuntimeException("Unknown table type code " + code);
    }

    /**
     * True for every constant except DATA_TABLE, WIDE_COLUMN_TABLE and STREAM_TABLE: isLocalIndex
     * covers the three local kinds and isGlobalIndex covers the other seven.
     */
    public static boolean isIndex(TableType tableType) {
        if (null == tableType) {
            return false;
        }

        return isPkIndex(tableType) || isLocalIndex(tableType) || isMultiColumnIndex(tableType)
               || isGlobalIndex(tableType);
    }

    public static boolean isPkIndex(TableType tableType) {
        if (null == tableType) {
            return false;
        }

        switch (tableType) {
            case PK_REORDER_INDEX:
            case PK_REORDER_UDT_INDEX:
                return true;
            default:
                return false;
        }
    }

    public static boolean isMultiColumnIndex(TableType tableType) {
        if (null == tableType) {
            return false;
        }

        switch (tableType) {
            case MULTI_COLUMN_INDEX:
            case MULTI_COLUMN_UDT_INDEX:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers the non-local PK-reorder, single-column and multi-column kinds plus GRID_INDEX, so
     * isPkIndex and isMultiColumnIndex are subsets of it.
     */
    public static boolean isGlobalIndex(TableType tableType) {
        if (null == tableType) {
            return false;
        }

        switch (tableType) {
            case PK_REORDER_INDEX:
            case PK_REORDER_UDT_INDEX:
            case MULTI_COLUMN_INDEX:
            case MULTI_COLUMN_UDT_INDEX:
            case SINGLE_COLUMN_INDEX:
            case SINGLE_COLUMN_UDT_INDEX:
            case GRID_INDEX:
                return true;
            default:
                return false;
        }
    }

    public static boolean isLocalIndex(TableType tableType) {
        if (null == tableType) {
            return false;
        }
        switch (tableType) {
            case PK_REORDER_LOCAL_INDEX:
            case SINGLE_COLUMN_LOCAL_INDEX:
            case MULTI_COLUMN_LOCAL_INDEX:
                return true;
            default:
                return false;
        }
    }
}
