package com.alibaba.parts.stubs.dbserver;

import com.alibaba.hbase.client.AliHBaseTableInterface;
import com.alibaba.lindorm.client.LindormClientConfig;
import com.alibaba.lindorm.client.LindormServiceProvider;
import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.WideColumnService;
import com.alibaba.lindorm.client.core.expression.Expression;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.meta.ExternalIndexConfig;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField;
import com.alibaba.lindorm.client.core.meta.ExternalIndexField.ValueType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexRowFormatterType;
import com.alibaba.lindorm.client.core.meta.ExternalIndexType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.BuildIndexJobStatus;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexState;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormAttribute;
import com.alibaba.lindorm.client.schema.LindormColumnarIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormGanosGridIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormSearchIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Table;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Index DDL through the client's TableService and WideColumnService (and the HBase API's table)
 * against the stand-in: secondary index attributes, columns and builds, search, grid and columnar
 * indexes, the external index.
 */
public class IndexDdlTest {
    private static StandInServer server;
    private static TableService tables;
    private static WideColumnService wide;
    private static Connection connection;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        LindormClientConfig config = WideColumnServiceTest.config(server);
        config.set("lindorm.client.ddl.query.pause", "50");
        tables = LindormServiceProvider.TableServiceProvider.create(config);
        wide = LindormServiceProvider.WideColumnServiceProvider.create(config);
        connection = HBaseApiDirectTest.connect(server);
    }

    @AfterClass
    public static void stop() throws Exception {
        connection.close();
        tables.close();
        wide.close();
        server.stop();
    }

    private static void createTable(String name) throws Exception {
        LindormTableDescriptor descriptor = new LindormTableDescriptor(name);
        descriptor.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        for (String column : Arrays.asList("name", "note", "pos")) {
            descriptor.addNonPkcolumn(new ColumnSchema(column, DataType.STRING));
        }
        descriptor.addNonPkcolumn(new ColumnSchema("qty", DataType.LONG));
        tables.createTable(descriptor);
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void expectFailure(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return;
        }
        fail("expected a failure");
    }

    private static List<ColumnKey> covered(String table) throws Exception {
        return tables.describeIndex(table, "by_name").getCoveredColumns();
    }

    @Test
    public void secondaryIndexAttributesColumnsAndBuilds() throws Exception {
        createTable("items");
        LindormIndexDescriptor index = new LindormIndexDescriptor("by_name", "items");
        index.addIndexedColumns(new IndexedColumnSchema(Bytes.toBytes("name")));
        tables.createIndex(index);
        LindormIndexDescriptor other = new LindormIndexDescriptor("by_qty", "items");
        other.addIndexedColumns(new IndexedColumnSchema(Bytes.toBytes("qty")));
        tables.createIndex(other);
        assertEquals(Arrays.asList("by_name", "by_qty"), tables.describeTable("items").getIndexNames());

        tables.modifyIndexAttributes("items", "by_name", Arrays.asList(new LindormAttribute("COMPRESSION", "ZSTD"),
            new LindormAttribute("DEFERRED_LOG_FLUSH", "true")));
        LindormIndexDescriptor sent = new LindormIndexDescriptor("by_name", "items");
        sent.setFamilyAttributes("BLOCKSIZE", "8192");
        tables.modifyIndexAttributes(sent);
        LindormIndexDescriptor read = tables.describeIndex("items", "by_name");
        assertEquals("ZSTD", read.getFamilyAttributes().getCompression());
        assertEquals(8192, read.getFamilyAttributes().getBlockSize());
        assertTrue(read.getTableAttributes().isDeferredLogFlush());
        expectFailure(() -> tables.modifyIndexAttributes("items", "by_name",
            Collections.singletonList(new LindormAttribute("TTL", "10"))));

        // covered columns by key and by expression; an indexed column can't be covered
        tables.addIndexColumns("items", "by_name", Collections.singletonList(new ColumnKey("qty")));
        tables.addIndexColumnExpressions("items", "by_name", Collections.<Expression>singletonList(new Identifier("note")));
        assertEquals(Arrays.asList(new ColumnKey("qty"), new ColumnKey("note")), covered("items"));
        assertEquals(2, tables.describeTable("items").getIndexes().get(0).getCoveredColumns().size());
        expectFailure(() -> tables.addIndexColumns("items", "by_name",
            Collections.singletonList(new ColumnKey("name"))));
        tables.deleteIndexColumns("items", "by_name", Collections.singletonList(new ColumnKey("qty")));
        assertEquals(Collections.singletonList(new ColumnKey("note")), covered("items"));
        tables.deleteIndexColumnExpressions("items", "by_name", Collections.<Expression>singletonList(new Identifier("note")));
        assertTrue(covered("items").isEmpty());

        tables.buildIndex("items", "by_name", null);
        assertEquals(BuildIndexJobStatus.SUCCEEDED, tables.getBuildIndexProgress("items", "by_name").getStatus());
        tables.cancelBuildIndex("items", "by_name", null);
        assertEquals(BuildIndexJobStatus.CANCELLED, tables.getBuildIndexProgress("items", "by_name").getStatus());

        tables.deleteIndex("items", "by_name");
        assertEquals(Collections.singletonList("by_qty"), tables.describeTable("items").getIndexNames());
        assertEquals(Collections.singletonList("by_qty"),
            Arrays.asList(tables.describeTable("items").getIndexIds().values().toArray()));
    }

    @Test
    public void searchAndGridIndexes() throws Exception {
        createTable("places");
        LindormSearchIndexDescriptor search = new LindormSearchIndexDescriptor("s_idx", "places");
        search.addIndexedColumn(new ColumnKey("name"));
        tables.createIndex(search);
        assertEquals(IndexState.ACTIVE, tables.getIndexState("places", "s_idx"));
        assertEquals(Integer.MAX_VALUE, tables.getSearchIndexTtl("places", "s_idx"));
        tables.modifySearchIndexAttributes("places", "s_idx",
            Collections.singletonList(new LindormAttribute("TTL", "3600")));
        assertEquals(3600, tables.getSearchIndexTtl("places", "s_idx"));
        expectFailure(() -> tables.modifySearchIndexAttributes("places", "s_idx",
            Collections.singletonList(new LindormAttribute("TTL", "soon"))));

        tables.addSearchIndexColumn("places", "s_idx", new ColumnKey("note"));
        tables.removeSearchIndexColumn("places", "s_idx", new ColumnKey("name"));
        FunctionCall lower = new FunctionCall("lower", new Identifier("pos"));
        tables.addIndexColumnExpressions("places", "s_idx", Collections.<Expression>singletonList(lower));
        LindormSearchIndexDescriptor read = tables.listIndexes("places").getSearchIndexDescriptor("s_idx");
        assertEquals(Collections.singletonList(new ColumnKey("note")), read.getIndexedColumns());
        assertEquals(Collections.singleton(lower), read.getIndexFunctions());
        tables.alterIndexState("places", "s_idx", IndexState.DISABLED);
        assertEquals(IndexState.DISABLED, tables.getIndexState("places", "s_idx"));

        LindormGanosGridIndexDescriptor grid = new LindormGanosGridIndexDescriptor("g_idx", "places");
        grid.setGeomColumn(new ColumnKey("pos"));
        tables.createGridIndex(grid);
        assertEquals("g_idx", tables.describeTable("places").getGridIndex().getIndexName());
        assertEquals(IndexState.ACTIVE, tables.getIndexState("places", "g_idx"));
        assertTrue(tables.describeIndexInfo("places", "g_idx").contains("g_idx"));
        LindormGanosGridIndexDescriptor second = new LindormGanosGridIndexDescriptor("g2", "places");
        second.setGeomColumn(new ColumnKey("pos"));
        expectFailure(() -> tables.createGridIndex(second));

        tables.deleteIndex("places", "s_idx");
        assertTrue(tables.listIndexes("places").getSearchIndexDescriptorList().isEmpty());
        expectFailure(() -> tables.getSearchIndexTtl("places", "s_idx"));
        tables.deleteIndex("places", "g_idx");
        assertNull(tables.describeTable("places").getGridIndex());
    }

    @Test
    public void columnarIndexLife() throws Exception {
        createTable("facts");
        assertEquals(Collections.emptyList(), tables.describeTable("facts").getColumnarIndexNames());
        tables.createColumnarIndex(new LindormColumnarIndexDescriptor("c_idx", "facts").addPkColumn(new ColumnKey("id"))
            .addNonPkColumn(new ColumnKey("qty")).addPartitionKey(new ColumnKey("id")));
        LindormColumnarIndexDescriptor read = tables.describeColumnarIndex("facts", "c_idx");
        assertEquals(Arrays.asList(new ColumnKey("id"), new ColumnKey("qty")), read.getIndexedColumns());
        assertEquals("ACTIVE", read.getColumnarIndexState());
        assertTrue(read.getIndexTaskId() != null);
        assertEquals(Collections.singletonList("c_idx"), tables.describeTable("facts").getColumnarIndexNames());
        expectFailure(() -> tables.createColumnarIndex(new LindormColumnarIndexDescriptor("c_idx", "facts")
            .addNonPkColumn(new ColumnKey("qty"))));
        tables.deleteColumnarIndex("facts", "c_idx");
        expectFailure(() -> tables.describeColumnarIndex("facts", "c_idx"));
        assertEquals(Collections.emptyList(), tables.describeTable("facts").getColumnarIndexNames());
    }

    private static JsonObject describeExternal() throws Exception {
        return JsonParser.parseString(wide.describeExternalIndex("ext")).getAsJsonObject();
    }

    @Test
    public void externalIndexLife() throws Exception {
        LindormTableDescriptor descriptor = new LindormTableDescriptor("ext");
        descriptor.addFamily(new ColumnFamilyDescriptor(Bytes.toBytes("f1")));
        descriptor.addFamily(new ColumnFamilyDescriptor(Bytes.toBytes("f2")));
        wide.createTable(descriptor);
        wide.addExternalIndex("ext", "solr_idx", ExternalIndexType.SOLR, ExternalIndexRowFormatterType.STRING,
            new ExternalIndexField("f1", "q", "q_s", ValueType.STRING));
        wide.addExternalIndex("ext", new ExternalIndexField("f2", "q", "q2_l", ValueType.LONG));
        expectFailure(() -> wide.addExternalIndex("ext", new ExternalIndexField("f9", "q", "x", ValueType.INT)));
        JsonObject described = describeExternal();
        assertEquals("solr_idx", described.get("targetIndexName").getAsString());
        assertEquals(2, described.getAsJsonArray("fields").size());
        assertEquals("NOT_STARTED", described.get("buildStatus").getAsString());

        wide.alterExternalIndex("ext", new ExternalIndexConfig("solr_two", ExternalIndexType.ES,
            ExternalIndexRowFormatterType.HEX));
        wide.alterExternalIndex("ext", "{\"indexState\":\"DISABLED\"}");
        described = describeExternal();
        assertEquals("solr_two", described.get("targetIndexName").getAsString());
        assertEquals("ES", described.get("indexType").getAsString());
        assertEquals("DISABLED", described.get("indexState").getAsString());
        assertEquals(2, described.getAsJsonArray("fields").size());

        wide.buildExternalIndex("ext");
        assertEquals("SUCCEEDED", describeExternal().get("buildStatus").getAsString());
        wide.cancelBuildExternalIndex("ext");
        assertEquals("CANCELLED", describeExternal().get("buildStatus").getAsString());
        wide.removeExternalIndex("ext", "q_s");
        assertEquals("q2_l", describeExternal().getAsJsonArray("fields").get(0).getAsJsonObject()
            .get("targetFieldName").getAsString());

        // the HBase API's table reaches the same index
        try (Table table = connection.getTable(TableName.valueOf("ext"))) {
            AliHBaseTableInterface external = (AliHBaseTableInterface) table;
            assertEquals(wide.describeExternalIndex("ext"), external.describeExternalIndex());
            external.removeExternalIndex("q2_l");
        }
        expectFailure(() -> wide.describeExternalIndex("ext"));
    }
}
