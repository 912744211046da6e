/*
 * Lists the kinds of covered-column setting an index can have and parses them from text.
 */
package com.alibaba.lindorm.client.core.meta;

import java.util.Locale;

/**
 * LIndex中covered column的类型。enum
 */
public enum CoveredColumnType {
    NONE, // 未设置
    SPECIFIC, // 设置指定的非pk列
    ALL, // 设置所有的列
    DYNAMIC;// 设置所有包括动态新增的列

    public static CoveredColumnType getCoveredColumnType(String type) {
        // Parsing ignores case and uses Locale.ROOT; null returns null, and an unknown name throws
        // IllegalArgumentException from valueOf.
        return type == null ? null : valueOf(type.toUpperCase(Locale.ROOT));
    }
}
