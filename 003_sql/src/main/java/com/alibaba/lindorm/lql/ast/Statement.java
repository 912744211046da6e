package com.alibaba.lindorm.lql.ast;

/**
 * A parsed SQL statement.
 */
public abstract class Statement {
}
