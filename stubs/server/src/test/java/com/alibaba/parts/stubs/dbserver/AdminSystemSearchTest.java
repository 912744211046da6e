package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.AdminService;
import com.alibaba.lindorm.client.ConfigPairs;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.SearchAdminService;
import com.alibaba.lindorm.client.SystemService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.acl.Action;
import com.alibaba.lindorm.client.core.command.CommandResult;
import com.alibaba.lindorm.client.core.command.GetConfCommand;
import com.alibaba.lindorm.client.core.command.GetMetricsCommand;
import com.alibaba.lindorm.client.core.search.SearchFileType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.WPut;
import com.alibaba.lindorm.client.quota.QuotaConfig;
import com.alibaba.lindorm.client.quota.QuotaLevel;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The admin, system and search jobs through the client's AdminService, SystemService and SearchAdminService against
 * the stand-in.
 */
public class AdminSystemSearchTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void usersPermissionsNamespacesQuotas() throws Exception {
        AdminService admin = LindormServiceProvider.AdminServiceProvider.create(WideColumnServiceTest.config(server));
        try {
            admin.createUser("alice", "pw1");
            admin.modifyPassword("alice", "pw1", "pw2");
            assertTrue(admin.listUsers().contains("alice"));
            admin.createNamespace("ns1");
            admin.modifyNamespace("ns1", "owner", Bytes.toBytes("alice"));
            assertEquals("owner", admin.listAttributesByNamespace("ns1").get(0).getFirst());
            admin.grant("alice", "ns1", null, Action.READ);
            assertTrue(admin.checkPermission("alice", "ns1", null, Action.READ));
            assertFalse(admin.checkPermission("alice", "ns1", null, Action.WRITE));
            admin.revoke("alice", "ns1", null, Action.READ);
            assertFalse(admin.checkPermission("alice", "ns1", null, Action.READ));

            QuotaConfig quota = new QuotaConfig(QuotaLevel.NAMESPACE, "ns1", null);
            quota.setAttribute("READ_LIMIT", Bytes.toBytes(100L));
            admin.upsertQuota(quota);
            assertArrayEquals(Bytes.toBytes(100L), admin.getQuota(QuotaLevel.NAMESPACE, "ns1").getAttribute("READ_LIMIT"));
        } finally {
            admin.close();
        }
        // the new user's changed password is what the handshake's passport is checked against
        LindormClientConfig asAlice = WideColumnServiceTest.config(server).setUser("alice", "pw2");
        AdminService alice = LindormServiceProvider.AdminServiceProvider.create(asAlice);
        try {
            assertTrue(alice.listNamespaces().contains("ns1"));
        } finally {
            alice.close();
        }
    }

    @Test
    public void serversSettingsAndCommands() throws Exception {
        // one connection for both; its metrics take a snapshot every 100 ms
        LindormClientConfig config = WideColumnServiceTest.config(server);
        config.set("lindorm.client.metrics.period", "100");
        SystemService system = LindormServiceProvider.SystemServiceProvider.create(config);
        WideColumnService wide = LindormServiceProvider.WideColumnServiceProvider.create(config);
        try {
            assertEquals(Arrays.asList(SystemHandler.IDC), system.listZones());
            assertEquals(server.getPort(), system.getActiveLDServers(SystemHandler.IDC).get(0).getPort());
            ConfigPairs conf = new ConfigPairs();
            conf.put("server.key", "v");
            system.setServerDynamicalConf(conf);
            assertEquals("v", system.listServerDynamicalConf().get("server.key"));
            assertEquals("v", system.getZoneConfiguration(SystemHandler.IDC, false).get("server.key"));
            // the client runs the commands in its command executor and sends the results back
            SystemHandler commands = server.getProtocol().getSystemHandler();
            long id = commands.sendCommand(new GetConfCommand("lindorm.client.seedserver"));
            CommandResult result = commands.awaitCommandResult(id, 20000);
            assertNotNull(result);
            assertTrue(result.getResult(), result.getResult().contains(server.getSeedServer()));

            LindormTableDescriptor descriptor = new LindormTableDescriptor("mt");
            descriptor.addFamily(new ColumnFamilyDescriptor("f"));
            wide.createTable(descriptor);
            wide.put("mt", new WPut(Bytes.toBytes("r")).add(Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("v")));
            Thread.sleep(300);
            id = commands.sendCommand(new GetMetricsCommand(Store.DEFAULT_NAMESPACE, "mt", 60000));
            result = commands.awaitCommandResult(id, 20000);
            assertNotNull(result);
            assertTrue(result.getResult(), result.getResult().contains("[Operation Type: WPUT]"));
        } finally {
            wide.close();
            system.close();
        }
    }

    @Test
    public void searchIndexSchema() throws Exception {
        WideColumnService wide = LindormServiceProvider.WideColumnServiceProvider.create(WideColumnServiceTest.config(server));
        SearchAdminService search = LindormServiceProvider.SearchAdminServiceProvider.create(WideColumnServiceTest.config(server));
        try {
            LindormTableDescriptor descriptor = new LindormTableDescriptor("st");
            descriptor.addFamily(new ColumnFamilyDescriptor("f"));
            wide.createTable(descriptor);
            search.addSearchIndexSchema("st", "idx", "field/title", "{\"type\":\"text\"}");
            assertTrue(search.describeSearchIndexSchema("st", "idx", SearchFileType.SCHEMA).contains("field/title"));
            assertEquals("# stopwords.txt\n", search.describeSearchIndexSchema("st", "idx", SearchFileType.STOPWORDS));
        } finally {
            search.close();
            wide.close();
        }
    }

    /** Their callers reach no further than creating the services on the connection and closing them. */
    @Test
    public void feedStreamAndExporterServicesConnect() throws Exception {
        LindormServiceProvider.FeedStreamServiceProvider.create(WideColumnServiceTest.config(server)).close();
        LindormServiceProvider.ExporterServiceProvider.create(WideColumnServiceTest.config(server)).close();
    }
}
