/*
 * Base parser that keeps a Function and runs it for parse(source, offset); subclasses supply the
 * other Parser methods.
 */
package com.alibaba.lindorm.client.core.utils.parser;

public abstract class AbstractParser implements Parser {

    protected Function action;

    AbstractParser(Function action) {
        this.action = action;
    }

    @Override
    public ParseResult parse(String source, int offset) {
        return action.apply(source, offset);
    }
}
