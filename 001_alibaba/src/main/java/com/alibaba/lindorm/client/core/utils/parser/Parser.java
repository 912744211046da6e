/*
 * Contract for composable parsers: each parses a string, optionally from an offset, into a
 * ParseResult, and the remaining methods each return a Parser built from this one.
 */
package com.alibaba.lindorm.client.core.utils.parser;

/**
 * Parser combinator.
 */
public interface Parser {

    ParseResult parse(String source);

    ParseResult parse(String source, int offset);

    Parser map(Mapper mapper);

    Parser skip(Parser another);

    Parser then(Parser another);

    Parser or(Parser another);

    Parser many();

    Parser times(int times);

    Parser times(int min, int max);

    Parser atLeast(int times);

    Parser atMost(int times);
}
