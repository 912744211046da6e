/*
 * Tests map key containment. Each requested key becomes the column's collection prefix followed by
 * the key's bytes, and a cell matches only when its whole qualifier equals that target, so the
 * condition holds when the map has every requested key.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.KeyValuePtr;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.MapType;

import java.util.Set;
import java.util.TreeSet;

/**
 * only support contains key for map collection type
 */
public class ContainsKeyExpression extends ContainsExpression {

    public ContainsKeyExpression() {
    }

    public ContainsKeyExpression(byte[] columnName, Set values, MapType mapType) throws LindormException {
        this(null, columnName, values, mapType);
    }

    public ContainsKeyExpression(byte[] familyName, byte[] columnName, Set values, MapType mapType)
                                                                                                   throws LindormException {
        super(familyName, columnName, values, mapType);
    }

    public ContainsKeyExpression(LColumn column, Set values) {
        super(column, values);
    }

    @Override
    protected Set<byte[]> doEvaluateRHS() throws IllegalDataException {
        // The set is ordered by content through BYTES_COMPARATOR, so equal encodings collapse into
        // one entry instead of being compared by array identity.
        TreeSet<byte[]> result = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        for (Object value : values) {
            byte[] prefix = column.getCollectionColumnPrefix();
            // A null key maps to the bare prefix; otherwise prefix P and key bytes K give the
            // target PK.
            result.add(value == null ? prefix : Bytes.add(prefix, getLDataTypeOfValue().toBytes(value)));
        }

        return result;
    }

    @Override
    protected String op() {
        return "contains key";
    }

    @Override
    protected LDataType getLDataTypeOfValue() {
        // Elements are validated and encoded with the map's key type.
        return type.getKeyType();
    }

    @Override
    protected boolean isMatch(KeyValuePtr ptr, byte[] value) {
        // The comparison covers the full qualifier, so a target that is only a byte prefix of a
        // stored qualifier does not match.
        return Bytes.equals(value, 0, value.length, ptr.getBytes(), ptr.getQualifierOffset(), ptr.getQualifierLength());
    }
}
