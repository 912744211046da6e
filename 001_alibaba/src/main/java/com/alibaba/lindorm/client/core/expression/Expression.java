/*
 * Base of every query expression: conditions, column identifiers, literals and function calls.
 * An expression accepts a visitor, may carry an alias (the output name of a selected expression)
 * and is written to the wire with writeTo/readFrom; the concrete class travels ahead of it as its
 * ExpressionType ordinal. Each subclass writes its superclass part first, and the part written
 * here is the alias.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public abstract class Expression {

    protected String alias;

    public String getAlias() {
        return alias;
    }

    public Expression setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public abstract <T> T accept(ExpressionVisitor<T> visitor) throws LindormException;

    /**
     * Binds the values of a prepared statement to the parameter markers (LParam.Param values) in
     * this expression; a marker with id i takes params.get(i). Expressions without markers keep
     * their values.
     */
    public void resetParamValues(List<Object> params) throws LindormException {
    }

    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeString(out, alias);
    }

    public void readFrom(DataInput in) throws IOException {
        this.alias = WritableUtils.readString(in);
    }
}
