/*
 * Parses source from an offset and returns a typed ParseResult.
 */
package com.alibaba.lindorm.client.core.utils.parser;

public interface Function<T> {
    ParseResult<T> apply(String source, int offset);
}
