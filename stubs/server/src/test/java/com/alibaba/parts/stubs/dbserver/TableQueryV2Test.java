package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.SortItem;
import com.alibaba.lindorm.client.core.expression.StringLiteral;
import com.alibaba.lindorm.client.core.search.SearchQuery;
import com.alibaba.lindorm.client.core.search.VectorQuery;
import com.alibaba.lindorm.client.core.tableservice.LSelectV2;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The table service's expression selects (selectV2) and parallel selects against the stand-in.
 */
public class TableQueryV2Test {
    private static StandInServer server;
    private static TableService service;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        service = TableServiceTest.service(server, "q2");
        LindormTableDescriptor descriptor = new LindormTableDescriptor("orders");
        descriptor.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        descriptor.addNonPkcolumn(new ColumnSchema("region", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("item", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("qty", DataType.LONG));
        descriptor.addNonPkcolumn(new ColumnSchema("doc", DataType.STRING));
        service.createTable(descriptor, Arrays.<Object>asList(3, 6));
        String[][] rows = { { "eu", "bolt", "10" }, { "us", "nut", "5" }, { "eu", "nut", "7" }, { "asia", "gear", "1" },
            { "us", "bolt", "4" }, { "eu", "gear", "2" }, { "us", "nut", "9" } };
        for (int i = 0; i < rows.length; i++) {
            service.upsert().into("orders").add(new Row().add("id", i + 1).add("region", rows[i][0])
                .add("item", rows[i][1]).add("qty", Long.parseLong(rows[i][2]))).execute();
        }
        // a JSON document on the two gear rows only (the parallel select leaves them out)
        service.upsert().into("orders").add(new Row().add("id", 4).add("doc", "{\"w\": 3, \"tag\": \"big\"}"))
            .add(new Row().add("id", 6).add("doc", "{\"w\": 1, \"tag\": \"small\"}")).execute();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (service != null) {
            service.close();
        }
        server.stop();
    }

    private static List<Row> all(Select select) throws LindormException {
        List<Row> rows = new ArrayList<Row>();
        for (Row r : select.execute()) {
            rows.add(r);
        }
        return rows;
    }

    private static List<String> strings(List<Row> rows, String column) {
        List<String> values = new ArrayList<String>();
        for (Row r : rows) {
            values.add(String.valueOf(r.getColumnValue(column).getValueObject()));
        }
        return values;
    }

    @Test
    public void aggregatesGroupsDistinctOrderAndExpressions() throws Exception {
        // whole-table aggregates, and over the rows a WHERE selects
        Row totals = all(service.selectV2().from("orders").count().sumAs("qty", "total").max("item")).get(0);
        assertEquals(7L, totals.getColumnValue("COUNT(*)").getLong().longValue());
        assertEquals(38L, totals.getColumnValue("total").getLong().longValue());
        assertEquals("nut", totals.getColumnValue("MAX(item)").getString());
        Row eu = all(service.selectV2().from("orders").where(ConditionFactory.compare("region", CompareOp.EQUAL, "eu"))
            .countAs("n").avgAs("qty", "mean")).get(0);
        assertEquals(3L, eu.getColumnValue("n").getLong().longValue());
        assertEquals(19.0 / 3, eu.getColumnValue("mean").getDouble(), 1e-9);

        // group by with an order on the aggregate and a limit
        List<Row> byRegion = all(service.selectV2().from("orders").columns(new Identifier("region"))
            .sumAs("qty", "total").groupBy("region")
            .orderBy(new SortItem(new Identifier("total"), false)).limit(2));
        assertEquals(Arrays.asList("eu", "us"), strings(byRegion, "region"));
        assertEquals(Arrays.asList("19", "18"), strings(byRegion, "total"));

        // distinct values, sorted descending
        List<Row> items = all(service.selectV2().from("orders").distinct("item")
            .orderBy(new SortItem(new Identifier("item"), false)));
        assertEquals(Arrays.asList("nut", "gear", "bolt"), strings(items, "item"));

        // expression columns: an aliased column and a literal, ordered by a column not selected, offset and limit
        List<Row> exprs = all(service.selectV2().from("orders")
            .columns(new Identifier("item").setAlias("what"), new StringLiteral("x").setAlias("tag"))
            .orderBy(new SortItem(new Identifier("qty"), true)).limit(1, 2));
        assertEquals(Arrays.asList("gear", "bolt"), strings(exprs, "what"));
        assertEquals("x", exprs.get(1).getColumnValue("tag").getString());
        assertNull(exprs.get(0).getColumnValue("qty"));

        // a plain select pages by the batch count and keeps key order
        QueryResults paged = service.selectV2().from("orders").columns("id", "qty").setBatchReturnCount(3)
            .where(ConditionFactory.compare("qty", CompareOp.GREATER, 3)).execute();
        List<Integer> ids = new ArrayList<Integer>();
        for (Row r : paged) {
            ids.add(r.getColumnValue("id").getInt());
        }
        assertEquals(Arrays.asList(1, 2, 3, 5, 7), ids);
    }

    @Test
    public void functionsConditionsExplainSearchAndVectorQueries() throws Exception {
        // a JSON field and a condition computed per row, under their aliases, ordered by the JSON field
        List<Row> gears = all(service.selectV2().from("orders").columns(new Identifier("id"),
            new FunctionCall("json_extract_long", "w", new Identifier("doc"), new StringLiteral("$.w")),
            ConditionFactory.compare("qty", CompareOp.GREATER, 1).setAlias("heavy"))
            .where(ConditionFactory.compare("item", CompareOp.EQUAL, "gear")).orderBy(new SortItem(new Identifier("w"), true)));
        assertEquals(Arrays.asList("6", "4"), strings(gears, "id"));
        assertEquals(Arrays.asList("1", "3"), strings(gears, "w"));
        assertEquals(Arrays.asList("true", "false"), strings(gears, "heavy"));
        // grouped by the alias of a JSON field; unaliased, a function is named by its text
        List<Row> tags = all(service.selectV2().from("orders").columns(new FunctionCall("json_extract", "t",
            new Identifier("doc"), new StringLiteral("$.tag"))).sumAs("qty", "total").groupBy("t")
            .where(ConditionFactory.compare("doc", CompareOp.IS_NOT, null)).orderBy(new SortItem(new Identifier("t"), false)));
        assertEquals(Arrays.asList("small", "big"), strings(tags, "t"));
        assertEquals(Arrays.asList("2", "1"), strings(tags, "total"));
        Select byText = service.selectV2().from("orders").columns(new FunctionCall("json_extract_long",
            new Identifier("doc"), new StringLiteral("$.w"))).where(ConditionFactory.compare("id", CompareOp.EQUAL, 4));
        ((LSelectV2) byText).validateForPreparedStatement();
        assertEquals(Collections.singletonList("3"), strings(all(byText), "json_extract_long(doc, $.w)"));

        // EXPLAIN answers the plan, with the grouping, the order and the selected expressions
        List<String> plan = strings(all(service.selectV2().from("orders").columns(new Identifier("region")).count()
            .groupBy("region").orderBy(new SortItem(new Identifier("region"), false)).explain()), "PLAN");
        assertEquals(Arrays.asList("FULL SCAN OF q2.orders IN PRIMARY KEY ORDER (id)", "GROUP BY region",
            "AGGREGATE count() PER GROUP", "SORT BY region DESC", "COLUMNS region, count()"), plan);
        String analyzed = service.selectV2().from("orders").count().explainAnalyze().execute().getExplainAnalyzeResult();
        assertTrue(analyzed, analyzed.contains("AGGREGATE count() OVER ALL ROWS"));

        // a search query's rows, in its order, then selected and aggregated
        SearchQuery nuts = new SearchQuery().add("q", "item:nut").add("sort", "qty desc");
        List<Row> found = all(service.selectV2().from("orders").columns(new Identifier("id"),
            new Identifier("qty").setAlias("n")).where(nuts));
        assertEquals(Arrays.asList("7", "3", "2"), strings(found, "id"));
        assertEquals(Arrays.asList("9", "7", "5"), strings(found, "n"));
        assertEquals(21L, all(service.selectV2().from("orders").sumAs("qty", "total").where(nuts)).get(0)
            .getColumnValue("total").getLong().longValue());

        // a vector query (qty as a one-dimensional vector): nearest first, with the distance
        List<Row> near = new ArrayList<Row>();
        for (Row r : service.selectV2().from("orders").columns("id", "_vector_score_")
            .vectorQuery(new VectorQuery("qty", new float[] {6.5f}, 2)).executeVectorSearch()) {
            near.add(r);
        }
        assertEquals(Arrays.asList("3", "2"), strings(near, "id"));
        assertEquals(Arrays.asList("0.5", "1.5"), strings(near, "_vector_score_"));
    }

    @Test
    public void parallelSelectAnswersEveryMatchingRowOnce() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        Select select = service.selectParallel().from("orders")
            .where(ConditionFactory.compare("item", CompareOp.NOT_EQUAL, "gear")).setBatchReturnCount(2);
        for (Row r : select.execute()) {
            ids.add(r.getColumnValue("id").getInt());
            assertEquals(4, r.getColumnValues().size());
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList(1, 2, 3, 5, 7), ids);

        // a limit caps the rows; a grouping select runs as one select
        int limited = 0;
        for (Row ignored : service.selectParallel().from("orders").limit(3).execute()) {
            limited++;
        }
        assertEquals(3, limited);
        Row count = all(service.selectParallel().from("orders").count()).get(0);
        assertEquals(7L, count.getColumnValue("COUNT(*)").getLong().longValue());
    }

    @Test
    public void badColumnsAndGroupsAreRefused() throws Exception {
        try {
            service.selectV2().from("orders").columns(new Identifier("nosuch")).execute().next();
            fail("an unknown column was selected");
        } catch (LindormException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
        try {
            all(service.selectV2().from("orders").columns(new FunctionCall("sum", new Identifier("item"))));
            fail("SUM of a string column");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LindormException);
        }
        LSelectV2 ok = (LSelectV2) service.selectV2().from("orders").columns(new Identifier("region")).count()
            .groupBy("region");
        ok.validateForPreparedStatement();
        LSelectV2 ungrouped = (LSelectV2) service.selectV2().from("orders").columns(new Identifier("item")).count()
            .groupBy("region");
        try {
            ungrouped.validateForPreparedStatement();
            fail("a column neither grouped nor aggregated");
        } catch (LindormException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("item"));
        }
    }
}
