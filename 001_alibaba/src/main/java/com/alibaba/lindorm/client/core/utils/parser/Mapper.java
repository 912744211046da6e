/*
 * Converts one value to another; Parser.map takes one.
 */
package com.alibaba.lindorm.client.core.utils.parser;

public interface Mapper<T, R> {

    R map(T value);

}
