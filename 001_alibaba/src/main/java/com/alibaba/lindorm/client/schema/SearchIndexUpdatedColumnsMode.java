/*
 * Declares three modes, OFF, ALL and WHITELIST, with no fields or behavior.
 */
package com.alibaba.lindorm.client.schema;

public enum SearchIndexUpdatedColumnsMode {
    OFF,

    ALL,

    WHITELIST
}
