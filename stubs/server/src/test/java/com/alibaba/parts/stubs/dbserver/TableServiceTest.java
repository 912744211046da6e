package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.StringLiteral;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.TableNotFoundException;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The table job through the client's TableService against the stand-in.
 */
public class TableServiceTest {
    private static StandInServer server;
    private static TableService service;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        service = service(server, "shop");
    }

    /** a table service on a namespace of its own, made through the admin service */
    static TableService service(StandInServer server, String namespace) throws Exception {
        LindormClientConfig config = WideColumnServiceTest.config(server);
        config.set("lindorm.client.ddl.query.pause", "50");
        config.set("lindorm.client.init.causeby", "true");
        AdminService admin = LindormServiceProvider.AdminServiceProvider.create(config);
        admin.createNamespace(namespace);
        TableService service = LindormServiceProvider.TableServiceProvider.create(config);
        service.useNamespace(namespace);
        return service;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (service != null) {
            service.close();
        }
        server.stop();
    }

    private static void createTable(String name) throws LindormException {
        LindormTableDescriptor descriptor = new LindormTableDescriptor(name);
        descriptor.addPkColumn(new PrimaryKeySchema("region", DataType.STRING));
        descriptor.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        descriptor.addNonPkcolumn(new ColumnSchema("name", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("qty", DataType.LONG));
        service.createTable(descriptor);
    }

    private static Row row(String region, int id, String name, long qty) throws LindormException {
        return new Row().add("region", region).add("id", id).add("name", name).add("qty", qty);
    }

    private static List<String> names(Select select) throws LindormException {
        List<String> names = new ArrayList<String>();
        for (Row r : select.execute()) {
            names.add(r.getColumnValue("name").getString());
        }
        return names;
    }

    private static Select from(String table, Condition where) throws LindormException {
        return service.select().from(table).where(where);
    }

    @Test
    public void tableLifeWithRowsIndexAndAggregates() throws Exception {
        createTable("items");
        assertEquals("id", Bytes.toString(service.describeTable("items").getPkColumns().get(1).getName()));
        assertEquals(5, service.upsert().into("items").add(row("eu", 2, "bolt", 10)).add(row("eu", 1, "nut", 5))
            .add(row("us", 1, "gear", 7)).add(row("eu", 3, "nail", 1)).add(row("asia", 9, "nib", 4)).execute());

        Row one = from("items", ConditionFactory.and(ConditionFactory.compare("region", CompareOp.EQUAL, "eu"),
            ConditionFactory.compare("id", CompareOp.EQUAL, 2))).execute().next();
        assertEquals(10L, one.getColumnValue("qty").getLong().longValue());
        // rows come in key order; a key range, a non-key filter, IN and LIKE
        assertEquals(Arrays.asList("nib", "nut", "bolt", "nail", "gear"), names(service.select().from("items")));
        assertEquals(Arrays.asList("nut", "bolt"), names(from("items", ConditionFactory.and(
            ConditionFactory.compare("region", CompareOp.EQUAL, "eu"), ConditionFactory.compare("id", CompareOp.LESS, 3)))));
        assertEquals(Arrays.asList("bolt", "gear"), names(from("items", ConditionFactory.compare("qty", CompareOp.GREATER, 5))));
        assertEquals(Arrays.asList("nib", "gear"), names(from("items", ConditionFactory.or(
            new InExpression(null, Bytes.toBytes("region"), Arrays.asList("asia", "us")),
            new LikeExpression(null, Bytes.toBytes("name"), "x%")))));
        assertEquals(Arrays.asList("nib", "nut", "nail"), names(from("items", new LikeExpression(null, Bytes.toBytes("name"), "n%"))));

        // order, offset and limit; paging in pages of two rows
        assertEquals(Arrays.asList("bolt", "gear"), names(service.select().from("items")
            .orderBy(Collections.singletonList(new OrderedColumnKey("qty", false))).limit(2)));
        assertEquals(Arrays.asList("bolt", "nail"), names(service.select().from("items").limit(2, 2)));
        QueryResults paged = service.select().from("items").setBatchReturnCount(2).limit(1, 3).execute();
        assertEquals(2, paged.next(2).size());
        assertTrue(paged.isPagingContextAvailable());
        assertEquals(1, paged.next(5).size());
        assertNull(paged.next());

        // update, increase, conditional upsert, delete
        Condition gear = ConditionFactory.and(ConditionFactory.compare("region", CompareOp.EQUAL, "us"),
            ConditionFactory.compare("id", CompareOp.EQUAL, 1));
        assertEquals(1, service.update().into("items").set("name", new StringLiteral("cog"))
            .where(gear).execute());
        assertEquals(1, service.increase().into("items").add(new Row().add("region", "us").add("id", 1).add("qty", 3))
            .execute());
        assertEquals(0, service.upsert().into("items").add(row("us", 1, "x", 0))
            .check(ConditionFactory.compare("qty", CompareOp.LESS, 10)).execute());
        Row cog = from("items", gear).execute().next();
        assertEquals("cog", cog.getColumnValue("name").getString());
        assertEquals(10L, cog.getColumnValue("qty").getLong().longValue());
        assertEquals(2, service.delete().from("items").where(ConditionFactory.compare("qty", CompareOp.LESS, 5)).execute());

        Row agg = service.aggregate().from("items").count().sumAs(null, "qty", "total", null)
            .maxAs(null, "name", "last").execute();
        assertEquals(3L, agg.getColumnValue("COUNT(*)").getLong().longValue());
        assertEquals(25L, agg.getColumnValue("total").getLong().longValue());
        assertEquals("nut", agg.getColumnValue("last").getString());

        LindormIndexDescriptor index = new LindormIndexDescriptor("by_name", "items");
        index.addIndexedColumns(new IndexedColumnSchema(Bytes.toBytes("name")));
        service.createIndex(index);
        assertEquals(IndexState.ACTIVE, service.getIndexState("items", "by_name"));
        service.alterIndexState("items", "by_name", IndexState.DISABLED);
        assertEquals(IndexState.DISABLED, service.getIndexState("items", "by_name"));
        service.deleteIndex("items", "by_name");
        assertTrue(service.listIndexes("items").getSecondaryIndexDescriptorList().isEmpty());

        service.offlineTable("items");
        service.deleteTable("items");
        assertFalse(service.listTables().contains("items"));
    }

    @Test
    public void serverErrorsReachTheCaller() throws Exception {
        try {
            service.upsert().into("nothing").add(row("eu", 1, "a", 1)).execute();
            fail("no such table");
        } catch (LindormException expected) {
            assertTrue(expected.getCause() instanceof TableNotFoundException);
        }
        createTable("typed");
        try {
            service.upsert().into("typed").add(new Row().add("region", "eu").add("id", 1).add("qty", "many")).execute();
            fail("a string in a LONG column");
        } catch (LindormException expected) {
            assertTrue(expected.getCause() instanceof IllegalDataException);
        }
        try {
            from("typed", ConditionFactory.compare("id", CompareOp.EQUAL, "one")).execute().next();
            fail("a string compared with an INT key");
        } catch (LindormException expected) {
            assertTrue(expected.getCause() instanceof IllegalDataException);
        }
    }
}
