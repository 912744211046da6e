package com.alibaba.lindorm.client.core.ipc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Size information of a table as a server reports it. After the versioned attributes: the table
 * size in bytes as a long.
 */
public class LindormTableInfo extends VersionedObjectWithAttributes {
    private long tableSize;

    public LindormTableInfo() {
    }

    public LindormTableInfo(long tableSize) {
        this.tableSize = tableSize;
    }

    public long getTableSize() {
        return tableSize;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        out.writeLong(tableSize);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.tableSize = in.readLong();
    }
}
