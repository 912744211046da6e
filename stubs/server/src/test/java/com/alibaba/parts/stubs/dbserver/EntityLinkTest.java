package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.result.StrMapResults;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.CreateEntityOptions;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.EntityState;
import com.alibaba.lindorm.client.schema.LindormEntities;
import com.alibaba.lindorm.client.schema.LindormEntityDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Entities (through the table service, which names a table, and the wide-column service, which
 * names a namespace) and table links, through the client against the stand-in.
 */
public class EntityLinkTest {
    private static StandInServer server;
    private static TableService tables;
    private static WideColumnService wide;

    private interface Call {
        void run() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        LindormClientConfig config = WideColumnServiceTest.config(server);
        config.set("lindorm.client.ddl.query.pause", "50");
        AdminService admin = LindormServiceProvider.AdminServiceProvider.create(config);
        admin.createNamespace("ent");
        admin.createNamespace("wns");
        tables = LindormServiceProvider.TableServiceProvider.create(config);
        tables.useNamespace("ent");
        wide = LindormServiceProvider.WideColumnServiceProvider.create(WideColumnServiceTest.config(server));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (tables != null) {
            tables.close();
        }
        if (wide != null) {
            wide.close();
        }
        server.stop();
    }

    private static void createTable(String name) throws Exception {
        LindormTableDescriptor descriptor = new LindormTableDescriptor(name);
        descriptor.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        descriptor.addNonPkcolumn(new ColumnSchema("name", DataType.STRING));
        tables.createTable(descriptor);
    }

    private static void fails(String what, Call call) {
        try {
            call.run();
            fail(what);
        } catch (Exception expected) {
            // refused, as it should be
        }
    }

    /** entity name to state */
    private static Map<String, EntityState> states(LindormEntities entities) {
        Map<String, EntityState> states = new TreeMap<String, EntityState>();
        for (LindormEntityDescriptor e : entities.getAllEntities()) {
            states.put(e.getEntityName(), e.getState());
        }
        return states;
    }

    private static Map<String, EntityState> states(String... nameThenState) {
        Map<String, EntityState> states = new TreeMap<String, EntityState>();
        for (int i = 0; i < nameThenState.length; i += 2) {
            states.put(nameThenState[i], EntityState.valueOf(nameThenState[i + 1]));
        }
        return states;
    }

    @Test
    public void entityLifeThroughTheTableService() throws Exception {
        createTable("orders");
        assertFalse(tables.listEntities("orders").hasEntity());
        tables.createEntity(new LindormEntityDescriptor("orders", "v2", "second"));
        // the table is its own first entity, active; the new one is building
        LindormEntities entities = tables.listEntities("orders");
        assertEquals(states("orders", "ACTIVE", "v2", "BUILDING"), states(entities));
        assertEquals("orders", entities.getActiveEntity().getEntityName());
        LindormEntityDescriptor v2 = tables.describeEntity("orders", "v2");
        assertEquals("orders_1_v2", v2.getPhysicalName());
        assertEquals("second", v2.getComment());
        fails("a second v2", () -> tables.createEntity(new LindormEntityDescriptor("orders", "v2", null)));
        CreateEntityOptions onlyOneBuilding = new CreateEntityOptions();
        onlyOneBuilding.setOnlyOneBuildingEntity(true);
        fails("a second building entity", () -> tables.createEntity(new LindormEntityDescriptor("orders", "v3", null),
            onlyOneBuilding));

        tables.activateEntity("orders", "v2");
        assertEquals(states("orders", "ARCHIVED", "v2", "ACTIVE"), states(tables.listEntities("orders")));
        fails("archive an archived entity", () -> tables.archiveEntity("orders", "orders"));
        tables.offlineEntity("orders", "orders");
        assertEquals(EntityState.DISABLED, tables.describeEntity("orders", "orders").getState());
        tables.onlineEntity("orders", "orders");
        assertEquals(EntityState.ARCHIVED, tables.describeEntity("orders", "orders").getState());
        tables.reuseEntity("orders", "orders");
        assertEquals(states("orders", "ACTIVE", "v2", "ARCHIVED"), states(tables.listEntities("orders")));

        fails("delete the active entity", () -> tables.deleteEntity("orders", "orders"));
        tables.deleteEntity("orders", "v2");
        assertEquals(states("orders", "ACTIVE"), states(tables.listEntities("orders")));
        fails("describe a deleted entity", () -> tables.describeEntity("orders", "v2"));
        fails("entities of a missing table", () -> tables.listEntities("nosuch"));
    }

    @Test
    public void entityLifeThroughTheWideColumnService() throws Exception {
        wide.useNamespace("wns");
        LindormTableDescriptor descriptor = new LindormTableDescriptor("wt");
        descriptor.addFamily(new ColumnFamilyDescriptor("f"));
        wide.createTable(descriptor);
        wide.createEntity(new LindormEntityDescriptor("wt", "e1", null));
        // from another namespace the entity calls name the entity's namespace
        wide.useNamespace("default");
        assertEquals(states("wt", "ACTIVE", "e1", "BUILDING"), states(wide.listEntities("wns")));
        assertEquals("wt", wide.describeEntity("wns", "e1").getTableName());
        fails("the entity in another namespace", () -> wide.describeEntity("default", "e1"));

        wide.activateEntity("wns", "e1");
        assertEquals(states("wt", "ARCHIVED", "e1", "ACTIVE"), states(wide.listEntities("wns")));
        wide.offlineEntity("wns", "e1");
        assertEquals(EntityState.DISABLED, wide.describeEntity("wns", "e1").getState());
        // back online as it was: still the active one
        wide.onlineEntity("wns", "e1");
        assertEquals(EntityState.ACTIVE, wide.describeEntity("wns", "e1").getState());
        wide.archiveEntity("wns", "e1");
        assertEquals(states("wt", "ARCHIVED", "e1", "ARCHIVED"), states(wide.listEntities("wns")));
        wide.reuseEntity("wns", "e1");
        wide.deleteEntity("wns", "wt");
        assertEquals(states("e1", "ACTIVE"), states(wide.listEntities("wns")));
        fails("delete a missing entity", () -> wide.deleteEntity("wns", "wt"));
    }

    private static List<String> show(String link) throws Exception {
        StrMapResults results = tables.showTableLink(link);
        List<String> shown = new ArrayList<String>();
        for (Map<String, String> row : results.getResults()) {
            shown.add(row.get("namespace") + "." + row.get("link") + "->" + row.get("url"));
        }
        return shown;
    }

    @Test
    public void tableLinkLife() throws Exception {
        createTable("linked1");
        createTable("linked2");
        tables.createTableLink("lk", "linked1");
        assertEquals(Collections.singletonList("ent.lk->linked1"), show("lk"));
        fails("a second lk", () -> tables.createTableLink("lk", "linked2"));
        fails("a link to a missing table", () -> tables.createTableLink("bad", "nosuch"));

        tables.alterTableLink("lk", "linked2");
        tables.createTableLink("lk0", "linked1");
        assertEquals(Arrays.asList("ent.lk->linked2", "ent.lk0->linked1"), show(null));

        tables.dropTableLink("lk");
        fails("drop a dropped link", () -> tables.dropTableLink("lk"));
        fails("alter a dropped link", () -> tables.alterTableLink("lk", "linked1"));
        fails("show a dropped link", () -> show("lk"));
        assertEquals(Collections.singletonList("ent.lk0->linked1"), show(""));
    }
}
