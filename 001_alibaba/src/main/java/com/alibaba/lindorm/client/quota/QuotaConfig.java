/*
 * Carries one quota definition between client and admin service. The constructor or readFrom fills
 * level, target and subTarget, and writeTo sends them after the superclass part, so the reader
 * must take the same order. Level travels as its enum constant name, which ties the wire form to
 * the names in QuotaLevel.
 */
package com.alibaba.lindorm.client.quota;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One quota as the admin service sets and lists it: its level, its target (a user or namespace
 * name) and, for table quotas, the table name; the limits themselves travel as attributes.
 */
public class QuotaConfig extends VersionedObjectWithAttributes {

    private QuotaLevel level;
    private String     target;
    private String     subTarget;

    public QuotaConfig() {
    }

    public QuotaConfig(QuotaLevel level, String target, String subTarget) {
        this.level = level;
        this.target = target;
        this.subTarget = subTarget;
    }

    public QuotaLevel getLevel() {
        return level;
    }

    public String getTarget() {
        return target;
    }

    public String getSubTarget() {
        return subTarget;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        // A null level is written as a null string, and readFrom maps a null name back to a null
        // level.
        WritableUtils.writeString(out, level == null ? null : level.name());
        WritableUtils.writeString(out, target);
        WritableUtils.writeString(out, subTarget);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        String levelName = WritableUtils.readString(in);
        // valueOf throws IllegalArgumentException on a name this client's QuotaLevel does not
        // declare.
        this.level = levelName == null ? null : QuotaLevel.valueOf(levelName);
        this.target = WritableUtils.readString(in);
        this.subTarget = WritableUtils.readString(in);
    }

    @Override
    public String toString() {
        return "QuotaConfig{level=" + level + ", target=" + target + ", subTarget=" + subTarget + ", "
               + attributesToString() + "}";
    }
}
