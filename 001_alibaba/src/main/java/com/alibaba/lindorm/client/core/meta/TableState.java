/*
 * Enumerates the server-side table states, each tied to a fixed integer code that is written as a
 * variable-length int and mapped back by a linear search over values().
 */
package com.alibaba.lindorm.client.core.meta;

import com.alibaba.lindorm.client.core.ipc.LindormObject;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The state of table in server
 *
 */
public enum TableState implements LindormObject {

    UNKNOWN(0), TABLE_NOT_EXIST(1), TABLE_CREATING(2), TABLE_ENABLED(3), TABLE_DISABLED(4), TABLE_ENABING(5), TABLE_DISABLING(6);

    private int code;

    private TableState() {
    }

    private TableState(int c) {
        code = c;
    }

    public int getCode() {
        return code;
    }

    public byte[] getCodeInBytes() {
        return Bytes.toBytes(code);
    }

    /**
     * For example, codeToState(3) returns TABLE_ENABLED, while a code with no matching constant,
     * such as 7, throws RuntimeException instead of returning UNKNOWN.
     */
    public static TableState codeToState(int b) {
        for (TableState s : values()) {
            if (s.getCode() == b) {
                return s;
            }
        }
        throw new RuntimeException("Unknown code " + b);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, code);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        code = WritableUtils.readVInt(in);
    }

}
