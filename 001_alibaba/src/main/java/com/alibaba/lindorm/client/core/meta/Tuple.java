/*
 * Declares read access to one row's key values: the row key and single cells are requested through
 * a caller-supplied ImmutableBytesPtr, while the primary keys, a completeness flag and the
 * KeyValuePtr array are returned directly.
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.core.utils.KeyValuePtr;
import com.alibaba.lindorm.client.exception.LindormException;

/**
 *
 * Interface for a list of KeyValueEntry.
 *
 */
public interface Tuple {

    /**
     * @return number of KeyValues.
     */
    public int size();

    public void getRowKey(ImmutableBytesPtr ptr);

    public PrimaryKeyValueAccessor.ParsedPKValueAccessor getPrimaryKeys() throws LindormException;

    public long getKeyValue(byte[] family, byte[] qualifier, ImmutableBytesPtr ptr);

    public boolean hasAllKeyValues();

    public KeyValuePtr[] keyValues();
}
