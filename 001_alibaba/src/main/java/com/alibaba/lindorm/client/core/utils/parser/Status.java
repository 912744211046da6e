/*
 * The two outcomes a parse result can report.
 */
package com.alibaba.lindorm.client.core.utils.parser;

/**
 * status of parse result
 *
 */
public enum Status {
    SUCCESS, FAILURE
}
