/*
 * Round-trips expression trees through a byte stream the way they travel between client and
 * server: a VInt type code from ExpressionType, then the expression's own writeTo body. They are
 * read back by making an empty instance from that code and calling readFrom on it. One test builds
 * a nested AND/OR where clause that mixes the condition kinds shown. The other covers select-side
 * expressions and literals, a SortItem written without a type code, and the null expression.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.types.LInteger;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.schema.DataType;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A where clause written by the client is read back, class by class, from its ExpressionType
 * codes, as the server reads it.
 */
public class ExpressionWireTest {

    /**
     * Family name for the conditions that name one; the other conditions pass null as their
     * family.
     */
    private static final byte[] F = Bytes.toBytes("f");

    /**
     * The code is written before the body so the reader can pick the class before parsing. A null
     * expression writes its code alone, and the last test expects fromOrdinal to give null for it,
     * so no body is read. Checking that no bytes remain catches a readFrom that consumes less than
     * writeTo produced.
     */
    private static Expression roundTrip(Expression expression) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        WritableUtils.writeVInt(out, ExpressionType.getOrdinal(expression));
        if (expression != null) {
            expression.writeTo(out);
        }
        out.close();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Expression read = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
        if (read != null) {
            read.readFrom(in);
        }
        assertEquals("bytes left over", 0, in.available());
        return read;
    }

    @Test
    public void nestedConditionsReadBackEqual() throws Exception {
        AndExpression where = new AndExpression();
        where.add(new ComparisonExpression(F, Bytes.toBytes("c1"), CompareOp.GREATER, 5L));
        where.add(new ComparisonExpression(null, Bytes.toBytes("c2"), CompareOp.IS, null));
        OrExpression or = new OrExpression();
        or.add(new LikeExpression(null, Bytes.toBytes("c3"), "ab%", '\\'));
        or.add(new NotInExpression(F, Bytes.toBytes("c4"), Arrays.asList("x", "y")));
        or.add(new ExistExpression(Bytes.toBytes("c5")));
        where.add(or);
        where.add(new ComparisonExpressionV3(CompareOp.EQUAL,
                new FunctionCall("json_extract_long", new Identifier("g"), new StringLiteral("$.a")),
                new LongLiteral(3L)));
        where.add(new ComparisonExpressionV2(F, Bytes.toBytes("m"), CompareOp.LESS, "k", 7L,
                DataType.map(DataType.STRING, DataType.LONG)));
        where.add(new RangeScanExpression(Bytes.toBytes("a"), true, Bytes.toBytes("b"), false));

        Expression read = roundTrip(where);
        // Both equality and toString are compared, so a field that equals ignores but toString
        // prints is still checked.
        assertEquals(where, read);
        assertEquals(where.toString(), read.toString());
    }

    @Test
    public void selectExpressionsKeepAliasAndKind() throws Exception {
        FunctionCall count = new FunctionCall("count", "n", new Identifier("c1"));
        FunctionCall read = (FunctionCall) roundTrip(count);
        assertEquals(count, read);
        assertEquals("n", read.getAlias());
        // The argument's type code is checked, so an Identifier read back as some other expression
        // class fails even if it compares equal.
        assertEquals(ExpressionType.IDENTIFIER.getCode(), ExpressionType.getOrdinal(read.getArguments().get(0)));

        // The literal is built from its text form with LInteger, and the value read back must be
        // the list of Integers 1, 2, 3.
        ArrayLiteral<Integer> array = new ArrayLiteral<>(LInteger.INSTANCE, "[1, 2, 3]");
        assertEquals(Arrays.asList(1, 2, 3), ((ArrayLiteral) roundTrip(array)).getValue());
        assertEquals(1.5f, ((FloatLiteral) roundTrip(new FloatLiteral(1.5f))).getValue(), 0f);

        // SortItem is written and read directly, not through roundTrip, since no ExpressionType
        // code is written for it here.
        SortItem item = new SortItem(count, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        item.writeTo(new DataOutputStream(bytes));
        SortItem back = new SortItem();
        back.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(item, back);

        assertNull(roundTrip(null));
    }
}
