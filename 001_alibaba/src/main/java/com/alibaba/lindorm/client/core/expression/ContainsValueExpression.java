/*
 * Tests value containment for collection columns, which come in two storage shapes. For a set
 * column the element sits in the qualifier after the collection prefix, so targets are prefix plus
 * element bytes and are compared with qualifiers. For any other collection the targets are bare
 * value bytes and are compared with cell values. The branch is picked from the column's data type
 * each time it is needed.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.types.LSet;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.KeyValuePtr;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.schema.CollectionDataType;

import java.util.Set;
import java.util.TreeSet;

public class ContainsValueExpression extends ContainsExpression {

    public ContainsValueExpression() {
    }

    public ContainsValueExpression(byte[] columnName, Set values, CollectionDataType collectionDataType)
                                                                                                        throws LindormException {
        this(null, columnName, values, collectionDataType);
    }

    public ContainsValueExpression(byte[] familyName, byte[] columnName, Set values, CollectionDataType collectionDataType)
                                                                                                                            throws LindormException {
        super(familyName, columnName, values, collectionDataType);
    }

    public ContainsValueExpression(LColumn column, Set values) {
        super(column, values);
    }

    @Override
    protected Set<byte[]> doEvaluateRHS() throws IllegalDataException {
        TreeSet<byte[]> result = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
        for (Object value : values) {
            // The same LSet test is made in isMatch, so targets and comparisons always use the
            // same shape.
            if (column.getDataType() instanceof LSet) {
                byte[] prefix = column.getCollectionColumnPrefix();
                result.add(value == null ? prefix : Bytes.add(prefix, getLDataTypeOfValue().toBytes(value)));
            } else {
                // Outside sets, a null element becomes an empty array, which matches a cell whose
                // value is empty.
                result.add(value == null ? Bytes.EMPTY_BYTE_ARRAY : getLDataTypeOfValue().toBytes(value));
            }
        }

        return result;
    }

    @Override
    protected String op() {
        return "contains value";
    }

    @Override
    protected LDataType getLDataTypeOfValue() {
        // Elements are validated and encoded with the collection's value type in both branches.
        return type.getValueType();
    }

    @Override
    protected boolean isMatch(KeyValuePtr ptr, byte[] value) {
        // Must agree with the branch in doEvaluateRHS: set targets carry the prefix and are
        // compared with the qualifier, while other targets are compared with the cell value. Both
        // comparisons need equal length as well as equal bytes.
        if (column.getDataType() instanceof LSet) {
            return Bytes.equals(value, 0, value.length, ptr.getBytes(), ptr.getQualifierOffset(), ptr.getQualifierLength());
        } else {
            return Bytes.equals(value, 0, value.length, ptr.getBytes(), ptr.getValueOffset(), ptr.getValueLength());
        }
    }

}
