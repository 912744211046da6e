/*
 * Checks DML request builders. An LUpsert with rows, a condition, a row-existence check and a TTL
 * must survive writeTo and readFrom. Incomplete requests and bad DELETE arguments must be refused.
 * Refusals come in two kinds: validate throws IllegalRequestException for a request missing its
 * table, rows or SET values. The LDelete setters throw IllegalArgumentException as soon as a bad
 * argument is passed.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DmlBuilderRulesTest {

    @Test
    public void upsertWithConditionRoundTrips() throws Exception {
        LUpsert upsert = new LUpsert();
        upsert.into("t");
        // The row holds an int and a string value, and getRows equality after the round trip
        // covers both.
        upsert.add(new Row().add("id", 1).add("name", "a"));
        ConditionList cond = ConditionFactory.and();
        cond.add(ConditionFactory.compare("f", "c", ConditionFactory.CompareOp.GREATER, 3));
        upsert.check(cond, ConditionFactory.RowExistenceCondition.EXPECT_EXIST);
        upsert.setTTL(60);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        upsert.writeTo(new DataOutputStream(bytes));
        LUpsert read = new LUpsert();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("t", read.getTableName());
        assertEquals(upsert.getRows(), read.getRows());
        assertEquals(upsert.getWhere(), read.getWhere());
        assertEquals(ConditionFactory.RowExistenceCondition.EXPECT_EXIST, read.getRowExistenceCondition());
        // The TTL of 60 given as an int comes back as a Long.
        assertEquals(Long.valueOf(60), read.getTTL());
    }

    @Test
    public void buildersRefuseIncompleteRequests() throws Exception {
        expectRefusal(new LUpsert().into("t"));          // no rows
        LUpsert noTable = new LUpsert();
        noTable.add(new Row().add(new ColumnValue("id", 1)));
        expectRefusal(noTable);                           // no table
        expectRefusal(new LUpdate().into("t"));           // no SET values

        LDelete delete = new LDelete();
        try {
            // A null condition is refused when it is set, with no validate call involved.
            delete.where((Condition) null);
            fail("DELETE without WHERE accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Both ends are null, so the range has no bound at all and is refused.
            delete.columnRange(null, true, null, true);
            fail("open column range accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The start f:b comes after the end f:a, so the range is refused.
            delete.columnRange(new ColumnKey("f", "b"), new ColumnKey("f", "a"));
            fail("reversed column range accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Passes when validate throws IllegalRequestException; a normal return from validate fails the
     * test.
     */
    private static void expectRefusal(Object op) throws Exception {
        try {
            ((LUpsert) op).validate();
            fail("accepted: " + op);
        } catch (IllegalRequestException expected) {
        }
    }
}
