/*
 * Lists the kinds of external table, with toString returning the lowercase label, such as
 * "widecolumn", instead of the constant name.
 */
package com.alibaba.lindorm.client.core.meta;

public enum ExternalTableType {

    WIDECOLUMN("widecolumn"),
    TABLESERVICE("tableservice");

    private String tableType;

    ExternalTableType(String tableType) {
        this.tableType = tableType;
    }

    @Override
    public String toString() {
        return this.tableType;
    }

}
