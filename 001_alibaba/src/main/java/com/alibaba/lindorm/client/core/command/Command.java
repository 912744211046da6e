package com.alibaba.lindorm.client.core.command;

import com.alibaba.lindorm.client.core.ipc.LConnection;
import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Part of communication message protocol to support server send commands to
 * client through heartbeat. Command from server will be put in a single queue
 * and processed immediately.
 *
 */
public abstract class Command extends VersionedObjectWithAttributes {
    public static enum Type {
        UNKNOWN(0), MESSAGE(1), ERROR(2), GETCONF(64), GETMETRIC(65), GETTRACE(66);

        private int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Type codeToType(int code) {
            for (Type d : Type.values()) {
                if (d.getCode() == code) {
                    return d;
                }
            }

            throw new RuntimeException("Unknown code " + code);
        }
    };

    // Command id
    long commandID;

    // The time to send the command in ms
    long sendTime;

    public abstract Type getType();

    public long getID() {
        return this.commandID;
    }

    public void setID(long ID) {
        this.commandID = ID;
    }

    public long getSendTime() {
        return this.sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Execute command and get result
     *
     */
    public abstract CommandResult run(LConnection lConnection);

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeVLong(out, this.commandID);
        WritableUtils.writeVLong(out, this.sendTime);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.commandID = WritableUtils.readVLong(in);
        this.sendTime = WritableUtils.readVLong(in);
    }

    public static Command parseCommandFromBytes(long commandId, int type, byte[] commandInBytes)
            throws IOException {
        Type commandType = Type.UNKNOWN;
        try {
            commandType = Type.codeToType(type);
        } catch (Throwable t) {
            // Can not get the command type, still return a UnkownCommand to
            // return the deserialized information to server
        }

        switch (commandType) {
        case GETCONF:
            GetConfCommand getConfCommand = new GetConfCommand();
            WritableUtils.getWritable(commandInBytes, getConfCommand);
            return getConfCommand;
        case GETMETRIC:
            GetMetricsCommand getMetricsCommand = new GetMetricsCommand();
            WritableUtils.getWritable(commandInBytes, getMetricsCommand);
            return getMetricsCommand;
        case UNKNOWN:
        default:
            return new UnKnownCommand(commandId, type);
        }
    }

    @Override
    public String toString() {
        return "CommandID: " + this.commandID + " commandType: " + getType() + " sendTime: "
            + this.sendTime + " ";
    }
}
