package com.alibaba.lindorm.client.core.command;

import java.io.IOException;

/**
 * Command execute information for execute some async operation. The operation
 * is kept serialized within a byte array.
 *
 */
public class CommandExecuteInfo {
    // Command id
    private long commandID;

    // The command type. This field exists in the object because we need to cast
    // the object to a specific type before the deserialization.
    private final int type;

    // The command serialized in byte array
    private byte[] commandInByte;

    public CommandExecuteInfo(long commandID, int type, byte[] commandInByte) {
        this.commandID = commandID;
        this.type = type;
        this.commandInByte = commandInByte;
    }

    public Command getCommand() throws IOException {
        return Command.parseCommandFromBytes(this.commandID, this.type, this.commandInByte);
    }

    public long getCommandID() {
        return commandID;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "CommandExecuteInfo: commandID= " + this.commandID + ", type= " + this.type;
    }
}
