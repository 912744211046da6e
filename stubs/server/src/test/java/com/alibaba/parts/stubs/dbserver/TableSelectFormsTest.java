package com.alibaba.parts.stubs.dbserver;

import com.alibaba.lindorm.client.TableService;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV2;
import com.alibaba.lindorm.client.core.expression.ComparisonExpressionV3;
import com.alibaba.lindorm.client.core.expression.ContainsKeyExpression;
import com.alibaba.lindorm.client.core.expression.FunctionCall;
import com.alibaba.lindorm.client.core.expression.Identifier;
import com.alibaba.lindorm.client.core.expression.LongLiteral;
import com.alibaba.lindorm.client.core.expression.StringLiteral;
import com.alibaba.lindorm.client.core.search.SearchQuery;
import com.alibaba.lindorm.client.core.search.VectorQuery;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.CollectionOperation;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.dml.ColumnValue;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.OrderedColumnKey;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.dml.Select;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.ColumnSchema;
import com.alibaba.lindorm.client.schema.DataType;
import com.alibaba.lindorm.client.schema.IndexedColumnSchema;
import com.alibaba.lindorm.client.schema.LindormIndexDescriptor;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.schema.MapType;
import com.alibaba.lindorm.client.schema.PrimaryKeySchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The select forms, UPDATE expressions, condition kinds and column-range deletes of TableHandler
 * and RowConditions, through the client's TableService against the stand-in.
 */
