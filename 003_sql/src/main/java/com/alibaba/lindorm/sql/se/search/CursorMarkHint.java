/*
 * Key for one cached cursor position: zkHost, collection, serialized query params and a row offset
 * together decide equality and hashing. Two hints built from the same query and position therefore
 * find the same map entry. The timestamp rides along for expiry checks without affecting which
 * entry a hint matches.
 */
package com.alibaba.lindorm.sql.se.search;

import java.util.Objects;

public class CursorMarkHint {

    private String zkHost;
    private String collection;
    private String params;
    private int offset;
    private long ts;// not part of hashCode() or equals()

    public CursorMarkHint(String zkHost, String collection, String params, int offset) {
        this.zkHost = zkHost;
        this.collection = collection;
        this.params = params;
        this.offset = offset;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a CursorMarkHint, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CursorMarkHint that = (CursorMarkHint) o;
        return offset == that.offset &&
                Objects.equals(zkHost, that.zkHost) &&
                Objects.equals(collection, that.collection) &&
                Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(zkHost, collection, params, offset);
    }
}
