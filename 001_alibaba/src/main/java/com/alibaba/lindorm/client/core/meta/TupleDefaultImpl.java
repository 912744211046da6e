/*
 * Implements Tuple with neutral results that hold no data: size and getKeyValue give 0,
 * hasAllKeyValues gives false, getRowKey leaves the pointer untouched, and keyValues returns a new
 * empty array on each call.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.KeyValuePtr;
import com.alibaba.lindorm.client.exception.LindormException;

public class TupleDefaultImpl implements Tuple {

    @Override
    /*
     * will always return 0.
     */
    public int size() {
        return 0;
    }

    @Override
    public void getRowKey(ImmutableBytesPtr ptr) {
    }

    @Override
    public PrimaryKeyValueAccessor.ParsedPKValueAccessor getPrimaryKeys() throws LindormException {
        // Callers must handle null here, since no primary key accessor exists.
        return null;
    }

    @Override
    public long getKeyValue(byte[] family, byte[] qualifier, ImmutableBytesPtr ptr) {
        return 0;
    }

    @Override
    public boolean hasAllKeyValues() {
        return false;
    }

    @Override
    public KeyValuePtr[] keyValues() {
        return new KeyValuePtr[0];
    }
}