public class TableSelectFormsTest {
    private static final MapType TAGS = DataType.map(DataType.STRING, DataType.LONG);
    private static StandInServer server;
    private static TableService service;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(0).start();
        service = TableServiceTest.service(server, "forms");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (service != null) {
            service.close();
        }
        server.stop();
    }

    /** a fresh table of five rows: name, qty, a vector in text, a JSON doc and a map of tags */
    private static void createItems(String table) throws Exception {
        LindormTableDescriptor descriptor = new LindormTableDescriptor(table);
        descriptor.addPkColumn(new PrimaryKeySchema("region", DataType.STRING));
        descriptor.addPkColumn(new PrimaryKeySchema("id", DataType.INT));
        descriptor.addNonPkcolumn(new ColumnSchema("name", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("qty", DataType.LONG));
        descriptor.addNonPkcolumn(new ColumnSchema("vec", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("doc", DataType.STRING));
        descriptor.addNonPkcolumn(new ColumnSchema("tags", TAGS));
        service.createTable(descriptor);
        service.upsert().into(table).add(item("eu", 1, "nut", 5, "[0, 0]", "{\"stock\": 3}", "red", 1))
            .add(item("eu", 2, "bolt", 10, "[3, 4]", "{\"stock\": 8}", "blue", 2))
            .add(item("eu", 3, "nail", 1, "[1, 1]", "{}", "red", 3))
            .add(item("us", 1, "gear", 7, "[0, 2]", "{\"stock\": 42}", "green", 4))
            .add(new Row().add("region", "asia").add("id", 9).add("name", "nib").add("qty", 4L)).execute();
    }

    private static Row item(String region, int id, String name, long qty, String vec, String doc, String tag,
                            long weight) throws LindormException {
        Map<String, Long> tags = new HashMap<String, Long>();
        tags.put(tag, weight);
        return new Row().add("region", region).add("id", id).add("name", name).add("qty", qty).add("vec", vec)
            .add("doc", doc).add(new ColumnValue("tags", tags, TAGS, CollectionOperation.MAP_VALUE));
    }

    private static List<String> strings(QueryResults results, String column) {
        List<String> values = new ArrayList<String>();
        for (Row r : results) {
            ColumnValue value = r.getColumnValue(column);
            values.add(value == null ? null : value.getString());
        }
        return values;
    }

    private static List<String> names(Select select) throws LindormException {
        return strings(select.execute(), "name");
    }

    @Test
    public void explainTellsThePlanWithoutReadingRows() throws Exception {
        createItems("plans");
        LindormIndexDescriptor index = new LindormIndexDescriptor("by_name", "plans");
        index.addIndexedColumns(new IndexedColumnSchema(Bytes.toBytes("name")));
        service.createIndex(index);

        List<String> plan = strings(service.select().from("plans").columns("name", "qty")
            .where(ConditionFactory.compare("name", CompareOp.EQUAL, "bolt"))
            .orderBy(Collections.singletonList(new OrderedColumnKey("qty", false))).limit(1, 2).explain()
            .execute(), "PLAN");
        assertEquals(Arrays.asList("FULL SCAN OF forms.plans IN PRIMARY KEY ORDER (region, id)",
            "FILTER EACH ROW BY (name EQUAL bolt)", "SORT BY qty DESC", "OFFSET 1", "LIMIT 2", "COLUMNS name, qty",
            "INDEX by_name (name) MATCHES THE CONDITION, ANSWERED BY THE SAME SCAN"), plan);
        // a condition on another column matches no index
        assertTrue(strings(service.select().from("plans").where(ConditionFactory.compare("qty", CompareOp.LESS, 3))
            .explain().execute(), "PLAN").toString().indexOf("INDEX") < 0);

        // EXPLAIN ANALYZE runs the select and carries the same plan
        QueryResults analyzed = service.select().from("plans").explainAnalyze().execute();
        String report = analyzed.getExplainAnalyzeResult();
        assertTrue(report, report.contains("FULL SCAN OF forms.plans IN PRIMARY KEY ORDER (region, id)"));
    }

    @Test
    public void searchAndVectorQueriesAnswerRows() throws Exception {
        createItems("found");
        SearchQuery numbers = new SearchQuery().add("q", "qty:[2 TO *]").add("fq", "region:eu").add("sort", "qty desc");
        assertEquals(Arrays.asList("bolt", "nut"), names(service.select().from("found").where(numbers)));
        SearchQuery words = new SearchQuery().add("q", "name:gear OR name:nail OR name:nib").add("sort", "name asc")
            .add("start", "1").add("rows", "1");
        assertEquals(Collections.singletonList("nail"), names(service.select().from("found").where(words)));

        QueryResults nearest = service.select().from("found").vectorQuery(new VectorQuery("vec", new float[] {0.9f, 1.2f}, 2))
            .executeVectorSearch();
        Row first = nearest.next();
        assertEquals("nail", first.getColumnValue("name").getString());
        assertEquals(Math.sqrt(0.01 + 0.04), first.getColumnValue("_vector_score_").getDouble(), 1e-6);
        assertEquals("gear", nearest.next().getColumnValue("name").getString());
        assertNull(nearest.next());
    }

    @Test
    public void updateComputesValuesAndConditionsOfEveryKindSelect() throws Exception {
        createItems("counted");
        assertEquals(4, service.update().into("counted")
            .set("name", new FunctionCall("json_extract_string", new Identifier("doc"), new StringLiteral("$.stock")))
            .where(ConditionFactory.compare("doc", CompareOp.IS_NOT, null)).execute());
        assertEquals(Arrays.asList("nib", "3", "8", null, "42"), names(service.select().from("counted")));

        // a JSON field compared (as the client's GroupNonPKConditionConvertor builds it), a map entry compared, CONTAINS KEY
        assertEquals(Arrays.asList("8", "42"), names(service.select().from("counted").where(new ComparisonExpressionV3(
            CompareOp.GREATER, new FunctionCall("json_extract_long", new Identifier("doc"), new StringLiteral("$.stock")),
            new LongLiteral(5)))));
        assertEquals(Arrays.asList("8", "42"), names(service.select().from("counted").where(ConditionFactory.or(new ComparisonExpressionV2(Bytes.toBytes("tags"), CompareOp.GREATER_OR_EQUAL,
                "blue", 2L, TAGS), new ComparisonExpressionV2(Bytes.toBytes("tags"), CompareOp.EQUAL, "green", 4L, TAGS)))));
        assertEquals(Arrays.asList("3", null), names(service.select().from("counted").where(
            new ContainsKeyExpression(Bytes.toBytes("tags"), Collections.singleton("red"), TAGS))));
    }

    @Test
    public void deleteOfColumnRangesRemovesDeclaredAndDynamicColumns() throws Exception {
        LindormTableDescriptor descriptor = new LindormTableDescriptor("wide");
        descriptor.addPkColumn(new PrimaryKeySchema("k", DataType.STRING));
        descriptor.addFamily(new ColumnFamilyDescriptor("f"));
        descriptor.addNonPkcolumn(new ColumnSchema("f", "c3", DataType.STRING));
        descriptor.setDynamicColumnsEnabled(true);
        service.createTable(descriptor);
        for (String k : Arrays.asList("r1", "r2")) {
            Row row = new Row().add("k", k).add("f", "c3", "declared");
            for (String q : Arrays.asList("c1", "c2", "c4", "c5")) {
                row.add("f", q, Bytes.toBytes(q + k));
            }
            service.upsert().into("wide").add(row).execute();
        }
        assertEquals(1, service.delete().from("wide").columnRange(new ColumnKey("f", "c2"), new ColumnKey("f", "c4"))
            .columnRangeStartFrom(new ColumnKey("f", "c5"), true)
            .where(ConditionFactory.compare("k", CompareOp.EQUAL, "r1")).execute());

        List<ColumnKey> all = new ArrayList<ColumnKey>(Collections.singletonList(new ColumnKey("k")));
        for (String q : Arrays.asList("c1", "c2", "c3", "c4", "c5")) {
            all.add(new ColumnKey("f", q));
        }
        List<String> left = new ArrayList<String>();
        for (Row r : service.select().from("wide").columns(all).execute()) {
            for (ColumnValue cv : r.getColumnValues()) {
                left.add(r.getColumnValue("k").getString() + ":" + cv.getColumnKey().getQualifierAsString());
            }
        }
        assertEquals(Arrays.asList("r1:k", "r1:c1", "r1:c4", "r2:k", "r2:c1", "r2:c2", "r2:c3", "r2:c4", "r2:c5"), left);
    }
}
