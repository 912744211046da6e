/*
 * A column key that carries search-field settings as named attributes. Each setter encodes its
 * value with Bytes.toBytes under a fixed key and returns this, so calls can be chained. The string
 * form of setType resolves an analyzer name through SearchTextType.Analyzer and hands off to the
 * typed overload.
 */
package com.alibaba.lindorm.client.schema;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.dml.ColumnKey;

@Deprecated
public class SearchFieldSchema extends ColumnKey {
    public SearchFieldSchema() {
    }

    public SearchFieldSchema(byte[] qualifier) {
        super(qualifier);
    }

    public SearchFieldSchema(String qualifier) {
        super(qualifier);
    }

    public SearchFieldSchema(String family, String qualifier) {
        super(family, qualifier);
    }

    public SearchFieldSchema(byte[] family, byte[] qualifier) {
        super(family, qualifier);
    }

    public SearchFieldSchema setIndexed(boolean indexed) {
        setAttribute("indexed", Bytes.toBytes(indexed));
        return this;
    }

    public SearchFieldSchema setStored(boolean stored) {
        setAttribute("stored", Bytes.toBytes(stored));
        return this;
    }

    public SearchFieldSchema setDocValues(boolean docValues) {
        setAttribute("docValues", Bytes.toBytes(docValues));
        return this;
    }

    public SearchFieldSchema setType(SearchFieldType type) {
        setAttribute("type", Bytes.toBytes(type.getName()));
        return this;
    }

    /**
     * 设置search field type
     *
     * @param type analyzer name, case insensitive: standard | english | ik | whitespace | comma
     */
    public SearchFieldSchema setType(String type) {
        // The lookup ignores case, so "IK" and "ik" both give IK; a null or unknown name such as
        // "foo" gives null and reaches the throw below.
        SearchTextType.Analyzer analyzer = SearchTextType.Analyzer.getAnalyzer(type);
        if (analyzer != null) {
            return this.setType(new SearchTextType(analyzer));
        }

        throw new IllegalArgumentException("your added type [" + type + "] are not supported yet!");
    }

    public SearchFieldSchema setBooleanAttribute(String name, String value) {
        // Boolean.parseBoolean stores false for any text other than "true" in any case, including
        // null.
        setAttribute(name, Bytes.toBytes(Boolean.parseBoolean(value)));
        return this;
    }
}
