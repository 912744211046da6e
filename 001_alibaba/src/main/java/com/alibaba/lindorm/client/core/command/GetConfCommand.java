/*
 * Asks the client to report its configuration, optionally limited to a set of keys. run returns
 * the dump as a GETCONF result tagged with the command id. On the wire the keys are a count
 * followed by that many strings.
 */
package com.alibaba.lindorm.client.core.command;

import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Command to get Configuration
 *
 */
public class GetConfCommand extends Command {
    private static Type type = Type.GETCONF;

    private Set<String> confKeys;

    public GetConfCommand() {
        this.confKeys = null;
    }

    /**
     * Keys are trimmed, null and blank ones are dropped, and the set merges duplicates, so (" a ",
     * "", null, "a") gives {"a"}; a null array leaves the key set null.
     */
    public GetConfCommand(String... keys) {
        if (keys != null) {
            this.confKeys = new HashSet<String>();
            for (String key : keys) {
                if (key != null) {
                    key = key.trim();
                    if (key.length() != 0) {
                        this.confKeys.add(key);
                    }
                }
            }
        } else {
            this.confKeys = null;
        }
    }

    public Set<String> getConfKeys() {
        return this.confKeys;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public CommandResult run(LConnection lConnection) {
        String confDump = lConnection.getConfig().dumpConfiguration(this.confKeys);
        return new CommandResult(confDump, type, this.commandID);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // A null set and an empty set both go out as count 0, so the reader cannot tell them
        // apart.
        if (this.confKeys == null) {
            WritableUtils.writeVInt(out, 0);
        } else {
            WritableUtils.writeVInt(out, this.confKeys.size());
            for (String key : this.confKeys) {
                WritableUtils.writeString(out, key);
            }
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        int size = WritableUtils.readVInt(in);
        // With count 0 the set is left as it was, which is null on an instance made by the
        // no-argument constructor.
        if (size > 0) {
            this.confKeys = new HashSet<String>();
        }

        // Read keys
        for (int i = 0; i < size; i++) {
            String key = WritableUtils.readString(in);
            this.confKeys.add(key);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("confkeys= ").append(this.confKeys);
        return builder.toString();
    }
}
