/*
 * A search-index query given as search request parameters (q, fq, sort ... see
 * SearchQueryConstants), each name holding one or more values in the order they were added. It
 * travels as a select attribute: toBytes writes a vint parameter count, then per parameter its
 * name, a vint value count and the values as WritableUtils strings; fromBytes reads the same.
 */
package com.alibaba.lindorm.client.core.search;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchQuery {

    private final Map<String, List<String>> params = new LinkedHashMap<>();

    public SearchQuery() {
    }

    /**
     * Adds values to a parameter, after any it already has.
     */
    public SearchQuery add(String name, String... values) {
        List<String> list = params.get(name);
        if (list == null) {
            list = new ArrayList<>();
            params.put(name, list);
        }
        for (String value : values) {
            list.add(value);
        }
        return this;
    }

    public List<String> get(String name) {
        return params.get(name);
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        WritableUtils.writeVInt(out, params.size());
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            WritableUtils.writeString(out, param.getKey());
            WritableUtils.writeVInt(out, param.getValue().size());
            for (String value : param.getValue()) {
                WritableUtils.writeString(out, value);
            }
        }
        out.close();
        return data.toByteArray();
    }

    /**
     * Replaces the parameters with those in bytes.
     */
    public void fromBytes(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        params.clear();
        int size = WritableUtils.readVInt(in);
        for (int i = 0; i < size; i++) {
            String name = WritableUtils.readString(in);
            int valueCount = WritableUtils.readVInt(in);
            List<String> values = new ArrayList<>(valueCount);
            for (int j = 0; j < valueCount; j++) {
                values.add(WritableUtils.readString(in));
            }
            params.put(name, values);
        }
    }

    @Override
    public String toString() {
        return "SearchQuery" + params;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchQuery && params.equals(((SearchQuery) o).params);
    }

    @Override
    public int hashCode() {
        return params.hashCode();
    }
}
