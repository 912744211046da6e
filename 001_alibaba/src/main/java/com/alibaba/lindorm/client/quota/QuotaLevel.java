package com.alibaba.lindorm.client.quota;

/**
 * What a quota applies to: its target names a user or a namespace; table quotas add the table
 * name to the namespace.
 */
public enum QuotaLevel {
    USER, NAMESPACE, TABLE
}
