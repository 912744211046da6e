package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.SortItem;
import com.alibaba.lindorm.client.core.expression.StringLiteral;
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
        LindormClientConfig config = WideColumnServiceTest.config(server);
        config.set("lindorm.client.init.causeby", "true");
        AdminService admin = LindormServiceProvider.AdminServiceProvider.create(config);
        admin.createNamespace("q2");
        service = LindormServiceProvider.TableServiceProvider.create(config);
        service.useNamespace("q2");
        LindormTableDescriptor descriptor = new LindormTableDescriptor("orders");
        descriptor.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        descriptor.addNonPkcolumn(new ColumnSchema("region", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("item", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("qty", DataType.LONG));
        service.createTable(descriptor);
        String[][] rows = { { "eu", "bolt", "10" }, { "us", "nut", "5" }, { "eu", "nut", "7" }, { "asia", "gear", "1" },
            { "us", "bolt", "4" }, { "eu", "gear", "2" }, { "us", "nut", "9" } };
        for (int i = 0; i < rows.length; i++) {
            service.upsert().into("orders").add(new Row().add("id", i + 1).add("region", rows[i][0])
                .add("item", rows[i][1]).add("qty", Long.parseLong(rows[i][2]))).execute();
        }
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
