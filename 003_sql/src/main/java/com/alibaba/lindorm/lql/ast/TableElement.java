package com.alibaba.lindorm.lql.ast;

/**
 * An element inside the parentheses of CREATE TABLE.
 */
public abstract class TableElement {
}
