package com.alibaba.hbase.com.taobao.middleware.logger;

/**
 * Logging levels, from the most verbose to none at all.
 */
public enum Level {
    DEBUG, INFO, WARN, ERROR, OFF;

    public String getName() {
        return name();
    }
}
