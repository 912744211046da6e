package com.alibaba.hbase.com.taobao.middleware.logger.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the layout pattern of each product's log files; appenders activated for a product later
 * take its pattern.
 */
public class LoggerHelper {

    private static final String              DEFAULT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %p [%t] %c: %m%n";

    private static final Map<String, String> PATTERNS        = new ConcurrentHashMap<String, String>();

    public static void setPattern(String productName, String pattern) {
        PATTERNS.put(productName, pattern);
    }

    public static String getPattern(String productName) {
        String pattern = productName == null ? null : PATTERNS.get(productName);
        return pattern == null ? DEFAULT_PATTERN : pattern;
    }
}
