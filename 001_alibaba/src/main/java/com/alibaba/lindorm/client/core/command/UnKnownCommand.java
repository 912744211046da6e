/*
 * Stands in for a command whose type code this client cannot handle. run returns an UNKNOWN-typed
 * result telling the server that the received code is not implemented in this client version,
 * along with the command id.
 */
package com.alibaba.lindorm.client.core.command;

import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.utils.Version;

/**
 * Unknown command to make the command deserialization compatible with
 * unimplemented network protocol.
 *
 */
public class UnKnownCommand extends Command {
    Type type = Command.Type.UNKNOWN;

    int unKnownType;

    // Default constructor for deserialization
    public UnKnownCommand() {
    }

    public UnKnownCommand(long commandId, int type) {
        this.commandID = commandId;
        this.unKnownType = type;
    }

    /**
     * Returns null even though the field holds UNKNOWN, so Command.toString prints null as the
     * type.
     */
    @Override
    public Type getType() {
        return null;
    }

    @Override
    public CommandResult run(LConnection lConnection) {
        String result = "Command type " + this.unKnownType
            + " is not implemented in client version " + Version.getVersion()
            + " for commandID " + this.commandID;
        // The result takes the UNKNOWN field rather than getType, so it carries UNKNOWN instead of
        // null.
        return new CommandResult(result, this.type, this.commandID);
    }
}
