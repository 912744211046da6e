package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.DataType;

/**
 * Builder of an aggregate query on one table: COUNT, SUM, AVG, MAX and MIN over the rows a WHERE
 * expression selects. execute() returns one row holding each result under its alias.
 */
public interface Aggregate {

    Aggregate from(String tableName) throws LindormException;

    Aggregate where(Expression where);

    Aggregate allowFiltering(boolean allowFiltering);

    /**
     * COUNT(*), read back under the alias "COUNT(*)".
     */
    Aggregate count();

    Aggregate countAs(String familyName, String columnName, String alias);

    /**
     * SUM of the column, whose values are read as the given type.
     */
    Aggregate sumAs(String familyName, String columnName, String alias, DataType interpreterType);

    Aggregate avgAs(String familyName, String columnName, String alias, DataType interpreterType);

    Aggregate maxAs(String familyName, String columnName, String alias);

    Aggregate minAs(String familyName, String columnName, String alias);

    Row execute() throws LindormException;
}
