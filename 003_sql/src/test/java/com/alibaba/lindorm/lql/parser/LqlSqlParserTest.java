/*
 * Checks LqlSqlParser.parseSql against DDL text. Each test parses one statement, casts the result
 * to the expected AST node and reads its accessors, while assertRejected feeds in unsupported or
 * malformed statements and checks the exception's message fragment and SQL state. Together the
 * tests fix how names keep their written case and lose their quotes, how primary-key sort orders
 * default, how partition clauses and WITH properties are split apart, and which errors come back.
 */
package com.alibaba.lindorm.lql.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.alibaba.lindorm.lql.ast.ColumnDefinition;
import com.alibaba.lindorm.lql.ast.ColumnWithSortOrder;
import com.alibaba.lindorm.lql.ast.CreateSchema;
import com.alibaba.lindorm.lql.ast.CreateTable;
import com.alibaba.lindorm.lql.ast.DropSchema;
import com.alibaba.lindorm.lql.ast.DropTable;
import com.alibaba.lindorm.lql.ast.PartitionTableInfo;
import org.junit.Test;

public class LqlSqlParserTest {

    /**
     * Names are compared through getOriginalParts, so identifiers keep their written case (Ns1)
     * and lose their double or back quotes. A qualified name such as ns.`T1` yields one part per
     * dot-separated segment.
     */
    @Test
    public void schemaAndDropStatements() throws SQLException {
        CreateSchema cs = (CreateSchema) LqlSqlParser.parseSql("create schema if not exists Ns1;");
        assertEquals(Arrays.asList("Ns1"), cs.getSchemaName().getOriginalParts());
        assertTrue(cs.isNotExists());
        // Without IF NOT EXISTS the flag stays false, and a statement with no trailing semicolon
        // parses as well as one with it.
        assertFalse(((CreateSchema) LqlSqlParser.parseSql("CREATE SCHEMA n")).isNotExists());
        DropSchema ds = (DropSchema) LqlSqlParser.parseSql("DROP SCHEMA IF EXISTS \"my ns\"");
        assertEquals(Arrays.asList("my ns"), ds.getSchemaName().getOriginalParts());
        assertTrue(ds.isExists());
        DropTable dt = (DropTable) LqlSqlParser.parseSql("drop table ns.`T1`");
        assertEquals(Arrays.asList("ns", "T1"), dt.getTableName().getOriginalParts());
        assertFalse(dt.isExists());
    }

    @Test
    public void createTableWithPartitionsAndProperties() throws SQLException {
        // One statement exercises every clause: types with length and precision, a two-column key
        // with DESC on the first column, RANGE_TIME plus a two-key HASH with a per-key option, a
        // PARTITIONS count, and WITH pairs whose keys are mixed-case or quoted.
        CreateTable ct = (CreateTable) LqlSqlParser.parseSql("CREATE TABLE IF NOT EXISTS t ("
                + " id BIGINT, Name varchar(20), price DECIMAL(10, 2), ts TIMESTAMP,"
                + " PRIMARY KEY (id DESC, Name))"
                + " PARTITION BY RANGE_TIME (ts), HASH (id(salt_factor = 8), Name) PARTITIONS 6"
                + " WITH (RANGE_TIME_PARTITION_START = '2024-01-01', range_time_partition_interval = 7d, 'x' = 1)");
        assertTrue(ct.isNotExists());
        // The element list's toString drops type arguments, so varchar(20) prints as varchar and
        // DECIMAL(10, 2) as DECIMAL, while each type name keeps its written case.
        assertEquals("[id BIGINT, Name varchar, price DECIMAL, ts TIMESTAMP]", ct.getElements().toString());
        assertEquals("Name", ((ColumnDefinition) ct.getElements().get(1)).getName().getValue());
        assertEquals(ColumnWithSortOrder.SortOrder.DESC, ct.getPkConstraints().get(0).getSortOrder());
        // A key column written without DESC gets ASC.
        assertEquals(ColumnWithSortOrder.SortOrder.ASC, ct.getPkConstraints().get(1).getSortOrder());

        PartitionTableInfo info = ct.getPartitionTableInfo();
        assertTrue(info.isRangeTimePartitionTable() && info.isHashPartitionTable());
        assertEquals("ts", info.getTimePartitionKey().get().getValue());
        assertEquals(6, (int) info.getNumPartitions().get());
        // The per-key option map holds each value as a string, so salt_factor = 8 reads back as
        // "8". A key with no parenthesised options gives an empty map.
        assertEquals("8", PartitionTableInfo.getHashPartitionMap(info.getHashPartitionKeys().get(0)).get("salt_factor"));
        assertTrue(PartitionTableInfo.getHashPartitionMap(info.getHashPartitionKeys().get(1)).isEmpty());

        // getRangeTimePartitionMap keeps only the range-time keys, lower-cased and in written
        // order. The quoted 'x' key is left out of it and shows up only in getNewFormatProperties.
        assertEquals("{range_time_partition_start=2024-01-01, range_time_partition_interval=7d}",
                PartitionTableInfo.getRangeTimePartitionMap(ct.getProperties()).toString());
        assertEquals("[x=1]", ct.getNewFormatProperties().toString());
    }

    @Test
    public void plainTableHasNoPartitionsOrKey() throws SQLException {
        CreateTable ct = (CreateTable) LqlSqlParser.parseSql("CREATE TABLE t (a INT)");
        // With no PRIMARY KEY clause the key list is null, not empty, so callers must check for
        // null. The partition info object still exists, with every flag false.
        assertNull(ct.getPkConstraints());
        assertFalse(ct.getPartitionTableInfo().isHashPartitionTable());
        assertFalse(ct.getPartitionTableInfo().isRangeTimePartitionTable());
        assertFalse(ct.getPartitionTableInfo().hasNumPartitions());
        assertTrue(ct.getProperties().isEmpty() && ct.getNewFormatProperties().isEmpty());
    }

    /**
     * Each case fails at a different point: an unsupported statement kind, a wrong word after
     * CREATE, input ending early, a repeated clause, an unknown partition kind, a non-positive
     * count, tokens after the end, and an unterminated quote or stray character.
     */
    @Test
    public void rejectsWhatItDoesNotTake() {
        assertRejected("SELECT * FROM t", "it is not supported");
        assertRejected("CREATE INDEX i ON t (a)", "expected SCHEMA or TABLE");
        assertRejected("CREATE TABLE t (a INT", "expected ')' but found end of statement");
        assertRejected("CREATE TABLE t (a INT, PRIMARY KEY (a), PRIMARY KEY (a))", "one PRIMARY KEY clause");
        assertRejected("CREATE TABLE t (a INT) PARTITION BY LIST (a)", "expected HASH or RANGE_TIME");
        assertRejected("CREATE TABLE t (a INT) PARTITIONS 0", "PARTITIONS must be a positive integer");
        assertRejected("DROP TABLE t extra", "expected end of statement but found 'extra'");
        assertRejected("DROP SCHEMA 'ns", "unterminated string");
        assertRejected("DROP TABLE t?", "expected end of statement but found '?'");
    }

    private static void assertRejected(String sql, String message) {
        try {
            LqlSqlParser.parseSql(sql);
            fail("parsed: " + sql);
        } catch (SQLException e) {
            // Only a fragment of the message is checked, and every rejection must carry SQL state
            // 42000.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
            assertEquals("42000", e.getSQLState());
        }
    }
}
