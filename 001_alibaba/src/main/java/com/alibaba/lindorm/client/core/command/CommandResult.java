/*
 * Holds the text outcome of a command together with its type, command id and start and end times.
 * These are written in a fixed order after the inherited data so the other side can read them
 * back. The shorter constructors fill in defaults: command id 0, start time 0, and end time set to
 * the moment of construction.
 */
package com.alibaba.lindorm.client.core.command;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Execution result of a command. It will be send to server by heart beat.
 *
 */
public class CommandResult extends VersionedObjectWithAttributes {
    private String result;

    private Command.Type type;

    private long commandID;

    // Command start time
    private long startTime;

    // Command finish time
    private long endTime;

    public CommandResult() {
    }

    public CommandResult(String result, Command.Type type) {
        this.result = result;
        this.commandID = 0;
        this.type = type;
        this.startTime = 0;
        // End time defaults to now, so a result built right after a command finishes carries its
        // completion time.
        this.endTime = System.currentTimeMillis();
    }

    public CommandResult(String result, Command.Type type, long commandID) {
        this(result, type);
        this.commandID = commandID;
    }

    public CommandResult(String result, Command.Type type, long commandID, long startTime,
            long endTime) {
        this(result, type, commandID);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getResult() {
        return this.result;
    }

    public Command.Type getType() {
        return this.type;
    }

    public long getCommandID() {
        return this.commandID;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, this.result);
        // The type goes out as its numeric code, so it must be non-null when writing.
        WritableUtils.writeVInt(out, this.type.getCode());
        WritableUtils.writeVLong(out, this.commandID);
        WritableUtils.writeVLong(out, this.startTime);
        WritableUtils.writeVLong(out, this.endTime);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.result = WritableUtils.readString(in);
        int code = WritableUtils.readVInt(in);
        // An unrecognised code makes codeToType throw a RuntimeException rather than an
        // IOException.
        this.type = Command.Type.codeToType(code);
        this.commandID = WritableUtils.readVLong(in);
        this.startTime = WritableUtils.readVLong(in);
        this.endTime = WritableUtils.readVLong(in);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{").append("commandID= ").append(this.commandID).append(", type= ")
            .append(this.type).append(", ").append("result= ").append(this.result)
            .append(", ").append("startTime= ").append(this.startTime).append(", ")
            .append("endTime=").append(this.endTime).append("}");
        return builder.toString();
    }
}
