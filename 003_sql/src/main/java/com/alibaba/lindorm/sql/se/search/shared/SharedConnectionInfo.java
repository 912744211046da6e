package com.alibaba.lindorm.sql.se.search.shared;

/**
 * What the statements of one search connection share: the namespace they work in ("default"
 * unless the connection names another).
 */
public class SharedConnectionInfo {
    private final String nameSpace;

    public SharedConnectionInfo(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getNameSpace() {
        return nameSpace;
    }
}
